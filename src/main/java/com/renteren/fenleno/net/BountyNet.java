/*
 * Runs the bounty board's client–server messaging over one Forge channel. Clients send tab
 * requests, accept and abandon actions, admin rulings, removals and NPC contract actions. Each
 * server handler defers its work to the main thread with enqueueWork, calls BountyManager, and
 * usually answers only the sender with a fresh snapshot from sendBoard or sendNpcContracts.
 * Snapshots that reach the client are applied only when a BountyBoardScreen is the current screen.
 * The per-player request-tick map is the static state shared between requests. Message ids come
 * from the order of register's calls, so both sides must run the same sequence.
 */
package com.renteren.fenleno.net;

import com.renteren.fenleno.client.BountyBoardScreen;
import com.renteren.fenleno.core.BountyManager;
import com.renteren.fenleno.core.DistrictManager;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.Optional;
import java.util.UUID;
import java.util.function.Supplier;

import net.minecraft.client.Minecraft;
import net.minecraft.network.FriendlyByteBuf;
import net.minecraft.network.chat.Component;
import net.minecraft.resources.ResourceLocation;
import net.minecraft.server.level.ServerLevel;
import net.minecraft.server.level.ServerPlayer;
import net.minecraft.world.entity.EntityType;
import net.minecraft.world.item.ItemStack;
import net.minecraft.world.item.SpawnEggItem;
import net.minecraftforge.api.distmarker.Dist;
import net.minecraftforge.api.distmarker.OnlyIn;
import net.minecraftforge.fml.DistExecutor;
import net.minecraftforge.network.NetworkDirection;
import net.minecraftforge.network.NetworkEvent;
import net.minecraftforge.network.NetworkRegistry;
import net.minecraftforge.network.simple.SimpleChannel;
import net.minecraftforge.registries.ForgeRegistries;

public final class BountyNet {
  /**
   * Both version predicates accept only this exact string, so a peer whose channel reports a
   * different value is refused.
   */
  private static final String PROTO = "1";
  /**
   * Next discriminator. register increments it once per message, so ids follow call order, and a
   * second register call would keep counting up instead of starting again at 0.
   */
  private static int id = 0;

  // Simple anti-spam for repeated requests (tick-based)
  private static final Map<UUID, Long> LAST_REQ_TICK = new HashMap<>();

  /**
   * Every message below shares this one channel, identified by the resource name together with
   * PROTO.
   */
  public static final SimpleChannel CH = NetworkRegistry.newSimpleChannel(
      new ResourceLocation("fenleno", "bounty_net"),
      () -> PROTO,
      PROTO::equals,
      PROTO::equals
  );

  /**
   * Assigns ids 0 through 11 in the order of these calls, from OpenBoardMsg at 0 to CancelNpcMsg
   * at 11. Reordering the calls changes the ids on the wire, so client and server must register
   * identically.
   */
  public static void register() {
    // S->C: open board with requested tab
    CH.registerMessage(id++, OpenBoardMsg.class, OpenBoardMsg::encode, OpenBoardMsg::decode, OpenBoardMsg::handle, Optional.of(NetworkDirection.PLAY_TO_CLIENT));
    // C->S: player requests board data for a tab
    CH.registerMessage(id++, RequestBoardMsg.class, RequestBoardMsg::encode, RequestBoardMsg::decode, RequestBoardMsg::handle, Optional.of(NetworkDirection.PLAY_TO_SERVER));
    // S->C: board data
    CH.registerMessage(id++, BoardMsg.class, (m, b) -> BoardMsg.encode(m, b), b -> BoardMsg.decode(b), (m, ctx) -> BoardMsg.handle(m, ctx), Optional.of(NetworkDirection.PLAY_TO_CLIENT));
    // C->S: accept/abandon/approve/deny/remove
    CH.registerMessage(id++, AcceptMsg.class, AcceptMsg::encode, AcceptMsg::decode, AcceptMsg::handle, Optional.of(NetworkDirection.PLAY_TO_SERVER));
    CH.registerMessage(id++, AbandonMsg.class, AbandonMsg::encode, AbandonMsg::decode, AbandonMsg::handle, Optional.of(NetworkDirection.PLAY_TO_SERVER));
    CH.registerMessage(id++, ApproveMsg.class, ApproveMsg::encode, ApproveMsg::decode, ApproveMsg::handle, Optional.of(NetworkDirection.PLAY_TO_SERVER));
    CH.registerMessage(id++, DenyMsg.class, DenyMsg::encode, DenyMsg::decode, DenyMsg::handle, Optional.of(NetworkDirection.PLAY_TO_SERVER));
    CH.registerMessage(id++, RemoveBountyMsg.class, RemoveBountyMsg::encode, RemoveBountyMsg::decode, RemoveBountyMsg::handle, Optional.of(NetworkDirection.PLAY_TO_SERVER));

    // NPC Contracts
    CH.registerMessage(id++, RequestNpcListMsg.class, RequestNpcListMsg::encode, RequestNpcListMsg::decode, RequestNpcListMsg::handle, Optional.of(NetworkDirection.PLAY_TO_SERVER));
    // NpcListMsg is a record like BoardMsg, so lambdas forward to its static encode, decode and
    // handle.
    CH.registerMessage(id++, NpcListMsg.class, (m, b) -> NpcListMsg.encode(m, b), b -> NpcListMsg.decode(b), (m, ctx) -> NpcListMsg.handle(m, ctx), Optional.of(NetworkDirection.PLAY_TO_CLIENT));
    CH.registerMessage(id++, AcceptNpcMsg.class, AcceptNpcMsg::encode, AcceptNpcMsg::decode, AcceptNpcMsg::handle, Optional.of(NetworkDirection.PLAY_TO_SERVER));
    CH.registerMessage(id++, CancelNpcMsg.class, CancelNpcMsg::encode, CancelNpcMsg::decode, CancelNpcMsg::handle, Optional.of(NetworkDirection.PLAY_TO_SERVER));
  }

