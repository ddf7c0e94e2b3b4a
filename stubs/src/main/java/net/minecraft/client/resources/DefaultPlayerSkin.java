// Stand-in for the host (Minecraft): only what the mod calls.
package net.minecraft.client.resources;

import net.minecraft.resources.ResourceLocation;

import java.util.UUID;

public class DefaultPlayerSkin {
    private static final ResourceLocation STEVE = new ResourceLocation("textures/entity/player/wide/steve.png");
    private static final ResourceLocation ALEX = new ResourceLocation("textures/entity/player/slim/alex.png");
    public static ResourceLocation m_118626_() { return STEVE; }
    public static ResourceLocation m_118627_(UUID id) { return (id.hashCode() & 1) == 1 ? ALEX : STEVE; }
    public static String m_118629_(UUID id) { return (id.hashCode() & 1) == 1 ? "slim" : "default"; }
}
