/*
 * Keeps the server's bounty state in one saved-data object. It holds player bounties that hunters
 * accept, the claims filed when an accepted hunter kills a target, and NPC contracts that spawn
 * entities inside a district for one player to kill before a timer runs out. get maps every level
 * to one shared instance, load and m_7176_ convert each map to and from NBT lists, and most
 * mutating methods end by calling m_77762_(). Player kills enter through onPlayerKill, which
 * checks mode, district rules, an arming delay and a pair cooldown before it pays at once or files
 * a PENDING claim for approve or deny. NPC contracts pass through acceptNpcContract,
 * spawnContractEntities, onNpcKilled and tick, which share the npcEntityToAssign index and end in
 * completeNpcAssignment, failAssignment or expiry.
 */
package com.renteren.fenleno.core;

import com.renteren.fenleno.net.BountyNet;

import java.util.ArrayList;
import java.util.Collections;
import java.util.HashMap;
import java.util.HashSet;
import java.util.Iterator;
import java.util.LinkedHashMap;
import java.util.LinkedHashSet;
import java.util.List;
import java.util.Map;
import java.util.Objects;
import java.util.Optional;
import java.util.Set;
import java.util.UUID;
import java.util.stream.Collectors;

import net.minecraft.core.BlockPos;
import net.minecraft.core.registries.Registries;
import net.minecraft.nbt.CompoundTag;
import net.minecraft.nbt.ListTag;
import net.minecraft.nbt.StringTag;
import net.minecraft.network.chat.Component;
import net.minecraft.resources.ResourceKey;
import net.minecraft.resources.ResourceLocation;
import net.minecraft.server.level.ServerLevel;
import net.minecraft.server.level.ServerPlayer;
import net.minecraft.util.RandomSource;
import net.minecraft.world.entity.Entity;
import net.minecraft.world.entity.EntityType;
import net.minecraft.world.entity.Mob;
import net.minecraft.world.item.ItemStack;
import net.minecraft.world.item.Items;
import net.minecraft.world.level.Level;
import net.minecraft.world.level.saveddata.SavedData;
import net.minecraftforge.items.ItemHandlerHelper;
import net.minecraftforge.registries.ForgeRegistries;

public final class BountyManager extends SavedData {

    /**
     * Steers onPlayerKill: LOCKED ignores kills, MANUAL files a PENDING claim, and AUTO pays at
     * once. MANUAL is the default for a new manager and for saved data whose mode text does not
     * parse.
     */
    public enum Mode { AUTO, MANUAL, LOCKED }

    /**
     * Always looks up the level keyed Level.f_46428_ on the same server, so a call from any
     * dimension returns the one instance stored under DATA_NAME. load reads existing data, and the
     * no-argument constructor builds an empty manager.
     */
    public static BountyManager get(ServerLevel anyLevel) {
        ServerLevel ow = anyLevel.m_7654_().m_129880_(Level.f_46428_);
        return ow.m_8895_().m_164861_(BountyManager::load, BountyManager::new, DATA_NAME);
    }
    public static final String DATA_NAME = "citybounties";

    private Mode mode = Mode.MANUAL;

    /**
     * 20 * 5 = 100 ticks must pass between accepting a bounty and a kill that counts for it.
     */
    public static final int ARMING_TICKS = 20 * 5;
    /**
     * 24 * 60 * 60 * 20 = 1,728,000 ticks must separate a new payout from the last APPROVED claim
     * between the same two players, in either role.
     */
    public static final long PAIR_COOLDOWN_TICKS = 24L * 60L * 60L * 20L;

    /**
     * Keyed by bounty id. LinkedHashMap keeps posting order, which is the order
     * findEligibleBountyForKill scans and openBounties returns.
     */
    private final Map<UUID, Bounty> bounties = new LinkedHashMap<>();
    private final Map<UUID, Claim>  claims   = new LinkedHashMap<>();

    private final Map<UUID, NpcContract> npcContracts = new LinkedHashMap<>();
    private final Map<UUID, NpcAssignment> npcAssignments = new LinkedHashMap<>();
    /**
     * Reverse index from spawned entity id to assignment id. It is never saved: load rebuilds it
     * from each assignment's entityIds, so every place that adds or drops an entity id must update
     * both.
     */
    private final Map<UUID, UUID> npcEntityToAssign = new HashMap<>();

    /**
     * Contract id to the players who finished that contract while it was oncePerPlayer.
     * acceptNpcContract refuses those players.
     */
    private final Map<UUID, Set<UUID>> npcCompletedOnce = new HashMap<>();

