// Stand-in for the host (Minecraft): only what the mod calls; rendering does nothing.
package net.minecraft.client.renderer.blockentity;

public class BlockEntityRenderDispatcher {
}
