/*
 * Takes over the native Unlimited Void active tick, but only for a caster whose DomainManager
 * instance is transferred and uses the Unlimited Void definition; every other caster keeps the
 * native behaviour. For a managed caster it cancels the native tick and reports the tick to
 * DomainManager. It then reruns the native procedure around the caster's own position. On attack
 * ticks it gives each eligible member of the instance a set of long, maximum-amplifier effects. A
 * thread-local flag lets that nested native call through without being intercepted again, and
 * finally blocks restore the caster's stored domain coordinates and onlyLiving flag.
 */
package com.obsadex.jujutsuslop.mixin;

import com.obsadex.jujutsuslop.JujutsuSlop;
import com.obsadex.jujutsuslop.domain.DomainInstance;
import com.obsadex.jujutsuslop.domain.DomainManager;

import java.util.UUID;

import net.mcreator.jujutsucraft.procedures.UnlimitedVoidActiveProcedure;
import net.minecraft.core.registries.Registries;
import net.minecraft.resources.ResourceLocation;
import net.minecraft.server.level.ServerLevel;
import net.minecraft.tags.TagKey;
import net.minecraft.world.effect.MobEffect;
import net.minecraft.world.effect.MobEffectInstance;
import net.minecraft.world.effect.MobEffects;
import net.minecraft.world.entity.Entity;
import net.minecraft.world.entity.LivingEntity;
import net.minecraft.world.entity.player.Player;
import net.minecraft.world.level.LevelAccessor;
import net.minecraftforge.registries.ForgeRegistries;

import org.spongepowered.asm.mixin.Mixin;
import org.spongepowered.asm.mixin.Pseudo;
import org.spongepowered.asm.mixin.injection.At;
import org.spongepowered.asm.mixin.injection.Inject;
import org.spongepowered.asm.mixin.injection.callback.CallbackInfo;

@Pseudo
@Mixin(targets = "net.mcreator.jujutsucraft.procedures.UnlimitedVoidActiveProcedure", remap = false)
public class UnlimitedVoidManagedActiveMixin {
    /**
     * True only while runOriginalVisuals is calling the native procedure. Because it is a
     * ThreadLocal, only the thread that set it sees the bypass.
     */
    private static final java.lang.ThreadLocal<Boolean> RUNNING_ORIGINAL_VISUALS =
            java.lang.ThreadLocal.withInitial(() -> false);
    /**
     * Registry id of the native domain effect. It is read on the caster to pace the attacks, and a
     * target that carries it is refused.
     */
    private static final ResourceLocation DOMAIN_EFFECT =
            new ResourceLocation("jujutsucraft", "domain_expansion");