    /**
     * Rebuilds every map from the lists m_7176_ writes. An entry whose id repeats overwrites the
     * earlier one.
     */
    public static BountyManager load(CompoundTag tag) {
        BountyManager m = new BountyManager();
        m.mode = parseMode(tag.m_128461_("mode"), Mode.MANUAL);

        ListTag blist = tag.m_128437_("bounties", 10);
        for (int i=0;i<blist.size();i++) {
            Bounty b = Bounty.fromNBT(blist.m_128728_(i));
            m.bounties.put(b.id, b);
        }

        ListTag cl = tag.m_128437_("claims", 10);
        for (int i=0;i<cl.size();i++) {
            Claim c = Claim.fromNBT(cl.m_128728_(i));
            m.claims.put(c.id, c);
        }

        ListTag nl = tag.m_128437_("npcContracts", 10);
        for (int i=0;i<nl.size();i++) {
            NpcContract c = NpcContract.fromNBT(nl.m_128728_(i));
            m.npcContracts.put(c.id, c);
        }

        ListTag al = tag.m_128437_("npcAssignments", 10);
        for (int i=0;i<al.size();i++) {
            NpcAssignment a = NpcAssignment.fromNBT(al.m_128728_(i));
            m.npcAssignments.put(a.id, a);
            // Restores the entity-to-assignment index, which exists only in memory, from the
            // entity ids saved on each assignment.
            for (UUID ent : a.entityIds) m.npcEntityToAssign.put(ent, a.id);
        }

        ListTag once = tag.m_128437_("npcCompletedOnce", 10);
        for (int i=0;i<once.size();i++) {
            CompoundTag e = once.m_128728_(i);
            UUID cid = e.m_128342_("cid");
            Set<UUID> players = new HashSet<>();
            ListTag ss = e.m_128437_("playersStr", 8);
            for (int j=0;j<ss.size();j++) {
                // A player string that does not parse as a UUID is skipped, so one bad entry does
                // not lose the rest of the set.
                try { players.add(UUID.fromString(ss.m_128778_(j))); } catch (Exception ignored) {}
            }
            m.npcCompletedOnce.put(cid, players);
        }

        return m;
    }

    @Override
    public CompoundTag m_7176_(CompoundTag tag) {
        tag.m_128359_("mode", mode.name());

        ListTag bl = new ListTag();
        for (Bounty b : bounties.values()) bl.add(b.toNBT());
        tag.m_128365_("bounties", bl);

        ListTag cl = new ListTag();
        for (Claim c : claims.values()) cl.add(c.toNBT());
        tag.m_128365_("claims", cl);

        ListTag nl = new ListTag();
        for (NpcContract c : npcContracts.values()) nl.add(c.toNBT());
        tag.m_128365_("npcContracts", nl);

        ListTag al = new ListTag();
        for (NpcAssignment a : npcAssignments.values()) al.add(a.toNBT());
        tag.m_128365_("npcAssignments", al);

        ListTag once = new ListTag();
        for (var e : npcCompletedOnce.entrySet()) {
            CompoundTag t = new CompoundTag();
            t.m_128362_("cid", e.getKey());
            ListTag ss = new ListTag();
            for (UUID u : e.getValue()) ss.add(StringTag.m_129297_(u.toString()));
            t.m_128365_("playersStr", ss);
            once.add(t);
        }
        tag.m_128365_("npcCompletedOnce", once);

        return tag;
    }

    /**
     * Catching Throwable also covers a null or unknown name, so a damaged save falls back to dflt
     * instead of failing the load.
     */
    private static Mode parseMode(String s, Mode dflt) { try { return Mode.valueOf(s); } catch (Throwable ignored) { return dflt; } }

    /**
     * Deletes a contract along with every assignment built on it, of any status, not only ACTIVE
     * ones. Returns false and changes nothing when the id is unknown.
     */
    public boolean removeNpcContract(ServerLevel lvl, UUID contractId) {
        NpcContract removed = npcContracts.remove(contractId);
        if (removed == null) return false;

        Set<UUID> affectedPlayers = new HashSet<>();
        Iterator<NpcAssignment> it = npcAssignments.values().iterator();
        while (it.hasNext()) {
            NpcAssignment a = it.next();
            if (!a.contractId.equals(contractId)) continue;

            affectedPlayers.add(a.player);

            for (UUID entId : a.entityIds) {
                // Each entity id is searched for in every server level, because the id alone does
                // not say which level holds it. The index entry is dropped whether or not the
                // entity is found.
                for (ServerLevel sl : allLevels(lvl)) {
                    Entity e = sl.m_8791_(entId);
                    if (e != null) { e.m_146870_(); }
                }
                npcEntityToAssign.remove(entId);
            }
            a.entityIds.clear();

            it.remove();
        }

        // The completion record is dropped along with the contract it belongs to.
        npcCompletedOnce.remove(contractId);

        m_77762_();

        // Only players who held an assignment on this contract and are online get the message and
        // a refreshed list.
        for (UUID pid : affectedPlayers) {
            ServerPlayer p = lvl.m_7654_().m_6846_().m_11259_(pid);
            if (p != null) {
                p.m_5661_(Component.m_237113_("[Bounties] An NPC contract you had was removed by an admin."), false);
                pushNpcListTo(lvl, pid);
            }
        }
        return true;
    }

    // Optional integration: lets the abilityunlocker mod hand out the head when it is installed.
    private static boolean tryGiveHeadViaAbilityUnlocker(ServerPlayer killer, ServerPlayer victim) {
        // Returns false at once when the mod is not loaded, so the fallback runs. The call goes
        // through reflection, and any Throwable from a missing class or method also gives false.
        // Only a returned Boolean true counts as handled.
        if (!net.minecraftforge.fml.ModList.get().isLoaded("abilityunlocker")) return false;
        try {
            Class<?> cls = Class.forName("com.brarilin.abilityunlocker.loot.LootSessionManager");
            var m = cls.getMethod("giveBountyHeadGuaranteed", net.minecraft.server.level.ServerPlayer.class, net.minecraft.server.level.ServerPlayer.class);
            Object res = m.invoke(null, killer, victim);
            return (res instanceof Boolean b) && b;
        } catch (Throwable ignored) {
            return false;
        }
    }

