// Stand-in for the host (Minecraft): only what the mod calls.
package net.minecraft.world;

public enum Difficulty { PEACEFUL, EASY, NORMAL, HARD;
    public int m_19028_() { return ordinal(); }
    public String m_19036_() { return name().toLowerCase(java.util.Locale.ROOT); }
}
