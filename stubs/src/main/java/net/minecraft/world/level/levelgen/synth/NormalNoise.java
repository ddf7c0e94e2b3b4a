// Stand-in for the host (Minecraft): only what the mod calls.
package net.minecraft.world.level.levelgen.synth;

public class NormalNoise {
    public record NoiseParameters(int firstOctave, double... amplitudes) {}
}
