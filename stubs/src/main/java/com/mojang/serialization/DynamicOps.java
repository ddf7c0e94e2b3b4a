// Stand-in for the host (DataFixerUpper): only what the mod calls.
package com.mojang.serialization;

public interface DynamicOps<T> {
    T empty();
}
