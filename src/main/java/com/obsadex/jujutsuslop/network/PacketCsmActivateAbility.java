/*
 * Runs on the server when a client asks to use its current ability, with an optional target UUID
 * string as the only payload. If the player has an active spirit with discovered skills, the
 * handler resolves the deployed spirit and checks the selected skill against what that spirit's
 * entity type can do. It then aims the spirit at the target, or at a point ahead of the player's
 * view, and starts the cast through the paid cooldown and the command lifecycle. Otherwise the
 * request becomes an extraction. It draws from the Rika vault when Rika is deployed and permanent
 * extractions are enabled, or else from the one-time extract list, whose used entry is consumed.
 */
package com.obsadex.jujutsuslop.network;

import com.obsadex.jujutsuslop.TechniqueGate;
import com.obsadex.jujutsuslop.csm.CsmCastCooldowns;
import com.obsadex.jujutsuslop.csm.CsmCommandLifecycle;
import com.obsadex.jujutsuslop.csm.CsmControlSession;
import com.obsadex.jujutsuslop.csm.CsmDeploymentRegistry;
import com.obsadex.jujutsuslop.csm.CsmDiscoveryMigration;
import com.obsadex.jujutsuslop.csm.CsmMeta;
import com.obsadex.jujutsuslop.csm.CsmSkillDiscovery;
import com.obsadex.jujutsuslop.csm.CsmTechnique;

import java.util.ArrayList;
import java.util.List;
import java.util.UUID;
import java.util.function.Supplier;

import net.minecraft.commands.arguments.EntityAnchorArgument;
import net.minecraft.nbt.ListTag;
import net.minecraft.network.FriendlyByteBuf;
import net.minecraft.network.chat.Component;
import net.minecraft.resources.ResourceLocation;
import net.minecraft.server.level.ServerLevel;
import net.minecraft.server.level.ServerPlayer;
import net.minecraft.world.entity.Entity;
import net.minecraft.world.entity.LivingEntity;
import net.minecraft.world.entity.Mob;
import net.minecraft.world.phys.AABB;
import net.minecraft.world.phys.Vec3;
import net.minecraftforge.network.NetworkEvent;
import net.minecraftforge.network.PacketDistributor;
import net.minecraftforge.registries.ForgeRegistries;

public final class PacketCsmActivateAbility {

    /**
     * The target's UUID as text. Null or empty means no explicit target. The text is only parsed
     * when a spirit ability runs, and text that does not parse is treated as no target.
     */
    private final String targetEntityUuid;

    public PacketCsmActivateAbility(String targetEntityUuid) {
        this.targetEntityUuid = targetEntityUuid;
    }

    public PacketCsmActivateAbility(FriendlyByteBuf buf) {
        this.targetEntityUuid = buf.m_130277_();
    }

    public void encode(FriendlyByteBuf buf) {
        // Null is written as an empty string so the decoding side always has a string to read, and
        // the handler treats empty the same as null.
        buf.m_130070_(targetEntityUuid == null ? "" : targetEntityUuid);
    }

    public void handle(Supplier<NetworkEvent.Context> ctxSupplier) {
        var ctx = ctxSupplier.get();
        // Queued so the entity and player-data work runs on the server thread rather than the
        // network thread.
        ctx.enqueueWork(() -> {
            ServerPlayer player = ctx.getSender();
            if (player == null) return;
            if (!(player.m_9236_() instanceof ServerLevel serverLevel)) return;
            if (TechniqueGate.refuse(player)) return;

            // An empty active id means no spirit is selected, so control goes straight to
            // extraction.
            String activeUuid = CsmMeta.getActiveUnique(player);
            if (!activeUuid.isEmpty()) {
                String control = activeUuid;
                // With the technique, the control session's active record replaces the meta id. If
                // the session's selected spirit already carries runtime skills, the ability path
                // is taken without consulting the stored record.
                if (CsmTechnique.hasTechnique(player)) {
                    control = CsmControlSession.activeRecord(player);
                    Entity selected = CsmControlSession.activeSpirit(player);
                    if (selected != null && !runtimeSkills(selected).isEmpty()) {
                        handleSpiritAbility(player, serverLevel, control);
                        return;
                    }
                }
                // Otherwise the stored record decides. If it has discovered skills the spirit
                // ability runs; a missing record or an empty list falls through to extraction.
                var activeRecord = CsmMeta.getRecord(player, control);
                if (activeRecord != null && !activeRecord.discoveredSkills.isEmpty()) {
                    handleSpiritAbility(player, serverLevel, control);
                    return;
                }
            }
            handleUzumakiExtract(player, serverLevel);
        });
        ctx.setPacketHandled(true);
    }

