/*
 * Runs on the server to consume one finger item from the player's main hand and raise a spirit's
 * finger count by one, up to 20. Technique holders update the spirit storage record, which must
 * carry the unique flag. Other players update the meta record, where having a record is the
 * requirement. Each refusal shows a short message, and success uses up the item and resends the
 * roster.
 */
package com.obsadex.jujutsuslop.network;

import com.obsadex.jujutsuslop.csm.CsmMeta;
import com.obsadex.jujutsuslop.csm.CsmSpiritStorage;
import com.obsadex.jujutsuslop.csm.CsmTechnique;

import java.util.function.Supplier;

import net.minecraft.nbt.CompoundTag;
import net.minecraft.network.FriendlyByteBuf;
import net.minecraft.network.chat.Component;
import net.minecraft.resources.ResourceLocation;
import net.minecraft.server.level.ServerPlayer;
import net.minecraft.world.item.Item;
import net.minecraft.world.item.ItemStack;
import net.minecraftforge.network.NetworkEvent;
import net.minecraftforge.registries.ForgeRegistries;

public final class PacketCsmFeedFinger {

    /**
     * Registry id of the item that must be held in the main hand.
     */
    private static final ResourceLocation FINGER_ID =
            new ResourceLocation("jujutsucraft", "sukuna_finger");

    private final String entityUuid;

    public PacketCsmFeedFinger(String entityUuid) {
        // Null becomes empty so encode always writes a string, and the handler rejects the empty
        // id.
        this.entityUuid = entityUuid == null ? "" : entityUuid;
    }

    public PacketCsmFeedFinger(FriendlyByteBuf buf) {
        // Reads at most 36 characters, the length of a canonical UUID string.
        this.entityUuid = buf.m_130136_(36);
    }

    public void encode(FriendlyByteBuf buf) {
        buf.m_130070_(entityUuid);
    }

    public void handle(Supplier<NetworkEvent.Context> ctxSupplier) {
        var ctx = ctxSupplier.get();
        ctx.enqueueWork(() -> {
            ServerPlayer player = ctx.getSender();
            if (player == null) return;
            if (entityUuid.isEmpty()) return;

            ItemStack held = player.m_21205_();
            Item fingerItem = ForgeRegistries.ITEMS.getValue(FINGER_ID);
            // Refused when the item is not registered, the hand is empty, or the hand holds some
            // other item.
            if (fingerItem == null || held.m_41619_() || held.m_41720_() != fingerItem) {
                player.m_5661_(Component.m_237113_(
                        "§cHold a Sukuna Finger to feed it to a spirit."), true);
                return;
            }

            if (CsmTechnique.hasTechnique(player)) {
                CompoundTag record = CsmSpiritStorage.get(player, entityUuid);
                if (record == null || !record.m_128471_("unique")) {
                    player.m_5661_(Component.m_237113_(
                            "§cThis spirit must be marked unique first."), true);
                    return;
                }
                int fingers = record.m_128451_("fingers");
                // At 19 one more finger is accepted, reaching 20; at 20 the request is refused.
                if (fingers >= 20) {
                    player.m_5661_(Component.m_237113_(
                            "§cThis spirit cannot receive any more fingers."), true);
                    return;
                }
                // The lambda writes the count read above plus one.
                CsmSpiritStorage.mutate(player, entityUuid, c -> c.m_128405_("fingers", fingers + 1));
                // The item is used up only after the record is updated.
                held.m_41774_(1);
                player.m_5661_(Component.m_237113_(
                        "§6The spirit pulses with new power..."), true);
                CsmSync.sendRoster(player);
                return;
            }

            var rec = CsmMeta.getRecord(player, entityUuid);
            if (rec == null) {
                player.m_5661_(Component.m_237113_(
                        "§cThis spirit must be marked unique first."), true);
                return;
            }
            // Uses the same cap of 20 as the storage path.
            if (rec.fingers >= 20) {
                player.m_5661_(Component.m_237113_(
                        "§cThis spirit cannot receive any more fingers."), true);
                return;
            }
            // The raised count is written back through setRecord.
            CsmMeta.setRecord(player, entityUuid, rec.withFingers(rec.fingers + 1));
            held.m_41774_(1);
            player.m_5661_(Component.m_237113_(
                    "§6The spirit pulses with new power..."), true);
            CsmSync.sendRoster(player);
        });
        ctx.setPacketHandled(true);
    }
}
