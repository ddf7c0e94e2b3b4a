// Stand-in for the host (Minecraft): only what the mod calls.
package net.minecraft.util.profiling;

import java.util.function.Supplier;

public interface ProfilerFiller {
    ProfilerFiller f_18554_ = new ProfilerFiller() {};
    default void m_6180_(String name) {}
    default void m_6521_(Supplier<String> name) {}
    default void m_7238_() {}
    default void m_6182_(String name) {}
    default void push(String name) { m_6180_(name); }
    default void pop() { m_7238_(); }
}
