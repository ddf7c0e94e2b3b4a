/*
 * Runs on the server when a client asks to discard the spirit in a zero-based roster slot. Players
 * with the technique remove the first spirit of that slot's display group from spirit storage,
 * then get their technique refreshed and their roster resent. Other players use persistent-data
 * keys numbered slot plus one, whose stored Y value locates the spirits in a storage dimension
 * near the origin. Those spirits are removed along with their meta records, after which the slot
 * keys are zeroed and the remaining slots compacted.
 */
package com.obsadex.jujutsuslop.network;

import com.obsadex.jujutsuslop.csm.CsmMeta;
import com.obsadex.jujutsuslop.csm.CsmNativeTechnique;
import com.obsadex.jujutsuslop.csm.CsmSpiritStorage;
import com.obsadex.jujutsuslop.csm.CsmTechnique;

import java.util.List;
import java.util.function.Supplier;

import net.minecraft.core.registries.Registries;
import net.minecraft.nbt.CompoundTag;
import net.minecraft.network.FriendlyByteBuf;
import net.minecraft.resources.ResourceKey;
import net.minecraft.resources.ResourceLocation;
import net.minecraft.server.level.ServerLevel;
import net.minecraft.server.level.ServerPlayer;
import net.minecraft.world.entity.Entity;
import net.minecraft.world.phys.AABB;
import net.minecraft.world.phys.Vec3;
import net.minecraftforge.network.NetworkEvent;

public final class PacketCsmDiscardSpirit {

    private final int slotIdx;

    public PacketCsmDiscardSpirit(int slotIdx) { this.slotIdx = slotIdx; }

    public PacketCsmDiscardSpirit(FriendlyByteBuf buf) { this.slotIdx = buf.readInt(); }

    public void encode(FriendlyByteBuf buf) { buf.writeInt(slotIdx); }

    public void handle(Supplier<NetworkEvent.Context> ctxSupplier) {
        var ctx = ctxSupplier.get();
        ctx.enqueueWork(() -> {
            ServerPlayer player = ctx.getSender();
            if (player == null || player.m_20194_() == null) return;

            if (CsmTechnique.hasTechnique(player)) {
                var groups = CsmSpiritStorage.displayGroups(player);
                // Negative, too large or empty slots are ignored.
                if (slotIdx < 0 || slotIdx >= groups.size() || groups.get(slotIdx).isEmpty()) return;
                String id = groups.get(slotIdx).get(0).m_128461_("spirit_id");
                // Only a successful removal triggers the refresh and the roster resync.
                if (CsmSpiritStorage.remove(player, id)) {
                    CsmNativeTechnique.refresh(player);
                    CsmSync.sendRoster(player);
                }
                return;
            }

            CompoundTag pd = player.getPersistentData();
            // Slot 0 maps to the key ending in 1, slot 1 to the key ending in 2, and so on.
            String key = "data_cursed_spirit_manipulation" + (slotIdx + 1);
            if (!pd.m_128441_(key)) return;
            double yDataD = pd.m_128459_(key);
            // A zero Y value marks an empty slot.
            if (yDataD == 0) return;

            int slotNum = (int) Math.round(pd.m_128459_(key + "_num"));
            // The count is stored as a double and rounded, so 0.4 rounds to 0 and the request is
            // dropped.
            if (slotNum <= 0) return;

            ServerLevel csmDim = player.m_20194_().m_129880_(ResourceKey.m_135785_(
                    Registries.f_256858_,
                    new ResourceLocation("jujutsucraft", "cursed_spirit_manipulation_dimension")));
            // Without the dimension, no entities are removed, but the slot data below is still
            // cleared.
            if (csmDim != null) {
                // Load the origin chunk so the stored spirits can be found
                csmDim.m_7726_().m_62227_(0, 0, true);
                Vec3 center = new Vec3(0.5, yDataD, 0.5);
                // The search box is a cube one block across, centred on (0.5, Y, 0.5).
                List<Entity> toDiscard = csmDim.m_6443_(Entity.class,
                        new AABB(center, center).m_82400_(0.5),
                        e -> e.m_6084_() && slotMatchesYData(e, yDataD) && player.m_20149_().equals(e.getPersistentData().m_128461_("OWNER_UUID")));

                for (Entity e : toDiscard) {
                    String uuid = e.m_20149_();
                    // Meta cleanup runs only for spirits that have a record. Active or target
                    // selections pointing at the spirit are cleared so they do not refer to a
                    // removed entity.
                    if (CsmMeta.getRecord(player, uuid) != null) {
                        CsmMeta.removeRecord(player, uuid);
                        if (uuid.equals(CsmMeta.getActiveUnique(player))) CsmMeta.clearActiveUnique(player);
                        if (uuid.equals(CsmMeta.getTargetUnique(player))) CsmMeta.clearTargetUnique(player);
                    }
                    e.m_146870_();
                }
            }

            // The slot is zeroed even if no matching entity was found.
            pd.m_128347_(key, 0);
            pd.m_128359_(key + "_name", "");
            pd.m_128347_(key + "_num", 0);

            CsmMeta.compactJjcSlots(player);
            CsmSync.sendRoster(player);
        });
        ctx.setPacketHandled(true);
    }

    /**
     * A stored CSM_YDATA within 0.01 of the slot value matches first. Otherwise the entity's
     * actual Y must be within 0.5; for example, an entity at 12.3 matches slot value 12.0.
     */
    private static boolean slotMatchesYData(Entity e, double yData) {
        var epd = e.getPersistentData();
        if (epd.m_128441_("CSM_YDATA") && Math.abs(epd.m_128459_("CSM_YDATA") - yData) < 0.01) return true;
        return Math.abs(e.m_20186_() - yData) < 0.5;
    }
}
