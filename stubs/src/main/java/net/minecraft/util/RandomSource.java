// Stand-in for the host (Minecraft): only what the mod calls.
package net.minecraft.util;

import java.util.Random;

public interface RandomSource {
    static RandomSource m_216327_() { return new JavaRandom(new Random()); }
    static RandomSource create() { return m_216327_(); }
    static RandomSource m_216335_(long seed) { return new JavaRandom(new Random(seed)); }
    static RandomSource create(long seed) { return m_216335_(seed); }
    static RandomSource m_216343_() { return m_216327_(); }
    Random random();
    default RandomSource m_213769_() { return m_216335_(random().nextLong()); }
    default void m_188584_(long seed) { random().setSeed(seed); }
    default void setSeed(long seed) { m_188584_(seed); }
    default int m_188502_() { return random().nextInt(); }
    default int m_188503_(int bound) { return random().nextInt(bound); }
    default int m_216332_(int origin, int bound) { return origin + m_188503_(bound - origin); }
    default int m_216339_(int min, int max) { return min + m_188503_(max - min + 1); }
    default long m_188505_() { return random().nextLong(); }
    default boolean m_188499_() { return random().nextBoolean(); }
    default float m_188501_() { return random().nextFloat(); }
    default double m_188500_() { return random().nextDouble(); }
    default double m_188583_() { return random().nextGaussian(); }
    default double m_216328_(double centre, double spread) { return centre + spread * (m_188500_() - m_188500_()); }
    default int nextInt() { return m_188502_(); }
    default int nextInt(int bound) { return m_188503_(bound); }
    default int nextInt(int origin, int bound) { return m_216332_(origin, bound); }
    default int nextIntBetweenInclusive(int min, int max) { return m_216339_(min, max); }
    default long nextLong() { return m_188505_(); }
    default boolean nextBoolean() { return m_188499_(); }
    default float nextFloat() { return m_188501_(); }
    default double nextDouble() { return m_188500_(); }
    default double nextGaussian() { return m_188583_(); }
    default double triangle(double centre, double spread) { return m_216328_(centre, spread); }

    record JavaRandom(Random random) implements RandomSource {}
}
