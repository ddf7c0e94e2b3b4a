/*
 * Every 600 ticks, spawns small waves of jujutsucraft mobs around jujutsucraft structures near
 * players on eligible levels. The tick handler shuffles players and, for each one under the mob
 * cap, collects nearby structure boxes. It then runs one wave per box, never more than once per
 * box and at most four boxes per tick. A wave clips a search area to the box and the anchor, picks
 * a mob pool by roll and the player's grade, and probes random columns for standing room. trySpawn
 * re-checks every spawn rule, fires Forge's finalize event, tags the mob with MARKER and binds it
 * to its structure.
 */
package com.obsadex.jujutsuslop.progression;

import java.util.ArrayList;
import java.util.Collections;
import java.util.Comparator;
import java.util.HashSet;
import java.util.List;
import java.util.Random;
import java.util.Set;

import net.minecraft.core.BlockPos;
import net.minecraft.core.Direction;
import net.minecraft.core.Registry;
import net.minecraft.core.registries.Registries;
import net.minecraft.resources.ResourceLocation;
import net.minecraft.server.level.ServerLevel;
import net.minecraft.server.level.ServerPlayer;
import net.minecraft.world.Difficulty;
import net.minecraft.world.entity.Mob;
import net.minecraft.world.entity.MobSpawnType;
import net.minecraft.world.level.ChunkPos;
import net.minecraft.world.level.GameRules;
import net.minecraft.world.level.levelgen.structure.BoundingBox;
import net.minecraft.world.level.levelgen.structure.Structure;
import net.minecraft.world.level.levelgen.structure.StructureStart;
import net.minecraft.world.phys.AABB;
import net.minecraftforge.event.ForgeEventFactory;
import net.minecraftforge.event.TickEvent;
import net.minecraftforge.eventbus.api.SubscribeEvent;
import net.minecraftforge.fml.common.Mod;
import net.minecraftforge.registries.ForgeRegistries;

/** Periodic JJC spawns in and around jujutsucraft structures near players. */
@Mod.EventBusSubscriber(modid = "jujutsuslop")
public final class StructureAmbientSpawns {
    /**
     * INTERVAL is in ticks; CAP is the live jujutsucraft mob limit within 96 blocks of a point;
     * MIN_PLAYER_DISTANCE is in blocks.
     */
    public static final int INTERVAL = 600, CAP = 12, GROUP_SIZE = 2, MIN_PLAYER_DISTANCE = 16;
    /**
     * Boolean key written into the persistent data of each mob spawned here.
     */
    public static final String MARKER = "JSLOP_STRUCTURE_AMBIENT";

    private StructureAmbientSpawns() {}

    /**
     * Off in mission instances, when progression worldgen is off, on Peaceful, and when the
     * checked boolean game rule is false.
     */
    public static boolean enabled(ServerLevel level) {
        return !MissionInstances.isInstance(level.m_46472_()) && ProgressionWorldgen.enabled(level)
                && level.m_46791_() != Difficulty.PEACEFUL && level.m_46469_().m_46207_(GameRules.f_46134_);
    }

    /**
     * Pads the box 24 blocks horizontally and 8 vertically; for a box spanning x 0 to 10, x from
     * -24 to 34 counts as inside.
     */
    public static boolean contains(BoundingBox box, BlockPos pos) {
        return pos.m_123341_() >= box.m_162395_() - 24 && pos.m_123341_() <= box.m_162399_() + 24 && pos.m_123343_() >= box.m_162398_() - 24 && pos.m_123343_() <= box.m_162401_() + 24
                && pos.m_123342_() >= box.m_162396_() - 8 && pos.m_123342_() <= box.m_162400_() + 8;
    }

    /**
     * Scans the 11 by 11 chunks around pos, skipping chunks the lookup returns as null, for valid
     * jujutsucraft structure starts.
     */
    public static List<BoundingBox> nearby(ServerLevel level, BlockPos pos) {
        Set<StructureStart> starts = new HashSet<>();
        Registry<Structure> registry = level.m_9598_().m_175515_(Registries.f_256944_);
        int cx = pos.m_123341_() >> 4, cz = pos.m_123343_() >> 4;
        for (int x = cx - 5; x <= cx + 5; x++) for (int z = cz - 5; z <= cz + 5; z++) {
            var chunk = level.m_7726_().m_7131_(x, z); if (chunk == null) continue;
            // Starts stored in the scanned chunk itself.
            chunk.m_6633_().forEach((structure, start) -> { var id = registry.m_7981_(structure); if (id != null && id.m_135827_().equals("jujutsucraft") && start.m_73603_()) starts.add(start); });
            chunk.m_62769_().forEach((structure, references) -> {
                var id = registry.m_7981_(structure); if (id == null || !id.m_135827_().equals("jujutsucraft")) return;
                // References point to the chunk holding the start, so a large structure is found
                // from any chunk it reaches; the set removes duplicates.
                for (long reference : references) { var origin = new ChunkPos(reference); var source = level.m_7726_().m_7131_(origin.f_45578_, origin.f_45579_); if (source == null) continue; StructureStart start = source.m_213652_(structure); if (start != null && start.m_73603_()) starts.add(start); }
            });
        }
        // Keeps boxes within 96 blocks horizontally and 64 vertically of pos.
        return starts.stream().map(StructureStart::m_73601_).filter(b -> pos.m_123341_() >= b.m_162395_() - 96 && pos.m_123341_() <= b.m_162399_() + 96 && pos.m_123343_() >= b.m_162398_() - 96 && pos.m_123343_() <= b.m_162401_() + 96 && pos.m_123342_() >= b.m_162396_() - 64 && pos.m_123342_() <= b.m_162400_() + 64).toList();
    }

