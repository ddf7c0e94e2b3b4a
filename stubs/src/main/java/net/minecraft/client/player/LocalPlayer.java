// Stand-in for the host (Minecraft): the client's own player (same UUID and name as the server player).
package net.minecraft.client.player;

import com.mojang.authlib.GameProfile;
import net.minecraft.client.Minecraft;
import net.minecraft.client.multiplayer.ClientLevel;
import net.minecraft.client.multiplayer.ClientPacketListener;
import net.minecraft.core.BlockPos;
import net.minecraft.network.protocol.Packet;
import net.minecraft.network.protocol.game.ServerGamePacketListener;
import net.minecraft.network.protocol.game.ServerboundMovePlayerPacket;
import net.minecraft.network.protocol.game.ServerboundPlayerCommandPacket;
import net.minecraft.server.level.ServerPlayer;
import net.minecraft.world.entity.Entity;
import net.minecraft.world.phys.Vec3;
import net.minecraftforge.client.event.MovementInputUpdateEvent;
import net.minecraftforge.common.MinecraftForge;

public class LocalPlayer extends AbstractClientPlayer {
    protected final Minecraft f_108619_;
    public final ClientPacketListener f_108617_;
    public Input f_108618_, input;
    public float f_108583_, f_108584_, f_108585_, f_108586_;
    /** What the server last heard from this client: place, facing, on the ground, shift key. */
    private double xLast, yLast, zLast;
    private float yRotLast, xRotLast;
    private boolean lastOnGround, wasShiftKeyDown;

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

    @Override public void m_8119_() { super.m_8119_(); sendPosition(); }

    /** aiStep: the movement keys (Forge's input event may change them) crouch with sneak and jump from the ground; then the player falls or lands, straight up and down, before the rest of the player's aiStep. */
    @Override public void m_8107_() {
        f_108618_.m_214106_(m_108635_(), 0.3F);
        MinecraftForge.EVENT_BUS.post(new MovementInputUpdateEvent(this, f_108618_));
        m_20260_(f_108618_.f_108573_);
        if (f_108618_.f_108572_ && m_20096_()) m_6135_();
        // Gravity and the ground: stands on the first block with a collision shape at or above where it would be.
        Vec3 d = m_20184_();
        double y = m_20186_() + d.y;
        BlockPos feet = BlockPos.m_274561_(m_20185_(), y, m_20189_());
        boolean landed = solid(feet);
        while (solid(feet)) feet = feet.m_7494_();
        m_6034_(m_20185_(), landed ? feet.m_123342_() : y, m_20189_());
        m_6853_(solid(BlockPos.m_274561_(m_20185_(), m_20186_() - 1.0E-5, m_20189_())));
        m_20334_(d.x, m_20096_() ? 0 : (d.y - (m_20068_() ? 0 : 0.08)) * 0.98, d.z);
        super.m_8107_();
    }

    private boolean solid(BlockPos p) { return !f_19853_.m_8055_(p).m_60812_(f_19853_, p).m_83281_(); }

    /** jumpFromGround: upward at the jump's speed, then the host's jump event. */
    @Override public void m_6135_() { m_20334_(m_20184_().x, 0.42, m_20184_().z); super.m_6135_(); }

    /** sendPosition: the shift key's change as a player command, then a move packet when the player moved, turned, or left or reached the ground. */
    private void sendPosition() {
        if (m_6144_() != wasShiftKeyDown) {
            wasShiftKeyDown = m_6144_();
            send(new ServerboundPlayerCommandPacket(this, wasShiftKeyDown ? ServerboundPlayerCommandPacket.Action.PRESS_SHIFT_KEY : ServerboundPlayerCommandPacket.Action.RELEASE_SHIFT_KEY));
        }
        // Any exact change sends here; the real client sends only after a move past 2.0E-4, a
        // turn, a ground change, or every 20 ticks.
        if (m_20185_() == xLast && m_20186_() == yLast && m_20189_() == zLast && m_146908_() == yRotLast && m_146909_() == xRotLast && m_20096_() == lastOnGround) return;
        send(new ServerboundMovePlayerPacket(m_20185_(), m_20186_(), m_20189_(), m_146908_(), m_146909_(), m_20096_()));
        xLast = m_20185_(); yLast = m_20186_(); zLast = m_20189_(); yRotLast = m_146908_(); xRotLast = m_146909_(); lastOnGround = m_20096_();
    }

    /** The connection, in process: the packet goes to this player's connection on the integrated server. */
    private void send(Packet<ServerGamePacketListener> packet) {
        // Hands the packet straight to the server's listener on this thread, unlike the real
        // connection, which carries it to the server thread.
        ServerPlayer own = f_108619_.singleplayerServer == null ? null : f_108619_.singleplayerServer.getPlayerList().m_11259_(m_20148_());
        if (own != null) packet.m_5797_(own.connection);
    }

    /** The host's teleport packet: when the server moved this player from where this client last sent it, the player takes the server's place first. */
    public void follow(Entity own) {
        if (own.m_20185_() == xLast && own.m_20186_() == yLast && own.m_20189_() == zLast) return;
        m_7678_(own.m_20185_(), own.m_20186_(), own.m_20189_(), own.m_146908_(), own.m_146909_());
        m_20256_(Vec3.ZERO);
        xLast = m_20185_(); yLast = m_20186_(); zLast = m_20189_(); yRotLast = m_146908_(); xRotLast = m_146909_();
    }
}
