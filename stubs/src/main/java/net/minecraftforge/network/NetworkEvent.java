// Stand-in for the host (Forge): only what the mod calls.
package net.minecraftforge.network;

import java.util.concurrent.CompletableFuture;
import net.minecraft.server.level.ServerPlayer;
import net.minecraftforge.eventbus.api.Event;

public class NetworkEvent extends Event {
    public static class Context {
        private final NetworkDirection direction;
        private final ServerPlayer sender;
        private boolean packetHandled;

        public Context(NetworkDirection direction, ServerPlayer sender) {
            this.direction = direction;
            this.sender = sender;
        }

        public NetworkDirection getDirection() { return direction; }

        public ServerPlayer getSender() { return sender; }

        /**
         * Runs at once; Forge queues it for the main thread.
         */
        public CompletableFuture<Void> enqueueWork(Runnable runnable) {
            // As on the host's work queue, a failing task fails its future and not the sender.
            try { runnable.run(); } catch (RuntimeException e) { System.err.println("Error executing task: " + e); return CompletableFuture.failedFuture(e); }
            return CompletableFuture.completedFuture(null);
        }

        public void setPacketHandled(boolean packetHandled) { this.packetHandled = packetHandled; }

        public boolean getPacketHandled() { return packetHandled; }
    }
}
