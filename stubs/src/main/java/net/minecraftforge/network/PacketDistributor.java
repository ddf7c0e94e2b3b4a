// Stand-in for the host (Forge): only what the mod calls.
package net.minecraftforge.network;

import java.util.function.BiPredicate;
import java.util.function.Supplier;
import net.minecraft.resources.ResourceKey;
import net.minecraft.server.level.ServerPlayer;
import net.minecraft.world.entity.Entity;
import net.minecraft.world.level.Level;
import net.minecraft.world.level.chunk.LevelChunk;

public class PacketDistributor<T> {
    public static final PacketDistributor<ServerPlayer> PLAYER = new PacketDistributor<>(NetworkDirection.PLAY_TO_CLIENT, (s, p) -> p.m_20148_().equals(s.get().m_20148_()));
    public static final PacketDistributor<ResourceKey<Level>> DIMENSION = new PacketDistributor<>(NetworkDirection.PLAY_TO_CLIENT, (s, p) -> p.m_9236_().m_46472_() == s.get());
    public static final PacketDistributor<TargetPoint> NEAR = new PacketDistributor<>(NetworkDirection.PLAY_TO_CLIENT, (s, p) -> s.get().includes(p));
    public static final PacketDistributor<Void> ALL = new PacketDistributor<>(NetworkDirection.PLAY_TO_CLIENT, (s, p) -> true);
    public static final PacketDistributor<Void> SERVER = new PacketDistributor<>(NetworkDirection.PLAY_TO_SERVER, (s, p) -> true);
    /**
     * Matches any other player in the entity's level; Forge sends only to players tracking the
     * entity.
     */
    public static final PacketDistributor<Entity> TRACKING_ENTITY = new PacketDistributor<>(NetworkDirection.PLAY_TO_CLIENT,
            (s, p) -> s.get() != p && p.m_9236_() == s.get().m_9236_());
    /**
     * Matches the entity and any player in its level; Forge sends to players tracking the entity,
     * plus the entity itself when it is a player.
     */
    public static final PacketDistributor<Entity> TRACKING_ENTITY_AND_SELF = new PacketDistributor<>(NetworkDirection.PLAY_TO_CLIENT,
            (s, p) -> s.get() == p || p.m_9236_() == s.get().m_9236_());
    /**
     * Matches every player; Forge sends only to players tracking the chunk.
     */
    public static final PacketDistributor<LevelChunk> TRACKING_CHUNK = new PacketDistributor<>(NetworkDirection.PLAY_TO_CLIENT, (s, p) -> true);

    private final NetworkDirection direction;
    private final BiPredicate<Supplier<T>, ServerPlayer> filter;

    public PacketDistributor(NetworkDirection direction, BiPredicate<Supplier<T>, ServerPlayer> filter) {
        this.direction = direction;
        this.filter = filter;
    }

    public PacketTarget with(Supplier<T> input) { return new PacketTarget(direction, p -> filter.test(input, p)); }

    public PacketTarget noArg() { return new PacketTarget(direction, p -> filter.test(() -> null, p)); }

    public static class PacketTarget {
        private final NetworkDirection direction;
        private final java.util.function.Predicate<ServerPlayer> includes;

        public PacketTarget(NetworkDirection direction, java.util.function.Predicate<ServerPlayer> includes) {
            this.direction = direction;
            this.includes = includes;
        }

        public NetworkDirection getDirection() { return direction; }

        public boolean includes(ServerPlayer player) { return player != null && includes.test(player); }
    }

    public static final class TargetPoint {
        private final ServerPlayer excluded;
        public final double x, y, z, r2;
        public final ResourceKey<Level> dim;

        public TargetPoint(ServerPlayer excluded, double x, double y, double z, double r2, ResourceKey<Level> dim) {
            this.excluded = excluded;
            this.x = x;
            this.y = y;
            this.z = z;
            this.r2 = r2;
            this.dim = dim;
        }

        public TargetPoint(double x, double y, double z, double r2, ResourceKey<Level> dim) { this(null, x, y, z, r2, dim); }

        public static Supplier<TargetPoint> p(double x, double y, double z, double r2, ResourceKey<Level> dim) {
            TargetPoint tp = new TargetPoint(x, y, z, r2, dim);
            return () -> tp;
        }

        boolean includes(ServerPlayer p) {
            if (p == excluded || p.m_9236_().m_46472_() != dim) return false;
            double dx = x - p.m_20185_(), dy = y - p.m_20186_(), dz = z - p.m_20189_();
            return dx * dx + dy * dy + dz * dz < r2 * r2;
        }
    }
}