  public enum Tab { OPEN, MY, ADMIN, CONTRACTS }

  /* ------------ OpenBoard (S->C) ------------ */

  public static final class OpenBoardMsg {
    public final Tab tab;
    public OpenBoardMsg(Tab t) { tab = t; }
    public static void encode(OpenBoardMsg m, FriendlyByteBuf b) { b.m_130068_(m.tab); }
    public static OpenBoardMsg decode(FriendlyByteBuf b) { return new OpenBoardMsg(b.m_130066_(Tab.class)); }
    /**
     * The double lambda keeps Client from being touched except on the client side, and opening the
     * screen waits for the main thread.
     */
    public static void handle(OpenBoardMsg m, Supplier<NetworkEvent.Context> ctxSup) {
      var ctx = ctxSup.get();
      ctx.enqueueWork(() -> DistExecutor.unsafeRunWhenOn(Dist.CLIENT, () -> () -> Client.openBoard(m)));
      ctx.setPacketHandled(true);
    }
  }

  /* ------------ RequestBoard (C->S) ------------ */

  public static final class RequestBoardMsg {
    public final Tab tab;
    public RequestBoardMsg(Tab t) { tab = t; }
    public static void encode(RequestBoardMsg m, FriendlyByteBuf b) { b.m_130068_(m.tab); }
    public static RequestBoardMsg decode(FriendlyByteBuf b) { return new RequestBoardMsg(b.m_130066_(Tab.class)); }
    public static void handle(RequestBoardMsg m, Supplier<NetworkEvent.Context> ctxSup) {
      var ctx = ctxSup.get();
      var sp = ctx.getSender();
      // A null sender means no server player is attached to this packet, so it is marked handled
      // and dropped with no work queued.
      if (sp == null) { ctx.setPacketHandled(true); return; }
      ctx.enqueueWork(() -> {
        ServerLevel lvl = (ServerLevel) sp.m_9236_();
        long now = lvl.m_7654_().m_129921_();

        // Simple spam-guard: ignore requests more frequent than every 10 ticks (0.5s)
        long last = LAST_REQ_TICK.getOrDefault(sp.m_20148_(), -1000L);
        // With last = 100, a request at tick 105 is dropped and leaves last unchanged, while one
        // at 110 passes. The default of -1000 lets a first request through, and a tick below last
        // skips the guard.
        if (now >= last && now - last < 10L) return;
        // The tick is recorded before the tab check, so a CONTRACTS request also opens the 10-tick
        // window. The map is read and written only inside enqueued work on the server thread.
        LAST_REQ_TICK.put(sp.m_20148_(), now);

        // The contracts tab is not served by a board request
        if (m.tab == Tab.CONTRACTS) {
          // Nothing is sent back. NPC contract lists come from RequestNpcListMsg instead.
          return;
        }

        BountyManager mgr = BountyManager.get(lvl);
        // Only the requester receives the snapshot, built at the same tick used by the guard.
        sendBoard(sp, mgr, now, m.tab);
      });
      ctx.setPacketHandled(true);
    }
  }

