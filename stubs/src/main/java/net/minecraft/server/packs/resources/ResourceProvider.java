// Stand-in for the host (Minecraft): only what the mod calls.
package net.minecraft.server.packs.resources;

public interface ResourceProvider {
}
