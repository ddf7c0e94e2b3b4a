// Stand-in for the host (Forge): only what the mod calls.
package net.minecraftforge.common.util;

import com.mojang.authlib.GameProfile;
import java.util.HashMap;
import java.util.Map;
import net.minecraft.server.level.ServerLevel;

public class FakePlayerFactory {
    private static final Map<String, FakePlayer> PLAYERS = new HashMap<>();

    public static FakePlayer get(ServerLevel level, GameProfile username) {
        return PLAYERS.computeIfAbsent(level.m_46472_() + "|" + username.getId() + "|" + username.getName(), k -> new FakePlayer(level, username));
    }

    public static void unloadLevel(ServerLevel level) { PLAYERS.values().removeIf(p -> p.m_9236_() == level); }
}
