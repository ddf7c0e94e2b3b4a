/*
 * Turns cursed spirits into cursed spirit ball orbs for players who have the technique, either by
 * capturing a living spirit through tryCapture or by granting an orb when an unowned spirit dies,
 * via the LivingDropsEvent handler and rewardKill. Both paths build the orb with createOrb from a
 * CsmSpiritStorage snapshot and hand it to giveStackingOrb. That method adds the orb to an
 * existing stack of the same owner and entity type, so one stack holds one saved record per item.
 * Persistent-data flags on the spirit keep kill orbs and capture rewards from being granted twice.
 */
package com.obsadex.jujutsuslop.csm;

import com.obsadex.jujutsuslop.DecoyEscapeEventHandler;
import com.obsadex.jujutsuslop.TechniqueGate;
import com.obsadex.jujutsuslop.progression.RankProgression;

import java.util.Set;
import java.util.UUID;

import net.mcreator.jujutsucraft.init.JujutsucraftModItems;
import net.mcreator.jujutsucraft.init.JujutsucraftModMobEffects;
import net.minecraft.core.registries.Registries;
import net.minecraft.nbt.CompoundTag;
import net.minecraft.nbt.ListTag;
import net.minecraft.nbt.Tag;
import net.minecraft.network.chat.Component;
import net.minecraft.resources.ResourceKey;
import net.minecraft.resources.ResourceLocation;
import net.minecraft.server.level.ServerLevel;
import net.minecraft.server.level.ServerPlayer;
import net.minecraft.world.InteractionHand;
import net.minecraft.world.effect.MobEffects;
import net.minecraft.world.entity.Entity;
import net.minecraft.world.entity.LivingEntity;
import net.minecraft.world.entity.player.Player;
import net.minecraft.world.item.ItemStack;
import net.minecraft.world.phys.AABB;
import net.minecraft.world.phys.Vec3;
import net.minecraftforge.event.entity.living.LivingDropsEvent;
import net.minecraftforge.eventbus.api.EventPriority;
import net.minecraftforge.eventbus.api.SubscribeEvent;
import net.minecraftforge.fml.common.Mod;
import net.minecraftforge.registries.ForgeRegistries;

@Mod.EventBusSubscriber(modid = "jujutsuslop")
public final class CsmCapturePassive {

    /**
     * Orb tag key for a single record, read only when ORB_RECORDS is not a list (see records and
     * isCompatibleOrb).
     */
    public static final String ORB_RECORD = "jslop_csm_spirit";
    /**
     * Orb tag key for the list of records, one per item in the stack.
     */
    public static final String ORB_RECORDS = "jslop_csm_spirits";
    public static final String ORB_TYPE = "jslop_csm_type";
    public static final String ORB_OWNER = "jslop_csm_owner";

    /**
     * Entity types that an owner riding-mounts instead of recalling when they interact without
     * sneaking.
     */
    private static final Set<ResourceLocation> CONTROLLABLE_MOUNTS = Set.of(
            new ResourceLocation("jujutsucraft", "cursed_spirit_grade_311"),
            new ResourceLocation("jujutsucraft", "cursed_spirit_grade_13"));
    /**
     * Set on a dead spirit once it has yielded a kill orb, and stripped from saved data so a
     * released spirit can yield one again.
     */
    private static final String KILL_ORB_GRANTED = "jslop_csm_kill_orb_granted";

    private CsmCapturePassive() {
    }

    /**
     * Returns true when the interaction was consumed: a recalled clone, a mounted or recalled
     * owned deployment, or a completed capture. Guards run before any side effect, so a rejected
     * target is left untouched.
     */
    public static boolean tryCapture(ServerPlayer player, Entity target) {
        if (!CsmTechnique.hasTechnique(player) || target == null) {
            return false;
        }
        // Decoy and barrier clones are recalled by their own handler rather than captured.
        if (target.getPersistentData().m_128471_("JSLOP_DECOY_CLONE")
                || target.getPersistentData().m_128471_("JSLOP_BARRIER_CLONE")) {
            return DecoyEscapeEventHandler.recall(player, target);
        }
        if (isOwnedDeployment(player, target)) {
            // Sneaking always recalls; otherwise the two mount types are ridden.
            if (!player.m_6144_() && isControllableMount(target)) {
                player.m_7998_(target, true);
                return true;
            }
            return CsmNativeTechnique.recall(player, target);
        }
        // Only living, non-player cursed spirits outside the manipulation dimension qualify, and
        // only when their "select" value is zero and the player's technique is not gated.
        if (blocked(target) || target instanceof Player || !(target instanceof LivingEntity living)
                || !target.m_6084_()
                || "jujutsucraft:cursed_spirit_manipulation_dimension".equals(target.m_9236_().m_46472_().m_135782_().toString())
                || !target.getPersistentData().m_128471_("CursedSpirit")
                || target.getPersistentData().m_128459_("select") != 0.0D
                || TechniqueGate.blocked(player)) {
            return false;
        }
        boolean alreadyControlled = target.getPersistentData().m_128459_("friend_num_worker") != 0.0D;
        // A spirit already under control is never captured; creative players skip the strength
        // gate.
        if (alreadyControlled || (!player.m_7500_() && !passesStrengthGate(player, living))) {
            return false;
        }
        player.m_21011_(InteractionHand.MAIN_HAND, true);
        // The domain expansion effect is removed and health restored before the snapshot, so the
        // stored spirit starts clean.
        living.m_21195_(JujutsucraftModMobEffects.DOMAIN_EXPANSION.get());
        living.m_21153_(living.m_21233_());
        CompoundTagHolder holder = createOrb(player, target);
        // If the snapshot fails, the capture is aborted before rewards, and the spirit is not
        // discarded.
        if (holder == null) {
            return false;
        }
        giveStackingOrb(player, holder.orb);
        CsmCaptureRewards.award(player, living);
        RankProgression.captured(player, target);
        // The spirit is discarded last, after the orb exists and rewards have read its data.
        target.m_146870_();
        return true;
    }

