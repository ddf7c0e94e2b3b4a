// Stand-in for the host (Minecraft): only what the mod calls; particles move and age, drawing does nothing.
package net.minecraft.client.particle;

import net.minecraft.client.multiplayer.ClientLevel;
import net.minecraft.client.renderer.texture.TextureAtlasSprite;

/**
 * The sprite starts as the missing sprite here, whereas Minecraft leaves it null until one of the
 * setters picks one.
 */
public abstract class TextureSheetParticle extends SingleQuadParticle {
    protected TextureAtlasSprite f_108321_ = TextureAtlasSprite.MISSING;
    protected TextureSheetParticle(ClientLevel level, double x, double y, double z) { super(level, x, y, z); }
    protected TextureSheetParticle(ClientLevel level, double x, double y, double z, double dx, double dy, double dz) { super(level, x, y, z, dx, dy, dz); }
    protected void m_108337_(TextureAtlasSprite sprite) { f_108321_ = sprite; }
    public void m_108335_(SpriteSet sprites) { m_108337_(sprites.m_213979_(f_107223_)); }
    public void m_108339_(SpriteSet sprites) { if (!f_107220_) m_108337_(sprites.m_5819_(f_107224_, f_107225_)); }
    @Override protected float m_5970_() { return f_108321_.m_118409_(); }
    @Override protected float m_5952_() { return f_108321_.m_118410_(); }
    @Override protected float m_5951_() { return f_108321_.m_118411_(); }
    @Override protected float m_5950_() { return f_108321_.m_118412_(); }
}
