// Stand-in for the host (Minecraft): only what the mod calls; nothing is heard, played sounds are recorded.
package net.minecraft.client.resources.sounds;

import net.minecraft.resources.ResourceLocation;
import net.minecraft.sounds.SoundEvent;
import net.minecraft.sounds.SoundSource;
import net.minecraft.util.RandomSource;

public abstract class AbstractSoundInstance implements SoundInstance {
    protected final SoundSource f_119571_;
    protected final ResourceLocation f_119572_;
    protected float f_119573_ = 1.0F, f_119574_ = 1.0F;
    protected double f_119575_, f_119576_, f_119577_;
    protected boolean f_119578_, f_119582_;
    protected int f_119579_;
    protected SoundInstance.Attenuation f_119580_ = SoundInstance.Attenuation.LINEAR;
    protected RandomSource f_235073_;
    protected AbstractSoundInstance(SoundEvent event, SoundSource source, RandomSource random) { this(event.m_11660_(), source, random); }
    protected AbstractSoundInstance(ResourceLocation id, SoundSource source, RandomSource random) { this.f_119572_ = id; this.f_119571_ = source; this.f_235073_ = random; }
    @Override public ResourceLocation m_7904_() { return f_119572_; }
    @Override public SoundSource m_8070_() { return f_119571_; }
    @Override public float m_7769_() { return f_119573_; }
    @Override public float m_7783_() { return f_119574_; }
    @Override public double m_7772_() { return f_119575_; }
    @Override public double m_7780_() { return f_119576_; }
    @Override public double m_7778_() { return f_119577_; }
    @Override public boolean m_7775_() { return f_119578_; }
    @Override public String toString() { return "SoundInstance[" + f_119572_ + "]"; }
}
