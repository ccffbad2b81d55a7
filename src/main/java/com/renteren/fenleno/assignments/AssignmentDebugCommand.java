/*
 * Registers an op-only jjkassign command that opens the assignments screen for the player who runs
 * it, always for the giver id jjk_sorcerer_trainer_1, and then echoes a confirmation back to the
 * command source.
 */
package com.renteren.fenleno.assignments;

import net.minecraft.commands.Commands;
import net.minecraft.network.chat.Component;
import net.minecraft.server.level.ServerPlayer;
import net.minecraftforge.event.RegisterCommandsEvent;
import net.minecraftforge.eventbus.api.SubscribeEvent;
import net.minecraftforge.fml.common.Mod;

/**
 * Debug command to open the Assignments GUI for testing.
 */
@Mod.EventBusSubscriber(modid = "fenleno", bus = Mod.EventBusSubscriber.Bus.FORGE)
public class AssignmentDebugCommand {

    @SubscribeEvent
    public static void onRegisterCommands(RegisterCommandsEvent event) {
        event.getDispatcher().register(
            Commands.m_82127_("jjkassign")
                .requires(src -> src.m_6761_(2)) // permission level 2 (op)
                .executes(ctx -> {
                    ServerPlayer player = ctx.getSource().m_81375_();
                    // The giver id is fixed here, so the screen only lists that giver's
                    // assignments.
                    AssignmentUI.openAssignmentsFor(player, "jjk_sorcerer_trainer_1");
                    ctx.getSource().m_288197_(() -> Component.m_237113_("Opened Assignments GUI for jjk_sorcerer_trainer_1"), false);
                    // Returning 1 reports one successful run to the command dispatcher.
                    return 1;
                })
        );
    }
}
