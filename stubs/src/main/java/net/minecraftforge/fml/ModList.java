// Stand-in for the host (Forge): only what the mod calls.
package net.minecraftforge.fml;

import java.util.LinkedHashSet;
import java.util.Set;

public class ModList {
    private static final ModList INSTANCE = new ModList();
    /**
     * A fixed set, unlike Forge, which lists the mods it actually found.
     */
    public final Set<String> loaded = new LinkedHashSet<>(Set.of("minecraft", "forge", "jujutsuslop", "jujutsucraft"));

    public static ModList get() { return INSTANCE; }

    public boolean isLoaded(String modId) { return loaded.contains(modId); }
}
