// Stand-in for Minecraft (the server): only the members the mod calls. Holds the levels, the player list,
// the shared game time, the scoreboard, the commands, the advancements and the queued tasks.
package net.minecraft.server;

import java.util.ArrayList;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.concurrent.ConcurrentLinkedQueue;
import java.util.concurrent.Executor;
import net.minecraft.commands.Commands;
import net.minecraft.core.RegistryAccess;
import net.minecraft.resources.ResourceKey;
import net.minecraft.server.level.ServerLevel;
import net.minecraft.server.level.ServerPlayer;
import net.minecraft.server.players.PlayerList;
import net.minecraft.world.level.Level;
import net.minecraft.world.scores.Scoreboard;
import net.minecraftforge.common.MinecraftForge;
import net.minecraftforge.event.TickEvent;

public class MinecraftServer implements Executor {
    /** Game time shared by every level (Level.m_46467_ reads it). */
    public long gameTime;
    private int tickCount;
    private final Map<ResourceKey<Level>, ServerLevel> levels = new LinkedHashMap<>();
    private final PlayerList playerList = new PlayerList(this);
    private final Scoreboard scoreboard = new Scoreboard();
    private final Commands commands = new Commands();
    private final ServerAdvancementManager advancements = new ServerAdvancementManager();
    private final RegistryAccess registryAccess = new RegistryAccess();
    private final ConcurrentLinkedQueue<TickTask> tasks = new ConcurrentLinkedQueue<>();

    /** Creates (or returns) the level of this dimension; the first one created should be the overworld. */
    public ServerLevel createLevel(ResourceKey<Level> dimension) {
        return levels.computeIfAbsent(dimension, k -> new ServerLevel(this, k));
    }

    /** A player joins: into the player list and into its level (player.m_9236_()). */
    public void addPlayer(ServerPlayer player) {
        playerList.add(player);
        player.m_9236_().m_7967_(player);
    }

    /** A player leaves: out of the player list and of its level. */
    public void removePlayer(ServerPlayer player) {
        playerList.remove(player);
        player.m_9236_().untrack(player);
    }

    public PlayerList m_6846_() { return playerList; }

    public ServerLevel m_129783_() { return levels.get(Level.f_46428_); }

    public ServerLevel m_129880_(ResourceKey<Level> key) { return levels.get(key); }

    public Iterable<ServerLevel> m_129785_() { return levels.values(); }

    public int m_129921_() { return tickCount; }

    public ServerAdvancementManager m_129889_() { return advancements; }

    public Scoreboard m_129896_() { return scoreboard; }

    public Commands m_129892_() { return commands; }

    public RegistryAccess m_206579_() { return registryAccess; }

    /** Queues a task; it runs at the start of the first tick whose count reaches the task's tick. */
    public void m_6937_(TickTask task) { tasks.add(task); }

    @Override
    public void execute(Runnable r) { tasks.add(r instanceof TickTask t ? t : new TickTask(tickCount + 1, r)); }

    /**
     * One server tick: advances the tick count and game time, runs due tasks, then posts ServerTickEvent START,
     * ticks every level (LevelTickEvent START/END around its entities), ticks every player (PlayerTickEvent
     * START, player tick, PlayerTickEvent END) and posts ServerTickEvent END.
     */
    public void tick() {
        tickCount++;
        gameTime++;
        List<TickTask> due = new ArrayList<>();
        for (TickTask t : tasks) if (t.getTick() <= tickCount) due.add(t);
        tasks.removeAll(due);
        due.forEach(TickTask::run);
        MinecraftForge.EVENT_BUS.post(new TickEvent.ServerTickEvent(TickEvent.Phase.START, this));
        for (ServerLevel l : new ArrayList<>(levels.values())) l.tick();
        for (ServerPlayer p : new ArrayList<>(playerList.m_11314_())) {
            MinecraftForge.EVENT_BUS.post(new TickEvent.PlayerTickEvent(TickEvent.Phase.START, p));
            p.m_8119_();
            MinecraftForge.EVENT_BUS.post(new TickEvent.PlayerTickEvent(TickEvent.Phase.END, p));
        }
        MinecraftForge.EVENT_BUS.post(new TickEvent.ServerTickEvent(TickEvent.Phase.END, this));
    }

    /** Saves every level's dirty saved data (as on a world save). */
    public void saveAll() { for (ServerLevel l : levels.values()) l.m_8895_().m_78151_(); }
}
