// Stand-in for Minecraft (a task queued for a server tick): only the members the mod calls.
package net.minecraft.server;

public class TickTask implements Runnable {
    private final int tick;
    private final Runnable task;

    public TickTask(int tick, Runnable task) {
        this.tick = tick;
        this.task = task;
    }

    public int getTick() { return tick; }

    @Override
    public void run() { task.run(); }
}
