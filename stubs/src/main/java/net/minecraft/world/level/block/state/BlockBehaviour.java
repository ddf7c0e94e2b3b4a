// Stand-in for the host (Minecraft): only what the mod calls.
package net.minecraft.world.level.block.state;

public abstract class BlockBehaviour {
    public static class Properties {
        float destroyTime, explosionResistance;
        boolean hasCollision = true;
        public static Properties m_284310_() { return new Properties(); }
        public static Properties of() { return m_284310_(); }
        public Properties m_60913_(float hardness, float resistance) { destroyTime = hardness; explosionResistance = resistance; return this; }
        public Properties m_60978_(float v) { return m_60913_(v, v); }
        public Properties m_60910_() { hasCollision = false; return this; }
        /**
         * Returns the builder with nothing recorded here, whereas Minecraft's version sets a flag
         * on the properties.
         */
        public Properties m_60955_() { return this; }
    }
    protected final float f_60599_;
    protected final boolean f_60596_;
    protected BlockBehaviour(Properties p) { this.f_60599_ = p.destroyTime; this.f_60596_ = p.hasCollision; }
}
