// Stand-in for the host (Minecraft): only what the mod calls.
package net.minecraft.world.level.biome;

public class Climate {
    public static class Sampler {}
}
