package com.obsadex.jujutsuslop.network;

import com.obsadex.jujutsuslop.AdvTechPoints;
import com.obsadex.jujutsuslop.csm.CsmMeta;

import java.util.function.Supplier;

import net.minecraft.network.FriendlyByteBuf;
import net.minecraft.server.level.ServerPlayer;
import net.minecraftforge.network.NetworkEvent;

/**
 * C→S: spends AdvTech points on a Rika upgrade. Only honoured while a Rika
 * instance is deployed or stored.
 */
public class PacketQocPurchase {

    /** 0 = permanent extractions (15 points), 1 = CD level, 2 = CE level */
    private final byte type;

    /**
     * Any byte other than 0, 1 or 2 matches no switch case and is silently ignored.
     */
    public PacketQocPurchase(byte type) { this.type = type; }

    public void encode(FriendlyByteBuf buf) { buf.writeByte(type); }
    public static PacketQocPurchase decode(FriendlyByteBuf buf) {
        return new PacketQocPurchase(buf.readByte());
    }

    public void handle(Supplier<NetworkEvent.Context> ctxSupplier) {
        NetworkEvent.Context ctx = ctxSupplier.get();
        // The sender is read inside the queued task. A null sender ends it without any effect.
        ctx.enqueueWork(() -> {
            ServerPlayer player = ctx.getSender();
            if (player == null) return;
            // Only allowed if a Rika instance actually exists
            if (!CsmMeta.isRikaDeployed(player) && !CsmMeta.hasRikaStored(player)) return;
            switch (type) {
                // Type 0 charges 15 points, and the tag name is passed to trySpend.
                case 0 -> AdvTechPoints.trySpend(player, 15, "jslop_qoc_perm_extractions");
                case 1 -> AdvTechPoints.tryIncrementCdLevel(player);
                case 2 -> AdvTechPoints.tryIncrementCeLevel(player);
            }
        });
        ctx.setPacketHandled(true);
    }
}
