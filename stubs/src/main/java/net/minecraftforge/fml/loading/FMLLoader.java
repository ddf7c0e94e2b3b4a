// Stand-in for the host (Forge): only what the mod calls.
package net.minecraftforge.fml.loading;

import net.minecraftforge.api.distmarker.Dist;

public class FMLLoader {
    public static Dist getDist() { return FMLEnvironment.dist; }

    public static boolean isProduction() { return FMLEnvironment.production; }
}
