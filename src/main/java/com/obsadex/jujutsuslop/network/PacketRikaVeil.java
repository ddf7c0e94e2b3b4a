/*
 * Tells the client to play an emerge or vanish veil effect on a Rika entity given by its id, with
 * a quick flag and a delay. The kind byte, id, flag and delay are written and read in that order,
 * and RikaVeilFx.receive gets the packet on the client work queue.
 */
package com.obsadex.jujutsuslop.network;

import com.obsadex.jujutsuslop.client.rika.RikaVeilFx;

import java.util.function.Supplier;

import net.minecraft.network.FriendlyByteBuf;
import net.minecraftforge.api.distmarker.Dist;
import net.minecraftforge.fml.DistExecutor;
import net.minecraftforge.network.NetworkEvent;

/**
 * Veil FX S2C: EMERGE or VANISH for a Rika entity, with a quick flag and a delay.
 */
public class PacketRikaVeil {

    /**
     * Only these two codes are defined; the byte is not checked on read, so other values pass
     * straight to the client handler.
     */
    public static final byte EMERGE = 0;
    public static final byte VANISH = 1;

    public final byte kind;
    public final int rikaId;
    public final boolean quick;
    public final int delay;

    public PacketRikaVeil(byte kind, int rikaId, boolean quick, int delay) {
        this.kind = kind;
        this.rikaId = rikaId;
        this.quick = quick;
        this.delay = delay;
    }

    public PacketRikaVeil(FriendlyByteBuf buf) {
        this.kind = buf.readByte();
        this.rikaId = buf.m_130242_();
        this.quick = buf.readBoolean();
        this.delay = buf.m_130242_();
    }

    public void encode(FriendlyByteBuf buf) {
        buf.writeByte(kind);
        buf.m_130130_(rikaId);
        buf.writeBoolean(quick);
        buf.m_130130_(delay);
    }

    public void handle(Supplier<NetworkEvent.Context> ctx) {
        NetworkEvent.Context c = ctx.get();
        // The nested supplier keeps RikaVeilFx from being referenced outside the client dist.
        c.enqueueWork(() -> DistExecutor.unsafeRunWhenOn(Dist.CLIENT,
                () -> () -> RikaVeilFx.receive(this)));
        c.setPacketHandled(true);
    }
}
