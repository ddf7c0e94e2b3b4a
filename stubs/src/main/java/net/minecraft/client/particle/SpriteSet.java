// Stand-in for the host (Minecraft): only what the mod calls; particles move and age, drawing does nothing.
package net.minecraft.client.particle;

import net.minecraft.client.renderer.texture.TextureAtlasSprite;
import net.minecraft.util.RandomSource;

public interface SpriteSet {
    SpriteSet EMPTY = new SpriteSet() {
        public TextureAtlasSprite m_5819_(int age, int lifetime) { return TextureAtlasSprite.MISSING; }
        public TextureAtlasSprite m_213979_(RandomSource random) { return TextureAtlasSprite.MISSING; }
    };
    TextureAtlasSprite m_5819_(int age, int lifetime);
    TextureAtlasSprite m_213979_(RandomSource random);
}
