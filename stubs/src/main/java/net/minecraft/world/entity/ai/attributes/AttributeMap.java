// Stand-in for the host (Minecraft): only what the mod calls.
package net.minecraft.world.entity.ai.attributes;

import java.util.*;

public class AttributeMap {
    private final Map<Attribute, AttributeInstance> attributes = new LinkedHashMap<>();
    public AttributeMap() {}
    public AttributeMap(AttributeSupplier supplier) { supplier.applyTo(this); }
    /**
     * Creates an instance at the attribute's default for any attribute not yet present, while
     * Minecraft returns null unless its supplier lists that attribute.
     */
    public AttributeInstance m_22146_(Attribute a) { return a == null ? null : attributes.computeIfAbsent(a, k -> new AttributeInstance(k, i -> {})); }
    public AttributeInstance getInstance(Attribute a) { return m_22146_(a); }
    public boolean m_22171_(Attribute a) { return attributes.containsKey(a); }
    public boolean hasAttribute(Attribute a) { return m_22171_(a); }
    public boolean m_22109_(Attribute a, UUID id) { AttributeInstance i = attributes.get(a); return i != null && i.m_22111_(id) != null; }
    public double m_22181_(Attribute a) { return m_22146_(a).m_22135_(); }
    public double getValue(Attribute a) { return m_22181_(a); }
    public double m_22185_(Attribute a) { return m_22146_(a).m_22115_(); }
    public double getBaseValue(Attribute a) { return m_22185_(a); }
    public Collection<AttributeInstance> m_22170_() { return attributes.values(); }
    public Collection<AttributeInstance> m_22145_() { return attributes.values(); }
    public void m_22159_(AttributeMap other) { for (AttributeInstance i : other.attributes.values()) m_22146_(i.m_22099_()).m_22102_(i); }
    public void assignValues(AttributeMap other) { m_22159_(other); }
}