    /**
     * Does nothing when the config turns heads off. Otherwise it builds the stack with a
     * SkullOwner tag that holds the victim's Id and Name.
     */
    private static void awardVictimHeadFallback(ServerLevel lvl, ServerPlayer killer, ServerPlayer victim) {
        var cfg = BountyConfigSavedData.get(lvl.m_7654_());
        if (!cfg.givePlayerHeads()) return;

        ItemStack head = new ItemStack(Items.f_42680_);
        CompoundTag skullOwner = new CompoundTag();
        skullOwner.m_128362_("Id", victim.m_20148_());
        skullOwner.m_128359_("Name", victim.m_36316_().getName());
        head.m_41784_().m_128365_("SkullOwner", skullOwner);

        // The bridge sees the stack before it is handed to the killer.
        com.renteren.fenleno.bounties.impl.HeadAwardBridge.onHeadAwarded(killer, victim, head);

        // When m_36356_ returns false, the stack goes to m_36176_ instead, so it is not lost.
        if (!killer.m_36356_(head)) {
            killer.m_36176_(head, false);
        }
    }

    /**
     * Tries the optional mod first and uses the local fallback only when that call did not report
     * success.
     */
    private static void awardBountyHeadGuaranteed(ServerLevel lvl, ServerPlayer killer, ServerPlayer victim) {
        if (tryGiveHeadViaAbilityUnlocker(killer, victim)) return;
        awardVictimHeadFallback(lvl, killer, victim);
    }

    public Mode getMode() { return mode; }
    public void setMode(Mode m) { this.mode = m; m_77762_(); }

    /**
     * Converts hours to ticks at 20 * 60 * 60 = 72,000 per hour. Posted at tick 1,000 for 2 hours,
     * the bounty expires at 145,000. It stores a copy of the reward stack, and the new bounty
     * starts open with no acceptors.
     */
    public Bounty post(ServerLevel lvl, UUID target, long durationHours, ItemStack reward, long nowTick) {
        Bounty b = new Bounty(UUID.randomUUID(), target, nowTick, nowTick + durationHours * 20L * 60L * 60L, reward.m_41777_(), false,
                new LinkedHashSet<>(), new HashMap<>());
        bounties.put(b.id, b);
        m_77762_(); return b;
    }

    /**
     * A hunter may hold only one acceptance at a time and may not accept a bounty on themselves.
     * hasActiveAcceptance ignores expiry, so an expired bounty that is not closed still blocks
     * until the hunter abandons it.
     */
    public boolean accept(ServerPlayer hunter, UUID bountyId, long nowTick) {
        if (hasActiveAcceptance(hunter.m_20148_())) return false;
        Bounty b = bounties.get(bountyId);
        if (b == null || b.closed || nowTick >= b.expiresTick) return false;
        if (b.target.equals(hunter.m_20148_())) return false;

        b.accepted.add(hunter.m_20148_());
        // The arming delay in findEligibleBountyForKill is measured from this tick.
        b.acceptedAtTick.put(hunter.m_20148_(), nowTick);
        m_77762_(); return true;
    }

    /**
     * Returns true whenever the bounty exists, even if the hunter had not accepted it or it is
     * closed.
     */
    public boolean abandon(ServerPlayer hunter, UUID bountyId) {
        Bounty b = bounties.get(bountyId);
        if (b == null) return false;
        b.accepted.remove(hunter.m_20148_());
        b.acceptedAtTick.remove(hunter.m_20148_());
        m_77762_(); return true;
    }

    /**
     * Ignores every kill while LOCKED or inside a district where bounties are turned off, and
     * ignores kills that match no eligible bounty.
     */
    public void onPlayerKill(ServerLevel lvl, ServerPlayer killer, ServerPlayer victim, long serverTick,
                             ResourceKey<Level> deathDim, BlockPos deathPos) {
        if (mode == Mode.LOCKED) return;
        if (!isKillAllowedHere(lvl, deathDim, deathPos)) return;

        Bounty b = findEligibleBountyForKill(killer.m_20148_(), victim.m_20148_(), serverTick);
        if (b == null) return;

        // The head is handed out before the mode branch, so a MANUAL claim that is later denied
        // still leaves the killer with the head.
        awardBountyHeadGuaranteed(lvl, killer, victim);

        if (mode == Mode.MANUAL) {
            Claim c = new Claim(UUID.randomUUID(), b.id,
                    killer.m_20148_(), victim.m_20148_(),
                    b.acceptedAtTick.getOrDefault(killer.m_20148_(), serverTick), serverTick,
                    deathDim, deathPos, Claim.Status.PENDING);
            claims.put(c.id, c); m_77762_();
            killer.m_5661_(Component.m_237113_("[Bounties] Claim created and sent for review."), false);
        } else {
            // AUTO pays a copy of the reward at once. It still records an APPROVED claim, so
            // pairCooldownOk sees this payout.
            ItemHandlerHelper.giveItemToPlayer(killer, b.reward.m_41777_());
            Claim c = new Claim(UUID.randomUUID(), b.id,
                    killer.m_20148_(), victim.m_20148_(),
                    b.acceptedAtTick.getOrDefault(killer.m_20148_(), serverTick), serverTick,
                    deathDim, deathPos, Claim.Status.APPROVED);
            claims.put(c.id, c);

            // Closing the bounty and denying its other PENDING claims keeps it to one payout, the
            // same way approve does.
            b.closed = true;
            for (Claim other : claims.values()) {
                if (!other.id.equals(c.id) && other.bountyId.equals(b.id) && other.status == Claim.Status.PENDING) {
                    other.status = Claim.Status.DENIED;
                }
            }
            m_77762_();
            killer.m_5661_(Component.m_237113_("[Bounties] Paid! Bounty closed."), false);
        }
    }

