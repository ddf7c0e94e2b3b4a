package com.obsadex.jujutsuslop.network;

import com.obsadex.jujutsuslop.PointExchange;
import launcher.Launcher;
import org.junit.jupiter.api.Test;

import static org.junit.jupiter.api.Assertions.*;

class ModNetworkTest {
    static final Launcher game = Launcher.boot();

    // Issue 7: a client-to-server packet sent through ModNetwork.CHANNEL reaches its server handler, which applies the 2:1 exchange or refuses an unaffordable one.
    @Test
    void clientPacketReachesServerHandler() {
        game.player.getPersistentData().m_128347_("advtech_points_available", 10);
        long rct = PointExchange.balance(game.player, PointExchange.RCT);
        ModNetwork.CHANNEL.sendToServer(new PacketPointExchange(PointExchange.AJP, PointExchange.RCT, 3, 1));
        game.run("tick 1");
        assertEquals(4, PointExchange.balance(game.player, PointExchange.AJP));
        assertEquals(rct + 3, PointExchange.balance(game.player, PointExchange.RCT));
        ModNetwork.CHANNEL.sendToServer(new PacketPointExchange(PointExchange.AJP, PointExchange.RCT, 3, 2));
        game.run("tick 1");
        assertEquals(4, PointExchange.balance(game.player, PointExchange.AJP));
        assertEquals(rct + 3, PointExchange.balance(game.player, PointExchange.RCT));
    }
}
