/*
 * Subscribes to Forge server tick events for the jujutsuslop mod. It keeps a static,
 * insertion-ordered map from UUID to Integer that lasts for the life of the class rather than in
 * world saves.
 */
package com.obsadex.jujutsuslop.domain;

import java.util.LinkedHashMap;
import java.util.Map;
import java.util.UUID;

import net.minecraft.server.MinecraftServer;
import net.minecraft.server.level.ServerLevel;
import net.minecraft.world.entity.Entity;
import net.minecraftforge.event.TickEvent;
import net.minecraftforge.eventbus.api.SubscribeEvent;
import net.minecraftforge.fml.common.Mod;

@Mod.EventBusSubscriber(modid = "jujutsuslop")
public final class SukunaDomainTestController {

    private static final Map<UUID, Integer> JOBS = new LinkedHashMap<>();

    private SukunaDomainTestController() {
    }

    public static void start(Entity sukuna) {
    }

    @SubscribeEvent
    public static void tick(TickEvent.ServerTickEvent event) {
    }

    /**
     * Walks the server's levels in order and returns the first entity found with this UUID, or
     * null when no loaded level has it.
     */
    private static Entity find(MinecraftServer server, UUID id) {
        for (ServerLevel level : server.m_129785_()) {
            Entity entity = level.m_8791_(id);
            if (entity != null) {
                return entity;
            }
        }
        return null;
    }
}
