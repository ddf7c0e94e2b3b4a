package com.obsadex.jujutsuslop.network;

import com.obsadex.jujutsuslop.JslopGamerules;
import com.obsadex.jujutsuslop.OpenDomain;

import java.util.function.Supplier;

import net.minecraft.network.FriendlyByteBuf;
import net.minecraft.resources.ResourceLocation;
import net.minecraft.server.level.ServerPlayer;
import net.minecraftforge.network.NetworkEvent;
import net.minecraftforge.registries.ForgeRegistries;

/**
 * C2S packet — player pressed the Open Domain bind.
 */
public class PacketToggleOpenDomain {

    public PacketToggleOpenDomain() {}

    public PacketToggleOpenDomain(FriendlyByteBuf buf) {}

    public void encode(FriendlyByteBuf buf) {}

    /**
     * The handler does all its checks on the server thread and ignores the packet if any one
     * fails. It sends no feedback to the player.
     */
    public void handle(Supplier<NetworkEvent.Context> contextSupplier) {
        NetworkEvent.Context ctx = contextSupplier.get();
        ctx.enqueueWork(() -> {
            ServerPlayer player = ctx.getSender();
            if (player == null) return;

            // Nothing happens when the server gamerule disables Open Domain.
            if (!JslopGamerules.isEnabled(player, JslopGamerules.OPEN_DOMAIN)) return;

            // No Open Domain while a Domain Expansion is active.
            if (hasDomainExpansionEffect(player)) return;

            // Players with a restricted technique can't use Open Domain.
            if (PacketRequestUnlockOpenDomain.isRestrictedCT(player)) return;

            // The gamerule check comes first. After it come the domain-expansion check and the
            // restricted-technique check, and only when all three pass is OpenDomain.toggle
            // called.
            OpenDomain.toggle(player);
        });
        ctx.setPacketHandled(true);
    }

    // Looks for an active effect registered as jujutsucraft:domain_expansion.
    private boolean hasDomainExpansionEffect(ServerPlayer player) {
        // An effect whose registry key is null never matches, so unregistered effects do not block
        // Open Domain.
        return player.m_21220_().stream().anyMatch(effect -> {
            ResourceLocation key = ForgeRegistries.MOB_EFFECTS.getKey(effect.m_19544_());
            return key != null && key.toString().equals("jujutsucraft:domain_expansion");
        });
    }
}