    /**
     * Pays the killer for a PENDING claim. If the bounty is gone or closed, the claim is denied.
     * If the killer is offline, it returns false and leaves the claim PENDING, so it can be
     * approved later.
     */
    public boolean approve(ServerLevel lvl, UUID claimId) {
        Claim c = claims.get(claimId);
        if (c == null || c.status != Claim.Status.PENDING) return false;
        Bounty b = bounties.get(c.bountyId);
        if (b == null || b.closed) { c.status = Claim.Status.DENIED; m_77762_(); return false; }

        ServerPlayer killer = lvl.m_7654_().m_6846_().m_11259_(c.killer);
        if (killer == null) return false;

        ItemHandlerHelper.giveItemToPlayer(killer, b.reward.m_41777_());
        b.closed = true;
        c.status = Claim.Status.APPROVED;

        // Any other PENDING claim on the same bounty loses once this one is paid.
        for (Claim other : claims.values()) {
            if (!other.id.equals(c.id) && other.bountyId.equals(b.id) && other.status == Claim.Status.PENDING) {
                other.status = Claim.Status.DENIED;
            }
        }
        m_77762_();
        return true;
    }

    /**
     * Only PENDING claims can be denied. Nobody is paid or notified here.
     */
    public boolean deny(UUID claimId) {
        Claim c = claims.get(claimId);
        if (c == null || c.status != Claim.Status.PENDING) return false;
        c.status = Claim.Status.DENIED; m_77762_(); return true;
    }

    public record ForceRemoveResult(UUID bountyId, UUID target, java.util.List<UUID> kickedAcceptors, java.util.List<UUID> removedClaimIds) {}

    /**
     * Returns the first ACTIVE match in insertion order.
     */
    public Optional<NpcAssignment> findActiveAssignment(UUID player, UUID contractId) {
        for (NpcAssignment a : npcAssignments.values()) {
            if (a.player.equals(player) && a.contractId.equals(contractId) && a.status == NpcAssignment.Status.ACTIVE) {
                return Optional.of(a);
            }
        }
        return Optional.empty();
    }
    public boolean hasCompletedOnce(UUID player, UUID contractId) {
        Set<UUID> set = npcCompletedOnce.get(contractId);
        return set != null && set.contains(player);
    }

    /**
     * Returns null when the id is unknown. Acceptors are copied before the bounty is dropped.
     * Claims of every status on it are removed, including APPROVED ones, which then no longer
     * count toward pairCooldownOk.
     */
    public ForceRemoveResult forceRemove(ServerLevel lvl, UUID bountyId) {
        Bounty b = bounties.remove(bountyId);
        if (b == null) return null;

        ArrayList<UUID> kicked = new ArrayList<>(b.accepted);

        ArrayList<UUID> removedClaims = new ArrayList<>();
        Iterator<Claim> it = claims.values().iterator();
        while (it.hasNext()) {
            Claim c = it.next();
            if (c.bountyId.equals(bountyId)) {
                removedClaims.add(c.id);
                it.remove();
            }
        }

        m_77762_();
        return new ForceRemoveResult(b.id, b.target, kicked, removedClaims);
    }

    /**
     * A bounty is open while it is not closed and nowTick < expiresTick. With expiresTick 145,000
     * it is listed at 144,999 but not at 145,000. Each call builds a new list.
     */
    public List<Bounty> openBounties(long nowTick) {
        return bounties.values().stream().filter(b -> !b.closed && nowTick < b.expiresTick).collect(Collectors.toList());
    }
    public List<Claim> pendingClaims() {
        return claims.values().stream().filter(c -> c.status == Claim.Status.PENDING).collect(Collectors.toList());
    }

    /**
     * Checks only closed, not expiry.
     */
    public boolean hasActiveAcceptance(UUID hunter) {
        for (Bounty b : bounties.values()) if (!b.closed && b.accepted.contains(hunter)) return true;
        return false;
    }

    /**
     * Returns the first matching bounty in posting order, or null when none matches.
     */
    private Bounty findEligibleBountyForKill(UUID killer, UUID victim, long nowTick) {
        for (Bounty b : bounties.values()) {
            if (b.closed) continue;
            if (!Objects.equals(b.target, victim)) continue;
            if (nowTick >= b.expiresTick) continue;
            if (!b.accepted.contains(killer)) continue;

            // A missing accept tick defaults to Long.MAX_VALUE, which makes nowTick - acceptedAt
            // negative and below ARMING_TICKS. Accepted at 1,000, a kill at 1,050 gives 50 < 100
            // and is skipped, while a kill at 1,100 gives 100 and passes.
            long acceptedAt = b.acceptedAtTick.getOrDefault(killer, Long.MAX_VALUE);
            if (nowTick - acceptedAt < ARMING_TICKS) continue;

            if (!pairCooldownOk(killer, victim, nowTick)) continue;
            return b;
        }
        return null;
    }

    /**
     * Symmetric in a and b. The -1 sentinel means no approved claim exists yet. With the last
     * award at 10,000, now 500,000 gives 490,000 < 1,728,000, so it returns false; from 1,738,000
     * on it returns true.
     */
    private boolean pairCooldownOk(UUID a, UUID b, long nowTick) {
        long lastApproved = -1;
        for (Claim c : claims.values()) {
            if (c.status != Claim.Status.APPROVED) continue;
            if ((c.killer.equals(a) && c.victim.equals(b)) || (c.killer.equals(b) && c.victim.equals(a))) {
                lastApproved = Math.max(lastApproved, c.awardTick);
            }
        }
        return lastApproved < 0 || (nowTick - lastApproved) >= PAIR_COOLDOWN_TICKS;
    }

    private boolean isKillAllowedHere(ServerLevel lvl, ResourceKey<Level> dim, BlockPos pos) {
        return !DistrictManager.get(lvl).isBountyDisabledAt(dim, pos);
    }

