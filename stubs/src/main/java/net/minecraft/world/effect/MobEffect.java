// Stand-in for the host (Minecraft): only what the mod calls.
package net.minecraft.world.effect;

import java.util.LinkedHashMap;
import java.util.Map;
import java.util.UUID;
import net.minecraft.core.registries.BuiltInRegistries;
import net.minecraft.network.chat.Component;
import net.minecraft.resources.ResourceLocation;
import net.minecraft.world.entity.LivingEntity;
import net.minecraft.world.entity.ai.attributes.Attribute;
import net.minecraft.world.entity.ai.attributes.AttributeModifier;

public class MobEffect {
    private final MobEffectCategory category;
    private final int color;
    private final Map<Attribute, AttributeModifier> attributeModifiers = new LinkedHashMap<>();
    public MobEffect(MobEffectCategory category, int color) { this.category = category; this.color = color; }
    public static int m_19459_(MobEffect e) { return BuiltInRegistries.MOB_EFFECT.m_7447_(e); }
    public static MobEffect m_19453_(int id) { return BuiltInRegistries.MOB_EFFECT.m_7942_(id); }
    public MobEffectCategory m_19483_() { return category; }
    public MobEffectCategory getCategory() { return category; }
    public int m_19484_() { return color; }
    public boolean m_19486_() { return category == MobEffectCategory.BENEFICIAL; }
    public boolean m_8093_() { return false; }
    /**
     * Always false, and the tick method below is empty, so no effect acts over time here;
     * Minecraft's base class ticks regeneration, poison and wither at intervals set by the
     * amplifier.
     */
    public boolean m_6584_(int duration, int amplifier) { return false; }
    public void m_6742_(LivingEntity entity, int amplifier) {}
    public void m_19461_(net.minecraft.world.entity.Entity source, net.minecraft.world.entity.Entity indirect, LivingEntity target, int amplifier, double health) { m_6742_(target, amplifier); }
    public MobEffect m_19472_(Attribute a, String uuid, double amount, AttributeModifier.Operation op) { attributeModifiers.put(a, new AttributeModifier(UUID.fromString(uuid), "effect", amount, op)); return this; }
    public Map<Attribute, AttributeModifier> m_19485_() { return attributeModifiers; }
    public String m_19481_() { ResourceLocation id = BuiltInRegistries.MOB_EFFECT.m_7981_(this); return id == null ? "effect.unregistered" : "effect." + id.m_135827_() + "." + id.m_135815_(); }
    public String getDescriptionId() { return m_19481_(); }
    public Component m_19482_() { return Component.m_237115_(m_19481_()); }
    public Component getDisplayName() { return m_19482_(); }
    @Override public String toString() { return m_19481_(); }
}
