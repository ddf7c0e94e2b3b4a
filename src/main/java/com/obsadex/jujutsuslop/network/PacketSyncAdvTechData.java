/*
 * Server-to-client snapshot of one player's advanced-technique progress and guard HUD settings. It
 * is built from explicit values or from a buffer and written by encode. The client copies it into
 * the local player's persistent data, where client code can read these values under fixed keys.
 * The buffer constructor must read the fields in exactly the order encode writes them: an int, ten
 * booleans, three ints, two booleans and two ints.
 */
package com.obsadex.jujutsuslop.network;

import java.util.function.Supplier;

import net.minecraft.client.Minecraft;
import net.minecraft.network.FriendlyByteBuf;
import net.minecraft.world.entity.player.Player;
import net.minecraftforge.api.distmarker.Dist;
import net.minecraftforge.api.distmarker.OnlyIn;
import net.minecraftforge.fml.DistExecutor;
import net.minecraftforge.network.NetworkEvent;

public class PacketSyncAdvTechData {
    /**
     * Point count; on the client it is stored under the points-available key through a different
     * tag put method than the other ints.
     */
    private final int available;
    /**
     * Unlocked and witnessed flags, sent as separate booleans and stored under separate keys.
     */
    private final boolean hwbUnlocked;
    private final boolean hwbWitnessed;
    private final boolean perfectBody;
    private final boolean cotUnlocked;
    private final boolean vowPurchased;
    /**
     * Each csm feature sends an unlocked flag and an enabled flag, kept as separate keys on the
     * client.
     */
    private final boolean csmDecoyUnlocked;
    private final boolean csmDecoyEnabled;
    private final boolean csmGuardUnlocked;
    private final boolean csmGuardEnabled;
    /**
     * HUD settings: a disabled flag, an opacity and an x/y position, each sent as a full int.
     */
    private final boolean csmGuardHudDisabled;
    private final int csmGuardHudOpacity;
    private final int csmGuardHudX;
    private final int csmGuardHudY;
    private final boolean csmIntroSeen;
    /**
     * qoc settings: a permanent-extractions flag and two level ints.
     */
    private final boolean qocPermExtractions;
    private final int qocCdLevel;
    private final int qocCeLevel;

    /**
     * Parameter order equals the wire order, so a new field needs the same position here, in the
     * buffer constructor, in encode and in handleClient.
     */
    public PacketSyncAdvTechData(
            int available,
            boolean hwbUnlocked,
            boolean hwbWitnessed,
            boolean perfectBody,
            boolean cotUnlocked,
            boolean vowPurchased,
            boolean csmDecoyUnlocked,
            boolean csmDecoyEnabled,
            boolean csmGuardUnlocked,
            boolean csmGuardEnabled,
            boolean csmGuardHudDisabled,
            int csmGuardHudOpacity,
            int csmGuardHudX,
            int csmGuardHudY,
            boolean csmIntroSeen,
            boolean qocPermExtractions,
            int qocCdLevel,
            int qocCeLevel
    ) {
        this.available = available;
        this.hwbUnlocked = hwbUnlocked;
        this.hwbWitnessed = hwbWitnessed;
        this.perfectBody = perfectBody;
        this.cotUnlocked = cotUnlocked;
        this.vowPurchased = vowPurchased;
        this.csmDecoyUnlocked = csmDecoyUnlocked;
        this.csmDecoyEnabled = csmDecoyEnabled;
        this.csmGuardUnlocked = csmGuardUnlocked;
        this.csmGuardEnabled = csmGuardEnabled;
        this.csmGuardHudDisabled = csmGuardHudDisabled;
        this.csmGuardHudOpacity = csmGuardHudOpacity;
        this.csmGuardHudX = csmGuardHudX;
        this.csmGuardHudY = csmGuardHudY;
        this.csmIntroSeen = csmIntroSeen;
        this.qocPermExtractions = qocPermExtractions;
        this.qocCdLevel = qocCdLevel;
        this.qocCeLevel = qocCeLevel;
    }

