// Stand-in for the host (Minecraft): only what the mod calls.
package net.minecraft.world.level;

public enum GameType { SURVIVAL, CREATIVE, ADVENTURE, SPECTATOR;
    public int m_46392_() { return ordinal(); }
    public String m_46405_() { return name().toLowerCase(java.util.Locale.ROOT); }
    public boolean m_46407_() { return this == CREATIVE; }
    public boolean m_46408_() { return this == SURVIVAL || this == ADVENTURE; }
    public static GameType m_46393_(int id) { return id >= 0 && id < values().length ? values()[id] : SURVIVAL; }
}
