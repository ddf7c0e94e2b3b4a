// Stand-in for the host (Minecraft): only what the mod calls.
package net.minecraft.client.multiplayer;

import com.mojang.authlib.GameProfile;
import net.minecraft.client.resources.DefaultPlayerSkin;
import net.minecraft.resources.ResourceLocation;

/**
 * Skins are always the UUID's default here; Minecraft prefers the profile's downloaded skin.
 */
public class PlayerInfo {
    private final GameProfile profile;
    public PlayerInfo(GameProfile profile, boolean secureChat) { this.profile = profile; }
    public GameProfile m_105312_() { return profile; }
    public GameProfile getProfile() { return profile; }
    public ResourceLocation m_105337_() { return DefaultPlayerSkin.m_118627_(profile.getId()); }
    public String m_105336_() { return DefaultPlayerSkin.m_118629_(profile.getId()); }
}
