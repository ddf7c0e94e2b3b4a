/*
 * Checks how overhauled progression filters mob spawns and which worldgen entries it redirects.
 * Two helpers feed the tests. cancelled posts a Forge FinalizeSpawn event for a freshly created
 * base mod mob and reads back whether a listener cancelled it. night runs 40 ticks at time 14000
 * and collects the types of the entities that appeared. The natural-spawn test saves the daytime
 * and the gamerule first and restores both in finally.
 */
package com.obsadex.jujutsuslop.progression;

import launcher.Launcher;
import net.minecraft.core.BlockPos;
import net.minecraft.core.MappedRegistry;
import net.minecraft.resources.ResourceKey;
import net.minecraft.resources.ResourceLocation;
import net.minecraft.server.level.ServerLevel;
import net.minecraft.world.entity.Entity;
import net.minecraft.world.entity.EntityType;
import net.minecraft.world.entity.Mob;
import net.minecraft.world.entity.MobSpawnType;
import net.minecraftforge.common.MinecraftForge;
import net.minecraftforge.event.entity.living.MobSpawnEvent;
import net.minecraftforge.registries.ForgeRegistries;
import org.junit.jupiter.api.Test;

import java.util.HashSet;
import java.util.Set;

import static org.junit.jupiter.api.Assertions.*;

class ProgressionSpawnsTest {
    static final Launcher game = Launcher.boot();

    static EntityType<?> jjc(String path) { return ForgeRegistries.ENTITY_TYPES.getValue(new ResourceLocation("jujutsucraft", path)); }

    /**
     * The mob is created but never added to the level. The event places it at 0, 64, 0 with the
     * given spawn type and null spawn data and tag.
     */
    static boolean cancelled(String path, MobSpawnType reason) {
        ServerLevel level = game.server.overworld();
        Mob mob = (Mob) jjc(path).m_20615_(level);
        var event = new MobSpawnEvent.FinalizeSpawn(mob, level, 0, 64, 0, level.m_6436_(BlockPos.f_121853_), reason, null, null);
        MinecraftForge.EVENT_BUS.post(event);
        return event.isSpawnCancelled();
    }

    /** The types that 40 ticks of night spawned around Dev; those mobs are removed again. */
    static Set<EntityType<?>> night() {
        // Entities present before are remembered so only newcomers count. Each newcomer is removed
        // so later runs and tests do not see it.
        ServerLevel level = game.server.overworld();
        Set<Entity> before = new HashSet<>(), spawned = new HashSet<>();
        level.getAllEntities().forEach(before::add);
        game.run("/time set 14000");
        game.run("tick 40");
        level.getAllEntities().forEach(e -> { if (!before.contains(e)) spawned.add(e); });
        Set<EntityType<?>> types = new HashSet<>();
        for (Entity e : spawned) { types.add(e.m_6095_()); e.m_146870_(); }
        return types;
    }

    static boolean anyJjc(Set<EntityType<?>> types) {
        return types.stream().anyMatch(t -> ForgeRegistries.ENTITY_TYPES.getKey(t).m_135827_().equals("jujutsucraft"));
    }

    // J5: at night the base mod's cursed spirits spawn naturally with the overhaul off; with it on only the host's skeletons do.
    @Test
    void overhaulStopsNaturalCursedSpiritSpawns() {
        // The regexes pull the daytime number and the current rule value out of the command output
        // so that finally can restore both.
        String time = game.run("/time query daytime").replaceAll("(?s).*The time is (\\d+).*", "$1");
        String rule = game.run("/gamerule jslopOverhauledProgression").replaceAll("(?s).*is currently set to: (\\w+).*", "$1");
        try {
            game.run("/gamerule jslopOverhauledProgression false");
            Set<EntityType<?>> off = night();
            assertTrue(anyJjc(off), off.toString());
            game.run("/gamerule jslopOverhauledProgression true");
            Set<EntityType<?>> on = night();
            // Requiring EntityType.f_20524_ shows that spawning still ran with the overhaul on, so
            // the missing JJC types were filtered out rather than never rolled.
            assertTrue(on.contains(EntityType.f_20524_), on.toString());
            assertFalse(anyJjc(on), on.toString());
        } finally {
            game.run("/time set " + time);
            game.run("/gamerule jslopOverhauledProgression " + rule);
        }
    }

    // J5: with the overhaul on, a structure's spawn keeps only catalogued JJC types, also for command spawns inside a structure's placement;
    // a natural JJC spawn that got past the stripped list (which the night above never lets through) is still refused.
    @Test
    void overhaulKeepsOnlyCatalogedStructureSpawns() {
        game.run("/gamerule jslopOverhauledProgression true");
        // Natural JJC spawns are refused. Structure spawns pass for cursed_spirit_grade_16 but not
        // for fushiguro_megumi, and a plain command spawn is left alone.
        assertTrue(cancelled("cursed_spirit_grade_16", MobSpawnType.NATURAL));
        assertFalse(cancelled("cursed_spirit_grade_16", MobSpawnType.STRUCTURE));
        assertTrue(cancelled("fushiguro_megumi", MobSpawnType.STRUCTURE));
        assertFalse(cancelled("fushiguro_megumi", MobSpawnType.COMMAND));
        // Inside a StructureSpawnContext, which try-with-resources closes, the same command spawn
        // is refused as if it came from a structure.
        try (var context = StructureSpawnContext.enter()) {
            assertTrue(cancelled("fushiguro_megumi", MobSpawnType.COMMAND));
        }
    }

    // J5: vanilla worldgen entries are redirected to their jujutsuslop:restored/ copy when one exists.
    @Test
    void worldgenReplacesOnlyVanillaIdsWithRestoredCopies() {
        // A throwaway registry keeps these entries out of the game. Only a minecraft id with a
        // restored copy is redirected: lake_lava maps to its copy, geode has no copy, and
        // other:lake_lava is ignored even though a copy exists.
        MappedRegistry<String> registry = new MappedRegistry<>(ResourceKey.m_135788_(new ResourceLocation("worldgen/configured_feature")));
        registry.register(new ResourceLocation("minecraft", "lake_lava"), "vanilla lake");
        registry.register(new ResourceLocation("jujutsuslop", "restored/lake_lava"), "restored lake");
        registry.register(new ResourceLocation("minecraft", "geode"), "vanilla geode");
        registry.register(new ResourceLocation("other", "lake_lava"), "other lake");
        assertEquals("restored lake", ProgressionWorldgen.replacement(registry, "vanilla lake"));
        assertNull(ProgressionWorldgen.replacement(registry, "vanilla geode"));
        assertNull(ProgressionWorldgen.replacement(registry, "other lake"));
        // enabled follows the gamerule on the overworld, and the rule is left on at the end.
        game.run("/gamerule jslopOverhauledProgression false");
        assertFalse(ProgressionWorldgen.enabled(game.server.overworld()));
        game.run("/gamerule jslopOverhauledProgression true");
        assertTrue(ProgressionWorldgen.enabled(game.server.overworld()));
    }
}
