/*
 * Client request to unlock the Open Domain ability; the packet carries no payload. On the server
 * thread it does nothing when the sender is missing, the OPEN_DOMAIN gamerule is off, or
 * isRestrictedCT matches; otherwise OpenDomain.tryUnlock decides the outcome. isRestrictedCT is
 * public and static and reads technique ids from the JujutsucraftModVariables player capability
 * purely through reflection.
 */
package com.obsadex.jujutsuslop.network;

import com.obsadex.jujutsuslop.JslopGamerules;
import com.obsadex.jujutsuslop.OpenDomain;

import java.util.function.Supplier;

import net.minecraft.network.FriendlyByteBuf;
import net.minecraft.server.level.ServerPlayer;
import net.minecraftforge.network.NetworkEvent;

/**
 * C→S request to unlock the Open Domain ability.
 * Checks the gamerule and restricted CT, then forwards to OpenDomain.tryUnlock().
 */
public class PacketRequestUnlockOpenDomain {

    public PacketRequestUnlockOpenDomain() {}
    public PacketRequestUnlockOpenDomain(FriendlyByteBuf buf) {}
    public void encode(FriendlyByteBuf buf) {}

    public void handle(Supplier<NetworkEvent.Context> contextSupplier) {
        NetworkEvent.Context ctx = contextSupplier.get();
        ctx.enqueueWork(() -> {
            ServerPlayer player = ctx.getSender();
            if (player == null) return;
            if (!JslopGamerules.isEnabled(player, JslopGamerules.OPEN_DOMAIN)) return;
            if (isRestrictedCT(player)) return;
            OpenDomain.tryUnlock(player);
        });
        ctx.setPacketHandled(true);
    }

    /** True if the primary technique, or the active second technique, is a restricted CT id. */
    public static boolean isRestrictedCT(ServerPlayer player) {
        try {
            // The class, the capability field and each member field are looked up by name on every
            // call. If any is absent or of another type, the exception is caught and the check
            // answers false.
            Class<?> varsClass = Class.forName("net.mcreator.jujutsucraft.network.JujutsucraftModVariables");
            java.lang.reflect.Field capField = varsClass.getDeclaredField("PLAYER_VARIABLES_CAPABILITY");
            capField.setAccessible(true);
            @SuppressWarnings("unchecked")
            net.minecraftforge.common.capabilities.Capability<Object> cap =
                    (net.minecraftforge.common.capabilities.Capability<Object>) capField.get(null);
            // A player without the capability attached is treated as not restricted.
            Object vars = player.getCapability(cap, null).orElse(null);
            if (vars == null) return false;
            java.lang.reflect.Field ctField = vars.getClass().getDeclaredField("PlayerCurseTechnique");
            ctField.setAccessible(true);
            // The casts unbox, so the fields must hold a Double and a Boolean; anything else lands
            // in the catch and yields false.
            double ct = (double) ctField.get(vars);
            // The first technique matches on any of these four ids, and the same four are tested
            // for the second technique below.
            if (ct == 1 || ct == 18 || ct == 41 || ct == 51) return true;
            java.lang.reflect.Field ct2Field = vars.getClass().getDeclaredField("PlayerCurseTechnique2");
            ct2Field.setAccessible(true);
            double ct2 = (double) ct2Field.get(vars);
            java.lang.reflect.Field secondField = vars.getClass().getDeclaredField("SecondTechnique");
            secondField.setAccessible(true);
            boolean second = (boolean) secondField.get(vars);
            // PlayerCurseTechnique2 counts only while SecondTechnique is true; for example, ct2 of
            // 18 with SecondTechnique false returns false.
            return second && (ct2 == 1 || ct2 == 18 || ct2 == 41 || ct2 == 51);
        } catch (Exception e) {
            return false;
        }
    }
}
