// Stand-in for the host (Minecraft): only what the mod calls.
package net.minecraft.world;

public class DifficultyInstance {
    private final Difficulty base;
    private final float effectiveDifficulty;
    /**
     * Ignores the time and moon arguments, which Minecraft uses.
     */
    public DifficultyInstance(Difficulty base, long levelTime, long chunkInhabitedTime, float moonBrightness) { this.base = base; this.effectiveDifficulty = base.ordinal(); }
    public Difficulty m_19048_() { return base; }
    public float m_19056_() { return effectiveDifficulty; }
    public float m_19057_() { return effectiveDifficulty < 2 ? 0 : Math.min(1, (effectiveDifficulty - 2) / 2); }
}
