// Stand-in for the host (Minecraft): only what the mod calls.
package net.minecraft.world.entity.player;

public class Abilities {
    public boolean f_35934_, f_35935_, f_35936_, f_35937_, f_35938_ = true;
    /**
     * Separate fields: setting one never changes its twin above.
     */
    public boolean invulnerable, flying, mayfly, instabuild, mayBuild = true;
    private float flyingSpeed = 0.05F, walkingSpeed = 0.1F;
    public float m_35942_() { return flyingSpeed; }
    public void m_35943_(float v) { flyingSpeed = v; }
    public float m_35947_() { return walkingSpeed; }
    public void m_35948_(float v) { walkingSpeed = v; }
}