    /**
     * A null entity counts as not blocked; otherwise the entity type's registry key is compared as
     * a string.
     */
    public static boolean blocked(Entity entity) {
        return entity != null && blocked(String.valueOf(ForgeRegistries.ENTITY_TYPES.getKey(entity.m_6095_())));
    }

    public static boolean blocked(String type) {
        return "jujutsucraft:cursed_spirit_grade_37".equals(type);
    }

    /**
     * Reports whether an orb holds a blocked spirit, checking the type tag, then every record's
     * type and saved id, then a spirit parked in the manipulation dimension. An orb with no tag is
     * never blocked.
     */
    public static boolean blockedOrb(ServerPlayer player, ItemStack stack) {
        CompoundTag tag = stack.m_41783_();
        if (tag == null) {
            return false;
        }
        if (blocked(tag.m_128461_(ORB_TYPE))) {
            return true;
        }
        for (Tag entry : records(stack)) {
            if (entry instanceof CompoundTag record
                    && (blocked(record.m_128461_("entity_type")) || blocked(record.m_128469_("entity_data").m_128461_("id")))) {
                return true;
            }
        }
        // Without y_data there is no parked spirit to look for.
        if (!tag.m_128441_("y_data")) {
            return false;
        }
        ServerLevel dimension = player.f_8924_.m_129880_(ResourceKey.m_135785_(Registries.f_256858_,
                new ResourceLocation("jujutsucraft", "cursed_spirit_manipulation_dimension")));
        if (dimension == null) {
            return false;
        }
        // Loads chunk 0,0 so the entity query can see spirits parked at the dimension's origin
        // column.
        dimension.m_6325_(0, 0);
        // Searches a box around (0.5, y_data, 0.5), grown by 2 blocks on each side, for a blocked
        // entity whose display name equals the orb's name_data.
        Vec3 center = new Vec3(0.5D, tag.m_128459_("y_data"), 0.5D);
        return !dimension.m_6443_(Entity.class, new AABB(center, center).m_82400_(2.0D),
                e -> blocked(e) && tag.m_128461_("name_data").equals(e.m_5446_().getString())).isEmpty();
    }

    /**
     * Runs at lowest priority, so it sees the drops event after other handlers.
     */
    @SubscribeEvent(priority = EventPriority.LOWEST)
    public static void onKilledSpirit(LivingDropsEvent event) {
        LivingEntity spirit = event.getEntity();
        if (spirit.m_9236_().m_5776_()) {
            return;
        }
        Entity attacker = event.getSource().m_7639_();
        // Credit goes to the direct killer if it is a player. Otherwise it goes to the owner
        // recorded on the attacking entity, and failing that to the spirit's kill credit.
        ServerPlayer player = attacker instanceof ServerPlayer direct ? direct : null;
        if (player == null && attacker != null && attacker.m_20194_() != null) {
            String owner = attacker.getPersistentData().m_128461_("JSLOP_CSM_OWNER");
            // Deployed spirits without JSLOP_CSM_OWNER fall back to OWNER_UUID.
            if (owner.isEmpty() && attacker.getPersistentData().m_128471_("CSM_DEPLOYED")) {
                owner = attacker.getPersistentData().m_128461_("OWNER_UUID");
            }
            try {
                player = attacker.m_20194_().m_6846_().m_11259_(UUID.fromString(owner));
            } catch (IllegalArgumentException ignored) {
            }
        }
        if (player == null && spirit.m_21232_() instanceof ServerPlayer credited) {
            player = credited;
        }
        if (player != null) {
            rewardKill(player, spirit);
        }
    }

