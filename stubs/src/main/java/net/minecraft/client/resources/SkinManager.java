// Stand-in for the host (Minecraft): only what the mod calls.
package net.minecraft.client.resources;

import com.mojang.authlib.GameProfile;
import com.mojang.authlib.minecraft.MinecraftProfileTexture;
import net.minecraft.resources.ResourceLocation;

public class SkinManager {
    /**
     * Never calls back, unlike Minecraft, which reports each loaded skin.
     */
    public void m_118817_(GameProfile profile, SkinTextureCallback callback, boolean requireSecure) { }
    @FunctionalInterface public interface SkinTextureCallback { void m_118856_(MinecraftProfileTexture.Type type, ResourceLocation location, MinecraftProfileTexture texture); }
}
