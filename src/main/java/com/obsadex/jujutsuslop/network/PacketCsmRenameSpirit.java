/*
 * Renames a spirit in one of two storage models. Technique holders rename the first record of the
 * display group at slotIdx, if that record is unique: display_name is written under its spirit_id,
 * the native technique label is refreshed, and a kind 0 label update is sent. Other players keep
 * numbered slots in persistent data. For them the name is checked against the other slots for a
 * case-insensitive duplicate, then stored with an edit tick, and any live spirit entities in the
 * jujutsucraft dimension are renamed. That path ends with a roster resend.
 */
package com.obsadex.jujutsuslop.network;

import com.obsadex.jujutsuslop.csm.CsmNativeTechnique;
import com.obsadex.jujutsuslop.csm.CsmSpiritStorage;
import com.obsadex.jujutsuslop.csm.CsmTechnique;

import java.util.ArrayList;
import java.util.List;
import java.util.Locale;
import java.util.function.Supplier;

import net.minecraft.core.registries.Registries;
import net.minecraft.nbt.CompoundTag;
import net.minecraft.network.FriendlyByteBuf;
import net.minecraft.network.chat.Component;
import net.minecraft.resources.ResourceKey;
import net.minecraft.resources.ResourceLocation;
import net.minecraft.server.level.ServerLevel;
import net.minecraft.server.level.ServerPlayer;
import net.minecraft.world.entity.Entity;
import net.minecraft.world.phys.AABB;
import net.minecraft.world.phys.Vec3;
import net.minecraftforge.network.NetworkEvent;

/**
 * Client -> server rename for either a legacy CSM slot or a JJS summon stack.
 */
public final class PacketCsmRenameSpirit {
    private final int    slotIdx;
    private final String newName;

    public PacketCsmRenameSpirit(int slotIdx, String newName) {
        this.slotIdx = slotIdx;
        this.newName = newName;
    }

    public PacketCsmRenameSpirit(FriendlyByteBuf buf) {
        this.slotIdx = buf.readInt();
        this.newName = buf.m_130136_(64);
    }

    public void encode(FriendlyByteBuf buf) {
        buf.writeInt(slotIdx);
        buf.m_130070_(newName.length() > 64 ? newName.substring(0, 64) : newName);
    }

    public void handle(Supplier<NetworkEvent.Context> ctxSupplier) {
        NetworkEvent.Context ctx = ctxSupplier.get();
        ctx.enqueueWork(() -> {
            ServerPlayer player = ctx.getSender();
            if (player == null || newName.isBlank()) return;
            if (CsmTechnique.hasTechnique(player)) {
                List<List<CompoundTag>> groups = CsmSpiritStorage.displayMetadataGroups(player);
                // The index must fall inside the group list, and an empty group has no record to
                // rename.
                if (slotIdx < 0 || slotIdx >= groups.size() || groups.get(slotIdx).isEmpty()) return;
                // Only the first record of the group is checked and renamed; its spirit_id is the
                // key used for storage.
                CompoundTag record = groups.get(slotIdx).get(0);
                if (!record.m_128471_("unique")) return;
                String stripped = newName.strip();
                if (stripped.equals(record.m_128461_("display_name"))) return;
                CsmSpiritStorage.mutate(player, record.m_128461_("spirit_id"),
                        tag -> tag.m_128359_("display_name", stripped));
                String id = record.m_128461_("spirit_id");
                CsmNativeTechnique.refreshSpiritLabel(player, id, stripped);
                new PacketCsmLabelUpdate(0, id, 0, "", stripped).send(player);
                return;
            }
            CompoundTag pd = player.getPersistentData();
            // slotIdx counts from zero while the keys count from one, so slot 0 reads
            // data_cursed_spirit_manipulation1.
            String key = "data_cursed_spirit_manipulation" + (slotIdx + 1);
            if (!pd.m_128441_(key)) return;
            // A zero value marks an empty slot, which is handled the same as a missing key.
            if (pd.m_128459_(key) == 0d) return;

            String stripped = newName.strip();
            if (stripped.equals(pd.m_128461_(key + "_name"))) return;
            String lowerStripped = stripped.toLowerCase(Locale.ROOT);
            // The scan covers at most 100 slots and stops at the first missing or zero slot. It
            // compares in Locale.ROOT lowercase and skips the slot being renamed, so changing
            // "rika" to "Rika" in the same slot is allowed, while another slot already named
            // "rika" blocks it.
            for (int n = 1; n <= 100; n++) {
                String k = "data_cursed_spirit_manipulation" + n;
                if (!pd.m_128441_(k) || pd.m_128459_(k) == 0d) break;
                if (n == slotIdx + 1) continue;
                String name = pd.m_128461_(k + "_name");
                if (name.toLowerCase(Locale.ROOT).equals(lowerStripped)) {
                    player.m_213846_(Component.m_237113_(
                            "§cA spirit named \"" + stripped + "\" already exists in your roster."));
                    return;
                }
            }

            // The name is stored only once the duplicate scan has passed.
            pd.m_128359_(key + "_name", stripped);
            // Remember when the player last edited the roster.
            pd.m_128356_("jslop_csm_player_edit_tick", player.m_9236_().m_46467_());

            // If there is no server or the dimension is not loaded, entity renaming is skipped,
            // but the stored name and the roster resend still happen.
            ServerLevel csmDim = player.m_20194_() == null ? null : player.m_20194_()
                    .m_129880_(ResourceKey.m_135785_(
                            Registries.f_256858_,
                            new ResourceLocation("jujutsucraft", "cursed_spirit_manipulation_dimension")));
            if (csmDim != null) {
                double yData = pd.m_128459_(key);
                List<Entity> found = new ArrayList<>();
                // Jujutsu's summon slot is encoded in the entity's Y coordinate.
                // Prefer that exact identity over names, which can be shared.
                for (Entity e : csmDim.m_8583_()) {
                    if (!e.m_6084_()) continue;
                    CompoundTag epd = e.getPersistentData();
                    // Only entities whose OWNER_UUID tag matches this player are considered.
                    if (!player.m_20149_().equals(epd.m_128461_("OWNER_UUID"))) continue;

                    // The 0.01 tolerance absorbs floating-point drift between the stored slot
                    // value and the entity's CSM_YDATA.
                    if (epd.m_128441_("CSM_YDATA") && Math.abs(epd.m_128459_("CSM_YDATA") - yData) < 0.01) {
                        found.add(e);
                    }
                }
                // Fallback when no entity is tagged: owned living entities inside a box built at
                // (0.5, yData, 0.5) and widened with m_82400_(2.0).
                if (found.isEmpty()) {
                    var pos = new Vec3(0.5, yData, 0.5);
                    var aabb = new AABB(pos, pos).m_82400_(2.0);
                    found = csmDim.m_6443_(Entity.class, aabb,
                            e -> e.m_6084_() && player.m_20149_().equals(e.getPersistentData().m_128461_("OWNER_UUID")));
                }
                // Each matched entity gets the new name as a component and in both the
                // CSM_SLOT_NAME and CSM_DISPLAY_NAME tags.
                for (Entity spirit : found) {
                    spirit.m_6593_(Component.m_237113_(stripped));
                    spirit.getPersistentData().m_128359_("CSM_SLOT_NAME", stripped);
                    spirit.getPersistentData().m_128359_("CSM_DISPLAY_NAME", stripped);
                }
            }
            CsmSync.sendRoster(player);
        });
        ctx.setPacketHandled(true);
    }
}
