// Stand-in for the host (Minecraft): only what the mod calls.
package net.minecraft.world.entity.ai.attributes;

public class RangedAttribute extends Attribute {
    private final double minValue, maxValue;
    /**
     * Lacks Minecraft's check that throws when the minimum exceeds the maximum.
     */
    public RangedAttribute(String descriptionId, double defaultValue, double min, double max) { super(descriptionId, defaultValue); this.minValue = min; this.maxValue = max; }
    public double m_147362_() { return minValue; }
    public double m_147363_() { return maxValue; }
    @Override public double m_6740_(double v) { return Double.isNaN(v) ? minValue : Math.max(minValue, Math.min(maxValue, v)); }
}
