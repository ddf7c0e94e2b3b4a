// Stand-in for the host (Minecraft): only what the mod calls.
package net.minecraft.server.level;

import com.mojang.authlib.GameProfile;
import java.util.Set;
import net.minecraft.commands.CommandSourceStack;
import net.minecraft.core.BlockPos;
import net.minecraft.network.chat.Component;
import net.minecraft.network.protocol.game.ClientboundRemoveMobEffectPacket;
import net.minecraft.network.protocol.game.ClientboundUpdateMobEffectPacket;
import net.minecraft.resources.ResourceKey;
import net.minecraft.server.MinecraftServer;
import net.minecraft.server.PlayerAdvancements;
import net.minecraft.server.network.ServerGamePacketListenerImpl;
import net.minecraft.world.effect.MobEffectInstance;
import net.minecraft.world.entity.Entity;
import net.minecraft.world.entity.RelativeMovement;
import net.minecraft.world.item.ItemStack;
import net.minecraft.world.level.GameType;
import net.minecraft.world.level.Level;
import net.minecraft.world.phys.Vec2;
import net.minecraftforge.common.MinecraftForge;
import net.minecraftforge.event.entity.EntityTravelToDimensionEvent;
import net.minecraftforge.event.entity.player.PlayerEvent;

public class ServerPlayer extends net.minecraft.world.entity.player.Player implements net.minecraft.commands.CommandSource {
    public final MinecraftServer f_8924_, server;
    public ServerGamePacketListenerImpl f_8906_, connection;
    public final ServerPlayerGameMode f_8941_, gameMode;
    private final PlayerAdvancements advancements;
    public int f_8943_, latency;
    private int permissionLevel;
    private boolean disconnected;
    private ResourceKey<Level> respawnDimension = Level.f_46428_;
    private BlockPos respawnPosition;
    private float respawnAngle;
    private boolean respawnForced;
    public ServerPlayer(MinecraftServer server, ServerLevel level, GameProfile profile) {
        super(level, new BlockPos(0, Level.GROUND_Y, 0), 0.0F, profile);
        this.f_8924_ = this.server = server;
        this.f_8906_ = this.connection = new ServerGamePacketListenerImpl(server, this);
        this.f_8941_ = this.gameMode = new ServerPlayerGameMode(this);
        this.advancements = server == null ? new PlayerAdvancements(this) : server.m_6846_().m_11296_(this);
    }
    /**
     * No sound reaches the client in this stub, unlike Minecraft, which sends a sound packet to
     * this player.
     */
    public void m_6330_(net.minecraft.sounds.SoundEvent sound, net.minecraft.sounds.SoundSource source, float volume, float pitch) {}
    public ServerLevel m_284548_() { return (ServerLevel) m_9236_(); }
    public ServerLevel serverLevel() { return m_284548_(); }
    @Override public MinecraftServer m_20194_() { return server; }
    @Override public MinecraftServer getServer() { return server; }
    public PlayerAdvancements m_8960_() { return advancements; }
    public PlayerAdvancements getAdvancements() { return advancements; }
    public void setPermissionLevel(int level) { permissionLevel = level; }
    public int m_8088_() { return permissionLevel; }
    public int getPermissionLevel() { return permissionLevel; }
    @Override public boolean m_20310_(int level) { return permissionLevel >= level; }
    public boolean hasPermissions(int level) { return m_20310_(level); }
    public CommandSourceStack m_20203_() { return new CommandSourceStack(this, m_20182_(), new Vec2(m_146909_(), m_146908_()), m_284548_(), permissionLevel, m_7755_().getString(), m_5446_(), server, this); }
    public CommandSourceStack createCommandSourceStack() { return m_20203_(); }
    @Override public boolean m_5833_() { return gameMode.m_9290_() == GameType.SPECTATOR; }
    @Override public boolean m_7500_() { return gameMode.m_9290_() == GameType.CREATIVE; }
    public boolean m_143403_(GameType type) { return gameMode.m_143473_(type); }
    public boolean setGameMode(GameType type) { return m_143403_(type); }
    public boolean m_9232_() { return disconnected; }
    public boolean hasDisconnected() { return disconnected; }
    public void disconnect() { disconnected = true; }
    public ResourceKey<Level> m_8963_() { return respawnDimension; }
    public BlockPos m_8961_() { return respawnPosition; }
    public float m_8962_() { return respawnAngle; }
    public boolean m_8964_() { return respawnForced; }
    /**
     * The message flag is ignored here, while Minecraft tells the player that the respawn point
     * was set.
     */
    public void m_9158_(ResourceKey<Level> dim, BlockPos pos, float angle, boolean forced, boolean message) {
        if (pos == null) { respawnDimension = Level.f_46428_; respawnPosition = null; respawnAngle = 0; respawnForced = false; return; }
        respawnDimension = dim; respawnPosition = pos; respawnAngle = angle; respawnForced = forced;
    }
    public void m_8999_(ServerLevel level, double x, double y, double z, float yRot, float xRot) { m_264318_(level, x, y, z, Set.of(), yRot, xRot); }
    // A move to another level asks Forge first (a handler may cancel it), as the host's teleport does.
    @Override public boolean m_264318_(ServerLevel level, double x, double y, double z, Set<RelativeMovement> rel, float yRot, float xRot) {
        if (level != m_9236_() && MinecraftForge.EVENT_BUS.post(new EntityTravelToDimensionEvent(this, level.m_46472_()))) return false;
        return super.m_264318_(level, x, y, z, rel, yRot, xRot);
    }
    public void teleportTo(ServerLevel level, double x, double y, double z, float yRot, float xRot) { m_8999_(level, x, y, z, yRot, xRot); }
    @Override protected Entity changeLevel(ServerLevel level) {
        Level from = m_9236_();
        Entity e = super.changeLevel(level);
        if (from != null && from != level) MinecraftForge.EVENT_BUS.post(new PlayerEvent.PlayerChangedDimensionEvent(this, from.m_46472_(), level.m_46472_()));
        return e;
    }
    @Override public void m_8119_() {
        super.m_8119_();
        // The host's container sync: each tick the slots that changed on the server reach this player's client.
        net.minecraft.client.player.LocalPlayer client = net.minecraft.client.Minecraft.getInstance().f_91074_;
        if (client == null || !client.m_20148_().equals(m_20148_())) return;
        for (int i = 0; i < m_150109_().m_6643_(); i++)
            if (!ItemStack.m_41728_(m_150109_().m_8020_(i), client.m_150109_().m_8020_(i))) client.m_150109_().m_6836_(i, m_150109_().m_8020_(i).m_41777_());
    }
    // Effects added, changed, removed or run out reach this player's client.
    @Override protected void m_142540_(MobEffectInstance inst, Entity source) { super.m_142540_(inst, source); f_8906_.m_9829_(new ClientboundUpdateMobEffectPacket(m_19879_(), inst)); }
    @Override protected void m_141973_(MobEffectInstance inst, boolean reapply, Entity source) { super.m_141973_(inst, reapply, source); f_8906_.m_9829_(new ClientboundUpdateMobEffectPacket(m_19879_(), inst)); }
    @Override protected void m_7285_(MobEffectInstance inst) { super.m_7285_(inst); f_8906_.m_9829_(new ClientboundRemoveMobEffectPacket(m_19879_(), inst.m_19544_())); }
    /**
     * Only the base player handling runs here; Minecraft sends the message to this player's client
     * over the connection.
     */
    @Override public void m_213846_(Component message) { super.m_213846_(message); }
    @Override public boolean m_6999_() { return true; }
    @Override public boolean m_7028_() { return true; }
    @Override public boolean m_6102_() { return true; }
    @Override public String toString() { return "ServerPlayer[" + m_36316_().getName() + "]"; }
}