    /**
     * Skills and the selected index come from the spirit's runtime tag list and the control
     * session when the player has the technique. Otherwise they come from the stored record and
     * the player's global selection. Every failed check returns silently, except the domain check,
     * which tells the player.
     */
    private void handleSpiritAbility(ServerPlayer player, ServerLevel serverLevel, String activeUuid) {
        Entity entity = resolveDeployedSpirit(player, serverLevel, activeUuid);
        if (entity == null) return;
        if (!(entity.m_9236_() instanceof ServerLevel spiritLevel)) return;

        var rec = CsmMeta.getRecord(player, activeUuid);
        var skills = CsmTechnique.hasTechnique(player)
                ? runtimeSkills(entity)
                : rec == null ? List.<Integer>of() : rec.discoveredSkills;
        if (skills.isEmpty()) return;

        int abilityIdx = CsmTechnique.hasTechnique(player)
                ? CsmControlSession.selectedAbility(player, activeUuid)
                : CsmMeta.getSelectedAbility(player);
        // An out-of-range index aborts instead of clamping; for example, index 3 with three skills
        // does nothing.
        if (abilityIdx < 0 || abilityIdx >= skills.size()) return;

        int skillId = skills.get(abilityIdx);
        // Ids of zero or below act as empty slots.
        if (skillId <= 0) return;

        // Any id whose last two decimal digits are 21 is refused with a message. For example, 321
        // % 100 == 21 is refused, while 320 is not.
        if (skillId % 100 == 21) {
            player.m_5661_(Component.m_237113_("This spirit domain cannot be issued as a direct command."), true);
            return;
        }

        if (!(entity instanceof LivingEntity livingEntity)) return;
        // Readiness is checked before the spirit is retargeted or turned, so a spirit on cooldown
        // is left untouched.
        if (!CsmCastCooldowns.ready(player, livingEntity, skillId)) return;
        ResourceLocation entityTypeId = ForgeRegistries.ENTITY_TYPES.getKey(entity.m_6095_());
        String entityTypeStr = entityTypeId != null ? entityTypeId.toString() : "";

        // The skill must also be one that discovery lists for the spirit's entity type. A skill
        // stored for a type that lacks it does nothing.
        var knownSkills = CsmSkillDiscovery.discoverSkills(entityTypeId);
        boolean knows = knownSkills.stream().anyMatch(s -> s.skillId() == skillId);
        if (!knows) return;

        Vec3 targetPos = null;
        if (targetEntityUuid != null && !targetEntityUuid.isEmpty()) {
            // UUID.fromString throws IllegalArgumentException on malformed text. The exception is
            // swallowed, so aiming falls back to the player's view.
            try {
                UUID targetUuid = UUID.fromString(targetEntityUuid);
                var resolvedTarget = spiritLevel.m_8791_(targetUuid);
                // A living target in the spirit's level becomes the spirit's target and is
                // recorded under TARGET_UUID in its persistent data. The target's eye position
                // becomes the aim point, and mobs also receive it as their attack target.
                if (resolvedTarget instanceof LivingEntity targetLiving && entity instanceof LivingEntity spiritLiving) {
                    spiritLiving.m_6703_(targetLiving);
                    entity.getPersistentData().m_128359_("TARGET_UUID", targetEntityUuid);
                    targetPos = targetLiving.m_146892_();
                    if (entity instanceof Mob mob) mob.m_6710_(targetLiving);
                }
            } catch (IllegalArgumentException ignored) {}
        }
        if (targetPos == null) {
            // Without a target, the aim point is 64 blocks along the player's look vector from the
            // player's eyes.
            targetPos = player.m_146892_().m_82549_(player.m_20154_().m_82490_(64.0));
        }
        entity.m_7618_(EntityAnchorArgument.Anchor.EYES, targetPos);
        // A negative result from startPaid stops here, so the command lifecycle and the cooldown
        // update only follow a started cast.
        int ticks = CsmCastCooldowns.startPaid(player, livingEntity, skillId, entityTypeStr, false);
        if (ticks < 0) return;
        CsmCommandLifecycle.begin(entity);
        CsmCastCooldowns.update(player);
    }

