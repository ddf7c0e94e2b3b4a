/*
 * At night in the overworld, this tries to spawn one catalog creature near a player who is close
 * to a village. Every INTERVAL ticks, a 1-in-4 roll picks a random eligible player and rolls a
 * bucket from 0 to 99. It then takes a random STRUCTURE_ONLY entity of that bucket and tests up to
 * 12 surface spots 40 to 72 blocks away. trySpawn repeats every world check itself, so it can also
 * be called directly, and it tags each mob it adds with MARKER.
 */
package com.obsadex.jujutsuslop.progression;

import java.util.List;
import java.util.Map;

import net.minecraft.core.BlockPos;
import net.minecraft.core.Direction;
import net.minecraft.resources.ResourceLocation;
import net.minecraft.server.level.ServerLevel;
import net.minecraft.server.level.ServerPlayer;
import net.minecraft.world.Difficulty;
import net.minecraft.world.entity.Mob;
import net.minecraft.world.entity.MobSpawnType;
import net.minecraft.world.entity.player.Player;
import net.minecraft.world.level.GameRules;
import net.minecraft.world.level.Level;
import net.minecraft.world.level.LightLayer;
import net.minecraft.world.level.levelgen.Heightmap;
import net.minecraft.world.phys.AABB;
import net.minecraftforge.event.ForgeEventFactory;
import net.minecraftforge.event.TickEvent;
import net.minecraftforge.eventbus.api.SubscribeEvent;
import net.minecraftforge.fml.common.Mod;
import net.minecraftforge.registries.ForgeRegistries;

@Mod.EventBusSubscriber(modid = "jujutsuslop")
public final class VillageNightSpawns {
    /**
     * START and END are ticks within the 24000-tick day, and the window is [16000, 23000).
     */
    public static final int START = 16_000;
    public static final int END = 23_000;
    public static final int INTERVAL = 1_200;
    public static final int LOCAL_CAP = 3;
    public static final String MARKER = "JSLOP_VILLAGE_NIGHT";
    private VillageNightSpawns() {}

    public static boolean inWindow(long dayTime) {
        // floorMod keeps negative day times in range, and maps 40000 to 16000, which falls inside
        // the window.
        long t = Math.floorMod(dayTime, 24_000L);
        return t >= START && t < END;
    }

    public static boolean eligible(ResourceLocation id) {
        var e = JjcEntityCatalog.entries().get(id);
        return e != null && e.policy() == JjcEntityCatalog.Policy.STRUCTURE_ONLY;
    }

    /**
     * Sorting makes the list order stable, so a random index picks the same id for the same roll.
     */
    public static List<ResourceLocation> pool(String bucket) {
        return JjcEntityCatalog.entries().entrySet().stream()
                .filter(e -> eligible(e.getKey()) && e.getValue().bucket().equals(bucket))
                .map(Map.Entry::getKey).sorted().toList();
    }

    /**
     * Roll 0-79 gives ORDINARY_CURSES (80%), 80-96 gives ALLIED_SORCERERS (17%), 97-98 gives
     * ELITE_CURSE_ARCHETYPES (2%) and 99 gives WORLD_FAUNA (1%).
     */
    public static String bucketForRoll(int roll) {
        if (roll < 80) return "ORDINARY_CURSES";
        if (roll < 97) return "ALLIED_SORCERERS";
        if (roll < 99) return "ELITE_CURSE_ARCHETYPES";
        return "WORLD_FAUNA";
    }

    public static boolean enabled(ServerLevel level) {
        return level.dimension().equals(Level.OVERWORLD) && ProgressionWorldgen.enabled(level)
                && level.getGameRules().getBoolean(GameRules.RULE_DOMOBSPAWNING)
                && level.getDifficulty() != Difficulty.PEACEFUL && inWindow(level.getDayTime());
    }

    /**
     * The box grows 128 blocks on each side of the block, and with a cap of 3 a spawn is allowed
     * only while 0 to 2 living JJC mobs are inside.
     */
    public static boolean belowCap(ServerLevel level, BlockPos pos) {
        return level.getEntitiesOfClass(Mob.class, new AABB(pos).inflate(128),
                e -> e.isAlive() && ProgressionSpawns.isJjc(e.getType())).size() < LOCAL_CAP;
    }

    public static boolean canAnchor(Player player) {
        return player.isAlive() && !player.isSpectator() && !player.isSleeping();
    }

