// Stand-in for the host (Minecraft): only what the mod calls.
package net.minecraft.world.level.levelgen;

public class GenerationStep {
    public enum Carving { AIR, LIQUID }
}
