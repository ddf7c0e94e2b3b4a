// Stand-in for the host (Minecraft): only what the mod calls.
package net.minecraft.world.level.block.state.properties;

public abstract class Property<T extends Comparable<T>> {
    private final String name;
    private final Class<T> clazz;
    protected Property(String name, Class<T> clazz) { this.name = name; this.clazz = clazz; }
    public String m_61708_() { return name; }
    public Class<T> m_61709_() { return clazz; }
    @Override public String toString() { return name; }
}
