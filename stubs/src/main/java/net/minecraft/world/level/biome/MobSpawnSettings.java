// Stand-in for the host (Minecraft): only what the mod calls, and a biome's spawners by category.
package net.minecraft.world.level.biome;

import java.util.ArrayList;
import java.util.EnumMap;
import java.util.List;
import java.util.Map;
import net.minecraft.world.entity.EntityType;
import net.minecraft.world.entity.MobCategory;

/**
 * Spawner lists are created empty on first lookup and take direct adds, unlike Minecraft's fixed
 * weighted lists.
 */
public class MobSpawnSettings {
    private final Map<MobCategory, List<SpawnerData>> spawners = new EnumMap<>(MobCategory.class);
    public List<SpawnerData> m_151798_(MobCategory category) { return spawners.computeIfAbsent(category, c -> new ArrayList<>()); }

    public static class SpawnerData {
        public final EntityType<?> f_48404_, type;
        public final int f_48405_, f_48406_, minCount, maxCount, weight;
        public SpawnerData(EntityType<?> type, int weight, int min, int max) { this.f_48404_ = this.type = type; this.weight = weight; this.f_48405_ = this.minCount = min; this.f_48406_ = this.maxCount = max; }
    }
}
