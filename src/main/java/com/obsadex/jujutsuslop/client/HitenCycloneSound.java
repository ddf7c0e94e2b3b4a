/*
 * Plays the wind sound at a fixed point with no distance attenuation, holding the starting value
 * of 1.0 until startFade is called, then lowering it to zero over sixty ticks and reporting itself
 * stopped.
 */
package com.obsadex.jujutsuslop.client;

import com.obsadex.jujutsuslop.ModSounds;

import net.minecraft.client.resources.sounds.AbstractSoundInstance;
import net.minecraft.client.resources.sounds.SoundInstance;
import net.minecraft.client.resources.sounds.TickableSoundInstance;
import net.minecraft.sounds.SoundSource;
import net.minecraftforge.api.distmarker.Dist;
import net.minecraftforge.api.distmarker.OnlyIn;

@OnlyIn(Dist.CLIENT)
public final class HitenCycloneSound extends AbstractSoundInstance implements TickableSoundInstance {

    private static final int FADE_TICKS = 60;
    private boolean stopped   = false;
    private int     fadeRemaining = -1;

    public HitenCycloneSound(double x, double y, double z) {
        super(ModSounds.HITEN_WIND.get(), SoundSource.AMBIENT, SoundInstance.m_235150_());
        this.f_119578_    = true;
        this.f_119579_    = 0;
        this.f_119573_    = 1.0f;
        this.f_119574_    = 1.0f;
        this.f_119575_    = x;
        this.f_119576_    = y;
        this.f_119577_    = z;
        this.f_119580_    = Attenuation.NONE;
    }

    /** Called by HitenCycloneManager when the tornado enters its fade-out phase. */
    public void startFade() {
        // The -1 sentinel makes repeat calls no-ops, so a running or finished fade is never
        // restarted.
        if (fadeRemaining < 0) fadeRemaining = FADE_TICKS;
    }

    @Override
    public void m_7788_() {
        // Idle until startFade; each tick counts down, e.g. 60 becomes 59 giving 59/60, until 0
        // gives 0.0 and sets stopped.
        if (fadeRemaining > 0) {
            fadeRemaining--;
            this.f_119573_ = fadeRemaining / (float) FADE_TICKS;
            if (fadeRemaining == 0) stopped = true;
        }
    }

    /**
     * Without startFade this never becomes true.
     */
    @Override
    public boolean m_7801_() { return stopped; }
}