  /* ------------ Board Data (S->C) ------------ */

  public record BountyRow(UUID id, String targetName, UUID targetId, long expiresTick,
                          ItemStack reward, String district, boolean closed, boolean youAccepted) {}

  /**
   * A pending kill claim for the admin tab. Killer and victim names are resolved on the server by
   * shortName before sending.
   */
  public record ClaimRow(UUID id, UUID bountyId, String killerName, String victimName, long awardTick) {}

  /**
   * A snapshot for one tab. OPEN and MY fill bounties, ADMIN fills claims, and the other list goes
   * out empty. nowTick is the server tick at build time, sent alongside the tick values in the
   * rows.
   */
  public record BoardMsg(Tab tab, boolean isOp, long nowTick, List<BountyRow> bounties, List<ClaimRow> claims) {
    /**
     * Each list is written as a count followed by every row's fields. decode reads the same fields
     * in the same order, so a new field must be added at the same position in both.
     */
    public static void encode(BoardMsg m, FriendlyByteBuf buf) {
      buf.m_130068_(m.tab);
      buf.writeBoolean(m.isOp);
      buf.writeLong(m.nowTick);

      buf.m_130130_(m.bounties.size());
      for (var r : m.bounties) {
        buf.m_130077_(r.id);
        buf.m_130070_(r.targetName);
        buf.m_130077_(r.targetId);
        buf.writeLong(r.expiresTick);
        buf.m_130055_(r.reward);
        buf.m_130070_(r.district);     // district display to client
        buf.writeBoolean(r.closed);
        buf.writeBoolean(r.youAccepted);
      }

      buf.m_130130_(m.claims.size());
      for (var c : m.claims) {
        buf.m_130077_(c.id);
        buf.m_130077_(c.bountyId);
        buf.m_130070_(c.killerName);
        buf.m_130070_(c.victimName);
        buf.writeLong(c.awardTick);
      }
    }

    public static BoardMsg decode(FriendlyByteBuf buf) {
      Tab tab = buf.m_130066_(Tab.class);
      boolean isOp = buf.readBoolean();
      long now = buf.readLong();

      // Pre-sizes the list from the received count. Each pass must read exactly the fields encode
      // wrote per row, or every later read is misaligned.
      int nb = buf.m_130242_();
      List<BountyRow> bl = new ArrayList<>(nb);
      for (int i=0;i<nb;i++) {
        UUID id = buf.m_130259_();
        String name = buf.m_130277_();
        UUID target = buf.m_130259_();
        long exp = buf.readLong();
        ItemStack reward = buf.m_130267_();
        String district = buf.m_130277_();
        boolean closed = buf.readBoolean();
        boolean mine = buf.readBoolean();
        bl.add(new BountyRow(id, name, target, exp, reward, district, closed, mine));
      }

      int nc = buf.m_130242_();
      List<ClaimRow> cl = new ArrayList<>(nc);
      for (int i=0;i<nc;i++) {
        // Java evaluates arguments left to right, so the reads happen in the order encode wrote
        // them: id, bountyId, killer name, victim name, awardTick.
        cl.add(new ClaimRow(buf.m_130259_(), buf.m_130259_(), buf.m_130277_(), buf.m_130277_(), buf.readLong()));
      }
      return new BoardMsg(tab, isOp, now, bl, cl);
    }

    public static void handle(BoardMsg m, Supplier<NetworkEvent.Context> ctxSup) {
      var ctx = ctxSup.get();
      // Applied later on the client main thread. Client.applyBoardSnapshot discards it when the
      // board is no longer the current screen.
      ctx.enqueueWork(() -> DistExecutor.unsafeRunWhenOn(Dist.CLIENT, () -> () -> Client.applyBoardSnapshot(m)));
      ctx.setPacketHandled(true);
    }
  }

  /**
   * Holds the code that uses client-only classes. It is reached only through the DistExecutor
   * calls in the handlers.
   */
  @OnlyIn(Dist.CLIENT)
  static final class Client {
    static void openBoard(OpenBoardMsg m) {
      var mc = Minecraft.m_91087_();
      mc.m_91152_(new BountyBoardScreen(m.tab));
    }
    static void applyBoardSnapshot(BoardMsg m) {
      var mc = Minecraft.m_91087_();
      // A snapshot is discarded without being stored unless mc.f_91080_ holds a BountyBoardScreen.
      if (mc.f_91080_ instanceof BountyBoardScreen s) {
        s.applyServerSnapshot(m);
      }
    }
  }

