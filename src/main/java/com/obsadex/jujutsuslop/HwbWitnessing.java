package com.obsadex.jujutsuslop;

import com.obsadex.jujutsuslop.progression.PlayerProgression;

import java.util.List;

import net.mcreator.jujutsucraft.init.JujutsucraftModMobEffects;
import net.mcreator.jujutsucraft.network.JujutsucraftModVariables;
import net.mcreator.jujutsucraft.procedures.ActiveTickConditionProcedure;
import net.mcreator.jujutsucraft.procedures.LogicSimpleDomainProcedure;
import net.minecraft.core.registries.Registries;
import net.minecraft.network.chat.Component;
import net.minecraft.resources.ResourceLocation;
import net.minecraft.server.level.ServerPlayer;
import net.minecraft.tags.TagKey;
import net.minecraft.world.entity.Entity;
import net.minecraft.world.entity.EntityType;
import net.minecraft.world.entity.LivingEntity;
import net.minecraft.world.entity.player.Player;
import net.minecraft.world.effect.MobEffectInstance;
import net.minecraft.world.phys.AABB;

/**
 * Witnessing of a Hollow Wicker Basket field.
 *
 * <p>Reads Jujutsucraft's state (the active simple domain effect, its user tag
 * and player techniques) to tell whether an entity is running a Hollow Wicker
 * Basket. A player who is Sorcerer Grade 1 with Simple Domain mastery and sees
 * one within 100 blocks is marked as having witnessed it.
 */
public final class HwbWitnessing {

    public static final TagKey<EntityType<?>> NATIVE_USERS =
            TagKey.m_203882_(Registries.f_256939_, new ResourceLocation("jujutsucraft", "can_use_hollow_wicker_basket"));

    /** Whether {@code entity} is the source of a live, active Hollow Wicker Basket field. */
    public static boolean isActive(Entity entity) {
        // Dead or non-living entities never count as a source.
        if (!(entity instanceof LivingEntity living) || !living.m_6084_()) return false;

        // A player's own hwb_active flag counts as active even without the simple domain effect or
        // the gates below.
        if (entity instanceof Player && entity.getPersistentData().m_128471_("hwb_active")) {
            return true;
        }

        MobEffectInstance effect = living.m_21124_(JujutsucraftModMobEffects.SIMPLE_DOMAIN.get());
        // The effect must have a positive amplifier and a non-zero remaining duration.
        if (effect == null || effect.m_19564_() <= 0 || effect.m_19557_() == 0) return false;

        // Jujutsucraft's own simple-domain gates must pass before the source is classified.
        if (!LogicSimpleDomainProcedure.execute() || !ActiveTickConditionProcedure.execute(entity)) return false;
        // Entity types in the jujutsucraft tag, and holders of the Sukuna effect, pass without any
        // technique check.
        if (entity.m_6095_().m_204039_(NATIVE_USERS)) return true;
        if (living.m_21023_(JujutsucraftModMobEffects.SUKUNA_EFFECT.get())) return true;
        if (!(entity instanceof Player)) return false;

        JujutsucraftModVariables.PlayerVariables jujutsu =
                entity.getCapability(JujutsucraftModVariables.PLAYER_VARIABLES_CAPABILITY).orElse(null);
        // A player without the capability is not counted. Either of the two technique slots can
        // qualify.
        return jujutsu != null && (nativePlayerBasket(jujutsu.PlayerCurseTechnique)
                || nativePlayerBasket(jujutsu.PlayerCurseTechnique2));
    }

    /** Player techniques that natively use Hollow Wicker Basket. */
    private static boolean nativePlayerBasket(double technique) {
        return technique == 1.0 || technique == 7.0 || technique == 12.0
                || technique == 24.0 || technique == 44.0 || technique == 45.0;
    }

    /**
     * Records that {@code observer} saw an active Hollow Wicker Basket nearby.
     * The flag is never cleared once set. Only scans when the eligibility gate
     * is already met.
     */
    public static void tick(ServerPlayer observer) {
        // This check stops the scan once the flag is set, so the 100-block query runs only for
        // players who have not witnessed one yet.
        if (!observer.m_6084_() || observer.getPersistentData().m_128471_("witnessed_hwb")) return;
        if (!PlayerProgression.has(observer, "sorcerer_grade_1")
                || !PlayerProgression.has(observer, "mastery_simple_domain")) return;
        // 100 blocks in every direction.
        List<Entity> found = observer.m_284548_().m_6249_(observer,
                new AABB(observer.m_20182_(), observer.m_20182_()).m_82400_(100), HwbWitnessing::isActive);
        if (found.isEmpty()) return;

        // The flag is set before AdvTechPoints.sync, so the sync sees the new state.
        observer.getPersistentData().m_128379_("witnessed_hwb", true);
        observer.m_5661_(Component.m_237115_("message.jujutsuslop.hwb_witnessed"), true);
        AdvTechPoints.sync(observer);
        JujutsuSlop.LOGGER.debug("{} witnessed Hollow Wicker Basket from {}", observer.m_7755_().getString(), found.get(0).m_6095_());
    }

    private HwbWitnessing() {}
}
