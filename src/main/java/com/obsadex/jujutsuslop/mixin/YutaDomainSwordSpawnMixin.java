/*
 * Adds a batch of extra sword-holding entities and gravestone entities around an open domain,
 * scattered at random over a disc sized from the map's domain radius. A HEAD injection on execute
 * decides whether the call is a candidate and pushes that decision onto a per-thread stack. The
 * RETURN injection pops it and spawns only if the caster's cnt1 value has ended at exactly 34. The
 * radius and entity types are found by reflection. surfaceY places each spawn on the ground, and
 * resolveEntityType unwraps registry holders into EntityType values.
 */
package com.obsadex.jujutsuslop.mixin;

import com.obsadex.jujutsuslop.JujutsuSlop;

import java.lang.reflect.Field;
import java.lang.reflect.Method;
import java.util.ArrayDeque;
import java.util.Deque;

import net.minecraft.network.syncher.EntityDataAccessor;
import net.minecraft.resources.ResourceLocation;
import net.minecraft.server.level.ServerLevel;
import net.minecraft.world.entity.Entity;
import net.minecraft.world.entity.EntityType;
import net.minecraft.world.entity.EquipmentSlot;
import net.minecraft.world.entity.LivingEntity;
import net.minecraft.world.item.Item;
import net.minecraft.world.item.ItemStack;
import net.minecraft.world.level.LevelAccessor;
import net.minecraft.world.level.levelgen.Heightmap;
import net.minecraftforge.registries.ForgeRegistries;

import org.spongepowered.asm.mixin.Mixin;
import org.spongepowered.asm.mixin.Pseudo;
import org.spongepowered.asm.mixin.injection.At;
import org.spongepowered.asm.mixin.injection.Inject;
import org.spongepowered.asm.mixin.injection.callback.CallbackInfo;

/**
 * Adds EXTRA_SWORDS swords and EXTRA_GRAVESTONES gravestones to the open domain
 * of AuthenticMutualLoveProcedure, spread across the dis*3 open domain radius.
 */
@Pseudo
@Mixin(targets = "net.mcreator.jujutsucraft.procedures.AuthenticMutualLoveProcedure",
       remap = false)
public class YutaDomainSwordSpawnMixin {

    /**
     * Each opening makes exactly this many spawn attempts. Swords are counted only when the level
     * accepts them, so the logged total can be lower than 160.
     */
    private static final int EXTRA_SWORDS    = 160;
    private static final int EXTRA_GRAVESTONES =  48;

    // Thread-local flag so the RETURN injection only acts when HEAD confirmed it was opening.
    private static final ThreadLocal<Deque<Boolean>> SPAWN_FLAG =
            ThreadLocal.withInitial(ArrayDeque::new);

    /**
     * Every path pushes exactly one value. That lets the RETURN injection pop its own entry, and
     * the LIFO order keeps nested execute calls on the same thread paired correctly.
     */
    @Inject(method = "execute", at = @At("HEAD"), remap = false)
    private static void jslop$head(
            LevelAccessor world, double x, double y, double z, Entity entity, CallbackInfo ci) {
        if (entity == null) { SPAWN_FLAG.get().push(false); return; }
        if (!entity.getPersistentData().m_128471_("open_domain")) { SPAWN_FLAG.get().push(false); return; }
        double cnt1 = entity.getPersistentData().m_128459_("cnt1");
        // cnt1 = 33 passes and 34 does not. Combined with the check at RETURN, only a call that
        // starts with cnt1 in [1, 34) and ends with it at exactly 34 spawns anything.
        boolean willSpawn = cnt1 >= 1 && cnt1 < 34;
        SPAWN_FLAG.get().push(willSpawn);
        JujutsuSlop.LOGGER.debug("[JSlop] YutaDomainSwordSpawnMixin HEAD: cnt1={} willSpawn={}", cnt1, willSpawn);
    }