    @Inject(method = "execute", at = @At("HEAD"), cancellable = true, remap = false)
    private static void jslop$managedSureHit(LevelAccessor world, Entity caster, CallbackInfo ci) {
        // This is the nested call from runOriginalVisuals, so the native body runs.
        if (RUNNING_ORIGINAL_VISUALS.get()) return;
        // Client-side levels and non-living casters keep the native behaviour.
        if (!(world instanceof ServerLevel level) || !(caster instanceof LivingEntity livingCaster)) return;
        var found = DomainManager.byCaster(level.m_7654_(), caster.m_20148_());
        DomainInstance instance = found.orElse(null);
        // A caster with no instance, an instance that is not transferred, or a different
        // definition runs the native tick unchanged.
        if (instance == null || !instance.transferred()
                || !DomainInstance.UNLIMITED_VOID.equals(instance.definitionId())) return;

        // From here on, the native tick runs only through runOriginalVisuals below.
        ci.cancel();
        DomainManager.observeActiveTick(level, caster);
        MobEffect domainEffect = ForgeRegistries.MOB_EFFECTS.getValue(DOMAIN_EFFECT);
        MobEffectInstance activeDomain = domainEffect == null ? null : livingCaster.m_21124_(domainEffect);
        // The m_19557_ value of the caster's domain effect instance, or 0 when the effect is
        // unregistered or absent. Since 0 % 5 is 0, a caster without the effect passes the pacing
        // check on every tick.
        int duration = activeDomain == null ? 0 : activeDomain.m_19557_();

        // This runs before the pacing and Failed checks, so the native procedure runs on every
        // managed tick, including ticks that apply no effects.
        runOriginalVisuals(world, caster);
        // Effects are applied when the value is divisible by 5 (300 or 295, but not 298), or when
        // StartDomainAttack forces a round.
        if (duration % 5 != 0 && !caster.getPersistentData().m_128471_("StartDomainAttack")) return;
        if (caster.getPersistentData().m_128471_("Failed")) return;

        // Cleared so that a forced round happens once; onlyLiving is true only while the member
        // loop runs.
        caster.getPersistentData().m_128379_("StartDomainAttack", false);
        caster.getPersistentData().m_128379_("onlyLiving", true);
        try {
            // Members are resolved by UUID through the server on each round.
            for (UUID memberId : instance.members()) {
                Entity target = DomainManager.entity(level.m_7654_(), memberId);
                // A member is skipped when it is null, is the caster, has an m_9236_ different
                // from the caster's, is not a LivingEntity, or has m_6084_ false.
                if (target == null || target == caster || target.m_9236_() != caster.m_9236_()
                        || !(target instanceof LivingEntity livingTarget) || !target.m_6084_()) continue;
                boolean eligible = canDomainAttack(world, caster, target);
                // Each target's decision is logged once per instance, before ineligible targets
                // are skipped.
                traceDecisionOnce(instance, target, eligible);
                if (!eligible) continue;
                // A target with CursedSpirit true gets 150-tick effects and no brain_damage. Every
                // other target gets 350 ticks, plus brain_damage at amplifier 4 for 6000 ticks.
                int lockDuration = target.getPersistentData().m_128471_("CursedSpirit") ? 150 : 350;
                if (!target.getPersistentData().m_128471_("CursedSpirit")) addEffect(livingTarget,
                        "brain_damage", 6000, 4);
                // Three vanilla effects at amplifier 99, with the ambient and visible flags both
                // false.
                livingTarget.m_7292_(new MobEffectInstance(MobEffects.f_19597_, lockDuration, 99, false, false));
                livingTarget.m_7292_(new MobEffectInstance(MobEffects.f_19599_, lockDuration, 99, false, false));
                livingTarget.m_7292_(new MobEffectInstance(MobEffects.f_19603_, lockDuration, 99, false, false));
                addEffect(livingTarget, "cursed_technique", lockDuration, 0);
                addEffect(livingTarget, "cooldown_time_combat", lockDuration, 0);
                // skill is overwritten with -999 on every eligible target each round.
                target.getPersistentData().m_128347_("skill", -999.0);
            }
        } finally {
            // Runs even if a target throws, so onlyLiving never stays true on the caster after
            // this tick.
            caster.getPersistentData().m_128379_("onlyLiving", false);
        }
    }

    /**
     * Runs the native procedure with x_pos_doma, y_pos_doma and z_pos_doma temporarily set to the
     * caster's m_20185_, m_20186_ and m_20189_ values, then writes the saved values back. The
     * stored centre is the same afterwards as before.
     */
    private static void runOriginalVisuals(LevelAccessor world, Entity caster) {
        double oldX = caster.getPersistentData().m_128459_("x_pos_doma");
        double oldY = caster.getPersistentData().m_128459_("y_pos_doma");
        double oldZ = caster.getPersistentData().m_128459_("z_pos_doma");
        caster.getPersistentData().m_128347_("x_pos_doma", caster.m_20185_());
        caster.getPersistentData().m_128347_("y_pos_doma", caster.m_20186_());
        caster.getPersistentData().m_128347_("z_pos_doma", caster.m_20189_());
        // Set right before the call, so the head injection on that same call returns at once
        // instead of re-entering the managed path.
        RUNNING_ORIGINAL_VISUALS.set(true);
        try {
            UnlimitedVoidActiveProcedure.execute(world, caster);
        } finally {
            // Restores the flag and coordinates even if the native procedure throws. A flag left
            // true would make every later call on this thread skip management.
            RUNNING_ORIGINAL_VISUALS.set(false);
            caster.getPersistentData().m_128347_("x_pos_doma", oldX);
            caster.getPersistentData().m_128347_("y_pos_doma", oldY);
            caster.getPersistentData().m_128347_("z_pos_doma", oldZ);
        }
    }