  /* ------------ Player actions ------------ */

  public static final class AcceptMsg {
    public final UUID bountyId;
    public AcceptMsg(UUID id) { bountyId = id; }
    public static void encode(AcceptMsg m, FriendlyByteBuf b) { b.m_130077_(m.bountyId); }
    public static AcceptMsg decode(FriendlyByteBuf b) { return new AcceptMsg(b.m_130259_()); }
    public static void handle(AcceptMsg m, Supplier<NetworkEvent.Context> ctxSup) {
      var ctx = ctxSup.get(); var sp = ctx.getSender();
      if (sp == null) { ctx.setPacketHandled(true); return; }
      ctx.enqueueWork(() -> {
        var lvl = (ServerLevel) sp.m_9236_();
        var mgr = BountyManager.get(lvl);
        // accept receives the current server tick. The reply below shows the OPEN tab whether or
        // not the accept took effect.
        mgr.accept(sp, m.bountyId, lvl.m_7654_().m_129921_());
        sendBoard(sp, mgr, lvl.m_7654_().m_129921_(), Tab.OPEN);
      });
      ctx.setPacketHandled(true);
    }
  }

  public static final class AbandonMsg {
    public final UUID bountyId;
    public AbandonMsg(UUID id) { bountyId = id; }
    public static void encode(AbandonMsg m, FriendlyByteBuf b) { b.m_130077_(m.bountyId); }
    public static AbandonMsg decode(FriendlyByteBuf b) { return new AbandonMsg(b.m_130259_()); }
    public static void handle(AbandonMsg m, Supplier<NetworkEvent.Context> ctxSup) {
      var ctx = ctxSup.get(); var sp = ctx.getSender();
      if (sp == null) { ctx.setPacketHandled(true); return; }
      ctx.enqueueWork(() -> {
        var lvl = (ServerLevel) sp.m_9236_();
        var mgr = BountyManager.get(lvl);
        // Unlike accept, abandon takes no tick. The reply switches the viewer to the MY tab.
        mgr.abandon(sp, m.bountyId);
        sendBoard(sp, mgr, lvl.m_7654_().m_129921_(), Tab.MY);
      });
      ctx.setPacketHandled(true);
    }
  }

  /* ------------ Admin adjudication + removal ------------ */

  public static final class ApproveMsg {
    public final UUID claimId;
    public ApproveMsg(UUID id) { claimId = id; }
    public static void encode(ApproveMsg m, FriendlyByteBuf b) { b.m_130077_(m.claimId); }
    public static ApproveMsg decode(FriendlyByteBuf b) { return new ApproveMsg(b.m_130259_()); }
    public static void handle(ApproveMsg m, Supplier<NetworkEvent.Context> ctxSup) {
      var ctx = ctxSup.get(); var sp = ctx.getSender();
      if (sp == null) { ctx.setPacketHandled(true); return; }
      ctx.enqueueWork(() -> {
        // A sender who fails the same check with 2 that sendBoard uses for isOp gets neither a
        // change nor a reply.
        if (!sp.m_20310_(2)) return;
        var lvl = (ServerLevel) sp.m_9236_();
        var mgr = BountyManager.get(lvl);
        mgr.approve(lvl, m.claimId);
        // The reply goes only to the approving admin. Other viewers see the change only when they
        // next request a snapshot.
        sendBoard(sp, mgr, lvl.m_7654_().m_129921_(), Tab.ADMIN);
      });
      ctx.setPacketHandled(true);
    }
  }

  public static final class DenyMsg {
    public final UUID claimId;
    public DenyMsg(UUID id) { claimId = id; }
    public static void encode(DenyMsg m, FriendlyByteBuf b) { b.m_130077_(m.claimId); }
    public static DenyMsg decode(FriendlyByteBuf b) { return new DenyMsg(b.m_130259_()); }
    public static void handle(DenyMsg m, Supplier<NetworkEvent.Context> ctxSup) {
      var ctx = ctxSup.get(); var sp = ctx.getSender();
      if (sp == null) { ctx.setPacketHandled(true); return; }
      ctx.enqueueWork(() -> {
        if (!sp.m_20310_(2)) return;
        var lvl = (ServerLevel) sp.m_9236_();
        var mgr = BountyManager.get(lvl);
        // Unlike approve, deny takes only the claim id, not the level.
        mgr.deny(m.claimId);
        sendBoard(sp, mgr, lvl.m_7654_().m_129921_(), Tab.ADMIN);
      });
      ctx.setPacketHandled(true);
    }
  }

