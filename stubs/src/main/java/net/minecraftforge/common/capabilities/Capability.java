// Stand-in for the host (Forge): only what the mod calls.
package net.minecraftforge.common.capabilities;

import net.minecraftforge.common.util.LazyOptional;

public class Capability<T> {
    private final String name;
    Class<?> type;

    Capability(String name) { this.name = name; }

    public String getName() { return name; }

    public boolean isRegistered() { return type != null; }

    public <R> LazyOptional<R> orEmpty(Capability<R> toCheck, LazyOptional<T> inst) { return this == toCheck ? inst.cast() : LazyOptional.empty(); }

    @Override
    public String toString() { return "Capability[" + name + "]"; }
}
