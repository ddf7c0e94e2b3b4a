package com.obsadex.jujutsuslop.mixin;

import com.obsadex.jujutsuslop.JujutsuSlop;
import com.obsadex.jujutsuslop.YutaTechniqueRegistry;

import java.util.List;

import net.minecraft.commands.CommandSource;
import net.minecraft.commands.CommandSourceStack;
import net.minecraft.core.registries.Registries;
import net.minecraft.nbt.CompoundTag;
import net.minecraft.nbt.ListTag;
import net.minecraft.network.chat.Component;
import net.minecraft.resources.ResourceLocation;
import net.minecraft.server.level.ServerLevel;
import net.minecraft.server.level.ServerPlayer;
import net.minecraft.tags.TagKey;
import net.minecraft.world.effect.MobEffect;
import net.minecraft.world.entity.Entity;
import net.minecraft.world.entity.EntityType;
import net.minecraft.world.entity.LivingEntity;
import net.minecraft.world.level.LevelAccessor;
import net.minecraft.world.phys.AABB;
import net.minecraft.world.phys.Vec2;
import net.minecraft.world.phys.Vec3;
import net.minecraftforge.registries.ForgeRegistries;

import org.spongepowered.asm.mixin.Mixin;
import org.spongepowered.asm.mixin.Pseudo;
import org.spongepowered.asm.mixin.injection.At;
import org.spongepowered.asm.mixin.injection.Inject;
import org.spongepowered.asm.mixin.injection.callback.CallbackInfo;

/**
 * Mixin into AuthenticMutualLoveActiveProcedure.execute().
 *
 * When a player has a valid domain slot assigned in YutaTechniqueRegistry and
 * "Failed" is not set, the assigned technique replaces the original procedure:
 *  - a shikigami technique summons shikigami around the domain centre;
 *  - a domain skill temporarily overwrites skill / COOLDOWN_TICKS / skill_domain,
 *    runs DomainActiveProcedure and then restores the original values;
 *  - any other skill only logs a warning.
 * In each of these cases the original procedure is cancelled.
 *
 * Without an assigned slot (index below 0 or out of range) the original runs unchanged.
 */
@Pseudo
@Mixin(targets = "net.mcreator.jujutsucraft.procedures.AuthenticMutualLoveActiveProcedure",
       remap   = false)
public class AuthenticMutualLoveMixin {

    @Inject(method = "execute", at = @At("HEAD"), cancellable = true, remap = false)
    private static void jslop$yutaDomainSureHit(
            LevelAccessor world, double x, double y, double z,
            Entity entity, CallbackInfo ci) {

        if (!(entity instanceof ServerPlayer player)) return;

        int domainIdx = YutaTechniqueRegistry.getDomainIdx(player);
        // A negative index means no slot; the original procedure then runs.
        if (domainIdx < 0) return; // no slot assigned — let vanilla AML run

        ListTag list = YutaTechniqueRegistry.getList(player);
        // An index past the end of the stored list is treated as unassigned too.
        if (domainIdx >= list.size()) return;

        // If the current technique has failed, let vanilla AML run.
        if (player.getPersistentData().m_128471_("Failed")) return;

        // Missing keys read as 0 or empty, so a technique without shikigami_name follows the
        // domain path.
        CompoundTag tech = list.m_128728_(domainIdx);
        double skill    = tech.m_128459_("skill");
        double cooldown = tech.m_128459_("cooldown_ticks");
        String shikigamiName = tech.m_128461_("shikigami_name");
        double shikigamiHp   = tech.m_128459_("shikigami_hp");

        // ── Shikigami path ────────────────────────────────────────────────
        if (!shikigamiName.isEmpty()) {
            jslop$shikigamiPath(world, player, skill, cooldown, shikigamiName, shikigamiHp);
            ci.cancel(); // suppress Domain Sure Hit
            return;
        }

        // ── Domain-expansion path ─────────────────────────────────────────
        // Domain skills: 100 or higher, remainder mod 100 at most 20, excluding 500–599.
        boolean isDomainSkill = skill >= 100 && (skill % 100) <= 20
                && !(skill >= 500 && skill < 600);

        if (!isDomainSkill) {
            JujutsuSlop.LOGGER.warn(
                "[JSlop] AuthenticMutualLoveMixin: selected technique skill={} is not a valid domain or shikigami skill; sure-hit suppressed.", skill);
            // The original procedure is still cancelled, so an invalid assigned skill disables the
            // sure-hit entirely.
            ci.cancel();
            return;
        }

        // Save the currently selected technique so it is never disturbed.
        double oldSkill        = player.getPersistentData().m_128459_("skill");
        double oldCooldownTime = player.getPersistentData().m_128459_("COOLDOWN_TICKS");
        double oldSkillDomain  = player.getPersistentData().m_128459_("skill_domain");

        // Inject assigned domain values.
        player.getPersistentData().m_128347_("skill",          skill);
        player.getPersistentData().m_128347_("COOLDOWN_TICKS", cooldown);
        // skill_domain is the hundreds digit, so 315 gives 3.
        player.getPersistentData().m_128347_("skill_domain",   Math.floor(skill / 100.0));

        // Run the domain's per-tick procedure with the assigned values.
        try {
            // Called reflectively so the class is only resolved at runtime; a failure is logged
            // and the restore below still runs.
            Class.forName("net.mcreator.jujutsucraft.procedures.DomainActiveProcedure")
                    .getMethod("execute", LevelAccessor.class, double.class, double.class, double.class, Entity.class)
                    .invoke(null, world, x, y, z, player);
        } catch (Exception e) {
            JujutsuSlop.LOGGER.warn("[JSlop] AuthenticMutualLoveMixin: DomainActiveProcedure failed: {}", e.getMessage());
        }

        // Restore the player's original technique selection.
        player.getPersistentData().m_128347_("skill",          oldSkill);
        // Restoring after the call keeps the player's own selection unchanged whether or not the
        // procedure succeeded.
        player.getPersistentData().m_128347_("COOLDOWN_TICKS", oldCooldownTime);
        player.getPersistentData().m_128347_("skill_domain",   oldSkillDomain);

        // Cancel so the original procedure does not also run.
        ci.cancel();
    }

