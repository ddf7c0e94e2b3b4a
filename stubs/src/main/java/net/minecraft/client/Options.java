// Stand-in for the host (Minecraft): only what the mod calls.
package net.minecraft.client;

import com.mojang.blaze3d.platform.InputConstants;
import net.minecraft.sounds.SoundSource;

public class Options {
    public final KeyMapping f_92085_ = new KeyMapping("key.forward", 87, "key.categories.movement"), keyUp = f_92085_;
    public final KeyMapping f_92086_ = new KeyMapping("key.left", 65, "key.categories.movement"), keyLeft = f_92086_;
    public final KeyMapping f_92087_ = new KeyMapping("key.back", 83, "key.categories.movement"), keyDown = f_92087_;
    public final KeyMapping f_92088_ = new KeyMapping("key.right", 68, "key.categories.movement"), keyRight = f_92088_;
    public final KeyMapping f_92089_ = new KeyMapping("key.jump", 32, "key.categories.movement"), keyJump = f_92089_;
    public final KeyMapping f_92090_ = new KeyMapping("key.sneak", 340, "key.categories.movement"), keyShift = f_92090_;
    public final KeyMapping f_92091_ = new KeyMapping("key.sprint", 341, "key.categories.movement"), keySprint = f_92091_;
    public final KeyMapping f_92092_ = new KeyMapping("key.inventory", 69, "key.categories.inventory"), keyInventory = f_92092_;
    public final KeyMapping f_92095_ = new KeyMapping("key.use", InputConstants.Type.MOUSE, 1, "key.categories.gameplay"), keyUse = f_92095_;
    public final KeyMapping f_92096_ = new KeyMapping("key.attack", InputConstants.Type.MOUSE, 0, "key.categories.gameplay"), keyAttack = f_92096_;
    public final KeyMapping f_92098_ = new KeyMapping("key.chat", 84, "key.categories.multiplayer"), keyChat = f_92098_;
    public boolean f_92062_, hideGui;
    private CameraType cameraType = CameraType.FIRST_PERSON;
    private final OptionInstance<ParticleStatus> particles = new OptionInstance<>(ParticleStatus.ALL);
    private final OptionInstance<Integer> renderDistance = new OptionInstance<>(12);
    private final OptionInstance<Double> screenEffectScale = new OptionInstance<>(1.0D);
    private final OptionInstance<Double> fov = new OptionInstance<>(70.0D);
    private final OptionInstance<Integer> guiScale = new OptionInstance<>(2);

    public OptionInstance<ParticleStatus> m_231929_() { return particles; }
    public OptionInstance<ParticleStatus> particles() { return particles; }
    public OptionInstance<Integer> m_231984_() { return renderDistance; }
    public OptionInstance<Integer> renderDistance() { return renderDistance; }
    public OptionInstance<Double> m_231924_() { return screenEffectScale; }
    public OptionInstance<Double> m_231837_() { return fov; }
    public OptionInstance<Integer> m_231928_() { return guiScale; }
    public CameraType m_92176_() { return cameraType; }
    public CameraType getCameraType() { return cameraType; }
    public void m_92157_(CameraType t) { cameraType = t; }
    public void setCameraType(CameraType t) { cameraType = t; }
    /**
     * Returns 1.0 for every sound source in this stub; Minecraft returns the volume the player set
     * for that source.
     */
    public float m_92147_(SoundSource source) { return 1.0F; }
    public float getSoundSourceVolume(SoundSource source) { return 1.0F; }
    /**
     * Does nothing here; Minecraft's save writes the options to its options file.
     */
    public void m_92169_() { }
    public void save() { }
}
