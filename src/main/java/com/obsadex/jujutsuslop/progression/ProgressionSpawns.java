/*
 * Forge handlers at lowest priority that filter mob spawns at three stages: potential-spawn lists,
 * placement checks and finalized spawns. In a mission instance dimension, world-population spawns
 * are removed or denied outright. Elsewhere, when the overhauled progression gamerule is on,
 * entities registered under the "jujutsucraft" namespace are kept out of natural and
 * chunk-generation spawning. Their structure spawns are cancelled unless JjcEntityCatalog allows
 * that type. Entity joins are also cancelled while StructureSpawnContext is active and the same
 * conditions hold.
 */
package com.obsadex.jujutsuslop.progression;

import java.util.List;

import net.minecraft.resources.ResourceLocation;
import net.minecraft.world.entity.EntityType;
import net.minecraft.world.entity.MobSpawnType;
import net.minecraft.world.level.WorldGenLevel;
import net.minecraft.world.level.biome.MobSpawnSettings;
import net.minecraftforge.event.entity.EntityJoinLevelEvent;
import net.minecraftforge.event.entity.living.MobSpawnEvent;
import net.minecraftforge.event.level.LevelEvent;
import net.minecraftforge.eventbus.api.Event;
import net.minecraftforge.eventbus.api.EventPriority;
import net.minecraftforge.eventbus.api.SubscribeEvent;
import net.minecraftforge.fml.common.Mod;
import net.minecraftforge.registries.ForgeRegistries;

@Mod.EventBusSubscriber(modid = "jujutsuslop")
public final class ProgressionSpawns {
    private ProgressionSpawns() {
    }

    /**
     * Spawn reasons that count as the world populating itself. Any other reason passes these
     * filters untouched.
     */
    private static boolean worldPopulation(MobSpawnType type) {
        return type == MobSpawnType.NATURAL || type == MobSpawnType.CHUNK_GENERATION
                || type == MobSpawnType.STRUCTURE || type == MobSpawnType.SPAWNER
                || type == MobSpawnType.PATROL;
    }

    public static boolean isJjc(EntityType<?> type) {
        ResourceLocation id = ForgeRegistries.ENTITY_TYPES.getKey(type);
        // An unregistered type has no key and is treated as not belonging to the namespace.
        return id != null && id.m_135827_().equals("jujutsucraft");
    }

    @SubscribeEvent(priority = EventPriority.LOWEST)
    public static void potentialSpawns(LevelEvent.PotentialSpawns event) {
        if (event.getLevel() instanceof WorldGenLevel level
                && MissionInstances.isInstance(level.m_6018_().m_46472_())) {
            // Iterates a copy so that removing entries does not change the list being walked.
            for (MobSpawnSettings.SpawnerData data : List.copyOf(event.getSpawnerDataList())) {
                event.removeSpawnerData(data);
            }
            // Returning here makes the mission rule take precedence over the gamerule check below.
            return;
        }
        if (!ProgressionWorldgen.enabled(event.getLevel())) {
            return;
        }
        for (MobSpawnSettings.SpawnerData data : List.copyOf(event.getSpawnerDataList())) {
            if (isJjc(data.f_48404_)) {
                event.removeSpawnerData(data);
            }
        }
    }

    @SubscribeEvent(priority = EventPriority.LOWEST)
    public static void placement(MobSpawnEvent.SpawnPlacementCheck event) {
        if (MissionInstances.isInstance(event.getLevel().m_6018_().m_46472_())
                && worldPopulation(event.getSpawnType())) {
            event.setResult(Event.Result.DENY);
            return;
        }
        // Only natural and chunk-generation spawns are denied at this stage. Structure and spawner
        // spawns are left for finalizeEncounter, which can consult the catalog.
        if (ProgressionWorldgen.enabled(event.getLevel()) && isJjc(event.getEntityType())
                && (event.getSpawnType() == MobSpawnType.NATURAL || event.getSpawnType() == MobSpawnType.CHUNK_GENERATION)) {
            event.setResult(Event.Result.DENY);
        }
    }

    @SubscribeEvent(priority = EventPriority.LOWEST)
    public static void finalizeEncounter(MobSpawnEvent.FinalizeSpawn event) {
        if (MissionInstances.isInstance(event.getLevel().m_6018_().m_46472_())) {
            MobSpawnType reason = event.getSpawnType();
            if (worldPopulation(reason)) {
                event.setSpawnCancelled(true);
            }
            return;
        }
        if (!ProgressionWorldgen.enabled(event.getLevel())
                || !isJjc(event.getEntity().m_6095_())) {
            return;
        }

        MobSpawnType reason = event.getSpawnType();
        boolean ambient = reason == MobSpawnType.NATURAL || reason == MobSpawnType.CHUNK_GENERATION;
        // Counts as a structure spawn whenever StructureSpawnContext is active, even if the
        // reported reason is something else.
        boolean structure = StructureSpawnContext.active()
                || reason == MobSpawnType.STRUCTURE || reason == MobSpawnType.SPAWNER;

        // && binds tighter than ||, so ambient spawns are always cancelled. Structure spawns are
        // cancelled only when the catalog disallows the type.
        if (ambient || structure && (MissionInstances.isInstance(event.getLevel().m_6018_().m_46472_())
                || !JjcEntityCatalog.allowsStructure(event.getEntity().m_6095_()))) {
            event.setSpawnCancelled(true);
        }
    }

    @SubscribeEvent(priority = EventPriority.LOWEST)
    public static void structureCommand(EntityJoinLevelEvent event) {
        // Catches entities added while StructureSpawnContext is active, which did not necessarily
        // pass through the spawn events above.
        if (StructureSpawnContext.active()
                && ProgressionWorldgen.enabled(event.getLevel())
                && (MissionInstances.isInstance(event.getLevel().m_46472_())
                || !JjcEntityCatalog.allowsStructure(event.getEntity().m_6095_()))) {
            event.setCanceled(true);
        }
    }
}