    // ── Shikigami AML ────────────────────────────────────────────────────

    private static void jslop$shikigamiPath(
            LevelAccessor world, ServerPlayer player,
            double skill, double cooldown, String shikigamiName, double shikigamiHp) {

        // Step 1 — Use the remaining domain_expansion duration as the tick counter.
        MobEffect domainFx = ForgeRegistries.MOB_EFFECTS.getValue(
                new ResourceLocation("jujutsucraft", "domain_expansion"));
        // Without the effect the tick stays 0, which lands on every interval.
        double tick = 0.0;
        if (domainFx != null && player.m_21023_(domainFx))
            tick = player.m_21124_(domainFx).m_19557_();

        // Step 2 — Read DomainExpansionRadius via reflection; falls back to a range of 20.
        double range = 20.0;
        try {
            Class<?> mapVarsClass = Class.forName(
                    "net.mcreator.jujutsucraft.network.JujutsucraftModVariables$MapVariables");
            Object mapVars = mapVarsClass.getMethod("get", LevelAccessor.class).invoke(null, world);
            double domainRadius = (double) mapVarsClass.getDeclaredField("DomainExpansionRadius").get(mapVars);
            // The scan range is the full width: a radius of 10 gives 20, and the box below extends
            // range / 2 each way.
            range = domainRadius * 2.0;
        } catch (Exception e) {
            JujutsuSlop.LOGGER.warn("[JSlop] AuthenticMutualLoveMixin: MapVariables.DomainExpansionRadius: {}", e.getMessage());
        }

        // Step 3 — Summon interval: max(ceil(cooldown / 75), 1) * 40 ticks.
        double interval = java.lang.Math.round(java.lang.Math.max(
                java.lang.Math.ceil(cooldown / 75.0), 1.0) * 40.0);

        // Step 4 — Tick gate: only fire on the summon interval, or forced via StartDomainAttack.
        boolean startDomainAttack = player.getPersistentData().m_128471_("StartDomainAttack");
        boolean onInterval = (tick % interval == 0.0);
        // StartDomainAttack lets a summon run off the interval after an earlier scan found no
        // target.
        if (!onInterval && !startDomainAttack) return;

        // Step 5 — How many shikigami to summon.
        double numToSpawn = java.lang.Math.ceil(java.lang.Math.max(250 - cooldown, 75.0) / 75.0);

        // Step 6 — Domain centre from persistent data.
        double domX = player.getPersistentData().m_128459_("x_pos_doma");
        double domY = player.getPersistentData().m_128459_("y_pos_doma");
        double domZ = player.getPersistentData().m_128459_("z_pos_doma");
        Vec3 domCenter = new Vec3(domX, domY, domZ);

        // Step 7 — Target scan: look for any living entity that passes both
        //          LogicAttackDomainProcedure and LogicAttackProcedure against the player.
        List<Entity> candidates = world.m_6443_(Entity.class,
                new AABB(domCenter, domCenter).m_82400_(range / 2.0),
                e -> true);

        boolean noTargets = true;
        for (Entity target : candidates) {
            // The player, non-living and dead entities are never candidates.
            if (target == player || !(target instanceof LivingEntity) || !target.m_6084_())
                continue;
            try {
                boolean ld = (boolean) Class.forName(
                                "net.mcreator.jujutsucraft.procedures.LogicAttackDomainProcedure")
                        .getMethod("execute", LevelAccessor.class, Entity.class, Entity.class)
                        .invoke(null, world, player, target);
                boolean la = (boolean) Class.forName(
                                "net.mcreator.jujutsucraft.procedures.LogicAttackProcedure")
                        .getMethod("execute", LevelAccessor.class, Entity.class, Entity.class)
                        .invoke(null, world, player, target);
                // One entity passing both checks is enough to proceed.
                if (ld && la) {
                    noTargets = false;
                    break;
                }
            } catch (Exception e) {
                // Treat a failed check as "not a target" and keep scanning.
            }
        }

        // Step 8 — Cache flag then early-return if nothing to attack.
        if (noTargets) {
            // The flag is set so the next call retries the scan even off the interval.
            player.getPersistentData().m_128379_("StartDomainAttack", true);
            return;
        }
        // Cleared once a target exists, so summons return to the interval schedule.
        player.getPersistentData().m_128379_("StartDomainAttack", false);

        // Step 9 — Temporarily apply the assigned technique while summoning.
        double oldSkill        = player.getPersistentData().m_128459_("skill");
        double oldCooldownTime = player.getPersistentData().m_128459_("COOLDOWN_TICKS");
        // The summon procedures read skill and COOLDOWN_TICKS from the player, so the assigned
        // values are in place only while summoning.
        player.getPersistentData().m_128347_("skill",          skill);
        player.getPersistentData().m_128347_("COOLDOWN_TICKS", cooldown);

        // Step 10 — Summon shikigami; the first unassigned forge:ranged_ammo entity
        //           at each spawn point is passed to SetRangedAmmoProcedure.
        TagKey<EntityType<?>> rangedAmmoTag = TagKey.m_203882_(
                Registries.f_256939_, new ResourceLocation("forge", "ranged_ammo"));

        double spawnCount = 0.0;
        // The first summon always runs; each later one is skipped half the time.
        for (int i = 0; i < (int) java.lang.Math.round(numToSpawn); i++) {
            // After the first iteration, each summon is skipped with a 50% chance.
            spawnCount++;
            if (Math.random() >= 0.5 && spawnCount > 1.0) continue;

            // Compute spawn position on the domain edge with slight jitter.
            double angle  = java.lang.Math.toRadians(java.lang.Math.random() * 360.0);
            // Spawn points sit 4 blocks inside the box edge: with range 20 the distance from the
            // centre is 6.
            double spawnX = domX + java.lang.Math.sin(angle) * (range / 2.0 - 4.0) + java.lang.Math.random() * 0.5;
            double spawnY = domY + java.lang.Math.random() * 0.5;
            double spawnZ = domZ + java.lang.Math.cos(angle) * (range / 2.0 - 4.0) + java.lang.Math.random() * 0.5;

            // Summon with explicit health and facing rotation.
            if (world instanceof ServerLevel sl)
                sl.m_7654_().m_129892_().m_230957_(
                        new CommandSourceStack(CommandSource.f_80164_,
                                new Vec3(spawnX, spawnY, spawnZ), Vec2.f_82462_,
                                sl, 4, "", Component.m_237113_(""), sl.m_7654_(), null).m_81324_(),
                        "summon " + shikigamiName
                        + " ~ ~ ~"
                        + " {Health:" + java.lang.Math.round(shikigamiHp) + "f"
                        + ",Attributes:[{Name:generic.max_health,Base:" + java.lang.Math.round(shikigamiHp) + "}]"
                        + ",Rotation:[" + java.lang.Math.toDegrees(angle) + "F,0F]}");

            // ── Post-spawn condition chain ──
            // Collect entities within 0.5 blocks of the spawn point.
            Vec3 spawnCenter = new Vec3(spawnX, spawnY, spawnZ);
            List<Entity> nearby = world.m_6443_(Entity.class,
                    new AABB(spawnCenter, spawnCenter).m_82400_(0.5),
                    e -> true);

            // Only the first matching entity within 0.5 blocks of each spawn point is set up; the
            // break ends the scan.
            for (Entity e : nearby) {
                // Condition A: entity must be in the forge:ranged_ammo tag.
                if (!e.m_6095_().m_204039_(rangedAmmoTag)) continue;
                // Condition B: skip entities whose NameRanged_ranged is already set.
                if (e.getPersistentData().m_128459_("NameRanged_ranged") != 0.0) continue;

                // Let SetRangedAmmoProcedure set up the entity for the player.
                try {
                    Class.forName("net.mcreator.jujutsucraft.procedures.SetRangedAmmoProcedure")
                            .getMethod("execute", Entity.class, Entity.class)
                            .invoke(null, player, e);
                } catch (Exception ex) {
                    JujutsuSlop.LOGGER.warn("[JSlop] AuthenticMutualLoveMixin: SetRangedAmmoProcedure: {}", ex.getMessage());
                }
                break;
            }
        }

        // Step 11 — Restore player's original technique selection.
        player.getPersistentData().m_128347_("skill",          oldSkill);
        // Restored after every summon, including when one threw, because the exceptions are caught
        // inside the loop.
        player.getPersistentData().m_128347_("COOLDOWN_TICKS", oldCooldownTime);
    }
}
