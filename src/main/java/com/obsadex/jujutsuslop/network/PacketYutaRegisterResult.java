package com.obsadex.jujutsuslop.network;

import com.obsadex.jujutsuslop.gui.YutaTab;

import java.util.function.Supplier;

import net.minecraft.network.FriendlyByteBuf;
import net.minecraft.network.chat.Component;
import net.minecraftforge.api.distmarker.Dist;
import net.minecraftforge.fml.DistExecutor;
import net.minecraftforge.network.NetworkEvent;

/**
 * Server -> client: the result of a Yuta registration, shown as a notice on the Yuta GUI.
 * {@code ok} tells the GUI whether it succeeded.
 */
public class PacketYutaRegisterResult {

    public final Component message;
    public final boolean ok;

    public PacketYutaRegisterResult(Component message, boolean ok) {
        this.message = message;
        this.ok = ok;
    }

    public PacketYutaRegisterResult(FriendlyByteBuf buf) {
        // Read order must match encode: component first, then the flag.
        this.message = buf.m_130238_();
        this.ok = buf.readBoolean();
    }

    public void encode(FriendlyByteBuf buf) {
        buf.m_130083_(this.message);
        buf.writeBoolean(this.ok);
    }

    public void handle(Supplier<NetworkEvent.Context> ctx) {
        NetworkEvent.Context c = ctx.get();
        // The double lambda keeps YutaTab out of the class's bytecode path on a dedicated server;
        // it is only resolved when running on the client.
        c.enqueueWork(() -> DistExecutor.unsafeRunWhenOn(Dist.CLIENT, () -> () -> YutaTab.notice(this.message.getString(), this.ok)));
        c.setPacketHandled(true);
    }
}