  public static final class RemoveBountyMsg {
    public final UUID bountyId;
    public final boolean force;
    public RemoveBountyMsg(UUID id, boolean force) { this.bountyId = id; this.force = force; }
    public static void encode(RemoveBountyMsg m, FriendlyByteBuf b) { b.m_130077_(m.bountyId); b.writeBoolean(m.force); }
    public static RemoveBountyMsg decode(FriendlyByteBuf b) { return new RemoveBountyMsg(b.m_130259_(), b.readBoolean()); }
    public static void handle(RemoveBountyMsg m, Supplier<NetworkEvent.Context> ctxSup) {
      var ctx = ctxSup.get(); var sp = ctx.getSender();
      if (sp == null) { ctx.setPacketHandled(true); return; }
      ctx.enqueueWork(() -> {
        if (!sp.m_20310_(2)) return; // OP only
        var lvl = (ServerLevel) sp.m_9236_();
        var mgr = BountyManager.get(lvl);
        // A null result is handled as an unknown id. Otherwise the result names the target and the
        // players who had accepted the bounty.
        var kick = mgr.forceRemove(lvl, m.bountyId);
        if (kick == null) {
          sp.m_5661_(Component.m_237113_("Bounty not found."), true);
          return;
        }
        // The name is resolved once and reused for the admin's notice and every acceptor's notice.
        // An offline target shows as the first 8 characters of its UUID.
        String targetName = shortName(lvl, kick.target());
        sp.m_5661_(Component.m_237113_("Removed bounty on " + targetName + "."), true);
        for (var uid : kick.kickedAcceptors()) {
          // Acceptors who are not online give null here and receive no notice.
          var p = lvl.m_7654_().m_6846_().m_11259_(uid);
          if (p != null) {
            p.m_5661_(Component.m_237113_("Your bounty on " + targetName + " was removed by an admin."), true);
          }
        }
        // The admin gets the OPEN tab after a successful removal. When the bounty is not found,
        // the handler returns earlier and sends no board.
        sendBoard(sp, mgr, lvl.m_7654_().m_129921_(), Tab.OPEN);
      });
      ctx.setPacketHandled(true);
    }
  }

  /* ------------ NPC Contracts: messages ------------ */

  // Row sent to client
  public record NpcContractRow(
      UUID id,
      String entityId,
      String entityName,
      String districtId,
      int count,
      int timerMinutes,
      String gradeTag,
      ItemStack reward,
      ItemStack icon,
      boolean oncePerPlayer,
      boolean youActive,
      boolean youCompletedOnce,
      long timeLeftTicks,
      int remainingTargets,
      int totalTargets,
      boolean recentlyExpiredOrFailed
  ) {}

