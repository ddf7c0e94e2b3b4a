// Stand-in for the host (Minecraft): natural spawning of the biome's monsters at night around each player, with Forge's spawn events in the game's order.
package net.minecraft.world.level;

import java.util.List;
import net.minecraft.core.BlockPos;
import net.minecraft.server.level.ServerLevel;
import net.minecraft.server.level.ServerPlayer;
import net.minecraft.util.RandomSource;
import net.minecraft.world.entity.Entity;
import net.minecraft.world.entity.Mob;
import net.minecraft.world.entity.MobCategory;
import net.minecraft.world.entity.MobSpawnType;
import net.minecraft.world.entity.SpawnGroupData;
import net.minecraft.world.level.biome.MobSpawnSettings;
import net.minecraft.world.level.chunk.ChunkGenerator;
import net.minecraft.world.level.levelgen.Heightmap;
import net.minecraftforge.common.MinecraftForge;
import net.minecraftforge.event.entity.living.MobSpawnEvent;
import net.minecraftforge.event.level.LevelEvent;
import net.minecraftforge.eventbus.api.Event;

public final class NaturalSpawner {
    /** The game's monster cap for the chunks around one player. */
    private static final int MONSTER_CAP = 70;

    private NaturalSpawner() {}

    /** Each tick at night (with doMobSpawning on), one try for each player: a spot on the ground in the chunks within 8 of them, and a group of the biome's monsters there. */
    public static void spawnMonsters(ServerLevel level) {
        ChunkGenerator generator = level.m_7726_().m_8481_();
        // Returns all day; Minecraft spawns monsters wherever it is dark enough, day or night.
        if (generator == null || !level.m_46469_().m_46207_(GameRules.f_46134_) || level.m_46461_()) return;
        RandomSource random = level.m_213780_();
        for (ServerPlayer player : level.m_6907_()) {
            int monsters = 0;
            for (Entity e : level.getAllEntities()) if (e.m_6095_().m_20674_() == MobCategory.MONSTER) monsters++;
            if (player.m_5833_() || monsters >= MONSTER_CAP) continue;
            int x = ((player.m_146903_() >> 4) + random.m_188503_(17) - 8) * 16 + random.m_188503_(16);
            int z = ((player.m_146907_() >> 4) + random.m_188503_(17) - 8) * 16 + random.m_188503_(16);
            spawnGroup(level, generator, random, x, z);
        }
    }

    /** The game's spawnCategoryForPosition for monsters: the biome's list as Forge's handlers leave it, one pick by weight, then that group spread around the spot. */
    private static void spawnGroup(ServerLevel level, ChunkGenerator generator, RandomSource random, int x, int z) {
        // Always the surface, unlike Minecraft, which picks a random height below it.
        BlockPos pos = level.m_5452_(Heightmap.Types.WORLD_SURFACE, new BlockPos(x, 0, z));
        List<MobSpawnSettings.SpawnerData> biome = generator.m_62218_().m_203407_(x >> 2, pos.m_123342_() >> 2, z >> 2, null).m_203334_().m_47518_().m_151798_(MobCategory.MONSTER);
        LevelEvent.PotentialSpawns potential = new LevelEvent.PotentialSpawns(level, MobCategory.MONSTER, pos, biome);
        if (MinecraftForge.EVENT_BUS.post(potential)) return;
        int total = 0;
        for (MobSpawnSettings.SpawnerData data : potential.getSpawnerDataList()) total += data.weight;
        if (total <= 0) return;
        MobSpawnSettings.SpawnerData picked = null;
        int roll = random.m_188503_(total);
        for (MobSpawnSettings.SpawnerData data : potential.getSpawnerDataList()) if (picked == null && (roll -= data.weight) < 0) picked = data;
        SpawnGroupData group = null;
        for (int i = picked.minCount + random.m_188503_(1 + picked.maxCount - picked.minCount); i > 0; i--) {
            x += random.m_188503_(6) - random.m_188503_(6);
            z += random.m_188503_(6) - random.m_188503_(6);
            BlockPos at = level.m_5452_(Heightmap.Types.WORLD_SURFACE, new BlockPos(x, 0, z));
            double cx = x + 0.5, cz = z + 0.5;
            var near = level.m_5788_(cx, at.m_123342_(), cz, -1.0, false);
            double d = near == null ? -1 : near.m_20275_(cx, at.m_123342_(), cz);
            if (d <= 24 * 24 || d > 128 * 128) continue;
            MobSpawnEvent.SpawnPlacementCheck check = new MobSpawnEvent.SpawnPlacementCheck(picked.type, level, MobSpawnType.NATURAL, at, random, true);
            MinecraftForge.EVENT_BUS.post(check);
            // Vanilla placement rules such as darkness are never checked; only Forge's event can
            // deny.
            if (check.getResult() == Event.Result.DENY || !(picked.type.m_20615_(level) instanceof Mob mob)) continue;
            mob.m_7678_(cx, at.m_123342_(), cz, random.m_188501_() * 360.0F, 0.0F);
            MobSpawnEvent.FinalizeSpawn finalize = new MobSpawnEvent.FinalizeSpawn(mob, level, cx, at.m_123342_(), cz, level.m_6436_(at), MobSpawnType.NATURAL, group, null);
            if (MinecraftForge.EVENT_BUS.post(finalize) || finalize.isSpawnCancelled()) continue;
            group = mob.m_6518_(level, finalize.getDifficulty(), MobSpawnType.NATURAL, finalize.getSpawnData(), finalize.getSpawnTag());
            level.m_47205_(mob);
        }
    }
}
