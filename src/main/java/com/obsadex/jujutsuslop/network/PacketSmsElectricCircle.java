/*
 * Server-to-client message that spawns an electric circle effect at a position on the receiving
 * client. The coordinates are written and read as doubles in x, y, z order, and handleClient runs
 * from the queued work on the client's main thread.
 */
package com.obsadex.jujutsuslop.network;

import com.obsadex.jujutsuslop.SmsElectricField;

import java.util.function.Supplier;

import net.minecraft.client.Minecraft;
import net.minecraft.network.FriendlyByteBuf;
import net.minecraftforge.api.distmarker.Dist;
import net.minecraftforge.api.distmarker.OnlyIn;
import net.minecraftforge.fml.DistExecutor;
import net.minecraftforge.network.NetworkEvent;

public class PacketSmsElectricCircle {

    private final double x, y, z;

    public PacketSmsElectricCircle(double x, double y, double z) {
        this.x = x;
        this.y = y;
        this.z = z;
    }

    public PacketSmsElectricCircle(FriendlyByteBuf buf) {
        this(buf.readDouble(), buf.readDouble(), buf.readDouble());
    }

    public void encode(FriendlyByteBuf buf) {
        buf.writeDouble(x);
        buf.writeDouble(y);
        buf.writeDouble(z);
    }

    public static void handle(PacketSmsElectricCircle msg, Supplier<NetworkEvent.Context> ctx) {
        // msg::handleClient binds the received instance so its coordinates travel with the call.
        // On a dedicated server nothing runs.
        ctx.get().enqueueWork(() -> DistExecutor.unsafeRunWhenOn(Dist.CLIENT, () -> msg::handleClient));
        ctx.get().setPacketHandled(true);
    }

    @OnlyIn(Dist.CLIENT)
    private void handleClient() {
        Minecraft mc = Minecraft.m_91087_();
        // Nothing spawns while mc.f_91073_ is null, since spawnEffect is handed that value.
        if (mc.f_91073_ != null) SmsElectricField.spawnEffect(mc.f_91073_, x, y, z);
    }
}
