// Stand-in for the host (Minecraft): only what the mod calls.
package net.minecraft.world.level;

import java.util.List;
import java.util.UUID;
import java.util.function.Predicate;
import net.minecraft.world.entity.Entity;
import net.minecraft.world.entity.player.Player;
import net.minecraft.world.phys.AABB;

public interface EntityGetter {
    List<Entity> m_6249_(Entity except, AABB box, Predicate<? super Entity> filter);
    <T extends Entity> List<T> m_6443_(Class<T> type, AABB box, Predicate<? super T> filter);
    List<? extends Player> m_6907_();
    <T extends Entity> List<T> m_142425_(net.minecraft.world.level.entity.EntityTypeTest<Entity, T> test, AABB box, Predicate<? super T> filter);
    default List<Entity> m_45933_(Entity except, AABB box) { return m_6249_(except, box, e -> !e.m_5833_()); }
    default <T extends Entity> List<T> m_45976_(Class<T> type, AABB box) { return m_6443_(type, box, e -> !e.m_5833_()); }
    default Player m_46003_(UUID id) { for (Player p : m_6907_()) if (p.m_20148_().equals(id)) return p; return null; }
    default Player m_45930_(Entity e, double d) { return m_5788_(e.m_20185_(), e.m_20186_(), e.m_20189_(), d, false); }
    /**
     * The creative flag is ignored and no player is filtered out; Minecraft skips spectators, and
     * creative players too when the flag is true.
     */
    default Player m_5788_(double x, double y, double z, double d, boolean creative) {
        Player best = null; double bd = -1;
        for (Player p : m_6907_()) { double dd = p.m_20275_(x, y, z); if ((d < 0 || dd < d * d) && (bd == -1 || dd < bd)) { bd = dd; best = p; } }
        return best;
    }
    /**
     * Always true here; Minecraft returns false when an entity other than e collides with the
     * shape.
     */
    default boolean m_45784_(Entity e, net.minecraft.world.phys.shapes.VoxelShape shape) { return true; }
}