    /**
     * The id, target, ticks and reward are final. The manager changes closed, accepted and
     * acceptedAtTick. accepted is a LinkedHashSet, so toNBT writes acceptors in acceptance order.
     */
    public static final class Bounty {
        public final UUID id, target;
        public final long postedTick, expiresTick;
        public final ItemStack reward;
        public boolean closed;
        public final Set<UUID> accepted;
        public final Map<UUID, Long> acceptedAtTick;

        public Bounty(UUID id, UUID target, long postedTick, long expiresTick, ItemStack reward,
                      boolean closed, Set<UUID> accepted, Map<UUID, Long> acceptedAtTick) {
            this.id = id; this.target = target; this.postedTick = postedTick; this.expiresTick = expiresTick;
            this.reward = reward; this.closed = closed; this.accepted = accepted; this.acceptedAtTick = acceptedAtTick;
        }

        /**
         * Merges accepted and acceptedAtTick into one list of u/at pairs. An acceptor with no
         * recorded tick is written with 0.
         */
        public CompoundTag toNBT() {
            CompoundTag t = new CompoundTag();
            t.m_128362_("id", id);
            t.m_128362_("target", target);
            t.m_128356_("posted", postedTick);
            t.m_128356_("expires", expiresTick);
            CompoundTag r = new CompoundTag();
            reward.m_41739_(r);
            t.m_128365_("reward", r);
            t.m_128379_("closed", closed);

            ListTag acc = new ListTag();
            for (UUID u : accepted) {
                CompoundTag a = new CompoundTag();
                a.m_128362_("u", u);
                a.m_128356_("at", acceptedAtTick.getOrDefault(u, 0L));
                acc.add(a);
            }
            t.m_128365_("accepted", acc);
            return t;
        }

        /**
         * Splits the u/at pairs back into the set and the tick map.
         */
        public static Bounty fromNBT(CompoundTag t) {
            UUID id = t.m_128342_("id");
            UUID target = t.m_128342_("target");
            long posted = t.m_128454_("posted");
            long expires = t.m_128454_("expires");
            ItemStack reward = ItemStack.m_41712_(t.m_128469_("reward"));
            boolean closed = t.m_128471_("closed");

            Set<UUID> accepted = new LinkedHashSet<>();
            Map<UUID, Long> acceptedAt = new HashMap<>();
            ListTag acc = t.m_128437_("accepted", 10);
            for (int i = 0; i < acc.size(); i++) {
                CompoundTag a = acc.m_128728_(i);
                UUID u = a.m_128342_("u");
                long at = a.m_128454_("at");
                accepted.add(u);
                acceptedAt.put(u, at);
            }
            return new Bounty(id, target, posted, expires, reward, closed, accepted, acceptedAt);
        }
    }

    /**
     * status is the only mutable field. approve, deny and onPlayerKill move it away from PENDING.
     */
    public static final class Claim {
        public enum Status { PENDING, APPROVED, DENIED }
        public final UUID id, bountyId, killer, victim;
        public final long acceptedAt, awardTick;
        public final ResourceKey<Level> deathDim;
        public final BlockPos deathPos;
        public Status status;

        public Claim(UUID id, UUID bountyId, UUID killer, UUID victim,
                     long acceptedAt, long awardTick,
                     ResourceKey<Level> deathDim, BlockPos deathPos, Status status) {
            this.id = id; this.bountyId = bountyId; this.killer = killer; this.victim = victim;
            this.acceptedAt = acceptedAt; this.awardTick = awardTick;
            this.deathDim = deathDim; this.deathPos = deathPos.m_7949_();
            this.status = status;
        }

        /**
         * Stores the dimension key as text and the position as three ints.
         */
        public CompoundTag toNBT() {
            CompoundTag t = new CompoundTag();
            t.m_128362_("id", id); t.m_128362_("bountyId", bountyId);
            t.m_128362_("killer", killer); t.m_128362_("victim", victim);
            t.m_128356_("acceptedAt", acceptedAt); t.m_128356_("awardTick", awardTick);
            t.m_128359_("deathDim", deathDim.m_135782_().toString());
            t.m_128405_("dx", deathPos.m_123341_()); t.m_128405_("dy", deathPos.m_123342_()); t.m_128405_("dz", deathPos.m_123343_());
            t.m_128359_("status", status.name());
            return t;
        }

        public static Claim fromNBT(CompoundTag t) {
            UUID id = t.m_128342_("id"); UUID bid = t.m_128342_("bountyId");
            UUID killer = t.m_128342_("killer"); UUID victim = t.m_128342_("victim");
            long acc = t.m_128454_("acceptedAt"); long aw = t.m_128454_("awardTick");
            String dimStr = t.m_128461_("deathDim");
            // If m_135820_ returns null, the dimension falls back to Level.f_46428_. An unknown
            // status text makes Status.valueOf throw IllegalArgumentException, unlike parseMode,
            // which falls back.
            ResourceLocation dimLoc = ResourceLocation.m_135820_(dimStr);
            ResourceKey<Level> dim = (dimLoc != null)
                    ? ResourceKey.m_135785_(Registries.f_256858_, dimLoc)
                    : Level.f_46428_;
            BlockPos pos = new BlockPos(t.m_128451_("dx"), t.m_128451_("dy"), t.m_128451_("dz"));
            Status st = Status.valueOf(t.m_128461_("status"));
            return new Claim(id, bid, killer, victim, acc, aw, dim, pos, st);
        }
    }
    /**
     * Immutable template for NPC assignments. The constructor copies the reward, and timerTicks
     * already holds ticks rather than minutes.
     */
    public static final class NpcContract {
        public final UUID id;
        public final ResourceLocation entityId;
        public final String districtId;
        public final int count;
        public final int timerTicks;
        public final String gradeTag;
        public final ItemStack reward;
        public final boolean oncePerPlayer;

