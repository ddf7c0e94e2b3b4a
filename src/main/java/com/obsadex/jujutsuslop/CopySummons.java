/*
 * Spawns the summon stored in a saved entry next to a server player, then clears the player's
 * technique state. It looks up the entity type named in the entry, creates the entity in the
 * player's level, and places it ahead of the player. It may override the entity's health, copies
 * the player's skill values and owner UUID into its data, and adds it to the world.
 */
package com.obsadex.jujutsuslop;

import net.mcreator.jujutsucraft.init.JujutsucraftModMobEffects;
import net.mcreator.jujutsucraft.procedures.SetRangedAmmoProcedure;
import net.minecraft.nbt.CompoundTag;
import net.minecraft.resources.ResourceLocation;
import net.minecraft.server.level.ServerPlayer;
import net.minecraft.world.entity.Entity;
import net.minecraft.world.entity.EntityType;
import net.minecraft.world.entity.LivingEntity;
import net.minecraft.world.entity.ai.attributes.Attributes;
import net.minecraft.world.phys.Vec3;
import net.minecraftforge.registries.ForgeRegistries;

public final class CopySummons {
    public static void finish(ServerPlayer player, CompoundTag entry) {
        String shikigamiName = entry.m_128461_("shikigami_name");
        // An empty name returns here, so the technique state reset at the end does not run.
        if (shikigamiName.isEmpty()) {
            return;
        }

        ResourceLocation entityId = ResourceLocation.m_135820_(shikigamiName);
        // An unparsable id or unregistered type leaves the entity null, which skips spawning but
        // still resets state.
        EntityType<?> entityType = entityId == null ? null : ForgeRegistries.ENTITY_TYPES.getValue(entityId);
        Entity entity = entityType == null ? null : entityType.m_20615_(player.m_284548_());
        if (entity != null) {
            // Spawn two blocks ahead of the player's eyes, facing the same way.
            Vec3 spawnPos = player.m_146892_().m_82549_(player.m_20154_().m_82490_(2.0D));
            entity.m_7678_(spawnPos.f_82479_, spawnPos.f_82480_, spawnPos.f_82481_, player.m_146908_(), player.m_146909_());
            if (entity instanceof LivingEntity living) {
                double summonHp = entry.m_128459_("shikigami_hp");
                // Only a finite, positive stored health replaces the type's default; a stored 0 or
                // NaN keeps the default.
                if (Double.isFinite(summonHp) && summonHp > 0.0D) {
                    // Entities without a max-health attribute instance keep their own health.
                    if (living.m_21051_(Attributes.f_22276_) != null) {
                        living.m_21051_(Attributes.f_22276_).m_22100_(summonHp);
                        living.m_21153_((float) summonHp);
                    }
                }
            }
            SetRangedAmmoProcedure.execute(player, entity);
            // Values are copied before the entity is added to the world, so it enters already
            // carrying them.
            entity.getPersistentData().m_128347_("skill", player.getPersistentData().m_128459_("skill"));
            entity.getPersistentData().m_128347_("COOLDOWN_TICKS", player.getPersistentData().m_128459_("COOLDOWN_TICKS"));
            entity.getPersistentData().m_128347_("effect", entry.m_128459_("effect"));
            entity.getPersistentData().m_128359_("OWNER_UUID", player.m_20149_());
            player.m_284548_().m_7967_(entity);
        }

        // Reset the player's technique state whether or not a summon was spawned.
        player.getPersistentData().m_128347_("skill", 0.0D);
        player.getPersistentData().m_128379_("PRESS_Z", false);
        player.getPersistentData().m_128379_("jslop_yuta_keybind_active", false);
        player.m_21195_(JujutsucraftModMobEffects.CURSED_TECHNIQUE.get());
    }

    private CopySummons() {
    }
}
