package com.obsadex.jujutsuslop.progression;

import launcher.Launcher;
import net.minecraft.core.BlockPos;
import net.minecraft.core.MappedRegistry;
import net.minecraft.resources.ResourceKey;
import net.minecraft.resources.ResourceLocation;
import net.minecraft.server.level.ServerLevel;
import net.minecraft.world.entity.EntityType;
import net.minecraft.world.entity.Mob;
import net.minecraft.world.entity.MobCategory;
import net.minecraft.world.entity.MobSpawnType;
import net.minecraft.world.level.biome.MobSpawnSettings;
import net.minecraftforge.common.MinecraftForge;
import net.minecraftforge.event.entity.living.MobSpawnEvent;
import net.minecraftforge.event.level.LevelEvent;
import net.minecraftforge.registries.ForgeRegistries;
import org.junit.jupiter.api.Test;

import java.util.List;

import static org.junit.jupiter.api.Assertions.*;

class ProgressionSpawnsTest {
    static final Launcher game = Launcher.boot();

    static EntityType<?> jjc(String path) { return ForgeRegistries.ENTITY_TYPES.getValue(new ResourceLocation("jujutsucraft", path)); }

    static boolean cancelled(String path, MobSpawnType reason) {
        ServerLevel level = game.server.overworld();
        Mob mob = (Mob) jjc(path).m_20615_(level);
        var event = new MobSpawnEvent.FinalizeSpawn(mob, level, 0, 64, 0, level.m_6436_(BlockPos.f_121853_), reason, null, null);
        MinecraftForge.EVENT_BUS.post(event);
        return event.isSpawnCancelled();
    }

    // J5: with the overhaul on, JJC natural spawns are stripped and refused, while catalogued structure spawns stay.
    @Test
    void overhaulStripsJjcNaturalSpawnsAndKeepsCatalogedStructureSpawns() {
        game.run("/gamerule jslopOverhauledProgression true");
        var curse = new MobSpawnSettings.SpawnerData(jjc("cursed_spirit_grade_16"), 10, 1, 1);
        var skeleton = new MobSpawnSettings.SpawnerData(EntityType.f_20524_, 10, 1, 1);
        var spawns = new LevelEvent.PotentialSpawns(game.server.overworld(), MobCategory.MONSTER, BlockPos.f_121853_, List.of(curse, skeleton));
        MinecraftForge.EVENT_BUS.post(spawns);
        assertEquals(List.of(skeleton), spawns.getSpawnerDataList());
        assertTrue(cancelled("cursed_spirit_grade_16", MobSpawnType.NATURAL));
        assertFalse(cancelled("cursed_spirit_grade_16", MobSpawnType.STRUCTURE));
        assertTrue(cancelled("fushiguro_megumi", MobSpawnType.STRUCTURE));
        assertFalse(cancelled("fushiguro_megumi", MobSpawnType.COMMAND));
        try (var context = StructureSpawnContext.enter()) {
            assertTrue(cancelled("fushiguro_megumi", MobSpawnType.COMMAND));
        }
        game.run("/gamerule jslopOverhauledProgression false");
        var off = new LevelEvent.PotentialSpawns(game.server.overworld(), MobCategory.MONSTER, BlockPos.f_121853_, List.of(curse, skeleton));
        MinecraftForge.EVENT_BUS.post(off);
        assertEquals(List.of(curse, skeleton), off.getSpawnerDataList());
        assertFalse(cancelled("cursed_spirit_grade_16", MobSpawnType.NATURAL));
        game.run("/gamerule jslopOverhauledProgression true");
    }

    // J5: vanilla worldgen entries are redirected to their jujutsuslop:restored/ copy when one exists.
    @Test
    void worldgenReplacesOnlyVanillaIdsWithRestoredCopies() {
        MappedRegistry<String> registry = new MappedRegistry<>(ResourceKey.m_135788_(new ResourceLocation("worldgen/configured_feature")));
        registry.register(new ResourceLocation("minecraft", "lake_lava"), "vanilla lake");
        registry.register(new ResourceLocation("jujutsuslop", "restored/lake_lava"), "restored lake");
        registry.register(new ResourceLocation("minecraft", "geode"), "vanilla geode");
        registry.register(new ResourceLocation("other", "lake_lava"), "other lake");
        assertEquals("restored lake", ProgressionWorldgen.replacement(registry, "vanilla lake"));
        assertNull(ProgressionWorldgen.replacement(registry, "vanilla geode"));
        assertNull(ProgressionWorldgen.replacement(registry, "other lake"));
        game.run("/gamerule jslopOverhauledProgression false");
        assertFalse(ProgressionWorldgen.enabled(game.server.overworld()));
        game.run("/gamerule jslopOverhauledProgression true");
        assertTrue(ProgressionWorldgen.enabled(game.server.overworld()));
    }
}