  // request contracts (with optional grade filter)
  public static final class RequestNpcListMsg {
    public final String gradeFilter; // "" or null => all
    /**
     * Null is stored as the empty string, so handle can call isBlank without a null check. decode
     * also passes through this constructor.
     */
    public RequestNpcListMsg(String gradeFilter) { this.gradeFilter = gradeFilter == null ? "" : gradeFilter; }
    public static void encode(RequestNpcListMsg m, FriendlyByteBuf b) { b.m_130070_(m.gradeFilter); }
    public static RequestNpcListMsg decode(FriendlyByteBuf b) { return new RequestNpcListMsg(b.m_130277_()); }
    public static void handle(RequestNpcListMsg m, Supplier<NetworkEvent.Context> ctxSup) {
      var ctx = ctxSup.get();
      var sp = ctx.getSender();
      if (sp == null) { ctx.setPacketHandled(true); return; }
      ctx.enqueueWork(() -> {
        var lvl = (ServerLevel) sp.m_9236_();
        long now = lvl.m_7654_().m_129921_();
        var mgr = BountyManager.get(lvl);
        List<NpcContractRow> rows = new ArrayList<>();
        for (var c : mgr.listNpcContracts()) {
          // filter by grade if provided
          if (!m.gradeFilter.isBlank()) {
            String gt = c.gradeTag;
            if (gt == null || gt.isBlank() || !gt.equalsIgnoreCase(m.gradeFilter)) continue;
          }

          // once-per-player status
          boolean completedOnce = c.oncePerPlayer && mgr.hasCompletedOnce(sp.m_20148_(), c.id);
          Optional<BountyManager.NpcAssignment> activeOpt = mgr.findActiveAssignment(sp.m_20148_(), c.id);
          boolean active = activeOpt.isPresent();
          // Clamped at 0, so an assignment found after its expireTick shows 0 rather than a
          // negative count. For example, expireTick 5000 at now 4800 gives 200.
          long left = active ? Math.max(0, activeOpt.get().expireTick - now) : 0;

          // icon from entity id (spawn egg if available)
          ItemStack icon = ItemStack.f_41583_;
          // The icon stays the empty stack when the id is null, the type is not in the registry,
          // or the type has no spawn egg.
          if (c.entityId != null) {
            EntityType<?> type = ForgeRegistries.ENTITY_TYPES.getValue(c.entityId);
            if (type != null) {
              var egg = SpawnEggItem.m_43213_(type);
              if (egg != null) icon = new ItemStack(egg);
            }
          }

          String entityIdStr = c.entityId == null ? "" : c.entityId.toString();
          // The entity id doubles as the display name.
          String entityName = entityIdStr;

          // Remaining targets while active
          int remaining = -1;
          // remaining stays -1 for inactive rows, which keeps them distinct from an active
          // assignment with 0 targets left.
          if (active) {
            remaining = Math.max(0, activeOpt.get().entityIds.size());
          }

          int total = c.count;

          // timerMinutes counts whole minutes of 1200 ticks and is at least 1. For example, 3000
          // ticks gives 2, and 600 gives 0, which is raised to 1. recentlyExpiredOrFailed is
          // always sent as false.
          rows.add(new NpcContractRow(
              c.id, entityIdStr, entityName, c.districtId, c.count, Math.max(1, c.timerTicks / 1200),
              c.gradeTag, c.reward.m_41777_(), icon, c.oncePerPlayer,
              active, completedOnce, left,
              remaining, total, false
          ));
        }
        // Rows keep the order of listNpcContracts and go to the requester alone.
        CH.sendTo(new NpcListMsg(now, rows), sp.f_8906_.f_9742_, net.minecraftforge.network.NetworkDirection.PLAY_TO_CLIENT);
      });
      ctx.setPacketHandled(true);
    }
  }

  /**
   * An NPC contract snapshot. Unlike BoardMsg, it reaches the screen through a method looked up by
   * name rather than through Client.
   */
  public record NpcListMsg(long nowTick, List<NpcContractRow> rows) {
    /**
     * The write order here must match decode read for read. A null gradeTag goes out as the empty
     * string.
     */
    public static void encode(NpcListMsg m, FriendlyByteBuf b) {
      b.m_130103_(m.nowTick);
      b.m_130130_(m.rows.size());
      for (var r : m.rows) {
        b.m_130077_(r.id());
        b.m_130070_(r.entityId());
        b.m_130070_(r.entityName());
        b.m_130070_(r.districtId());
        b.m_130130_(r.count());
        b.m_130130_(r.timerMinutes());
        b.m_130070_(r.gradeTag() == null ? "" : r.gradeTag());
        b.m_130055_(r.reward());
        b.m_130055_(r.icon());
        b.writeBoolean(r.oncePerPlayer());
        b.writeBoolean(r.youActive());
        b.writeBoolean(r.youCompletedOnce());
        b.m_130103_(r.timeLeftTicks());
        b.m_130130_(r.remainingTargets());
        b.m_130130_(r.totalTargets());
        b.writeBoolean(r.recentlyExpiredOrFailed());
      }
    }
    public static NpcListMsg decode(FriendlyByteBuf b) {
      long now = b.m_130258_();
      int n = b.m_130242_();
      List<NpcContractRow> rows = new ArrayList<>(n);
      for (int i=0;i<n;i++) {
        UUID id = b.m_130259_();
        String entId = b.m_130277_();
        String entName = b.m_130277_();
        String dist = b.m_130277_();
        int count = b.m_130242_();
        int mins = b.m_130242_();
        // An empty grade is turned back into null, so an empty tag and a missing one arrive the
        // same way.
        String grade = b.m_130277_(); if (grade.isEmpty()) grade = null;
        ItemStack reward = b.m_130267_();
        ItemStack icon = b.m_130267_();
        boolean once = b.readBoolean();
        boolean active = b.readBoolean();
        boolean doneOnce = b.readBoolean();
        long left = b.m_130258_();
        int rem = b.m_130242_();
        int total = b.m_130242_();
        boolean recentBad = b.readBoolean();
        rows.add(new NpcContractRow(id, entId, entName, dist, count, mins, grade, reward, icon, once, active, doneOnce, left, rem, total, recentBad));
      }
      return new NpcListMsg(now, rows);
    }
    public static void handle(NpcListMsg m, Supplier<NetworkEvent.Context> ctxSup) {
      var ctx = ctxSup.get();
      ctx.enqueueWork(() ->
        DistExecutor.unsafeRunWhenOn(Dist.CLIENT, () -> () -> {
          var mc = Minecraft.m_91087_();
          var scr = mc.f_91080_;
          // When mc.f_91080_ is null, the snapshot is dropped.
          if (scr == null) return;
          // looked up reflectively so this record holds no direct screen reference
          if (scr.getClass().getName().equals("com.renteren.fenleno.client.BountyBoardScreen")) {
            try {
              var method = scr.getClass().getMethod("applyNpcSnapshot", NpcListMsg.class);
              method.invoke(scr, m);
            } catch (Throwable ignored) {}
          }
        })
      );
      ctx.setPacketHandled(true);
    }
  }