    /**
     * The empty check covers a RETURN with no matching HEAD push. In that case the call is simply
     * skipped.
     */
    @Inject(method = "execute", at = @At("RETURN"), remap = false)
    private static void jslop$spawnOpenDomainDecorations(
            LevelAccessor world, double x, double y, double z, Entity entity, CallbackInfo ci) {

        Deque<Boolean> stack = SPAWN_FLAG.get();
        if (stack.isEmpty()) return;
        boolean flagged = stack.pop();
        if (!flagged) return;

        if (entity == null) return;

        // Only spawn when cnt1 has reached 34 by the end of this call.
        double cnt1 = entity.getPersistentData().m_128459_("cnt1");
        if (cnt1 != 34) {
            JujutsuSlop.LOGGER.debug("[JSlop] YutaDomainSwordSpawnMixin RETURN: flagged but cnt1={} (not 34), skipping", cnt1);
            return;
        }
        // Spawning needs a ServerLevel, so any other LevelAccessor, such as a client world, ends
        // here after the flag has been popped.
        if (!(world instanceof ServerLevel serverLevel)) return;

        JujutsuSlop.LOGGER.info("[JSlop] YutaDomainSwordSpawnMixin: spawning {} extra swords and {} extra gravestones",
                EXTRA_SWORDS, EXTRA_GRAVESTONES);
        // A reflection, cast or lookup failure anywhere below is caught and logged, and the loop
        // stops. Entities already added stay in the world.
        try {
            // Domain open radius = dis * 3, read from MapVariables.
            Class<?> mapVarsClass = Class.forName("net.mcreator.jujutsucraft.network.JujutsucraftModVariables$MapVariables");
            Method mapVarsGet = mapVarsClass.getMethod("get", LevelAccessor.class);
            Object mapVars = mapVarsGet.invoke(null, world);
            Field disField = mapVarsClass.getDeclaredField("DomainExpansionRadius");
            disField.setAccessible(true);
            // The cast unboxes the field value, and a non-Double value is caught below. For
            // example, dis = 20 gives openRadius = 60.
            double dis = (double) disField.get(mapVars);
            double openRadius = dis * 3.0;
            JujutsuSlop.LOGGER.debug("[JSlop] YutaDomainSwordSpawnMixin: dis={} openRadius={}", dis, openRadius);

            // The centre comes from the caster's stored domain position, not from the x, y, z
            // arguments of execute.
            double domX      = entity.getPersistentData().m_128459_("x_pos_doma");
            double domY      = entity.getPersistentData().m_128459_("y_pos_doma");
            double domZ      = entity.getPersistentData().m_128459_("z_pos_doma");
            double nameRanged = entity.getPersistentData().m_128459_("NameRanged");
            JujutsuSlop.LOGGER.info("[JSlop] YutaDomainSwordSpawnMixin: domCenter=({},{},{}) dis={} openRadius={} nameRanged={}",
                    domX, domY, domZ, dis, openRadius, nameRanged);

            // Resolve entity types.
            Class<?> entitiesClass = Class.forName("net.mcreator.jujutsucraft.init.JujutsucraftModEntities");
            EntityType<?> entityItemType = resolveEntityType(entitiesClass, "ENTITY_ITEM");
            EntityType<?> gravestone4Type = resolveEntityType(entitiesClass, "GRAVESTONE_4");
            // Both types must resolve before anything is spawned, so a missing gravestone type
            // also prevents the swords.
            if (entityItemType == null) {
                JujutsuSlop.LOGGER.warn("[JSlop] YutaDomainSwordSpawnMixin: ENTITY_ITEM type is null, aborting");
                return;
            }
            if (gravestone4Type == null) {
                JujutsuSlop.LOGGER.warn("[JSlop] YutaDomainSwordSpawnMixin: GRAVESTONE_4 type is null, aborting");
                return;
            }

            // Look up the sword item by registry name.
            Item swordItem = ForgeRegistries.ITEMS.getValue(
                    new ResourceLocation("jujutsucraft", "sword_okkotsu_yuta"));
            if (swordItem == null) {
                JujutsuSlop.LOGGER.warn("[JSlop] YutaDomainSwordSpawnMixin: sword_okkotsu_yuta item not found");
                return;
            }

            // Probe for DATA_domain_decoration once per call (not per entity).
            EntityDataAccessor<Boolean> decorAccessor = null;
            // A missing accessor is not fatal. Swords are then spawned without the decoration
            // flag.
            try {
                Class<?> entityItemEntityClass = Class.forName("net.mcreator.jujutsucraft.entity.EntityItemEntity");
                Field decorField = entityItemEntityClass.getDeclaredField("DATA_domain_decoration");
                decorField.setAccessible(true);
                @SuppressWarnings("unchecked")
                EntityDataAccessor<Boolean> acc = (EntityDataAccessor<Boolean>) decorField.get(null);
                decorAccessor = acc;
            } catch (Exception e) {
                JujutsuSlop.LOGGER.warn("[JSlop] YutaDomainSwordSpawnMixin: DATA_domain_decoration not found: {}", e.getMessage());
            }

            // Spawn extra swords.
            int swordsSpawned = 0;
            for (int i = 0; i < EXTRA_SWORDS; i++) {
                // A range of 720 degrees wraps the circle twice, which gives the same uniform
                // direction as 360.
                double angle  = Math.toRadians(Math.random() * 720.0);
                double radius = 0.0;
                // The loop takes the first draw below 0.9, so radius = r * (openRadius - 3) falls
                // in [0, 0.9 * (openRadius - 3)). With openRadius 60 that is up to 51.3. If all 32
                // draws are 0.9 or more, radius stays 0 and the sword lands at the centre.
                for (int j = 0; j < 32; j++) {
                    double r = Math.random();
                    if (r < 0.9) {
                        radius = r * (openRadius - 3.0);
                        break;
                    }
                }
                // pitch lies in [-15, 15). The sword then sinks by sin(|pitch * 3| degrees): pitch
                // 10 gives 30 degrees, so 0.5 blocks lower, and the largest sink is about 0.71.
                double pitch = (Math.random() - 0.5) * 30.0;
                double spawnX = domX + Math.sin(angle) * radius;
                double spawnZ = domZ + Math.cos(angle) * radius;
                // Read the surface Y from the world heightmap; domY is the fallback
                // for unloaded chunks.
                double spawnY = surfaceY(serverLevel, spawnX, spawnZ, domY) - Math.sin(Math.toRadians(Math.abs(pitch * 3.0)));
                // A null result is skipped and not counted.
                Entity spawned = entityItemType.m_20615_(serverLevel);
                if (spawned != null) {
                    spawned.m_7678_(spawnX, spawnY, spawnZ,
                            (float)(Math.random() * 360.0),
                            (float) pitch);
                    spawned.m_20331_(true);
                    // Each sword carries the caster's NameRanged value and an OWNER_UUID string
                    // taken from the caster.
                    spawned.getPersistentData().m_128347_("NameRanged_ranged", nameRanged);
                    spawned.getPersistentData().m_128359_("OWNER_UUID", entity.m_20149_());
                    if (spawned instanceof LivingEntity living) {
                        // The sword item is equipped only when the spawned entity is a
                        // LivingEntity. Otherwise the entity is added with nothing equipped.
                        living.m_8061_(EquipmentSlot.HEAD, new ItemStack(swordItem));
                    }
                    // Mark as domain decoration so YutaDomainSwordFillMixin's guard
                    // can distinguish these from regular JJC EntityItem entities.
                    if (decorAccessor != null) {
                        try {
                            // Failing to set the flag is ignored, and the entity is still added.
                            spawned.m_20088_().m_135381_(decorAccessor, true);
                        } catch (Exception ignored) {}
                    }
                    boolean added = serverLevel.m_7967_(spawned);
                    // This logs every attempt until the first successful add, not just the first
                    // attempt.
                    if (swordsSpawned == 0) {
                        JujutsuSlop.LOGGER.info("[JSlop] First sword: pos=({},{},{}) entityClass={} added={} isLiving={}",
                                spawnX, spawnY, spawnZ, spawned.getClass().getSimpleName(), added,
                                spawned instanceof LivingEntity);
                    }
                    if (added) swordsSpawned++;
                }
            }

            // Spawn extra gravestones.
            int gravestonesSpawned = 0;
            for (int i = 0; i < EXTRA_GRAVESTONES; i++) {
                double angle  = Math.toRadians(Math.random() * 720.0);
                double radius = 0.0;
                for (int j = 0; j < 32; j++) {
                    double r = Math.random();
                    // Only draws in (0.45, 0.9) are accepted, so gravestones form a ring. With
                    // openRadius 60 the ring runs from 25.65 to 51.3 blocks, and if all 32 draws
                    // miss, the gravestone goes to the centre.
                    if (r > 0.45 && r < 0.9) {
                        radius = r * (openRadius - 3.0);
                        break;
                    }
                }
                double spawnX  = domX + Math.sin(angle) * radius;
                double spawnZ  = domZ + Math.cos(angle) * radius;
                // Gravestones sit between 1 and 2 blocks below the surface.
                double spawnY  = surfaceY(serverLevel, spawnX, spawnZ, domY) - (Math.random() + 1.0);
                double yaw     = Math.random() * 360.0;
                double pitch   = (Math.random() - 0.5) * 70.0;
                Entity spawned = gravestone4Type.m_20615_(serverLevel);
                if (spawned != null) {
                    spawned.m_7678_(spawnX, spawnY, spawnZ, (float) yaw, (float) pitch);
                    spawned.m_20331_(true);
                    spawned.getPersistentData().m_128347_("NameRanged_ranged", nameRanged);
                    spawned.getPersistentData().m_128359_("OWNER_UUID", entity.m_20149_());
                    // The add result is ignored here, so gravestonesSpawned counts every created
                    // entity.
                    serverLevel.m_7967_(spawned);
                    gravestonesSpawned++;
                }
            }

            JujutsuSlop.LOGGER.info("[JSlop] YutaDomainSwordSpawnMixin: spawned {} swords, {} gravestones over r={}",
                    swordsSpawned, gravestonesSpawned, openRadius);
        } catch (Exception e) {
            // The stack trace goes out only at debug level, one line per frame.
            JujutsuSlop.LOGGER.warn("[JSlop] YutaDomainSwordSpawnMixin failed: {} {}", e.getClass().getSimpleName(), e.getMessage());
            for (StackTraceElement el : e.getStackTrace())
                JujutsuSlop.LOGGER.debug("[JSlop]   at {}", el);
        }
    }

