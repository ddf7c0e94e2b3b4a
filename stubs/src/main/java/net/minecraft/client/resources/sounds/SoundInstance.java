// Stand-in for the host (Minecraft): only what the mod calls; nothing is heard, played sounds are recorded.
package net.minecraft.client.resources.sounds;

import net.minecraft.resources.ResourceLocation;
import net.minecraft.sounds.SoundSource;
import net.minecraft.util.RandomSource;

public interface SoundInstance {
    enum Attenuation { NONE, LINEAR }
    static RandomSource m_235150_() { return RandomSource.m_216327_(); }
    static RandomSource createUnseededRandom() { return m_235150_(); }
    ResourceLocation m_7904_();
    SoundSource m_8070_();
    default float m_7769_() { return 1.0F; }
    default float m_7783_() { return 1.0F; }
    default double m_7772_() { return 0; }
    default double m_7780_() { return 0; }
    default double m_7778_() { return 0; }
    default boolean m_7775_() { return false; }
}