    /**
     * Grants at most one orb per dead spirit. It rejects live (health above 0) or removed spirits,
     * clones, deployed or owned spirits, and spirits that already granted one. Returns whether an
     * orb was given.
     */
    public static boolean rewardKill(ServerPlayer player, LivingEntity spirit) {
        CompoundTag data = spirit.getPersistentData();
        if (blocked(spirit) || !CsmTechnique.hasTechnique(player) || TechniqueGate.blocked(player)
                || spirit instanceof Player || spirit.m_21223_() > 0.0F || spirit.m_213877_()
                || !data.m_128471_("CursedSpirit") || data.m_128471_(KILL_ORB_GRANTED)
                || data.m_128471_("JSLOP_DECOY_CLONE") || data.m_128471_("JSLOP_BARRIER_CLONE")
                || data.m_128471_("CSM_DEPLOYED") || data.m_128459_("friend_num_worker") != 0.0D
                || !data.m_128461_("JSLOP_CSM_OWNER").isEmpty() || !data.m_128461_("OWNER_UUID").isEmpty()
                || !data.m_128461_("UUIDOwner").isEmpty()
                || "jujutsucraft:cursed_spirit_manipulation_dimension".equals(spirit.m_9236_().m_46472_().m_135782_().toString())) {
            return false;
        }
        CompoundTagHolder holder = createOrb(player, spirit);
        if (holder == null) {
            return false;
        }
        // The flag is set before the orb is handed out, so a repeated drops event for the same
        // spirit finds it and returns false.
        data.m_128379_(KILL_ORB_GRANTED, true);
        giveStackingOrb(player, holder.orb);
        return true;
    }

    /**
     * An entity is the player's deployment if it carries their UUID as JSLOP_CSM_OWNER with a
     * non-empty record id, or is flagged CSM_DEPLOYED with their UUID as OWNER_UUID.
     */
    private static boolean isOwnedDeployment(ServerPlayer player, Entity target) {
        CompoundTag data = target.getPersistentData();
        String owner = player.m_20149_();
        return owner.equals(data.m_128461_("JSLOP_CSM_OWNER")) && !data.m_128461_("JSLOP_CSM_RECORD_ID").isEmpty()
                || data.m_128471_("CSM_DEPLOYED") && owner.equals(data.m_128461_("OWNER_UUID"));
    }

    private static boolean isControllableMount(Entity target) {
        ResourceLocation type = ForgeRegistries.ENTITY_TYPES.getKey(target.m_6095_());
        return type != null && CONTROLLABLE_MOUNTS.contains(type);
    }

    /**
     * Builds a one-record orb named after the target. Any RuntimeException during the snapshot
     * yields null, which callers treat as a failed capture or kill reward.
     */
    private static CompoundTagHolder createOrb(ServerPlayer player, Entity target) {
        try {
            ItemStack orb = new ItemStack(JujutsucraftModItems.CURSED_SPIRIT_BALL.get());
            CompoundTag tag = orb.m_41784_();
            CompoundTag record = CsmSpiritStorage.snapshot(target);
            CompoundTag saved = record.m_128469_("entity_data");
            if (target instanceof LivingEntity living) {
                // Saved health is the maximum, and death and hurt timers are zeroed, so a released
                // spirit starts fresh even when built from a dead spirit.
                saved.m_128350_("Health", living.m_21233_());
            }
            saved.m_128376_("DeathTime", (short) 0);
            saved.m_128376_("HurtTime", (short) 0);
            saved.m_128469_("ForgeData").m_128473_(KILL_ORB_GRANTED);
            // Marks the stored spirit's capture reward as resolved, so CsmCaptureRewards.award
            // skips it if it is released and captured again.
            record.m_128469_("entity_data").m_128469_("ForgeData")
                    .m_128379_("jslop_csm_capture_credit_resolved", true);

            ListTag records = new ListTag();
            records.add(record);
            tag.m_128365_(ORB_RECORDS, records);
            tag.m_128359_(ORB_TYPE, record.m_128461_("entity_type"));
            // The owner UUID is what isCompatibleOrb matches when stacking.
            tag.m_128362_(ORB_OWNER, player.m_20148_());
            tag.m_128359_("name_data", target.m_5446_().getString());
            tag.m_128359_("owner_name_data", player.m_5446_().getString());
            orb.m_41714_(Component.m_237113_(target.m_5446_().getString()));
            return new CompoundTagHolder(orb);
        } catch (RuntimeException exception) {
            return null;
        }
    }

