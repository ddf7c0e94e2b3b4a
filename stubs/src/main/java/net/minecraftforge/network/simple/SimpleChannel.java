// Stand-in for the host (Forge): only what the mod calls.
package net.minecraftforge.network.simple;

import io.netty.buffer.Unpooled;
import java.util.HashMap;
import java.util.Map;
import java.util.Optional;
import java.util.UUID;
import java.util.function.BiConsumer;
import java.util.function.Function;
import java.util.function.Supplier;
import net.minecraft.client.Minecraft;
import net.minecraft.client.player.LocalPlayer;
import net.minecraft.network.FriendlyByteBuf;
import net.minecraft.resources.ResourceLocation;
import net.minecraft.server.MinecraftServer;
import net.minecraft.server.level.ServerPlayer;
import net.minecraftforge.network.NetworkDirection;
import net.minecraftforge.network.NetworkEvent;
import net.minecraftforge.network.PacketDistributor;
import net.minecraftforge.server.ServerLifecycleHooks;

/**
 * Stands in for Forge's channel without any network: a message is encoded into a fresh buffer,
 * decoded, and its handler is called at once on the calling thread, not later on the receiving
 * side as in Forge. Counters record deliveries and drops.
 */
public class SimpleChannel {
    public static boolean rethrow = true;
    public static int totalDelivered;

    private record Message<M>(int index, Class<M> type, BiConsumer<M, FriendlyByteBuf> encoder, Function<FriendlyByteBuf, M> decoder,
                              BiConsumer<M, Supplier<NetworkEvent.Context>> consumer, Optional<NetworkDirection> direction) {}

    private final ResourceLocation name;
    private final String version;
    private final Map<Class<?>, Message<?>> byType = new HashMap<>();
    private final Map<Integer, Message<?>> byIndex = new HashMap<>();
    public int deliveredToServer, deliveredToClient, dropped;

    public SimpleChannel(ResourceLocation name, String version) {
        this.name = name;
        this.version = version;
    }

    public ResourceLocation getName() { return name; }

    public String getProtocolVersion() { return version; }

    public boolean isRegistered(Class<?> type) { return byType.containsKey(type); }

    public <M> void registerMessage(int index, Class<M> messageType, BiConsumer<M, FriendlyByteBuf> encoder, Function<FriendlyByteBuf, M> decoder,
                                    BiConsumer<M, Supplier<NetworkEvent.Context>> messageConsumer) {
        registerMessage(index, messageType, encoder, decoder, messageConsumer, Optional.empty());
    }

    public <M> void registerMessage(int index, Class<M> messageType, BiConsumer<M, FriendlyByteBuf> encoder, Function<FriendlyByteBuf, M> decoder,
                                    BiConsumer<M, Supplier<NetworkEvent.Context>> messageConsumer, Optional<NetworkDirection> networkDirection) {
        Message<M> m = new Message<>(index, messageType, encoder, decoder, messageConsumer, networkDirection);
        if (byIndex.putIfAbsent(index, m) != null) throw new IllegalArgumentException("Duplicate discriminator " + index + " on channel " + name);
        byType.put(messageType, m);
    }

    public <M> MessageBuilder<M> messageBuilder(Class<M> type, int id) { return new MessageBuilder<>(this, type, id, null); }

    public <M> MessageBuilder<M> messageBuilder(Class<M> type, int id, NetworkDirection direction) { return new MessageBuilder<>(this, type, id, direction); }

    @SuppressWarnings("unchecked")
    private <M> Message<M> lookup(M msg) {
        Message<M> m = (Message<M>) byType.get(msg.getClass());
        if (m == null) throw new IllegalArgumentException("Invalid message " + msg.getClass().getName());
        return m;
    }

    private static ServerPlayer serverPlayer(UUID id) {
        MinecraftServer server = ServerLifecycleHooks.getCurrentServer();
        return server == null || id == null ? null : server.m_6846_().m_11259_(id);
    }

    private static LocalPlayer localPlayer() { return Minecraft.getInstance().f_91074_; }

