// Stand-in for the host (Minecraft): only what the mod calls.
package net.minecraft.world.level.biome;

import net.minecraft.world.entity.EntityType;

public class MobSpawnSettings {
    public static class SpawnerData {
        public final EntityType<?> f_48404_, type;
        public final int f_48405_, f_48406_, minCount, maxCount;
        public SpawnerData(EntityType<?> type, int weight, int min, int max) { this.f_48404_ = this.type = type; this.f_48405_ = this.minCount = min; this.f_48406_ = this.maxCount = max; }
    }
}
