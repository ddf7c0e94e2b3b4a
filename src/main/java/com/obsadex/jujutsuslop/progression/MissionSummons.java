/*
 * Moves a player's owned summons out of the world into a saved list in their rank data, and spawns
 * them back near the player outside mission instances. recall sends Rika to her lifecycle and
 * despawns Ten Shadows shikigami through their technique. Other summons go through the shikigami
 * right-click procedure with sneaking forced on, and whatever survives is serialized and removed.
 * restore walks the list backwards so removals keep indices valid, and keeps entries that can't be
 * recreated, placed or added for a later attempt.
 */
package com.obsadex.jujutsuslop.progression;

import com.obsadex.jujutsuslop.TechniqueSwitches;
import com.obsadex.jujutsuslop.mixin.ProgressionServerAccess;
import com.obsadex.jujutsuslop.projection.ProjectionOwner;
import com.obsadex.jujutsuslop.rika.RikaLifecycle;

import net.mcreator.jujutsucraft.procedures.DieTenShadowsTechniqueProcedure;
import net.mcreator.jujutsucraft.procedures.ShikigamiRightClickedOnEntityProcedure;
import net.minecraft.core.registries.Registries;
import net.minecraft.nbt.CompoundTag;
import net.minecraft.nbt.ListTag;
import net.minecraft.resources.ResourceLocation;
import net.minecraft.server.level.ServerPlayer;
import net.minecraft.tags.TagKey;
import net.minecraft.world.entity.Entity;
import net.minecraft.world.entity.EntityType;
import net.minecraft.world.entity.LivingEntity;
import net.minecraft.world.entity.Mob;
import net.minecraft.world.entity.TamableAnimal;
import net.minecraft.world.entity.player.Player;
import net.minecraft.world.phys.Vec3;
import net.minecraftforge.registries.ForgeRegistries;

/** Recalls owned summons into saved data and restores them outside mission instances. */
public final class MissionSummons {
    private static final String SAVED = "returnSummons";
    private static final TagKey<EntityType<?>> SHADOWS = TagKey.m_203882_(Registries.f_256939_,
            new ResourceLocation("jujutsucraft", "ten_shadows_technique"));

    public static boolean owned(ServerPlayer player, Entity entity) {
        // Only living non-player summons outside contracts and domains count.
        if (!(entity instanceof LivingEntity) || entity instanceof Player || entity instanceof ProjectionOwner
                || !entity.m_6084_()
                || entity.getPersistentData().m_128403_("jslop_promotion_contract")
                || TechniqueSwitches.domainEntity(entity)) return false;
        CompoundTag data = entity.getPersistentData();
        // Ownership holds by any one of three checks: a matching OWNER_UUID string, an Owner UUID
        // tag, or a tame owner.
        return player.m_20149_().equals(data.m_128461_("OWNER_UUID"))
                || data.m_128403_("Owner") && player.m_20148_().equals(data.m_128342_("Owner"))
                || entity instanceof TamableAnimal tame && player.m_20148_().equals(tame.m_21805_());
    }