    /**
     * A message registered for the other direction is only counted in dropped, not rejected. A
     * handler's exception is logged and swallowed only when rethrow is false.
     */
    private <M> void deliver(Message<M> m, M msg, NetworkDirection direction, ServerPlayer sender) {
        if (m.encoder() == null || m.decoder() == null || m.consumer() == null) throw new IllegalStateException("Incomplete registration of " + m.type().getName());
        if (m.direction().isPresent() && m.direction().get() != direction) {
            dropped++;
            return;
        }
        FriendlyByteBuf buf = new FriendlyByteBuf(Unpooled.buffer());
        m.encoder().accept(msg, buf);
        M decoded = m.decoder().apply(buf);
        NetworkEvent.Context ctx = new NetworkEvent.Context(direction, sender);
        if (direction == NetworkDirection.PLAY_TO_SERVER) deliveredToServer++;
        else deliveredToClient++;
        totalDelivered++;
        try {
            m.consumer().accept(decoded, () -> ctx);
        } catch (RuntimeException | Error e) {
            if (rethrow) throw e;
            System.err.println("[" + name + "] handler of " + m.type().getSimpleName() + " failed: " + e);
        }
    }

    public <M> void sendToServer(M message) {
        Message<M> m = lookup(message);
        LocalPlayer local = localPlayer();
        ServerPlayer sender = local == null ? null : serverPlayer(local.m_20148_());
        if (sender == null) {
            dropped++;
            return;
        }
        deliver(m, message, NetworkDirection.PLAY_TO_SERVER, sender);
    }

    public <M> void send(PacketDistributor.PacketTarget target, M message) {
        if (target.getDirection() == NetworkDirection.PLAY_TO_SERVER) {
            sendToServer(message);
            return;
        }
        Message<M> m = lookup(message);
        LocalPlayer local = localPlayer();
        ServerPlayer counterpart = local == null ? null : serverPlayer(local.m_20148_());
        // At most one client receives the message: the local player, when the target covers that
        // player's server-side counterpart. Forge sends to every player the target covers.
        if (counterpart == null || !target.includes(counterpart)) {
            dropped++;
            return;
        }
        deliver(m, message, NetworkDirection.PLAY_TO_CLIENT, null);
    }

    public <M> void reply(M msgToReply, NetworkEvent.Context context) {
        if (context.getDirection() == NetworkDirection.PLAY_TO_SERVER) send(PacketDistributor.PLAYER.with(context::getSender), msgToReply);
        else sendToServer(msgToReply);
    }

    public static class MessageBuilder<M> {
        private final SimpleChannel channel;
        private final Class<M> type;
        private final int id;
        private final NetworkDirection direction;
        private BiConsumer<M, FriendlyByteBuf> encoder;
        private Function<FriendlyByteBuf, M> decoder;
        private BiConsumer<M, Supplier<NetworkEvent.Context>> consumer;

        MessageBuilder(SimpleChannel channel, Class<M> type, int id, NetworkDirection direction) {
            this.channel = channel;
            this.type = type;
            this.id = id;
            this.direction = direction;
        }

        public MessageBuilder<M> encoder(BiConsumer<M, FriendlyByteBuf> encoder) { this.encoder = encoder; return this; }

        public MessageBuilder<M> decoder(Function<FriendlyByteBuf, M> decoder) { this.decoder = decoder; return this; }

        /**
         * Forge queues main-thread handlers onto the main thread. Here both consumer kinds are
         * stored alike and run on the caller's thread.
         */
        public MessageBuilder<M> consumerMainThread(BiConsumer<M, Supplier<NetworkEvent.Context>> consumer) { this.consumer = consumer; return this; }

        public MessageBuilder<M> consumerNetworkThread(BiConsumer<M, Supplier<NetworkEvent.Context>> consumer) { this.consumer = consumer; return this; }

        public void add() { channel.registerMessage(id, type, encoder, decoder, consumer, Optional.ofNullable(direction)); }
    }
}
