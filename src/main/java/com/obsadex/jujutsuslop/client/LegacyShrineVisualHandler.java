package com.obsadex.jujutsuslop.client;

import com.obsadex.jujutsuslop.network.PacketShrinePresence;

import java.util.List;

import net.minecraft.resources.ResourceLocation;

/** The name the presence packet calls; the areas are kept and drawn by {@link ShrineVisualHandler}. */
public final class LegacyShrineVisualHandler {
    public static void receivePresence(ResourceLocation dim, List<PacketShrinePresence.Area> next) {
        // The dimension and area list pass through unchanged.
        ShrineVisualHandler.receivePresence(dim, next);
    }

    private LegacyShrineVisualHandler() {}
}
