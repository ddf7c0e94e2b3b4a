// Stand-in for the host (Minecraft): the client's own player (same UUID and name as the server player).
package net.minecraft.client.player;

import com.mojang.authlib.GameProfile;
import net.minecraft.client.Minecraft;
import net.minecraft.client.multiplayer.ClientLevel;
import net.minecraft.client.multiplayer.ClientPacketListener;

public class LocalPlayer extends AbstractClientPlayer {
    protected final Minecraft f_108619_;
    public final ClientPacketListener f_108617_;
    public Input f_108618_, input;
    public float f_108583_, f_108584_, f_108585_, f_108586_;

    public LocalPlayer(Minecraft mc, ClientLevel level, GameProfile profile) {
        super(level, profile);
        this.f_108619_ = mc; this.f_108617_ = mc.connection;
        this.f_108618_ = this.input = new KeyboardInput(mc.f_91066_);
    }
    public LocalPlayer(Minecraft mc, ClientLevel level, ClientPacketListener connection) { this(mc, level, new GameProfile(java.util.UUID.randomUUID(), "Player")); }
    public boolean m_108635_() { return f_108618_.f_108573_; }
    public boolean m_108636_() { return true; }
    public void m_108637_() { }
    public void m_6915_() { f_108619_.m_91152_(null); }
    public void closeContainer() { m_6915_(); }
}