    /**
     * Merges the new record into the first compatible, non-full stack in inventory order, growing
     * it by one. If none exists, or the orb has no tag, the orb is added as a separate item.
     */
    private static void giveStackingOrb(ServerPlayer player, ItemStack incoming) {
        CompoundTag incomingTag = incoming.m_41783_();
        if (incomingTag == null) {
            player.m_150109_().m_150079_(incoming);
            return;
        }
        String type = incomingTag.m_128461_(ORB_TYPE);
        // Only the first record is taken, since createOrb always writes exactly one.
        CompoundTag record = incomingTag.m_128437_(ORB_RECORDS, 10).m_128728_(0).m_6426_();
        for (int slot = 0; slot < player.m_150109_().m_6643_(); slot++) {
            ItemStack existing = player.m_150109_().m_8020_(slot);
            if (!isCompatibleOrb(player, existing, type) || existing.m_41613_() >= existing.m_41741_()) {
                continue;
            }
            ListTag records = records(existing);
            // Only stack onto orbs whose record list matches their item count
            if (records.size() != existing.m_41613_()) {
                // Example: a stack of 3 holding 3 records accepts the new record, giving 4 items
                // and 4 records; a stack whose counts disagree is skipped.
                continue;
            }
            records.add(record);
            existing.m_41784_().m_128365_(ORB_RECORDS, records);
            existing.m_41784_().m_128359_(ORB_TYPE, type);
            existing.m_41769_(1);
            player.m_150109_().m_6596_();
            return;
        }
        player.m_150109_().m_150079_(incoming);
    }

    /**
     * Compatible means the same item, the same owner UUID, and the same entity type. The type is
     * read from the string type tag, or else from the single-record tag. An orb with neither is
     * incompatible.
     */
    private static boolean isCompatibleOrb(ServerPlayer player, ItemStack stack, String type) {
        if (!stack.m_150930_(JujutsucraftModItems.CURSED_SPIRIT_BALL.get())) {
            return false;
        }
        CompoundTag tag = stack.m_41783_();
        if (tag == null || !tag.m_128403_(ORB_OWNER) || !player.m_20148_().equals(tag.m_128342_(ORB_OWNER))) {
            return false;
        }
        if (tag.m_128425_(ORB_TYPE, 8)) {
            return type.equals(tag.m_128461_(ORB_TYPE));
        }
        if (tag.m_128425_(ORB_RECORD, 10)) {
            return type.equals(tag.m_128469_(ORB_RECORD).m_128461_("entity_type"));
        }
        return false;
    }

    /**
     * Always returns a copy, so callers can modify it and must write it back to change the orb. An
     * untagged orb gives an empty list.
     */
    public static ListTag records(ItemStack stack) {
        CompoundTag tag = stack.m_41783_();
        if (tag == null) {
            return new ListTag();
        }
        if (tag.m_128425_(ORB_RECORDS, 9)) {
            return tag.m_128437_(ORB_RECORDS, 10).m_6426_();
        }
        // Fall back to an orb holding a single record
        ListTag result = new ListTag();
        if (tag.m_128425_(ORB_RECORD, 10)) {
            result.add(tag.m_128469_(ORB_RECORD).m_6426_());
        }
        return result;
    }

    /**
     * Player level is Strength amplifier + 1 (1 with no Strength); spirit level is its amplifier
     * (0 with none). Example: amplifier 14 gives level 15, effective 13 + 2 × 0.3 = 13.6, and 13.6
     * − 8 = 5.6 passes against spirit level 5 outright.
     */
    private static boolean passesStrengthGate(ServerPlayer player, LivingEntity spirit) {
        int playerLevel = player.m_21023_(MobEffects.f_19600_) ? player.m_21124_(MobEffects.f_19600_).m_19564_() + 1 : 1;
        int spiritLevel = spirit.m_21023_(MobEffects.f_19600_) ? spirit.m_21124_(MobEffects.f_19600_).m_19564_() : 0;
        // Strength above 13 counts at a reduced rate
        double effectivePlayer = playerLevel >= 13 ? 13.0D + (playerLevel - 13.0D) * 0.3D : playerLevel;
        if (effectivePlayer - 8.0D >= spiritLevel) {
            return true;
        }
        // The fallback scales the spirit's level by its remaining health fraction. Example: player
        // 5 against spirit level 3 at 2/20 health gives 2.5 ≥ 7 × 0.1 = 0.7, which passes, while
        // at full health 2.5 < 7 fails. The 0.01 floors avoid dividing by zero.
        double healthRatio = Math.max(spirit.m_21223_(), 0.01F) / Math.max(spirit.m_21233_(), 0.01F);
        return effectivePlayer * 0.5D >= (spiritLevel + 4.0D) * healthRatio;
    }

    /**
     * Wraps the built orb so createOrb can signal failure with null.
     */
    private record CompoundTagHolder(ItemStack orb) {
    }
}
