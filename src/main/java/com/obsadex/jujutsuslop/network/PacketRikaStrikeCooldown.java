/*
 * Pushes the cooldown end value for one numbered selection to the client, where
 * RikaStrikeRules.clientCooldown stores it on the work queue. select travels through the
 * m_130130_/m_130242_ pair and until as a full long.
 */
package com.obsadex.jujutsuslop.network;

import com.obsadex.jujutsuslop.rika.RikaStrikeRules;

import java.util.function.Supplier;

import net.minecraft.network.FriendlyByteBuf;
import net.minecraftforge.network.NetworkEvent;

/**
 * S2C that passes a selected ability's cooldown end time to the client.
 */
public class PacketRikaStrikeCooldown {

    public final int select;
    public final long until;

    public PacketRikaStrikeCooldown(int select, long until) {
        this.select = select;
        this.until = until;
    }

    public PacketRikaStrikeCooldown(FriendlyByteBuf buf) {
        this.select = buf.m_130242_();
        this.until = buf.readLong();
    }

    public void encode(FriendlyByteBuf buf) {
        buf.m_130130_(select);
        buf.writeLong(until);
    }

    public void handle(Supplier<NetworkEvent.Context> ctx) {
        NetworkEvent.Context c = ctx.get();
        // Unlike the other Rika packets, this one calls RikaStrikeRules directly with no
        // DistExecutor guard, so it runs on whichever side handles the packet.
        c.enqueueWork(() -> RikaStrikeRules.clientCooldown(select, until));
        c.setPacketHandled(true);
    }
}