    public static boolean belowCap(ServerLevel level, BlockPos pos) {
        // Counts living mobs whose type passes ProgressionSpawns.isJjc in the one-block box at pos
        // grown by 96 in every direction.
        return level.m_6443_(Mob.class, new AABB(pos).m_82400_(96), m -> m.m_6084_() && ProgressionSpawns.isJjc(m.m_6095_())).size() < CAP;
    }

    @SubscribeEvent public static void tick(TickEvent.LevelTickEvent event) {
        // Runs only at the end of a tick whose game time is a multiple of 600.
        if (event.phase != TickEvent.Phase.END || !(event.level instanceof ServerLevel level) || !enabled(level) || level.m_46467_() % INTERVAL != 0) return;
        // The shuffle is seeded from the level random, so no player is always served first.
        var players = new ArrayList<>(level.m_6907_()); Collections.shuffle(players, new Random(level.f_46441_.m_188505_()));
        // Shared across players, so a box near two players gets one wave per tick.
        Set<BoundingBox> visited = new HashSet<>();
        for (ServerPlayer player : players) {
            if (!VillageNightSpawns.canAnchor(player) || !belowCap(level, player.m_20183_())) continue;
            var areas = new ArrayList<>(nearby(level, player.m_20183_())); Collections.shuffle(areas, new Random(level.f_46441_.m_188505_()));
            for (BoundingBox area : areas) { if (!visited.add(area)) continue; spawnWave(level, area, player.m_20183_(), RankProgression.grade(player)); if (visited.size() >= 4) return; }
        }
    }

    public static int spawnWave(ServerLevel level, BoundingBox area, BlockPos anchor) {
        // Uses the grade of the nearest anchorable player within 96 blocks (squared 9216), or
        // grade 0 when none is that close.
        int grade = level.m_6907_().stream().filter(VillageNightSpawns::canAnchor).filter(p -> p.m_20183_().m_123331_(anchor) <= 96.0 * 96.0)
                .min(Comparator.comparingDouble(p -> p.m_20183_().m_123331_(anchor))).map(RankProgression::grade).orElse(0);
        return spawnWave(level, area, anchor, grade);
    }

    private static int spawnWave(ServerLevel level, BoundingBox area, BlockPos anchor, int grade) {
        if (!enabled(level) || !belowCap(level, anchor)) return 0;
        // Clips the padded box to 72 blocks around the anchor. A box at x 100 to 200 with anchor x
        // 0 gives minX 76 and maxX 72, so the check below returns 0.
        int minX = Math.max(area.m_162395_() - 24, anchor.m_123341_() - 72), maxX = Math.min(area.m_162399_() + 24, anchor.m_123341_() + 72);
        int minZ = Math.max(area.m_162398_() - 24, anchor.m_123343_() - 72), maxZ = Math.min(area.m_162401_() + 24, anchor.m_123343_() + 72);
        // Keeps y one block above the minimum build height and two below the maximum.
        int minY = Math.max(level.m_141937_() + 1, area.m_162396_() - 8), maxY = Math.min(level.m_151558_() - 2, area.m_162400_() + 8);
        if (minX > maxX || minZ > maxZ || maxY < minY) return 0;
        // Look up the nearby structure areas once per wave.
        var allowedAreas = nearby(level, anchor);
        int spawned = 0, waveSize = waveSizeForRoll(level.f_46441_.m_188503_(8));
        // The cap is re-checked before each slot, so a wave stops as soon as the area fills.
        for (int slot = 0; slot < waveSize && belowCap(level, anchor); slot++) {
            int order = level.f_46441_.m_188503_(100);
            // A roll of 0 to 3 (4%) picks allied sorcerers, 4 (1%) picks fauna, and the other 95%
            // picks curses of a grade-weighted tier.
            var pool = order < 4 ? VillageNightSpawns.pool("ALLIED_SORCERERS") : order == 4 ? VillageNightSpawns.pool("WORLD_FAUNA") : cursePool(curseTier(grade, level.f_46441_.m_188503_(1000)));
            // An empty pool only skips this slot; otherwise one id is picked uniformly.
            if (pool.isEmpty()) continue; var id = pool.get(level.f_46441_.m_188503_(pool.size()));
            boolean placed = false;
            for (int attempt = 0; attempt < 48 && !placed; attempt++) {
                // Up to 48 random columns; columns in chunks that are not present are skipped.
                int x = minX + level.f_46441_.m_188503_(maxX - minX + 1), z = minZ + level.f_46441_.m_188503_(maxZ - minZ + 1);
                if (!level.m_7232_(x >> 4, z >> 4)) continue;
                // Even attempts scan down from the top, odd ones from a random height, looking for
                // an air block over a block with a sturdy top face.
                for (int y = attempt % 2 == 0 ? maxY : minY + level.f_46441_.m_188503_(maxY - minY + 1); y >= minY; y--) {
                    BlockPos pos = new BlockPos(x, y, z); if (!level.m_8055_(pos).m_60795_() || !level.m_8055_(pos.m_7495_()).m_60783_(level, pos.m_7495_(), Direction.UP)) continue;
                    if (trySpawn(level, id, pos, allowedAreas)) { placed = true; spawned++; break; }
                }
            }
        }
        return spawned;
    }