    /**
     * The vault path returns false only when permanent extractions are off. Only in that case, or
     * when Rika is not deployed, are one-time extracts tried.
     */
    private void handleUzumakiExtract(ServerPlayer player, ServerLevel serverLevel) {
        if (CsmMeta.isRikaDeployed(player)) {
            if (!handleRikaVaultExtract(player, serverLevel)) {
                handleOneTimeExtract(player, serverLevel);
            }
        } else {
            handleOneTimeExtract(player, serverLevel);
        }
    }

    /**
     * Returns true whenever the vault path owns the request, even when nothing was cast. An empty
     * vault, a blocked technique, a cooldown, an unready skill or a failed payment therefore never
     * falls through to one-time extracts. Unlike the one-time path, the used technique stays in
     * the vault.
     */
    private boolean handleRikaVaultExtract(ServerPlayer player, ServerLevel serverLevel) {
        var pd = player.getPersistentData();
        if (!pd.m_128471_("jslop_qoc_perm_extractions")) return false;
        var vault = CsmMeta.getRikaTechniques(player);
        if (vault.isEmpty()) return true;
        if (isUnstable(player)) return true;
        if (CsmMeta.isOnCooldown(player, CsmCastCooldowns.now(player))) return true;

        int selIdx = CsmMeta.getSelectedUzumaki(player);
        // An out-of-range selection uses the first entry; for example, selection 5 with two
        // entries uses index 0.
        if (selIdx < 0 || selIdx >= vault.size()) selIdx = 0;
        var tech = vault.get(selIdx);

        // If the entry cannot be extracted, nothing happens, but the request still counts as
        // handled.
        if (CsmSkillDiscovery.canExtract(tech.entityType, tech.skillId)) {
            if (!CsmCastCooldowns.ready(player, player, tech.skillId)) return true;
            int ticks = CsmCastCooldowns.startPaid(player, player, tech.skillId, tech.entityType, true);
            if (ticks < 0) return true;
            startClientExtract(player, tech.skillId, ticks);
            CsmCastCooldowns.update(player);
            CsmSync.send(player);
        }
        return true;
    }

    /**
     * Follows the same checks and selection fallback as the vault path. The extract's group is
     * removed only after startPaid succeeds, so a failed payment keeps the extract, and a started
     * one can be used only once.
     */
    private void handleOneTimeExtract(ServerPlayer player, ServerLevel serverLevel) {
        var extracts = CsmMeta.getExtracts(player);
        if (extracts.isEmpty()) return;
        if (isUnstable(player)) return;
        if (CsmMeta.isOnCooldown(player, CsmCastCooldowns.now(player))) return;

        int selIdx = CsmMeta.getSelectedUzumaki(player);
        if (selIdx < 0 || selIdx >= extracts.size()) selIdx = 0;
        var ext = extracts.get(selIdx);

        if (CsmSkillDiscovery.canExtract(ext.entityType, ext.skillId)) {
            if (!CsmCastCooldowns.ready(player, player, ext.skillId)) return;
            int ticks = CsmCastCooldowns.startPaid(player, player, ext.skillId, ext.entityType, true);
            if (ticks < 0) return;
            startClientExtract(player, ext.skillId, ticks);
            CsmMeta.removeGroup(player, ext.groupId);
            CsmCastCooldowns.update(player);
            CsmSync.send(player);
        }
    }

