/*
 * Registers the twelve assignment and contract packet types on one shared channel and sends them
 * in either direction. register gives each packet a numeric id from the nextId counter in call
 * order and fixes its direction, so client and server must run the same register sequence for the
 * ids to line up. sendToClient delivers a message from the server to one player, and sendToServer
 * sends from the client. Both go through CHANNEL, so a packet type has to be added by register
 * before it is sent.
 */
package com.renteren.fenleno.assignments;

import java.util.Optional;

import net.minecraft.resources.ResourceLocation;
import net.minecraft.server.level.ServerPlayer;
import net.minecraftforge.network.NetworkDirection;
import net.minecraftforge.network.NetworkRegistry;
import net.minecraftforge.network.PacketDistributor;
import net.minecraftforge.network.simple.SimpleChannel;

/**
 * Network channel for assignment-related packets.
 */
public class AssignmentNetwork {
    /**
     * The same string is both the version this side reports and the only one it accepts, so a
     * client and server connect on this channel only when both report "1". Changing it cuts off
     * peers still on the old value.
     */
    private static final String PROTOCOL_VERSION = "1";

    /**
     * The two equals predicates check the remote version on the client side and on the server side
     * respectively.
     */
    public static final SimpleChannel CHANNEL =
            NetworkRegistry.newSimpleChannel(
                    new ResourceLocation("fenleno", "assignments"),
                    () -> PROTOCOL_VERSION,
                    PROTOCOL_VERSION::equals,
                    PROTOCOL_VERSION::equals
            );

    /**
     * Never reset, so each id depends only on how many registerMessage calls came before it: 0 for
     * OpenAssignmentScreenPacket up to 11 for CloseAssignmentScreenPacket. A second register call
     * would continue numbering from 12.
     */
    private static int packetId = 0;
    private static int nextId() { return packetId++; }

    /**
     * Ids come from the order of these calls, so inserting or moving a registration shifts every
     * later id, while appending new packets at the end keeps existing ids stable. Each entry
     * limits its packet to the single direction given by its NetworkDirection.
     */
    public static void register() {
        // S2C: Open Assignment Screen
        CHANNEL.registerMessage(
                nextId(),
                OpenAssignmentScreenPacket.class,
                OpenAssignmentScreenPacket::encode,
                OpenAssignmentScreenPacket::decode,
                OpenAssignmentScreenPacket::handle,
                Optional.of(NetworkDirection.PLAY_TO_CLIENT)
        );

        // C2S: Start Assignment
        CHANNEL.registerMessage(
                nextId(),
                RequestStartAssignmentPacket.class,
                RequestStartAssignmentPacket::encode,
                RequestStartAssignmentPacket::decode,
                RequestStartAssignmentPacket::handle,
                Optional.of(NetworkDirection.PLAY_TO_SERVER)
        );

        // C2S: Leave Party
        CHANNEL.registerMessage(
                nextId(),
                RequestLeavePartyPacket.class,
                RequestLeavePartyPacket::encode,
                RequestLeavePartyPacket::decode,
                RequestLeavePartyPacket::handle,
                Optional.of(NetworkDirection.PLAY_TO_SERVER)
        );

        // C2S: Kick Party Member
        CHANNEL.registerMessage(
                nextId(),
                RequestKickPartyMemberPacket.class,
                RequestKickPartyMemberPacket::encode,
                RequestKickPartyMemberPacket::decode,
                RequestKickPartyMemberPacket::handle,
                Optional.of(NetworkDirection.PLAY_TO_SERVER)
        );

        // S2C: Open Contract Screen
        CHANNEL.registerMessage(
                nextId(),
                OpenContractScreenPacket.class,
                OpenContractScreenPacket::encode,
                OpenContractScreenPacket::decode,
                OpenContractScreenPacket::handle,
                Optional.of(NetworkDirection.PLAY_TO_CLIENT)
        );

        // C2S: Start Contract
        CHANNEL.registerMessage(
                nextId(),
                RequestStartContractPacket.class,
                RequestStartContractPacket::encode,
                RequestStartContractPacket::decode,
                RequestStartContractPacket::handle,
                Optional.of(NetworkDirection.PLAY_TO_SERVER)
        );

        // C2S: Request Party Snapshot
        CHANNEL.registerMessage(
                nextId(),
                RequestPartySnapshotPacket.class,
                RequestPartySnapshotPacket::encode,
                RequestPartySnapshotPacket::decode,
                RequestPartySnapshotPacket::handle,
                Optional.of(NetworkDirection.PLAY_TO_SERVER)
        );

        // S2C: Sync Party Snapshot
        CHANNEL.registerMessage(
                nextId(),
                SyncPartySnapshotPacket.class,
                SyncPartySnapshotPacket::encode,
                SyncPartySnapshotPacket::decode,
                SyncPartySnapshotPacket::handle,
                Optional.of(NetworkDirection.PLAY_TO_CLIENT)
        );

        // S2C: Assignment Invite Notification
        CHANNEL.registerMessage(
                nextId(),
                AssignmentInviteNotificationPacket.class,
                AssignmentInviteNotificationPacket::encode,
                AssignmentInviteNotificationPacket::decode,
                AssignmentInviteNotificationPacket::handle,
                Optional.of(NetworkDirection.PLAY_TO_CLIENT)
        );

        // C2S: Assignment Invite Response
        CHANNEL.registerMessage(
                nextId(),
                AssignmentInviteResponsePacket.class,
                AssignmentInviteResponsePacket::encode,
                AssignmentInviteResponsePacket::decode,
                AssignmentInviteResponsePacket::handle,
                Optional.of(NetworkDirection.PLAY_TO_SERVER)
        );

        // C2S: Request Assignment Invite
        CHANNEL.registerMessage(
                nextId(),
                RequestAssignmentInvitePacket.class,
                RequestAssignmentInvitePacket::encode,
                RequestAssignmentInvitePacket::decode,
                RequestAssignmentInvitePacket::handle,
                Optional.of(NetworkDirection.PLAY_TO_SERVER)
        );

        // S2C: Close Assignment Screen
        CHANNEL.registerMessage(
                nextId(),
                CloseAssignmentScreenPacket.class,
                CloseAssignmentScreenPacket::encode,
                CloseAssignmentScreenPacket::decode,
                CloseAssignmentScreenPacket::handle,
                Optional.of(NetworkDirection.PLAY_TO_CLIENT)
        );
    }

    /**
     * Called on the server; the supplier returns the given player, so PacketDistributor.PLAYER
     * routes the message only to that player's connection.
     */
    public static <MSG> void sendToClient(MSG msg, ServerPlayer player) {
        CHANNEL.send(PacketDistributor.PLAYER.with(() -> player), msg);
    }

    /**
     * Called on the client; sends to the connected server, where the handle method of a
     * PLAY_TO_SERVER packet runs.
     */
    public static <MSG> void sendToServer(MSG msg) {
        CHANNEL.sendToServer(msg);
    }
}
