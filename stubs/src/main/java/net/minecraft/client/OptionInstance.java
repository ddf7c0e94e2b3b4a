// Stand-in for the host (Minecraft): only what the mod calls.
package net.minecraft.client;

public class OptionInstance<T> {
    private T value;
    public OptionInstance(T value) { this.value = value; }
    public T m_231551_() { return value; }
    public T get() { return value; }
    /**
     * No validation or change callback, unlike the game.
     */
    public void m_231514_(T v) { value = v; }
    public void set(T v) { value = v; }
}
