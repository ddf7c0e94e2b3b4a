/*
 * Carries a fixed set of Black Flash values: five ints, two flags and a long. On receipt, the
 * values are written into BlackFlashPoints through setClientData on the queued work. decode and
 * encode share one field order, and the handler passes the values to setClientData in that same
 * order.
 */
package com.obsadex.jujutsuslop.network;

import com.obsadex.jujutsuslop.BlackFlashPoints;

import java.util.function.Supplier;

import net.minecraft.network.FriendlyByteBuf;
import net.minecraftforge.network.NetworkEvent;

/**
 * Server → Client: Sync Black Flash data (exp, tiers, at-will state) to client.
 */
public class PacketSyncBlackFlashData {

    private final int exp;
    private final int chanceTier;
    private final int fatigueTier;
    private final int energyTier;
    private final int brainTier;
    private final boolean atWillUnlocked;
    private final boolean atWillCharged;
    /**
     * Kept as a long and moved with writeLong and readLong, so it travels at its full 64-bit
     * width.
     */
    private final long atWillCooldownEnd;

    public PacketSyncBlackFlashData(int exp, int chanceTier, int fatigueTier, int energyTier, int brainTier, boolean atWillUnlocked, boolean atWillCharged, long atWillCooldownEnd) {
        this.exp = exp;
        this.chanceTier = chanceTier;
        this.fatigueTier = fatigueTier;
        this.energyTier = energyTier;
        this.brainTier = brainTier;
        this.atWillUnlocked = atWillUnlocked;
        this.atWillCharged = atWillCharged;
        this.atWillCooldownEnd = atWillCooldownEnd;
    }

    public static PacketSyncBlackFlashData decode(FriendlyByteBuf buf) {
        // Java evaluates arguments left to right, so the reads line up with the constructor
        // parameters in order. exp comes first, then the four tiers, then the two at-will flags,
        // and finally the cooldown end.
        return new PacketSyncBlackFlashData(buf.readInt(), buf.readInt(), buf.readInt(), buf.readInt(), buf.readInt(), buf.readBoolean(), buf.readBoolean(), buf.readLong());
    }

    public void encode(FriendlyByteBuf buf) {
        buf.writeInt(exp);
        buf.writeInt(chanceTier);
        buf.writeInt(fatigueTier);
        buf.writeInt(energyTier);
        buf.writeInt(brainTier);
        buf.writeBoolean(atWillUnlocked);
        buf.writeBoolean(atWillCharged);
        buf.writeLong(atWillCooldownEnd);
    }

    public void handle(Supplier<NetworkEvent.Context> ctx) {
        ctx.get().enqueueWork(() -> {
            BlackFlashPoints.setClientData(exp, chanceTier, fatigueTier, energyTier, brainTier, atWillUnlocked, atWillCharged, atWillCooldownEnd);
        });
        ctx.get().setPacketHandled(true);
    }
}
