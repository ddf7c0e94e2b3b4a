// Stand-in for the host (Minecraft): only what the mod calls.
package net.minecraft.world.entity.ai.attributes;

public class Attribute {
    private final double defaultValue;
    private final String descriptionId;
    private boolean syncable;
    protected Attribute(String descriptionId, double defaultValue) { this.descriptionId = descriptionId; this.defaultValue = defaultValue; }
    public double m_22082_() { return defaultValue; }
    public double getDefaultValue() { return defaultValue; }
    public double m_6740_(double v) { return v; }
    public double sanitizeValue(double v) { return m_6740_(v); }
    public String m_22087_() { return descriptionId; }
    public String getDescriptionId() { return descriptionId; }
    public Attribute m_22084_(boolean v) { syncable = v; return this; }
    public boolean m_22086_() { return syncable; }
    @Override public String toString() { return descriptionId; }
}
