/*
 * Builds the command HUD's spirit id and reason for the owner's active summon; an empty id means
 * no summon is selected, and an empty reason means the spirit may cast.
 */
package com.obsadex.jujutsuslop.csm;

import java.util.UUID;

import net.minecraft.server.level.ServerLevel;
import net.minecraft.server.level.ServerPlayer;
import net.minecraft.world.entity.Entity;
import net.minecraft.world.entity.LivingEntity;

/** Compact command-HUD snapshot for the selected summon. */
public record CsmCommandStatus(String spiritId, String reason) {

  public static CsmCommandStatus forOwner(ServerPlayer owner) {
    String id = CsmMeta.getActiveUnique(owner);
    if (id.isEmpty()) return new CsmCommandStatus("", "");
    Entity entity = CsmDeploymentRegistry.resolveDeployed(owner, id);
    // Falls back to reading the id as a UUID and searching every level; an id that is not a UUID
    // leaves entity null and reports "Spirit unavailable".
    if (entity == null) {
      try {
        UUID uuid = UUID.fromString(id);
        for (ServerLevel level : owner.server.getAllLevels()) {
          entity = level.getEntity(uuid);
          if (entity != null) break;
        }
      } catch (IllegalArgumentException ignored) {
      }
    }
    if (!(entity instanceof LivingEntity living) || !entity.isAlive())
      return new CsmCommandStatus(id, "Spirit unavailable");
    return new CsmCommandStatus(id,
      CsmCastCooldowns.blockReason(owner, living));
  }
}