    /** Returns the Y of the motion-blocking surface at (x, z), falling back to fallbackY if the chunk is unloaded. */
    private static double surfaceY(ServerLevel level, double x, double z, double fallbackY) {
        // The value is floored before the shift so negative coordinates map to the right chunk: x
        // = -0.5 floors to -1, and -1 >> 4 = -1, whereas a plain cast would give chunk 0.
        int cx = (int) Math.floor(x) >> 4;
        int cz = (int) Math.floor(z) >> 4;
        if (!level.m_7232_(cx, cz)) return fallbackY;
        // The column lookup reuses the same floored block coordinates as the chunk check.
        return level.m_6924_(Heightmap.Types.MOTION_BLOCKING_NO_LEAVES,
                (int) Math.floor(x), (int) Math.floor(z));
    }

    /** Reads an EntityType<?> from JujutsucraftModEntities by field name. Handles RegistryObject wrappers. */
    private static EntityType<?> resolveEntityType(Class<?> entitiesClass, String fieldName) {
        try {
            // The field is read as a static field. Any failure, including a null holder or a
            // holder with no get method, returns null and makes the caller abort.
            Field f = entitiesClass.getDeclaredField(fieldName);
            f.setAccessible(true);
            Object holder = f.get(null);
            // RegistryObject<EntityType<?>>.get() returns EntityType<?>
            return (EntityType<?>) holder.getClass().getMethod("get").invoke(holder);
        } catch (Exception e) {
            JujutsuSlop.LOGGER.warn("[JSlop] YutaDomainSwordSpawnMixin: resolveEntityType({}) failed: {}", fieldName, e.getMessage());
            return null;
        }
    }
}
