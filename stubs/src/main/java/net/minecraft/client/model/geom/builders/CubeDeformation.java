// Stand-in for the host (Minecraft): only what the mod calls; parts keep their pose, drawing does nothing.
package net.minecraft.client.model.geom.builders;

/**
 * Keeps no growth; Minecraft grows cubes by it.
 */
public class CubeDeformation {
    public static final CubeDeformation f_171458_ = new CubeDeformation(0.0F), NONE = f_171458_;
    public CubeDeformation(float grow) { }
    public CubeDeformation(float x, float y, float z) { }
    public CubeDeformation m_171469_(float grow) { return this; }
}