  public static final class AcceptNpcMsg {
    public final UUID contractId;
    public AcceptNpcMsg(UUID id) { this.contractId = id; }
    public static void encode(AcceptNpcMsg m, FriendlyByteBuf b) { b.m_130077_(m.contractId); }
    public static AcceptNpcMsg decode(FriendlyByteBuf b) { return new AcceptNpcMsg(b.m_130259_()); }
    public static void handle(AcceptNpcMsg m, Supplier<NetworkEvent.Context> ctxSup) {
      var ctx = ctxSup.get();
      var sp = ctx.getSender();
      if (sp == null) { ctx.setPacketHandled(true); return; }
      ctx.enqueueWork(() -> {
        var lvl = (ServerLevel) sp.m_9236_();
        var mgr = BountyManager.get(lvl);
        var res = mgr.acceptNpcContract(lvl, sp, m.contractId);
        // Only a failed result is reported to the player, prefixed with the mod tag. The refresh
        // that follows sends the list with no grade filter.
        if (!res.ok()) sp.m_5661_(Component.m_237113_("[Bounties] " + res.message()), false);
        // refresh list
        sendNpcContracts(sp, mgr, lvl.m_7654_().m_129921_(), "");
      });
      ctx.setPacketHandled(true);
    }
  }

  public static final class CancelNpcMsg {
    public final UUID contractId;
    public CancelNpcMsg(UUID id) { this.contractId = id; }
    public static void encode(CancelNpcMsg m, FriendlyByteBuf b) { b.m_130077_(m.contractId); }
    public static CancelNpcMsg decode(FriendlyByteBuf b) { return new CancelNpcMsg(b.m_130259_()); }
    public static void handle(CancelNpcMsg m, Supplier<NetworkEvent.Context> ctxSup) {
      var ctx = ctxSup.get();
      var sp = ctx.getSender();
      if (sp == null) { ctx.setPacketHandled(true); return; }
      ctx.enqueueWork(() -> {
        var lvl = (ServerLevel) sp.m_9236_();
        var mgr = BountyManager.get(lvl);
        // A false result is reported with the fixed text below, and the list is refreshed either
        // way.
        boolean ok = mgr.cancelNpcAssignment(sp.m_20148_(), m.contractId, lvl);
        if (!ok) sp.m_5661_(Component.m_237113_("[Bounties] No active assignment for this contract."), false);
        // The empty filter means any grade filter the client had requested is not kept in this
        // refresh.
        sendNpcContracts(sp, mgr, lvl.m_7654_().m_129921_(), "");
      });
      ctx.setPacketHandled(true);
    }
  }

  /* ------------ Helpers ------------ */

  private static String shortName(ServerLevel lvl, UUID id) {
    var p = lvl.m_7654_().m_6846_().m_11259_(id);
    // An online player gives the name from their profile. Otherwise the UUID string is cut to its
    // first 8 characters, e.g. "123e4567" for 123e4567-e89b-12d3-a456-426614174000.
    return p != null ? p.m_36316_().getName() : id.toString().substring(0,8);
  }

  public static void sendOpenBoard(ServerPlayer sp, Tab tab) {
    // Sends only the tab to open, with no board data. Data arrives after the client sends
    // RequestBoardMsg.
    CH.sendTo(new OpenBoardMsg(tab), sp.f_8906_.f_9742_, NetworkDirection.PLAY_TO_CLIENT);
  }

