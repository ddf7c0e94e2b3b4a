// Stand-in for the host (Minecraft): only what the mod calls.
package net.minecraft.network.syncher;

public interface EntityDataSerializer<T> {
    default T m_7020_(T value) { return value; }
    static <T> EntityDataSerializer<T> simple() { return new EntityDataSerializer<>() {}; }
}
