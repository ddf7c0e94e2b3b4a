// Stand-in for the host (the base mod): only what the mod calls.
package net.mcreator.jujutsucraft.init;

import java.util.function.Supplier;
import net.mcreator.jujutsucraft.procedures.CursedTechniquePotionExpiresProcedure;
import net.minecraft.resources.ResourceLocation;
import net.minecraft.world.effect.MobEffect;
import net.minecraft.world.effect.MobEffectCategory;
import net.minecraft.world.entity.LivingEntity;
import net.minecraftforge.registries.ForgeRegistries;
import net.minecraftforge.registries.RegistryObject;

public class JujutsucraftModMobEffects {
    public static final RegistryObject<MobEffect> BRAIN_DAMAGE = register("brain_damage");
    public static final RegistryObject<MobEffect> COOLDOWN_TIME = register("cooldown_time");
    public static final RegistryObject<MobEffect> COOLDOWN_TIME_BACK_STEP = register("cooldown_time_back_step");
    public static final RegistryObject<MobEffect> COOLDOWN_TIME_COMBAT = register("cooldown_time_combat");
    public static final RegistryObject<MobEffect> CURSED_TECHNIQUE = register("cursed_technique", new CursedTechniqueEffect());
    public static final RegistryObject<MobEffect> DAMAGE_EFFECT = register("damage_effect");
    public static final RegistryObject<MobEffect> DEATH_PAINTING_BLOOD = register("death_painting_blood");
    public static final RegistryObject<MobEffect> DOMAIN_AMPLIFICATION = register("domain_amplification");
    public static final RegistryObject<MobEffect> DOMAIN_EXPANSION = register("domain_expansion");
    public static final RegistryObject<MobEffect> DOUBLE_JUMP_EFFECT = register("double_jump_effect");
    public static final RegistryObject<MobEffect> FALLING_BLOSSOM_EMOTION = register("falling_blossom_emotion");
    public static final RegistryObject<MobEffect> FATIGUE = register("fatigue");
    public static final RegistryObject<MobEffect> GUARD = register("guard");
    public static final RegistryObject<MobEffect> INFINITY_EFFECT = register("infinity_effect");
    public static final RegistryObject<MobEffect> MYTHICAL_BEAST_AMBER_EFFECT = register("mythical_beast_amber_effect");
    public static final RegistryObject<MobEffect> NEUTRALIZATION = register("neutralization");
    public static final RegistryObject<MobEffect> PHYSICAL_GIFTED_EFFECT = register("physical_gifted_effect");
    public static final RegistryObject<MobEffect> PROJECTION_SORCERY = register("projection_sorcery");
    public static final RegistryObject<MobEffect> REVERSE_CURSED_TECHNIQUE = register("reverse_cursed_technique", new ReverseCursedTechniqueEffect());
    public static final RegistryObject<MobEffect> SIMPLE_DOMAIN = register("simple_domain");
    public static final RegistryObject<MobEffect> SIX_EYES = register("six_eyes");
    public static final RegistryObject<MobEffect> STUN = register("stun");
    public static final RegistryObject<MobEffect> SUKUNA_EFFECT = register("sukuna_effect");
    public static final RegistryObject<MobEffect> UNSTABLE = register("unstable");
    public static final RegistryObject<MobEffect> ZONE = register("zone");
    public static final RegistryObject<MobEffect> SLOW_MOTION_END = register("slow_motion_end");
    public static final RegistryObject<MobEffect> STRONG_HIT = register("strong_hit");

    private static RegistryObject<MobEffect> register(String name) { return register(name, new JjcEffect()); }

    private static RegistryObject<MobEffect> register(String name, MobEffect effect) {
        ResourceLocation id = new ResourceLocation("jujutsucraft", name);
        // Registered directly on class load, unlike the base mod's DeferredRegister.
        if (!ForgeRegistries.MOB_EFFECTS.containsKey(id)) ForgeRegistries.MOB_EFFECTS.register(id, effect);
        return RegistryObject.create(id, ForgeRegistries.MOB_EFFECTS);
    }

    public static void load() {}

    private static class JjcEffect extends MobEffect {
        JjcEffect() { super(MobEffectCategory.HARMFUL, -1); }
    }

    /** Carries a cast; when it runs out, the cast ends. */
    private static class CursedTechniqueEffect extends JjcEffect {
        @Override
        public boolean m_6584_(int duration, int amplifier) { return duration == 1; }

        @Override
        public void m_6742_(LivingEntity entity, int amplifier) {
            CursedTechniquePotionExpiresProcedure.execute(entity.m_9236_(), entity.m_20185_(), entity.m_20186_(), entity.m_20189_(), entity);
        }
    }

    /** Heals every tick while it lasts: a 160th of the maximum health times (12.5 + 7.5 x amplifier) x 0.1. */
    private static class ReverseCursedTechniqueEffect extends JjcEffect {
        @Override
        public boolean m_6584_(int duration, int amplifier) { return true; }

        @Override
        public void m_6742_(LivingEntity entity, int amplifier) {
            if (entity.m_21223_() < entity.m_21233_()) entity.m_5634_(entity.m_21233_() / 160f * (12.5f + Math.abs(amplifier) * 7.5f) * 0.1f);
        }
    }
}