    /**
     * Every read matches the write at the same position in encode; reordering or removing one
     * shifts all later fields.
     */
    public PacketSyncAdvTechData(FriendlyByteBuf buf) {
        this.available = buf.readInt();
        this.hwbUnlocked = buf.readBoolean();
        this.hwbWitnessed = buf.readBoolean();
        this.perfectBody = buf.readBoolean();
        this.cotUnlocked = buf.readBoolean();
        this.vowPurchased = buf.readBoolean();
        this.csmDecoyUnlocked = buf.readBoolean();
        this.csmDecoyEnabled = buf.readBoolean();
        this.csmGuardUnlocked = buf.readBoolean();
        this.csmGuardEnabled = buf.readBoolean();
        this.csmGuardHudDisabled = buf.readBoolean();
        this.csmGuardHudOpacity = buf.readInt();
        this.csmGuardHudX = buf.readInt();
        this.csmGuardHudY = buf.readInt();
        this.csmIntroSeen = buf.readBoolean();
        this.qocPermExtractions = buf.readBoolean();
        this.qocCdLevel = buf.readInt();
        this.qocCeLevel = buf.readInt();
    }

    /**
     * Writes the fixed layout with no length prefixes, so the packet size never varies.
     */
    public void encode(FriendlyByteBuf buf) {
        buf.writeInt(available);
        buf.writeBoolean(hwbUnlocked);
        buf.writeBoolean(hwbWitnessed);
        buf.writeBoolean(perfectBody);
        buf.writeBoolean(cotUnlocked);
        buf.writeBoolean(vowPurchased);
        buf.writeBoolean(csmDecoyUnlocked);
        buf.writeBoolean(csmDecoyEnabled);
        buf.writeBoolean(csmGuardUnlocked);
        buf.writeBoolean(csmGuardEnabled);
        buf.writeBoolean(csmGuardHudDisabled);
        buf.writeInt(csmGuardHudOpacity);
        buf.writeInt(csmGuardHudX);
        buf.writeInt(csmGuardHudY);
        buf.writeBoolean(csmIntroSeen);
        buf.writeBoolean(qocPermExtractions);
        buf.writeInt(qocCdLevel);
        buf.writeInt(qocCeLevel);
    }

    /**
     * Defers to handleClient on the main thread and only on the client dist; on a server, nothing
     * runs.
     */
    public void handle(Supplier<NetworkEvent.Context> contextSupplier) {
        NetworkEvent.Context ctx = contextSupplier.get();
        ctx.enqueueWork(() -> DistExecutor.unsafeRunWhenOn(Dist.CLIENT, () -> this::handleClient));
        ctx.setPacketHandled(true);
    }

    /**
     * Writes all eighteen values into the local player's persistent data, overwriting earlier
     * values under the same keys. When no local player exists, the whole update is skipped rather
     * than saved for later.
     */
    @OnlyIn(Dist.CLIENT)
    private void handleClient() {
        Player player = Minecraft.m_91087_().f_91074_;
        if (player != null) {
            player.getPersistentData().m_128347_("advtech_points_available", available);
            player.getPersistentData().m_128379_("unlocked_hwb", hwbUnlocked);
            player.getPersistentData().m_128379_("witnessed_hwb", hwbWitnessed);
            player.getPersistentData().m_128379_("perfect_body", perfectBody);
            player.getPersistentData().m_128379_("cursed_object_transform_unlocked", cotUnlocked);
            player.getPersistentData().m_128379_("binding_vow_purchased", vowPurchased);
            player.getPersistentData().m_128379_("jslop_csm_decoy_unlocked", csmDecoyUnlocked);
            player.getPersistentData().m_128379_("jslop_csm_decoy_enabled", csmDecoyEnabled);
            player.getPersistentData().m_128379_("jslop_csm_guard_unlocked", csmGuardUnlocked);
            player.getPersistentData().m_128379_("jslop_csm_guard_enabled", csmGuardEnabled);
            player.getPersistentData().m_128379_("jslop_guard_hud_disabled", csmGuardHudDisabled);
            // Opacity and position are written with the same int put method as the qoc levels
            // below.
            player.getPersistentData().m_128405_("jslop_guard_hud_opacity", csmGuardHudOpacity);
            player.getPersistentData().m_128405_("jslop_guard_hud_x", csmGuardHudX);
            player.getPersistentData().m_128405_("jslop_guard_hud_y", csmGuardHudY);
            player.getPersistentData().m_128379_("jslop_csm_intro_seen", csmIntroSeen);
            player.getPersistentData().m_128379_("jslop_qoc_perm_extractions", qocPermExtractions);
            player.getPersistentData().m_128405_("jslop_qoc_cd_level", qocCdLevel);
            player.getPersistentData().m_128405_("jslop_qoc_ce_level", qocCeLevel);
        }
    }
}
