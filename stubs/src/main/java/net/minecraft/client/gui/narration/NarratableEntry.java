// Stand-in for the host (Minecraft): only what the mod calls.
package net.minecraft.client.gui.narration;

/**
 * Declares nothing, unlike Minecraft's, which requires a narration priority.
 */
public interface NarratableEntry {
}
