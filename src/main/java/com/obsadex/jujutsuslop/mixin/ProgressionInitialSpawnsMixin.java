/*
 * Filters the spawn lists used when a freshly generated chunk is first populated with mobs. While
 * progression worldgen is enabled, each biome list loses its Jujutsu Craft entries. Spawning
 * anywhere else keeps reading the unfiltered lists.
 */
package com.obsadex.jujutsuslop.mixin;

import com.llamalad7.mixinextras.injector.wrapoperation.Operation;
import com.llamalad7.mixinextras.injector.wrapoperation.WrapOperation;
import com.llamalad7.mixinextras.sugar.Local;
import com.obsadex.jujutsuslop.progression.ProgressionSpawns;
import com.obsadex.jujutsuslop.progression.ProgressionWorldgen;

import net.minecraft.util.random.WeightedRandomList;
import net.minecraft.world.entity.MobCategory;
import net.minecraft.world.level.NaturalSpawner;
import net.minecraft.world.level.ServerLevelAccessor;
import net.minecraft.world.level.biome.MobSpawnSettings;

import org.spongepowered.asm.mixin.Mixin;
import org.spongepowered.asm.mixin.injection.At;

/**
 * Drops Jujutsu Craft entries from the biome spawn lists used when a freshly
 * generated chunk is populated, as long as progression worldgen is enabled.
 */
@Mixin(NaturalSpawner.class)
public abstract class ProgressionInitialSpawnsMixin {
    @WrapOperation(method = "spawnMobsForChunkGeneration",
        at = @At(value = "INVOKE",
                 target = "Lnet/minecraft/world/level/biome/MobSpawnSettings;getMobs(Lnet/minecraft/world/entity/MobCategory;)Lnet/minecraft/util/random/WeightedRandomList;"))
    private static WeightedRandomList<MobSpawnSettings.SpawnerData> jslop$vanillaGroups(
            MobSpawnSettings settings, MobCategory category,
            Operation<WeightedRandomList<MobSpawnSettings.SpawnerData>> original,
            @Local(argsOnly = true) ServerLevelAccessor level) {
        // The original list is fetched first, so other changes to getMobs still apply before
        // filtering.
        WeightedRandomList<MobSpawnSettings.SpawnerData> entries = original.call(settings, category);
        // A new weighted list is built from the entries that remain: a list with three entries,
        // one of them Jujutsu Craft, becomes a two-entry list, and if every entry is removed the
        // list is empty; with worldgen disabled the original list is returned as is.
        return ProgressionWorldgen.enabled(level)
            ? WeightedRandomList.m_146328_(entries.m_146338_().stream()
                .filter(entry -> !ProgressionSpawns.isJjc(entry.f_48404_)).toList())
            : entries;
    }
}
