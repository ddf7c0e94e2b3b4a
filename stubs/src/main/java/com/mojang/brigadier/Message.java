// Stand-in for the host (Brigadier): only what the mod calls.
package com.mojang.brigadier;

public interface Message {
    String getString();
}