  /**
   * The tab in the reply can differ from the one requested, and the client sees the adjusted value
   * in BoardMsg.tab.
   */
  public static void sendBoard(ServerPlayer viewer, BountyManager mgr, long now, Tab tab) {
    boolean isOp = viewer.m_20310_(2);
    // A viewer who fails the check and asks for ADMIN gets the OPEN snapshot instead, labelled
    // OPEN.
    if (tab == Tab.ADMIN && !isOp) tab = Tab.OPEN;

    List<BountyRow> bRows = new ArrayList<>();
    List<ClaimRow> cRows = new ArrayList<>();

    var lvl = (ServerLevel) viewer.m_9236_();
    var districtMgr = DistrictManager.get(lvl);

    // CONTRACTS matches neither branch and is sent with both lists empty.
    if (tab == Tab.OPEN || tab == Tab.MY) {
      var list = mgr.openBounties(now);
      for (var b : list) {
        boolean mine = b.accepted.contains(viewer.m_20148_());
        // MY is the open list filtered to bounties whose accepted set contains the viewer.
        if (tab == Tab.MY && !mine) continue;

        // Compute district display server side
        String districtDisplay = "Unknown";
        // The district is found only through the online target player. An offline target, no
        // district at that point, or a blank display name leaves "Unknown".
        var targetPlayer = lvl.m_7654_().m_6846_().m_11259_(b.target);
        if (targetPlayer != null) {
          var d = districtMgr.findByPoint(targetPlayer.m_20185_(), targetPlayer.m_20189_());
          if (d != null && d.display != null && !d.display.isBlank()) {
            districtDisplay = d.display;
          }
        }

        bRows.add(new BountyRow(
            b.id, shortName(lvl, b.target), b.target, b.expiresTick,
            b.reward.m_41777_(), districtDisplay, b.closed, mine
        ));
      }
    } else if (tab == Tab.ADMIN) {
      // ADMIN rows are the pending claims with killer and victim names resolved, and the bounty
      // list stays empty.
      for (var c : mgr.pendingClaims()) {
        String killer = shortName(lvl, c.killer);
        String victim = shortName(lvl, c.victim);
        cRows.add(new ClaimRow(c.id, c.bountyId, killer, victim, c.awardTick));
      }
    }

    CH.sendTo(new BoardMsg(tab, isOp, now, bRows, cRows), viewer.f_8906_.f_9742_, NetworkDirection.PLAY_TO_CLIENT);
  }

  // Sends the NPC contract list (optionally filtered by grade) to one player
  public static void sendNpcContracts(ServerPlayer viewer, BountyManager mgr, long now, String gradeFilter) {
    // Builds rows the same way as RequestNpcListMsg.handle, except that a null filter is accepted
    // and treated like a blank one. A change to one builder must be made in the other for both
    // paths to send the same rows.
    List<NpcContractRow> rows = new ArrayList<>();
    for (var c : mgr.listNpcContracts()) {
      if (gradeFilter != null && !gradeFilter.isBlank()) {
        String gt = c.gradeTag;
        if (gt == null || gt.isBlank() || !gt.equalsIgnoreCase(gradeFilter)) continue;
      }
      boolean completedOnce = c.oncePerPlayer && mgr.hasCompletedOnce(viewer.m_20148_(), c.id);
      Optional<BountyManager.NpcAssignment> activeOpt = mgr.findActiveAssignment(viewer.m_20148_(), c.id);
      boolean active = activeOpt.isPresent();
      long left = active ? Math.max(0, activeOpt.get().expireTick - now) : 0;
      ItemStack icon = ItemStack.f_41583_;
      if (c.entityId != null) {
        EntityType<?> type = ForgeRegistries.ENTITY_TYPES.getValue(c.entityId);
        if (type != null) {
          var egg = SpawnEggItem.m_43213_(type);
          if (egg != null) icon = new ItemStack(egg);
        }
      }
      String entityIdStr = c.entityId == null ? "" : c.entityId.toString();
      String entityName = entityIdStr;
      int remaining = -1;
      if (active) {
        remaining = Math.max(0, activeOpt.get().entityIds.size());
      }
      int total = c.count;
      // The field order matches the NpcContractRow record. remaining is -1 and left is 0 for
      // contracts with no active assignment.
      rows.add(new NpcContractRow(
          c.id, entityIdStr, entityName, c.districtId, c.count, Math.max(1, c.timerTicks / 1200),
          c.gradeTag, c.reward.m_41777_(), icon, c.oncePerPlayer,
          active, completedOnce, left, remaining, total, false
      ));
    }
    // Sent only to the viewer, with the same tick used for the time-left values.
    CH.sendTo(new NpcListMsg(now, rows), viewer.f_8906_.f_9742_, NetworkDirection.PLAY_TO_CLIENT);
  }
}
