// Stand-in for the host (Minecraft): only what the mod calls.
package net.minecraft.world.entity.ai.goal;

import java.util.EnumSet;

public abstract class Goal {
    public enum Flag { MOVE, LOOK, JUMP, TARGET }
    private final EnumSet<Flag> flags = EnumSet.noneOf(Flag.class);
    /**
     * Concrete here and false by default, while in Minecraft this check is abstract.
     */
    public boolean m_8036_() { return canUse(); }
    public boolean canUse() { return false; }
    public boolean m_8045_() { return canContinueToUse(); }
    public boolean canContinueToUse() { return m_8036_(); }
    public boolean m_6767_() { return true; }
    public void m_8056_() { start(); }
    public void start() {}
    public void m_8041_() { stop(); }
    public void stop() {}
    public boolean m_183429_() { return false; }
    public void m_8037_() { tick(); }
    public void tick() {}
    public void m_7021_(EnumSet<Flag> f) { flags.clear(); flags.addAll(f); }
    public void setFlags(EnumSet<Flag> f) { m_7021_(f); }
    public EnumSet<Flag> m_7684_() { return flags; }
}
