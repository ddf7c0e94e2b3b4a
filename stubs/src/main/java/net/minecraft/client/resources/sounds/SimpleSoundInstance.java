// Stand-in for the host (Minecraft): only what the mod calls; nothing is heard, played sounds are recorded.
package net.minecraft.client.resources.sounds;

import net.minecraft.core.BlockPos;
import net.minecraft.sounds.SoundEvent;
import net.minecraft.sounds.SoundSource;

public class SimpleSoundInstance extends AbstractSoundInstance {
    public SimpleSoundInstance(SoundEvent event, SoundSource source, float volume, float pitch, net.minecraft.util.RandomSource random, double x, double y, double z) {
        super(event, source, random); f_119573_ = volume; f_119574_ = pitch; f_119575_ = x; f_119576_ = y; f_119577_ = z;
    }
    public SimpleSoundInstance(SoundEvent event, SoundSource source, float volume, float pitch, net.minecraft.util.RandomSource random, BlockPos pos) { this(event, source, volume, pitch, random, pos.m_123341_() + 0.5, pos.m_123342_() + 0.5, pos.m_123343_() + 0.5); }
    public static SimpleSoundInstance m_119752_(SoundEvent e, float pitch) { return m_119755_(e, pitch, 0.25F); }
    public static SimpleSoundInstance m_119755_(SoundEvent e, float pitch, float volume) { SimpleSoundInstance s = new SimpleSoundInstance(e, SoundSource.MASTER, volume, pitch, SoundInstance.m_235150_(), 0, 0, 0); s.f_119580_ = SoundInstance.Attenuation.NONE; s.f_119582_ = true; return s; }
    public static SimpleSoundInstance forUI(SoundEvent e, float pitch, float volume) { return m_119755_(e, pitch, volume); }
    public static SimpleSoundInstance m_263171_(net.minecraft.core.Holder<SoundEvent> e, float pitch) { return m_119752_(e.m_203334_(), pitch); }
    public static SimpleSoundInstance m_119766_(SoundEvent e, float pitch, float volume) { return m_119755_(e, pitch, volume); }
}
