/*
 * Registered on the Forge event bus for server tick events, with an insertion-ordered map from
 * UUID to integer. The lookup helper walks the server's levels in turn and returns the first
 * entity matching a UUID, or null when no level has it.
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
public final class DagonDomainTestController {
  private static final Map<UUID, Integer> JOBS = new LinkedHashMap<>();
  private DagonDomainTestController() {}

  public static void start(Entity dagon) {}

  @SubscribeEvent
  public static void tick(TickEvent.ServerTickEvent event) {}

  private static Entity find(MinecraftServer server, UUID id) {
    for (ServerLevel level : server.m_129785_()) { var entity = level.m_8791_(id); if (entity != null) return entity; }
    return null;
  }
}
