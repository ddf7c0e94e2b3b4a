// Stand-in for the host (Minecraft): only what the mod calls.
package net.minecraft.world.entity.ai.attributes;

import java.util.*;
import java.util.function.Consumer;

/**
 * Recomputes the value on every read, while Minecraft caches it and recalculates only after a
 * change marks it dirty.
 */
public class AttributeInstance {
    private final Attribute attribute;
    private final Map<UUID, AttributeModifier> modifiers = new LinkedHashMap<>();
    private final Set<UUID> permanent = new HashSet<>();
    private double baseValue;
    private final Consumer<AttributeInstance> onDirty;
    public AttributeInstance(Attribute attribute, Consumer<AttributeInstance> onDirty) { this.attribute = attribute; this.onDirty = onDirty; this.baseValue = attribute.m_22082_(); }
    private void dirty() { if (onDirty != null) onDirty.accept(this); }
    public Attribute m_22099_() { return attribute; }
    public Attribute getAttribute() { return attribute; }
    public double m_22115_() { return baseValue; }
    public double getBaseValue() { return baseValue; }
    public void m_22100_(double v) { if (v != baseValue) { baseValue = v; dirty(); } }
    public void setBaseValue(double v) { m_22100_(v); }
    public Set<AttributeModifier> m_22116_(AttributeModifier.Operation op) { Set<AttributeModifier> s = new LinkedHashSet<>(); for (AttributeModifier m : modifiers.values()) if (m.m_22217_() == op) s.add(m); return s; }
    public Set<AttributeModifier> m_22122_() { return new LinkedHashSet<>(modifiers.values()); }
    public Set<AttributeModifier> getModifiers() { return m_22122_(); }
    public AttributeModifier m_22111_(UUID id) { return modifiers.get(id); }
    public AttributeModifier getModifier(UUID id) { return m_22111_(id); }
    public boolean m_22109_(AttributeModifier m) { return modifiers.containsKey(m.m_22209_()); }
    public boolean hasModifier(AttributeModifier m) { return m_22109_(m); }
    public void m_22118_(AttributeModifier m) { if (modifiers.putIfAbsent(m.m_22209_(), m) != null) throw new IllegalArgumentException("Modifier is already applied on this attribute!"); dirty(); }
    public void addTransientModifier(AttributeModifier m) { m_22118_(m); }
    public void m_22125_(AttributeModifier m) { m_22118_(m); permanent.add(m.m_22209_()); }
    public void addPermanentModifier(AttributeModifier m) { m_22125_(m); }
    public void m_22130_(AttributeModifier m) { m_22120_(m.m_22209_()); }
    public void removeModifier(AttributeModifier m) { m_22130_(m); }
    public void m_22120_(UUID id) { if (modifiers.remove(id) != null) { permanent.remove(id); dirty(); } }
    public void removeModifier(UUID id) { m_22120_(id); }
    public boolean m_22127_(UUID id) { boolean had = modifiers.containsKey(id); m_22120_(id); return had; }
    public void m_22132_() { modifiers.clear(); permanent.clear(); dirty(); }
    public double m_22135_() {
        double base = baseValue;
        for (AttributeModifier m : m_22116_(AttributeModifier.Operation.ADDITION)) base += m.m_22218_();
        double v = base;
        for (AttributeModifier m : m_22116_(AttributeModifier.Operation.MULTIPLY_BASE)) v += base * m.m_22218_();
        for (AttributeModifier m : m_22116_(AttributeModifier.Operation.MULTIPLY_TOTAL)) v *= 1.0 + m.m_22218_();
        return attribute.m_6740_(v);
    }
    public double getValue() { return m_22135_(); }
    public void m_22102_(AttributeInstance other) { baseValue = other.baseValue; modifiers.clear(); modifiers.putAll(other.modifiers); permanent.clear(); permanent.addAll(other.permanent); dirty(); }
}
