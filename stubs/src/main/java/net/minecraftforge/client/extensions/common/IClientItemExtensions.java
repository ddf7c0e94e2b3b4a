// Stand-in for the host (Forge): only what the mod calls.
package net.minecraftforge.client.extensions.common;

import net.minecraft.client.renderer.BlockEntityWithoutLevelRenderer;

public interface IClientItemExtensions {
    IClientItemExtensions DEFAULT = new IClientItemExtensions() {};

    /**
     * Null here; Forge returns the game's shared renderer.
     */
    default BlockEntityWithoutLevelRenderer getCustomRenderer() { return null; }
}
