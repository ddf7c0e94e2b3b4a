/*
 * Sends a list of ScannedAbility records as a count followed by seven fields per entry. On
 * receipt, the decoded list is handed to ClientAbilityCache.update on the queued work.
 */
package com.obsadex.jujutsuslop.network;

import com.obsadex.jujutsuslop.ClientAbilityCache;
import com.obsadex.jujutsuslop.ScannedAbility;

import java.util.ArrayList;
import java.util.List;
import java.util.function.Supplier;

import net.minecraft.network.FriendlyByteBuf;
import net.minecraftforge.network.NetworkEvent;

/**
 * Server -> Client: Oyuncunun kullanabildiği yetenek listesini gönder.
 */
public class PacketSyncAbilities {

    /**
     * Holds the same list object that was given to the constructor or built by decode, and encode
     * iterates it directly.
     */
    private final List<ScannedAbility> abilities;

    public PacketSyncAbilities(List<ScannedAbility> abilities) {
        this.abilities = abilities;
    }

    /**
     * Reads the fields in exactly the order encode writes them: ct, select, name, cost, then the
     * physical, passive and available flags. Reordering either side shifts the fields of every
     * entry that follows.
     */
    public static PacketSyncAbilities decode(FriendlyByteBuf buf) {
        int size = buf.m_130242_();
        // The list is presized from the count, so a count of zero gives an empty list and the loop
        // never runs.
        List<ScannedAbility> list = new ArrayList<>(size);
        for (int i = 0; i < size; i++) {
            int ct = buf.readInt();
            int select = buf.readInt();
            String name = buf.m_130277_();
            double cost = buf.readDouble();
            boolean physical = buf.readBoolean();
            boolean passive = buf.readBoolean();
            boolean available = buf.readBoolean();
            list.add(new ScannedAbility(ct, select, name, cost, physical, passive, available));
        }
        return new PacketSyncAbilities(list);
    }

    public void encode(FriendlyByteBuf buf) {
        buf.m_130130_(abilities.size());
        for (ScannedAbility a : abilities) {
            buf.writeInt(a.ct());
            buf.writeInt(a.select());
            buf.m_130070_(a.name());
            buf.writeDouble(a.cost());
            buf.writeBoolean(a.physical());
            buf.writeBoolean(a.passive());
            buf.writeBoolean(a.available());
        }
    }

    public void handle(Supplier<NetworkEvent.Context> ctx) {
        ctx.get().enqueueWork(() -> ClientAbilityCache.update(abilities));
        ctx.get().setPacketHandled(true);
    }
}