    @SubscribeEvent
    public static void tick(TickEvent.LevelTickEvent event) {
        // This runs only at the end of a server tick whose game time is a multiple of 1200.
        if (event.phase != TickEvent.Phase.END || !(event.level instanceof ServerLevel level) || !enabled(level) || level.getGameTime() % INTERVAL != 0) return;
        // With one pass in four, attempts average one every 4800 ticks.
        if (level.random.nextInt(4) != 0) return;
        List<ServerPlayer> players = level.players().stream()
                .filter(p -> canAnchor(p) && level.isCloseToVillage(p.blockPosition(), 3)).toList();
        if (players.isEmpty()) return;
        var player = players.get(level.random.nextInt(players.size()));
        if (!belowCap(level, player.blockPosition())) return;
        // An empty bucket skips this cycle and does not reroll.
        var candidates = pool(bucketForRoll(level.random.nextInt(100)));
        if (candidates.isEmpty()) return;
        var id = candidates.get(level.random.nextInt(candidates.size()));
        // Try a few random surface spots 40-72 blocks around the chosen player
        for (int i = 0; i < 12; i++) {
            double angle = level.random.nextDouble() * Math.PI * 2.0;
            // nextInt(33) yields 0..32, so the distance is 40..72 blocks.
            double distance = 40 + level.random.nextInt(33);
            int x = (int)Math.floor(player.getX() + Math.cos(angle) * distance);
            int z = (int)Math.floor(player.getZ() + Math.sin(angle) * distance);
            // x >> 4 gives the chunk coordinate, and spots in chunks the level does not hold are
            // skipped before the heightmap lookup.
            if (!level.hasChunk(x >> 4, z >> 4)) continue;
            var pos = level.getHeightmapPos(Heightmap.Types.MOTION_BLOCKING_NO_LEAVES, new BlockPos(x, 0, z));
            // The first successful spawn ends the loop, and if all 12 spots fail nothing spawns
            // this cycle.
            if (trySpawn(level, id, pos)) return;
        }
    }

    public static boolean trySpawn(ServerLevel level, ResourceLocation id, BlockPos pos) {
        // Any failed check returns false before an entity is created. The spot must be near a
        // village, open to the sky, free of block light and fluid, on a sturdy floor and under the
        // cap. No living non-spectator player may be within 32 blocks, since 1024 is 32 squared.
        if (!enabled(level) || !eligible(id) || !level.isLoaded(pos) || !level.isPositionEntityTicking(pos)
                || !level.getWorldBorder().isWithinBounds(pos) || !level.getBlockState(pos.below()).isFaceSturdy(level, pos.below(), Direction.UP)
                || !level.isCloseToVillage(pos, 3) || !belowCap(level, pos) || !level.canSeeSky(pos)
                || level.getBrightness(LightLayer.BLOCK, pos) != 0 || !level.getFluidState(pos).isEmpty()
                || level.players().stream().anyMatch(p -> p.isAlive() && !p.isSpectator() && p.distanceToSqr(pos.getX() + 0.5, pos.getY(), pos.getZ() + 0.5) < 1_024.0)) return false;
        var type = ForgeRegistries.ENTITY_TYPES.getValue(id);
        if (type == null || !(type.create(level) instanceof Mob mob)) return false;
        mob.moveTo(pos.getX() + 0.5, pos.getY(), pos.getZ() + 0.5, level.random.nextFloat() * 360f, 0f);
        // The created mob is discarded so a rejected spot leaves nothing behind.
        if (!level.noCollision(mob) || level.containsAnyLiquid(mob.getBoundingBox())) {
            mob.discard();
            return false;
        }
        // Forge's finalize hook lets handlers cancel or change the mob, so collision and liquid
        // are checked again afterwards.
        ForgeEventFactory.onFinalizeSpawn(mob, level, level.getCurrentDifficultyAt(pos), MobSpawnType.EVENT, null, null);
        if (mob.isSpawnCancelled() || !level.noCollision(mob) || level.containsAnyLiquid(mob.getBoundingBox())) {
            mob.discard();
            return false;
        }
        // The marker is written before the mob is added, so it is present from the mob's first
        // tick.
        mob.getPersistentData().putBoolean(MARKER, true);
        return level.addFreshEntity(mob);
    }
}
