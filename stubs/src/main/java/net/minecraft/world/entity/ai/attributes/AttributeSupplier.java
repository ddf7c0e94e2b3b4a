// Stand-in for the host (Minecraft): only what the mod calls.
package net.minecraft.world.entity.ai.attributes;

import java.util.LinkedHashMap;
import java.util.Map;

public class AttributeSupplier {
    private final Map<Attribute, Double> instances;
    AttributeSupplier(Map<Attribute, Double> instances) { this.instances = new LinkedHashMap<>(instances); }
    public static Builder m_22244_() { return new Builder(); }
    public static Builder builder() { return m_22244_(); }
    public double m_22245_(Attribute a) { Double v = instances.get(a); if (v == null) throw new IllegalArgumentException("Can't find attribute " + a); return v; }
    public boolean m_22258_(Attribute a) { return instances.containsKey(a); }
    public void applyTo(AttributeMap map) { instances.forEach((a, v) -> map.m_22146_(a).m_22100_(v)); }
    public static class Builder {
        private final Map<Attribute, Double> builder = new LinkedHashMap<>();
        public Builder() {}
        public Builder(AttributeSupplier base) { builder.putAll(base.instances); }
        public Builder m_22266_(Attribute a) { builder.put(a, a.m_22082_()); return this; }
        public Builder add(Attribute a) { return m_22266_(a); }
        public Builder m_22268_(Attribute a, double v) { builder.put(a, v); return this; }
        public Builder add(Attribute a, double v) { return m_22268_(a, v); }
        /**
         * The builder stays usable after building here, while Minecraft freezes it and throws when
         * an attribute is added later.
         */
        public AttributeSupplier m_22265_() { return new AttributeSupplier(builder); }
        public AttributeSupplier build() { return m_22265_(); }
        public boolean combined() { return false; }
    }
}
