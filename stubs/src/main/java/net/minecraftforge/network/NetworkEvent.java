// Stand-in for Forge: the context a message handler gets.
package net.minecraftforge.network;

import java.util.concurrent.CompletableFuture;
import net.minecraft.server.level.ServerPlayer;

public class NetworkEvent {
    public static class Context {
        private final ServerPlayer sender;

        public Context(ServerPlayer sender) { this.sender = sender; }

        /** The sending player for client-to-server messages, null on the client. */
        public ServerPlayer getSender() { return sender; }

        /** Runs the work at once: delivery already happens on the calling (main) thread. */
        public CompletableFuture<Void> enqueueWork(Runnable work) {
            work.run();
            return CompletableFuture.completedFuture(null);
        }

        /** Nothing waits on the flag in one process. */
        public void setPacketHandled(boolean handled) {}
    }
}
