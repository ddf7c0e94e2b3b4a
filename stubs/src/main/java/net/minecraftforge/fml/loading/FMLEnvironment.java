// Stand-in for the host (Forge): only what the mod calls.
package net.minecraftforge.fml.loading;

import net.minecraftforge.api.distmarker.Dist;

public class FMLEnvironment {
    /**
     * Fixed here; Forge sets it at launch.
     */
    public static Dist dist = Dist.CLIENT;
    public static boolean production = false;
}