    /**
     * The blocked state of the technique gate, which is checked separately from the refuse check
     * at the start of handling.
     */
    private static boolean isUnstable(ServerPlayer player) {
        return TechniqueGate.blocked(player);
    }
    /**
     * Sends the skill and the tick count returned by startPaid to this player's client only.
     */
    private static void startClientExtract(ServerPlayer player, int skillId, int ticks) {
        ModNetwork.CHANNEL.send(PacketDistributor.PLAYER.with(() -> player),
                new PacketStartCsmExtractClient(skillId, ticks));
    }

    /**
     * With the technique, the deployment registry is asked first. Next the id is looked up
     * directly and accepted only if that entity is alive, flagged CursedSpirit or CSM_DEPLOYED,
     * and owned through OWNER_UUID. Failing both, the area search below picks a spirit and makes
     * it the active id, or clears the active id and returns null.
     */
    private static Entity resolveDeployedSpirit(ServerPlayer player, ServerLevel level, String fallbackUuid) {
        if (CsmTechnique.hasTechnique(player)) {
            Entity ce = CsmDeploymentRegistry.resolveDeployed(player, fallbackUuid);
            if (ce != null) return ce;
        }
        try {
            // A fallback id that is not a UUID throws here and is ignored, leading to the area
            // search.
            Entity legacy = level.m_8791_(UUID.fromString(fallbackUuid));
            if (legacy != null && legacy.m_6084_()
                    && (legacy.getPersistentData().m_128471_("CursedSpirit")
                    || legacy.getPersistentData().m_128471_("CSM_DEPLOYED"))
                    && player.m_20149_().equals(legacy.getPersistentData().m_128461_("OWNER_UUID"))) {
                return legacy;
            }
        } catch (IllegalArgumentException ignored) {}

        // Fall back to the nearest owned spirit and make it the active one
        Vec3 origin = player.m_20182_();
        // Searches a box reaching 256 blocks in each direction from the player. Matches must also
        // have a meta record or be flagged both CSM_DEPLOYED and CSM_UNIQUE, and the smallest
        // squared distance to the player wins.
        Entity candidate = level.m_6443_(Entity.class,
                        new AABB(origin, origin).m_82400_(256.0),
                        e -> e.m_6084_()
                                && (e.getPersistentData().m_128471_("CursedSpirit")
                                || e.getPersistentData().m_128471_("CSM_DEPLOYED"))
                                && player.m_20149_().equals(e.getPersistentData().m_128461_("OWNER_UUID"))
                                && (CsmMeta.getRecord(player, e.m_20149_()) != null
                                || (e.getPersistentData().m_128471_("CSM_DEPLOYED")
                                && e.getPersistentData().m_128471_("CSM_UNIQUE"))))
                        .stream()
                        .min(java.util.Comparator.comparingDouble(e -> e.m_20280_(player)))
                        .orElse(null);
        if (candidate != null) {
            CsmMeta.setActiveUnique(player, candidate.m_20149_());
        } else {
            CsmMeta.clearActiveUnique(player);
        }
        return candidate;
    }

    /**
     * Runs CsmDiscoveryMigration.runtime on the entity before reading. It then copies the
     * CSM_DISCOVERED_SKILLS list of int tags (NBT type 3) into a new list. A missing tag gives an
     * empty list, which callers treat as no skills.
     */
    private static List<Integer> runtimeSkills(Entity entity) {
        CsmDiscoveryMigration.runtime(entity);
        ListTag list = entity.getPersistentData().m_128437_("CSM_DISCOVERED_SKILLS", 3);
        List<Integer> skills = new ArrayList<>(list.size());
        for (int i = 0; i < list.size(); i++) skills.add(list.m_128763_(i));
        return skills;
    }
}
