// Stand-in for the host (Minecraft): only what the mod calls; nothing is heard, played sounds are recorded.
package net.minecraft.client.sounds;

import net.minecraft.client.resources.sounds.SoundInstance;
import net.minecraft.client.resources.sounds.TickableSoundInstance;
import net.minecraft.sounds.SoundSource;

import java.util.ArrayList;
import java.util.List;

public class SoundManager {
    public final List<SoundInstance> played = new ArrayList<>();
    private final List<SoundInstance> active = new ArrayList<>();
    public void m_120367_(SoundInstance s) { played.add(s); active.add(s); }
    public void play(SoundInstance s) { m_120367_(s); }
    public void m_120399_(SoundInstance s) { active.remove(s); }
    public void stop(SoundInstance s) { m_120399_(s); }
    public void m_120386_() { active.clear(); }
    public boolean m_120403_(SoundInstance s) { return active.contains(s); }
    public void m_120358_(SoundSource source, float volume) { }
    /**
     * Drops non-tickable sounds on the next tick; Minecraft keeps a sound until it finishes.
     */
    public void tick() { active.removeIf(s -> { if (s instanceof TickableSoundInstance t) { t.m_7788_(); return t.m_7801_(); } return true; }); }
}