    /**
     * Stores the instance id on the target under jslopUvTraceInstance and returns early when it
     * already matches. Each target is therefore logged once per instance, and again when a new
     * instance id appears.
     */
    private static void traceDecisionOnce(DomainInstance instance, Entity target, boolean eligible) {
        String key = "jslopUvTraceInstance";
        String instanceId = instance.instanceId().toString();
        if (instanceId.equals(target.getPersistentData().m_128461_(key))) return;
        target.getPersistentData().m_128359_(key, instanceId);
        JujutsuSlop.LOGGER.info("[DomainTrace] event=sure_hit_decision instance={} target={} type={} eligible={} select={} noCursePower={}",
                instance.instanceId(), target.m_20148_(), ForgeRegistries.ENTITY_TYPES.getKey(target.m_6095_()),
                eligible, target.getPersistentData().m_128459_("select"),
                target.m_6095_().m_204039_(TagKey.m_203882_(Registries.f_256939_, new ResourceLocation("forge", "no_curse_power"))));
    }

    /**
     * Asks the native LogicAttackDomainProcedure first, and a true answer is final. On false, or
     * when the reflective call fails and is logged, it falls back to the local checks below; each
     * one can only refuse.
     */
    private static boolean canDomainAttack(LevelAccessor world, Entity caster, Entity target) {
        try {
            // The class is looked up by name on every call. An exception thrown inside the native
            // method arrives as InvocationTargetException, which is a
            // ReflectiveOperationException, so it is logged and falls through as well.
            boolean original = (boolean) Class.forName(
                            "net.mcreator.jujutsucraft.procedures.LogicAttackDomainProcedure")
                    .getMethod("execute", LevelAccessor.class, Entity.class, Entity.class)
                    .invoke(null, world, caster, target);
            if (original) return true;
        } catch (ReflectiveOperationException exception) {
            JujutsuSlop.LOGGER.error("[DomainTrace] Unlimited Void target check failed", exception);
        }
        if (!(target instanceof LivingEntity living) || !target.m_6084_()) return false;
        // A player is refused when f_35934_ of its abilities or m_5833_ is true.
        if (target instanceof Player player && (player.m_150110_().f_35934_ || player.m_5833_())) return false;
        if (caster.getPersistentData().m_128471_("Failed") || caster.getPersistentData().m_128471_("Cover")) return false;
        MobEffect domain = ForgeRegistries.MOB_EFFECTS.getValue(DOMAIN_EFFECT);
        MobEffect simpleDomain = ForgeRegistries.MOB_EFFECTS
                .getValue(new ResourceLocation("jujutsucraft", "simple_domain"));
        // A target carrying either the domain effect or simple_domain is refused; an unregistered
        // effect skips its check.
        if (domain != null && living.m_21023_(domain)) return false;
        if (simpleDomain != null && living.m_21023_(simpleDomain)) return false;
        boolean noCursePower = target.m_6095_().m_204039_(TagKey.m_203882_(
                Registries.f_256939_,
                new ResourceLocation("forge", "no_curse_power")));
        // The cast holds because the only caller has already required a LivingEntity caster.
        MobEffectInstance casterDomain = domain == null ? null : ((LivingEntity) caster).m_21124_(domain);
        // A target whose type has the forge no_curse_power tag is refused, unless the caster's
        // domain effect is present with a non-zero m_19564_ value.
        if (noCursePower && (casterDomain == null || casterDomain.m_19564_() == 0)) return false;
        double friend = caster.getPersistentData().m_128459_("friend_num");
        // A caster friend_num of 0 accepts every target. Otherwise only a different value passes:
        // a caster with 3 refuses a target with 3 and accepts a target with 0.
        return friend == 0.0 || friend != target.getPersistentData().m_128459_("friend_num");
    }

    /**
     * Looks up a jujutsucraft effect by path and applies it with the ambient and visible flags
     * false. It does nothing if the id is not registered.
     */
    private static void addEffect(LivingEntity target, String path, int duration, int amplifier) {
        MobEffect effect = ForgeRegistries.MOB_EFFECTS.getValue(new ResourceLocation("jujutsucraft", path));
        if (effect != null) target.m_7292_(new MobEffectInstance(effect, duration, amplifier, false, false));
    }
}