    public static void recall(ServerPlayer player, Entity entity) {
        // Rika is dismissed through her own lifecycle.
        if (RikaLifecycle.owned(player, entity)) {
            RikaLifecycle.dismiss(player, entity);
            return;
        }
        if (!owned(player, entity)) return;
        CompoundTag data = entity.getPersistentData();
        if (entity.m_6095_().m_204039_(SHADOWS)) {
            // Ten Shadows shikigami are despawned through the technique instead of being saved.
            if (data.m_128471_("Ambush")) { data.m_128379_("Ambush", false); data.m_128347_("Ambush_Number", 1); }
            data.m_128379_("Despawn", true);
            DieTenShadowsTechniqueProcedure.execute(player.m_9236_(), entity);
            entity.m_146870_();
            return;
        }
        // Sneaking is forced on only for the procedure call and restored in finally, even if the
        // procedure throws.
        boolean shifting = player.m_6144_();
        try {
            player.m_20260_(true);
            ShikigamiRightClickedOnEntityProcedure.execute(player.m_9236_(), entity, player);
        } finally {
            player.m_20260_(shifting);
        }
        // If the procedure already removed the entity, nothing is saved.
        if (entity.m_213877_()) return;
        CompoundTag saved = new CompoundTag();
        // When the normal save declines, the entity is written anyway and its type id is added
        // from the registry, so restore can recreate it.
        if (!entity.m_20223_(saved)) { entity.m_20240_(saved); saved.m_128359_("id",
                ForgeRegistries.ENTITY_TYPES.getKey(entity.m_6095_()).toString()); }
        // Passengers are not saved along with the summon.
        saved.m_128473_("Passengers");
        // The list is read as compound type 10, appended, and put back, which creates it when
        // absent.
        ListTag socket = RankProgression.data(player).m_128437_(SAVED, 10); socket.add(saved);
        RankProgression.data(player).m_128365_(SAVED, socket);
        // Persist the player's data before the live entity is removed.
        ((ProgressionServerAccess) player.f_8924_).jslop$playerStorage().m_78433_(player);
        // The summon dismounts and ejects its passengers before it is discarded.
        entity.m_8127_();
        entity.m_20153_(); entity.m_146870_();
    }

    public static void restore(ServerPlayer player) {
        // Dead players and players in an instance dimension get nothing back; their entries wait.
        if (!player.m_6084_() || MissionInstances.isInstance(player.m_9236_().m_46472_())) return;
        CompoundTag progress = RankProgression.data(player); ListTag socket = progress.m_128437_(SAVED, 10);
        for (int i = socket.size() - 1; i >= 0; i--) { CompoundTag data = socket.m_128728_(i);
            // Rika entries are dropped without spawning.
            if (data.m_128461_("id").equals("jujutsucraft:rika") || data.m_128461_("id").equals("jujutsucraft:rika_2")) { socket.remove(i); continue; }
            // A summon that is already in the level is not duplicated.
            if (data.m_128403_("UUID") && player.m_284548_().m_8791_(data.m_128342_("UUID")) != null) { socket.remove(i); continue; }
            // An entry whose type can't be created stays in the list.
            Entity entity = EntityType.m_20645_(data.m_6426_(), player.m_284548_(), created -> created);
            if (entity == null) continue;
            // Domain entities are dropped instead of restored.
            if (TechniqueSwitches.domainEntity(entity)) { socket.remove(i); entity.m_146870_(); continue; }
            boolean placed = false;
            search:
            // Try rings around the player, rising up to three blocks at each radius.
            for (int radius = 0; radius <= 8; radius += 2) for (int vertical = 0; vertical <= 3; vertical++)
                for (int side = 0; side < 8; side++) { double angle = side * Math.PI / 4;
                entity.m_7678_(player.m_20185_() + Math.cos(angle) * radius, player.m_20186_() + vertical,
                        player.m_20189_() + Math.sin(angle) * radius, entity.m_146908_(), entity.m_146909_());
                // A spot must lie inside the instance border and have no collision.
                if (MissionInstances.border(player.m_284548_(), entity.m_20183_()).m_61935_(entity.m_20191_())
                        && player.m_284548_().m_45756_(entity, entity.m_20191_())) { placed = true; break search; } }
            // An unplaced entity keeps its entry. Placed ones lose motion and fall distance and
            // their attack and hurt-by targets.
            if (!placed) continue; entity.m_20256_(Vec3.f_82478_); entity.f_19789_ = 0;
            if (entity instanceof Mob mob) { mob.m_6710_(null); mob.m_6703_(null); }
            // The entry is removed only when the level accepts the entity.
            if (player.m_284548_().m_7967_(entity)) socket.remove(i);
        }
        // The key is deleted once the list is empty.
        if (socket.isEmpty()) progress.m_128473_(SAVED); else progress.m_128365_(SAVED, socket);
    }
}
