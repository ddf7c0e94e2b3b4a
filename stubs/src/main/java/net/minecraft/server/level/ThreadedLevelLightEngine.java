// Stand-in for the host (Minecraft): only what the mod calls.
package net.minecraft.server.level;

public class ThreadedLevelLightEngine {
    public ThreadedLevelLightEngine() {}
}
