/*
 * Carries a Rika contract update from server to client as a kind byte followed by three ints, and
 * hands the decoded packet to RikaContractClient.receive on the client's work queue. encode and
 * the buffer-reading constructor must keep the same field order: kind, remaining, duration, then
 * recovery.
 */
package com.obsadex.jujutsuslop.network;

import com.obsadex.jujutsuslop.client.rika.RikaContractClient;

import java.util.function.Supplier;

import net.minecraft.network.FriendlyByteBuf;
import net.minecraftforge.api.distmarker.Dist;
import net.minecraftforge.fml.DistExecutor;
import net.minecraftforge.network.NetworkEvent;

/**
 * Rika contract state S2C: START, SYNC, SEVER or END, with the remaining time,
 * duration and recovery handed to the client.
 */
public class PacketRikaContract {

    /**
     * Kind codes travel as a single byte, and neither constructor checks them, so any other value
     * reaches the receiver unchanged.
     */
    public static final byte START = 0;
    public static final byte SYNC = 1;
    public static final byte SEVER = 2;
    public static final byte END = 3;

    public final byte kind;
    public final int remaining;
    public final int duration;
    public final int recovery;

    public PacketRikaContract(byte kind, int remaining, int duration, int recovery) {
        this.kind = kind;
        this.remaining = remaining;
        this.duration = duration;
        this.recovery = recovery;
    }

    /**
     * Reads the three ints with m_130242_, the partner of the m_130130_ calls in encode; changing
     * one side without the other misaligns every field after it.
     */
    public PacketRikaContract(FriendlyByteBuf buf) {
        this.kind = buf.readByte();
        this.remaining = buf.m_130242_();
        this.duration = buf.m_130242_();
        this.recovery = buf.m_130242_();
    }

    public void encode(FriendlyByteBuf buf) {
        buf.writeByte(kind);
        buf.m_130130_(remaining);
        buf.m_130130_(duration);
        buf.m_130130_(recovery);
    }

    public void handle(Supplier<NetworkEvent.Context> ctx) {
        NetworkEvent.Context c = ctx.get();
        // DistExecutor runs the receiver only on the client dist, and the nested supplier keeps
        // RikaContractClient from being referenced elsewhere; the queued work runs on the main
        // thread, not the network thread.
        c.enqueueWork(() -> DistExecutor.unsafeRunWhenOn(Dist.CLIENT,
                () -> () -> RikaContractClient.receive(this)));
        c.setPacketHandled(true);
    }
}
