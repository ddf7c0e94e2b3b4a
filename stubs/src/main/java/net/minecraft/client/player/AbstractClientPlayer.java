// Stand-in for the host (Minecraft): a player on the client side; its level is the ClientLevel.
package net.minecraft.client.player;

import com.mojang.authlib.GameProfile;
import net.minecraft.client.Minecraft;
import net.minecraft.client.multiplayer.ClientLevel;
import net.minecraft.client.multiplayer.PlayerInfo;
import net.minecraft.client.resources.DefaultPlayerSkin;
import net.minecraft.core.BlockPos;
import net.minecraft.resources.ResourceLocation;

/**
 * Spectator and creative come from two public flags here, not from the connection's player info as
 * in Minecraft; one accessor always gives null, another always 1.0.
 */
public abstract class AbstractClientPlayer extends net.minecraft.world.entity.player.Player {
    public final ClientLevel f_108545_;
    public boolean spectator, creative;

    public AbstractClientPlayer(ClientLevel level, GameProfile profile) {
        super(level, BlockPos.f_121853_, 0.0F, profile);
        this.f_108545_ = level;
    }
    protected PlayerInfo m_108558_() { var c = Minecraft.m_91087_().m_91403_(); return c == null ? null : c.m_104949_(m_20148_()); }
    public boolean m_108555_() { return m_108558_() != null; }
    public ResourceLocation m_108560_() { PlayerInfo i = m_108558_(); return i == null ? DefaultPlayerSkin.m_118627_(m_20148_()) : i.m_105337_(); }
    public ResourceLocation getSkinTextureLocation() { return m_108560_(); }
    public String m_108564_() { PlayerInfo i = m_108558_(); return i == null ? DefaultPlayerSkin.m_118629_(m_20148_()) : i.m_105336_(); }
    public String getModelName() { return m_108564_(); }
    public ResourceLocation m_108561_() { return null; }
    public float m_108565_() { return 1.0F; }
    @Override public boolean m_5833_() { return spectator; }
    @Override public boolean m_7500_() { return creative; }
}