        public NpcContract(UUID id, ResourceLocation ent, String districtId, int count, int timerTicks,
                           String gradeTag, ItemStack reward, boolean oncePerPlayer) {
            this.id = id; this.entityId = ent; this.districtId = districtId; this.count = count;
            this.timerTicks = timerTicks; this.gradeTag = gradeTag; this.reward = reward.m_41777_();
            this.oncePerPlayer = oncePerPlayer;
        }
        public CompoundTag toNBT() {
            CompoundTag t = new CompoundTag();
            t.m_128362_("id", id); t.m_128359_("entity", entityId.toString());
            t.m_128359_("district", districtId); t.m_128405_("count", count);
            t.m_128405_("timer", timerTicks); t.m_128359_("grade", gradeTag);
            CompoundTag rr = new CompoundTag(); reward.m_41739_(rr); t.m_128365_("reward", rr);
            t.m_128379_("once", oncePerPlayer); return t;
        }
        /**
         * The entity id comes back through m_135820_. spawnContractEntities spawns nothing when it
         * is null or not registered.
         */
        public static NpcContract fromNBT(CompoundTag t) {
            return new NpcContract(
                    t.m_128342_("id"), ResourceLocation.m_135820_(t.m_128461_("entity")),
                    t.m_128461_("district"), t.m_128451_("count"), t.m_128451_("timer"),
                    t.m_128461_("grade"), ItemStack.m_41712_(t.m_128469_("reward")),
                    t.m_128471_("once"));
        }
    }

    /**
     * One player's run of a contract. It stays ACTIVE until it becomes SUCCESS, FAILED or EXPIRED,
     * and entityIds shrinks as its targets die.
     */
    public static final class NpcAssignment {
        public enum Status { ACTIVE, SUCCESS, FAILED, EXPIRED }
        public final UUID id, contractId, player;
        public long acceptTick, expireTick;
        public Status status;
        public final List<UUID> entityIds = new ArrayList<>();

        public NpcAssignment(UUID id, UUID contractId, UUID player, long acceptTick, long expireTick, Status status) {
            this.id = id; this.contractId = contractId; this.player = player;
            this.acceptTick = acceptTick; this.expireTick = expireTick; this.status = status;
        }
        public CompoundTag toNBT() {
            CompoundTag t = new CompoundTag();
            t.m_128362_("id", id); t.m_128362_("cid", contractId); t.m_128362_("player", player);
            t.m_128356_("accept", acceptTick); t.m_128356_("expire", expireTick);
            t.m_128359_("status", status.name());
            ListTag el = new ListTag(); for (UUID u : entityIds) el.add(StringTag.m_129297_(u.toString()));
            t.m_128365_("ents", el); return t;
        }
        public static NpcAssignment fromNBT(CompoundTag t) {
            NpcAssignment a = new NpcAssignment(
                    t.m_128342_("id"), t.m_128342_("cid"), t.m_128342_("player"),
                    t.m_128454_("accept"), t.m_128454_("expire"),
                    Status.valueOf(t.m_128461_("status")));
            // An entry that does not parse as a UUID is skipped. An ACTIVE assignment that loads
            // with no ids completes on the next tick.
            ListTag el = t.m_128437_("ents", 8);
            for (int i=0;i<el.size();i++) {
                try { a.entityIds.add(UUID.fromString(el.m_128778_(i))); } catch (Exception ignored) {}
            }
            return a;
        }
    }

    /**
     * Carries a pass or fail flag with a message for the caller to show.
     */
    public static final class SimpleResult {
        private final boolean ok; private final String message;
        public SimpleResult(boolean ok, String message) { this.ok = ok; this.message = message; }
        public boolean ok() { return ok; } public String message() { return message; }
        public static SimpleResult ok(String m) { return new SimpleResult(true, m); }
        public static SimpleResult fail(String m) { return new SimpleResult(false, m); }
    }

    /**
     * Clamps the timer to at least one minute and converts it at 1,200 ticks per minute: 0 gives
     * 1,200 and 15 gives 18,000.
     */
    public NpcContract postNpcContract(ServerLevel lvl, ResourceLocation entityId, String districtId,
                                       int count, int timerMinutes, String gradeTag, ItemStack reward, boolean oncePerPlayer) {
        NpcContract c = new NpcContract(UUID.randomUUID(), entityId, districtId, count,
                Math.max(1, timerMinutes) * 20 * 60, gradeTag, reward, oncePerPlayer);
        npcContracts.put(c.id, c); m_77762_(); return c;
    }

    public List<NpcContract> listNpcContracts() { return new ArrayList<>(npcContracts.values()); }

    /**
     * Returns the map's live key set, while listNpcContracts returns a copy.
     */
    public Set<UUID> npcContractIds() { return npcContracts.keySet(); }

