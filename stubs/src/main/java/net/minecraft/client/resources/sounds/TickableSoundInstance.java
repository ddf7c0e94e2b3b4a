// Stand-in for the host (Minecraft): only what the mod calls; nothing is heard, played sounds are recorded.
package net.minecraft.client.resources.sounds;

public interface TickableSoundInstance extends SoundInstance {
    boolean m_7801_();
    void m_7788_();
}