    /** Two mobs per wave, three on one roll in eight. */
    public static int waveSizeForRoll(int roll) { return GROUP_SIZE + (Math.floorMod(roll, 8) == 0 ? 1 : 0); }

    /** Picks a curse tier from 3 (most common) down to 0; higher grades shift the odds toward lower tiers. */
    public static int curseTier(int grade, int roll) {
        // Grade is clamped to 0 to 7 and the roll to 0 to 999. Grade 0 gives tiers 3, 2, 1, 0 at
        // 90%, 9%, 0.9% and 0.1%. Grade 7 moves the thresholds to 655, 885 and 978, giving 65.5%,
        // 23%, 9.3% and 2.2%.
        int g = Math.max(0, Math.min(7, grade)), r = Math.floorMod(roll, 1000);
        int grade3 = 900 - 35 * g, grade2 = 990 - 15 * g, grade1 = 999 - 3 * g;
        if (r < grade3) return 3;
        if (r < grade2) return 2;
        if (r < grade1) return 1;
        return 0;
    }

    /**
     * Tier 0 draws from the elite list and other tiers from ordinary curses, keeping ids whose
     * path starts with "cursed_spirit_grade_<tier>".
     */
    public static List<ResourceLocation> cursePool(int tier) { String type = tier == 0 ? "ELITE_CURSE_ARCHETYPES" : "ORDINARY_CURSES";
        return VillageNightSpawns.pool(type).stream().filter(id -> id.m_135815_().startsWith("cursed_spirit_grade_" + tier)).toList(); }

    /**
     * Looks up nearby structures for each call; waves pass one list computed up front instead.
     */
    public static boolean trySpawn(ServerLevel level, ResourceLocation id, BlockPos pos) { return trySpawn(level, id, pos, nearby(level, pos)); }

    private static boolean trySpawn(ServerLevel level, ResourceLocation id, BlockPos pos, List<BoundingBox> allowedAreas) {
        // Rejects the spot if spawning is off, the id is ineligible, the position fails the level
        // or world-border checks, the cap is reached, or no allowed box contains it. It also
        // rejects fluid, a non-sturdy floor, or a non-spectator living player within 16 blocks
        // (squared 256).
        if (!enabled(level) || !VillageNightSpawns.eligible(id) || !level.m_46805_(pos) || !level.m_143340_(pos) || !level.m_6857_().m_61937_(pos)
                || !belowCap(level, pos) || allowedAreas.stream().noneMatch(b -> contains(b, pos)) || !level.m_6425_(pos).m_76178_()
                || !level.m_8055_(pos.m_7495_()).m_60783_(level, pos.m_7495_(), Direction.UP)
                || level.m_6907_().stream().anyMatch(p -> p.m_6084_() && !p.m_5833_() && p.m_20275_(pos.m_123341_() + .5, pos.m_123342_(), pos.m_123343_() + .5) < MIN_PLAYER_DISTANCE * MIN_PLAYER_DISTANCE)) return false;
        // Only types whose created entity is a Mob can spawn.
        var type = ForgeRegistries.ENTITY_TYPES.getValue(id); if (!(type != null && type.m_20615_(level) instanceof Mob mob)) return false;
        // Centred in the block with a random yaw; a failed placement check discards the mob so
        // nothing is left behind.
        mob.m_7678_(pos.m_123341_() + .5, pos.m_123342_(), pos.m_123343_() + .5, level.f_46441_.m_188501_() * 360, 0); if (!level.m_45786_(mob) || level.m_46855_(mob.m_20191_())) { mob.m_146870_(); return false; }
        // Fires Forge's finalize-spawn hook with spawn type EVENT; listeners may cancel or move
        // the mob, so the checks run again below.
        ForgeEventFactory.onFinalizeSpawn(mob, level, level.m_6436_(pos), MobSpawnType.EVENT, null, null);
        if (mob.isSpawnCancelled() || !level.m_45786_(mob) || level.m_46855_(mob.m_20191_())) { mob.m_146870_(); return false; }
        mob.getPersistentData().m_128379_(MARKER, true);
        // Binds the mob to the first allowed box containing its spawn point.
        allowedAreas.stream().filter(b -> contains(b, pos)).findFirst().ifPresent(b -> StructureCurseHome.bind(mob, b));
        return level.m_7967_(mob);
    }
}