    /**
     * Checks the once-per-player record and any ACTIVE duplicate before it creates anything, so a
     * refused player gets no assignment.
     */
    public SimpleResult acceptNpcContract(ServerLevel lvl, ServerPlayer sp, UUID contractId) {
        NpcContract c = npcContracts.get(contractId);
        if (c == null) return SimpleResult.fail("No such contract.");

        if (c.oncePerPlayer) {
            Set<UUID> set = npcCompletedOnce.getOrDefault(c.id, Collections.emptySet());
            if (set.contains(sp.m_20148_())) return SimpleResult.fail("You have already completed this contract.");
        }

        for (NpcAssignment a : npcAssignments.values()) {
            if (a.contractId.equals(c.id) && a.player.equals(sp.m_20148_()) && a.status == NpcAssignment.Status.ACTIVE) {
                return SimpleResult.fail("You already have this contract active.");
            }
        }

        long now = lvl.m_7654_().m_129921_();
        // The deadline is the server tick plus timerTicks. At tick 50,000 with an 18,000-tick
        // timer, it expires at 68,000.
        NpcAssignment a = new NpcAssignment(UUID.randomUUID(), c.id, sp.m_20148_(), now, now + c.timerTicks, NpcAssignment.Status.ACTIVE);
        // The assignment is stored before spawning so spawned ids can be tied to its id. If
        // nothing spawns, it stays on record as FAILED.
        npcAssignments.put(a.id, a);

        // Partial spawns still count as success, and the player only has to kill the entities that
        // were actually placed.
        int spawned = spawnContractEntities(lvl, c, a);
        if (spawned == 0) {
            a.status = NpcAssignment.Status.FAILED;
            m_77762_();
            pushNpcListTo(lvl, sp.m_20148_());
            return SimpleResult.fail("Could not find valid spawn positions inside district.");
        }

        m_77762_();
        pushNpcListTo(lvl, sp.m_20148_());
        return SimpleResult.ok("Contract accepted. Timer started.");
    }

    /**
     * Cancels the first ACTIVE match, despawns its targets and marks it FAILED without sending a
     * chat message. Returns false when nothing matched.
     */
    public boolean cancelNpcAssignment(UUID player, UUID contractId, ServerLevel lvl) {
        for (NpcAssignment a : npcAssignments.values()) {
            if (a.player.equals(player) && a.contractId.equals(contractId) && a.status == NpcAssignment.Status.ACTIVE) {
                for (UUID entId : a.entityIds) {
                    for (ServerLevel sl : allLevels(lvl)) {
                        Entity e = sl.m_8791_(entId); if (e != null) e.m_146870_();
                    }
                    npcEntityToAssign.remove(entId);
                }
                a.entityIds.clear(); a.status = NpcAssignment.Status.FAILED; m_77762_();
                pushNpcListTo(lvl, player); return true;
            }
        }
        return false;
    }

    public String debugSpawnPreview(ServerLevel lvl, ServerPlayer sp, UUID contractId) {
        NpcContract c = npcContracts.get(contractId);
        if (c == null) return "No such contract.";
        DistrictManager dm = DistrictManager.get(lvl);
        DistrictManager.District d = dm.getDistrict(c.districtId);
        if (d == null) return "District not found: " + c.districtId;

        // Samples a point the same way spawning does and moves the player there. The +0.5 offsets
        // centre the player on the block, and +1.0 puts them one block above the sample.
        BlockPos sample = dm.sampleSurfaceInside(lvl, d, 200);
        if (sample == null) return "No valid surface in district (200 tries).";
        sp.m_6021_(sample.m_123341_() + 0.5, sample.m_123342_() + 1.0, sample.m_123343_() + 0.5);
        return "Teleported to a valid spawn sample inside '" + c.districtId + "'.";
    }

    /**
     * Handles only ACTIVE assignments, and never removes them from the map.
     */
    public void tick(ServerLevel lvl, long now) {
        Iterator<NpcAssignment> it = npcAssignments.values().iterator();
        while (it.hasNext()) {
            NpcAssignment a = it.next();
            if (a.status != NpcAssignment.Status.ACTIVE) continue;

            // An id is dropped only when its entity is found in some level and m_6084_() returns
            // false. Ids whose entity is not found anywhere stay, so targets in unloaded areas
            // still count as alive.
            a.entityIds.removeIf(id -> {
                Entity entity = getEntityFromAnyLevel(lvl, id);
                return entity != null && !entity.m_6084_();
            });
            // An empty target list completes the assignment even without onNpcKilled, for example
            // after targets die by other causes.
            if (a.entityIds.isEmpty()) {
                if (a.status == NpcAssignment.Status.ACTIVE) completeNpcAssignment(lvl, a);
                continue;
            }

            // Expiry is checked only while targets remain, so clearing the last target on the
            // deadline tick still completes the assignment.
            if (now >= a.expireTick) {
                for (UUID entId : a.entityIds) {
                    for (ServerLevel sl : allLevels(lvl)) {
                        Entity e = sl.m_8791_(entId); if (e != null) e.m_146870_();
                    }
                    npcEntityToAssign.remove(entId);
                }
                a.entityIds.clear(); a.status = NpcAssignment.Status.EXPIRED;

                ServerPlayer p = lvl.m_7654_().m_6846_().m_11259_(a.player);
                if (p != null) p.m_5661_(Component.m_237113_("[Bounties] Contract expired."), false);

                m_77762_(); pushNpcListTo(lvl, a.player);
            }
        }
    }

    /**
     * Ignores entities that are not contract targets and assignments that are no longer ACTIVE.
     */
    public void onNpcKilled(ServerLevel lvl, UUID deadEntityId, ServerPlayer killer) {
        UUID assignId = npcEntityToAssign.get(deadEntityId);
        if (assignId == null) return;
        NpcAssignment a = npcAssignments.get(assignId);
        if (a == null || a.status != NpcAssignment.Status.ACTIVE) return;

        // A target killed by anyone other than the assignee fails the whole assignment and
        // despawns the remaining targets.
        if (!a.player.equals(killer.m_20148_())) {
            failAssignment(lvl, a, "[Bounties] Contract failed: another player killed your target.");
            return;
        }

        // Removes the dead target from both the assignment and the index. The last removal
        // triggers completion.
        a.entityIds.remove(deadEntityId); npcEntityToAssign.remove(deadEntityId);
        if (a.entityIds.isEmpty()) completeNpcAssignment(lvl, a);
        else m_77762_();
    }

