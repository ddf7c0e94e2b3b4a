package com.obsadex.jujutsuslop.client;

import com.obsadex.jujutsuslop.network.PacketShrineArrival;

/** The name the arrival packet calls; the shockwave is {@link ShrineSmokeRing}'s. */
public final class ShrineArrivalVisual {
    /**
     * Passes the packet through untouched.
     */
    public static void receive(PacketShrineArrival packet) { ShrineSmokeRing.receive(packet); }

    private ShrineArrivalVisual() {}
}
