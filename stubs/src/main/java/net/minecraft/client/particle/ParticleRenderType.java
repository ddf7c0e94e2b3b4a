// Stand-in for the host (Minecraft): only what the mod calls; particles move and age, drawing does nothing.
package net.minecraft.client.particle;

import com.mojang.blaze3d.vertex.BufferBuilder;
import com.mojang.blaze3d.vertex.Tesselator;
import net.minecraft.client.renderer.texture.TextureManager;

/**
 * Both methods do nothing for every type here, while Minecraft's sheet types set render state and
 * draw their buffers.
 */
public interface ParticleRenderType {
    ParticleRenderType f_107429_ = named("TERRAIN_SHEET"), f_107430_ = named("PARTICLE_SHEET_OPAQUE"), f_107431_ = named("PARTICLE_SHEET_TRANSLUCENT"),
            f_107432_ = named("PARTICLE_SHEET_LIT"), f_107433_ = named("CUSTOM"), f_107434_ = named("NO_RENDER");
    void m_6505_(BufferBuilder builder, TextureManager textures);
    void m_6294_(Tesselator tesselator);
    private static ParticleRenderType named(String name) {
        return new ParticleRenderType() {
            public void m_6505_(BufferBuilder b, TextureManager t) { }
            public void m_6294_(Tesselator t) { }
            public String toString() { return name; }
        };
    }
}