    /**
     * With the contract gone, the assignment is marked SUCCESS without a reward. If the player is
     * offline, it still becomes SUCCESS and no reward is given.
     */
    private void completeNpcAssignment(ServerLevel lvl, NpcAssignment a) {
        NpcContract c = npcContracts.get(a.contractId);
        if (c == null) { a.status = NpcAssignment.Status.SUCCESS; m_77762_(); pushNpcListTo(lvl, a.player); return; }

        ServerPlayer p = lvl.m_7654_().m_6846_().m_11259_(a.player);
        if (p != null) {
            ItemHandlerHelper.giveItemToPlayer(p, c.reward.m_41777_());
            p.m_5661_(Component.m_237113_("[Bounties] Contract complete!"), false);
        }
        a.status = NpcAssignment.Status.SUCCESS;
        // This is the only place the once-per-player record grows.
        if (c.oncePerPlayer) npcCompletedOnce.computeIfAbsent(c.id, k -> new HashSet<>()).add(a.player);
        m_77762_(); pushNpcListTo(lvl, a.player);
    }

    /**
     * Despawns the remaining targets in every level, clears both sides of the index, then marks
     * FAILED and tells the player if they are online.
     */
    private void failAssignment(ServerLevel lvl, NpcAssignment a, String msg) {
        for (UUID entId : a.entityIds) {
            for (ServerLevel sl : allLevels(lvl)) {
                Entity e = sl.m_8791_(entId); if (e != null) e.m_146870_();
            }
            npcEntityToAssign.remove(entId);
        }
        a.entityIds.clear(); a.status = NpcAssignment.Status.FAILED;
        ServerPlayer p = lvl.m_7654_().m_6846_().m_11259_(a.player);
        if (p != null) p.m_5661_(Component.m_237113_(msg), false);
        m_77762_(); pushNpcListTo(lvl, a.player);
    }

    private Iterable<ServerLevel> allLevels(ServerLevel anchor) { return anchor.m_7654_().m_129785_(); }
    /**
     * Returns the first match across levels, or null when no level holds the id.
     */
    private Entity getEntityFromAnyLevel(ServerLevel anchor, UUID id) {
        for (ServerLevel sl : allLevels(anchor)) { Entity e = sl.m_8791_(id); if (e != null) return e; }
        return null;
    }

    /**
     * Returns how many entities were placed. It returns 0 when the district is missing or the
     * entity id is null or not registered.
     */
    private int spawnContractEntities(ServerLevel lvl, NpcContract c, NpcAssignment a) {
        DistrictManager dm = DistrictManager.get(lvl);
        DistrictManager.District d = dm.getDistrict(c.districtId);
        if (d == null) return 0;

        if (c.entityId == null || !ForgeRegistries.ENTITY_TYPES.containsKey(c.entityId)) return 0;
        EntityType<?> type = ForgeRegistries.ENTITY_TYPES.getValue(c.entityId);

        int spawned = 0;
        RandomSource rand = lvl.m_213780_();

        for (int i = 0; i < c.count; i++) {
            BlockPos pos = null;
            // Makes up to 5 sampling calls of 200 tries each, so up to 1,000 samples per entity.
            // An entity with no position found is skipped.
            for (int attempt = 0; attempt < 5 && pos == null; attempt++) {
                pos = dm.sampleSurfaceInside(lvl, d, 200);
            }
            if (pos == null) continue;

            Entity e = type.m_20615_(lvl); if (e == null) continue;

            // Faces the entity at a random float times 360 degrees, with zero pitch.
            e.m_7678_(pos.m_123341_() + 0.5, pos.m_123342_() + 1.0, pos.m_123343_() + 0.5, rand.m_188501_() * 360f, 0f);
            if (e instanceof Mob mob) {
                // For a Mob, m_146908_() is copied into f_20883_ and f_20885_ so all three match
                // the yaw just set.
                mob.f_20883_ = mob.m_146908_(); mob.f_20885_ = mob.m_146908_();
            }

            if (!lvl.m_7967_(e)) {
                // First placement was rejected; retry at a few fresh positions.
                boolean placed = false;
                // If the first add is rejected, the same entity object is moved to up to 3 new
                // samples of 120 tries each. Only a successful add registers it.
                for (int j = 0; j < 3 && !placed; j++) {
                    BlockPos p2 = dm.sampleSurfaceInside(lvl, d, 120);
                    if (p2 != null) {
                        e.m_6034_(p2.m_123341_() + 0.5, p2.m_123342_() + 1.0, p2.m_123343_() + 0.5);
                        placed = lvl.m_7967_(e);
                    }
                }
                if (!placed) continue;
            }

            // Records the id on the assignment and in the reverse index together, which
            // onNpcKilled and tick rely on.
            a.entityIds.add(e.m_20148_()); npcEntityToAssign.put(e.m_20148_(), a.id); spawned++;
        }
        return spawned;
    }

    /**
     * Sends the NPC contract list only to an online player. Offline players are skipped.
     */
    private void pushNpcListTo(ServerLevel lvl, UUID playerId) {
        ServerPlayer viewer = lvl.m_7654_().m_6846_().m_11259_(playerId);
        if (viewer == null) return;
        long now = lvl.m_7654_().m_129921_();
        BountyNet.sendNpcContracts(viewer, this, now, "");
    }
}
