/*
 * Builds a client-side snapshot of a player's copied techniques and sends it to that player. from
 * turns each compound in the list from YutaTechniqueRegistry into a ClientYutaTechniqueCache.Entry
 * and adds the selected domain index. encode and decode carry a count, then the fields of each
 * entry, then the index. handle replaces the client cache through ClientYutaTechniqueCache.update
 * on the main thread.
 */
package com.obsadex.jujutsuslop.network;

import com.obsadex.jujutsuslop.ClientYutaTechniqueCache;
import com.obsadex.jujutsuslop.CopyTechniqueData;
import com.obsadex.jujutsuslop.YutaTechniqueRegistry;

import java.util.ArrayList;
import java.util.List;
import java.util.function.Supplier;

import net.minecraft.nbt.CompoundTag;
import net.minecraft.nbt.ListTag;
import net.minecraft.network.FriendlyByteBuf;
import net.minecraft.server.level.ServerPlayer;
import net.minecraftforge.network.NetworkEvent;
import net.minecraftforge.network.PacketDistributor;

/**
 * S→C: the server's copied technique list and the selected domain index.
 */
public class PacketSyncYutaTechniques {

    /**
     * Entries keep the order of the server's list, so positions seen on the client follow the
     * registry's order.
     */
    private final List<ClientYutaTechniqueCache.Entry> entries;
    private final int domainIdx;

    public PacketSyncYutaTechniques(List<ClientYutaTechniqueCache.Entry> entries, int domainIdx) {
        this.entries = entries;
        this.domainIdx = domainIdx;
    }

    public static PacketSyncYutaTechniques from(ServerPlayer player) {
        ListTag list = YutaTechniqueRegistry.getList(player);
        List<ClientYutaTechniqueCache.Entry> entries = new ArrayList<>(list.size());
        for (int i = 0; i < list.size(); i++) {
            // Cooldown is computed by CopyTechniqueData.cooldownTicks with the player as input, so
            // the value sent is the one at send time; domain compatibility is likewise derived
            // from the tag rather than read as a plain key.
            CompoundTag t = list.m_128728_(i);
            entries.add(new ClientYutaTechniqueCache.Entry(
                    t.m_128459_("skill"),
                    CopyTechniqueData.cooldownTicks(t, player),
                    t.m_128461_("name"),
                    t.m_128459_("ce_cost"),
                    CopyTechniqueData.domainCompatible(t)));
        }
        return new PacketSyncYutaTechniques(entries, YutaTechniqueRegistry.getDomainIdx(player));
    }

    public static PacketSyncYutaTechniques decode(FriendlyByteBuf buf) {
        // Per entry the order is skill, cooldown, name, CE cost, domain flag, the same as encode
        // writes; the boolean is read inside the constructor call, after ceCost, which keeps that
        // order.
        int size = buf.m_130242_();
        List<ClientYutaTechniqueCache.Entry> entries = new ArrayList<>(size);
        for (int i = 0; i < size; i++) {
            double skill = buf.readDouble();
            double cooldownTicks = buf.readDouble();
            String name = buf.m_130277_();
            double ceCost = buf.readDouble();
            entries.add(new ClientYutaTechniqueCache.Entry(
                    skill, cooldownTicks, name, ceCost, buf.readBoolean()));
        }
        // The domain index follows all entries, so it can only be read after the loop has consumed
        // every entry.
        int domainIdx = buf.readInt();
        return new PacketSyncYutaTechniques(entries, domainIdx);
    }

    public void encode(FriendlyByteBuf buf) {
        buf.m_130130_(entries.size());
        for (ClientYutaTechniqueCache.Entry entry : entries) {
            buf.writeDouble(entry.skill());
            buf.writeDouble(entry.cooldownTicks());
            buf.m_130070_(entry.name());
            buf.writeDouble(entry.ceCost());
            buf.writeBoolean(entry.domainCompatible());
        }
        buf.writeInt(domainIdx);
    }

    public void handle(Supplier<NetworkEvent.Context> ctx) {
        ctx.get().enqueueWork(() -> ClientYutaTechniqueCache.update(entries, domainIdx));
        ctx.get().setPacketHandled(true);
    }

    /**
     * Builds the snapshot with from and sends it only to that player.
     */
    public static void sync(ServerPlayer player) {
        ModNetwork.CHANNEL.send(PacketDistributor.PLAYER.with(() -> player), from(player));
    }
}
