// Stand-in for the host (Minecraft): only what the mod calls.
package net.minecraft.world;

public class RandomSequences {
    /**
     * The seed is dropped here; the game keeps it.
     */
    public RandomSequences(long seed) {}
}
