/*
 * When a candidate dies, the drops handler finds the responsible player, directly or through an
 * owned entity. If that player is eligible and does not own the dead, one remnant item claimed for
 * their UUID is added. The pickup handler lets only the claimant take it and removes the claim on
 * pickup. The dead entity is then marked GRANTED, so later drops events for it yield nothing. arm
 * and remnant build the two item forms, and claimant and source read back what they stored.
 */
package com.obsadex.jujutsuslop.remnant;

import com.obsadex.jujutsuslop.CopyProvenance;
import com.obsadex.jujutsuslop.ModItems;
import com.obsadex.jujutsuslop.rika.PartialRikaAppearance;

import java.util.LinkedHashSet;
import java.util.Set;
import java.util.UUID;

import net.mcreator.jujutsucraft.network.JujutsucraftModVariables;
import net.minecraft.advancements.Advancement;
import net.minecraft.core.registries.Registries;
import net.minecraft.nbt.CompoundTag;
import net.minecraft.nbt.NbtUtils;
import net.minecraft.network.chat.Component;
import net.minecraft.resources.ResourceLocation;
import net.minecraft.server.level.ServerLevel;
import net.minecraft.server.level.ServerPlayer;
import net.minecraft.tags.TagKey;
import net.minecraft.world.entity.Entity;
import net.minecraft.world.entity.EntityType;
import net.minecraft.world.entity.LivingEntity;
import net.minecraft.world.entity.OwnableEntity;
import net.minecraft.world.entity.item.ItemEntity;
import net.minecraft.world.entity.player.Player;
import net.minecraft.world.item.ItemStack;
import net.minecraft.world.level.GameRules;
import net.minecraftforge.event.entity.living.LivingDropsEvent;
import net.minecraftforge.event.entity.player.EntityItemPickupEvent;
import net.minecraftforge.eventbus.api.EventPriority;
import net.minecraftforge.eventbus.api.SubscribeEvent;
import net.minecraftforge.fml.common.Mod;
import net.minecraftforge.registries.ForgeRegistries;

/**
 * Cursed Remnants — keepsakes dropped for an eligible killer when a candidate dies, claimable by
 * that killer alone.
 */
@Mod.EventBusSubscriber(modid = "jujutsuslop")
public final class CursedRemnants {
    private CursedRemnants() {
    }

    /** Entity types that yield a cursed remnant arm instead of a plain remnant (datapack tag). */
    public static final TagKey<EntityType<?>> ARMED = TagKey.m_203882_(Registries.f_256939_,
            new ResourceLocation("jujutsuslop", "remnant_arm"));

    /** Entity types that never yield a remnant (datapack tag). */
    public static final TagKey<EntityType<?>> EXCLUDED = TagKey.m_203882_(Registries.f_256939_,
            new ResourceLocation("jujutsuslop", "remnant_excluded"));
    private static final ResourceLocation CURSE_LIFTED = new ResourceLocation("jujutsucraft", "skill_curseis_lifted");

    /** Marker: this death already yielded a remnant. */
    private static final String GRANTED = "jslop_remnant_granted";

    public static final String SOURCE = "RemnantSource";     // Component JSON of the dead's name
    public static final String KIND = "RemnantKind";         // "player" | "jjc" | "mob"
    public static final String PROFILE = "RemnantProfile";   // game profile NBT for the player kind
    public static final String TEXTURE = "RemnantTexture";   // ResourceLocation string for jjc kind

    /** Entity-type id the remnant came from. */
    public static final String ENTITY = "RemnantEntity";
    public static final String KIND_PLAYER = "player";
    public static final String KIND_JJC = "jjc";
    public static final String KIND_MOB = "mob";

    /** UUID claim — only this player may pick the remnant up (see {@link #pickup}). */
    public static final String FOR = "RemnantFor";

    /**
     * Eligible players hold curse technique 5 (in either slot), have copying enabled and have
     * earned the CURSE_LIFTED advancement.
     */
    public static boolean eligible(ServerPlayer p) {
        // Spectators and players who set "jslop_disable_copy" never qualify.
        if (p == null || p.m_5833_() || p.getPersistentData().m_128471_("jslop_disable_copy")) return false;
        // A player without the capability counts as not holding technique 5.
        boolean cur5 = p.getCapability(JujutsucraftModVariables.PLAYER_VARIABLES_CAPABILITY)
                .map(v -> v.PlayerCurseTechnique == 5.0 || v.PlayerCurseTechnique2 == 5.0)
                .orElse(false);
        if (!cur5) return false;
        // If the advancement is not loaded the player is not eligible; otherwise it must be fully
        // completed.
        Advancement adv = p.f_8924_.m_129889_().m_136041_(CURSE_LIFTED);
        return adv != null && p.m_8960_().m_135996_(adv).m_8193_();
    }

    /** Drop the remnant. LOWEST priority so it only adds to drops other handlers already settled. */
    @SubscribeEvent(priority = EventPriority.LOWEST)
    public static void drops(LivingDropsEvent event) {
        LivingEntity dead = event.getEntity();
        // Canceled events, non-server levels and non-candidates stop here before any killer
        // lookup.
        if (event.isCanceled() || !(dead.m_9236_() instanceof ServerLevel level) || !candidate(dead)) return;
        // Non-player deaths also need a level game rule to be on; player deaths drop regardless of
        // it.
        if (!(dead instanceof Player) && !level.m_46469_().m_46207_(GameRules.f_46135_)) return;

        Set<ServerPlayer> recipients = new LinkedHashSet<>();
        // The damage source's attacker is resolved first; the last recorded attacker is tried only
        // when that yields no player.
        ServerPlayer direct = killer(event.getSource().m_7639_());
        if (direct == null && dead.m_21232_() != null) {
            // Fall back to the last attacker recorded on the dead entity.
            direct = killer(dead.m_21232_());
        }
        // A killer in another level gets nothing. The set holds at most one player, so at most one
        // remnant drops per death.
        if (direct != null && direct.m_9236_() == level) recipients.add(direct);
        boolean granted = false;
        for (ServerPlayer recipient : recipients) {
            // A player never gets a remnant from themself or from an entity recorded as theirs.
            if (dead == recipient || !eligible(recipient) || owned(recipient, dead)) continue;

            ItemStack drop = armed(dead) ? arm(dead) : remnant(dead);
            drop.m_41784_().m_128362_(FOR, recipient.m_20148_());
            // The item spawns at half the dead's height and is tied to the recipient's UUID in
            // addition to carrying the FOR claim.
            ItemEntity item = new ItemEntity(level, dead.m_20185_(), dead.m_20186_() + dead.m_20206_() * 0.5, dead.m_20189_(), drop);
            item.m_32060_();
            item.m_266426_(recipient.m_20148_());
            event.getDrops().add(item);
            granted = true;
        }
        // The mark makes candidate reject this entity, so a second drops event for it adds
        // nothing.
        if (granted) dead.getPersistentData().m_128379_(GRANTED, true);
    }

    @SubscribeEvent(priority = EventPriority.HIGH)
    public static void pickup(EntityItemPickupEvent event) {
        ItemStack stack = event.getItem().m_32055_();
        CompoundTag tag = stack.m_41783_();
        // Items without a claim are left untouched for other handlers.
        if (tag == null || !tag.m_128403_(FOR)) return;
        // The claimant's pickup strips the claim and clears the tag if nothing else is left.
        // Anyone else's pickup is canceled, and the item stays on the ground.
        if (tag.m_128342_(FOR).equals(event.getEntity().m_20148_())) {
            tag.m_128473_(FOR);
            if (tag.m_128456_()) stack.m_41751_(null);
        } else {
            event.setCanceled(true);
        }
    }

    // ── Provenance + eligibility ────────────────────────────────────────────────
    public static UUID claimant(ItemStack stack) {
        CompoundTag tag = stack.m_41783_();
        // Returns null for an unclaimed stack, including one the claimant has already picked up.
        return tag != null && tag.m_128403_(FOR) ? tag.m_128342_(FOR) : null;
    }

    /**
     * Owner keys are tried in this order. A malformed UUID string is skipped by the catch, and an
     * offline owner falls through to the next key and then to the vanilla owner.
     */
    private static ServerPlayer killer(Entity entity) {
        if (entity instanceof ServerPlayer player) return player;
        if (entity == null || entity.m_20194_() == null) return null;

        CompoundTag data = entity.getPersistentData();
        for (String key : new String[] {"jslop_rika_owner", "OWNER_UUID", "JSLOP_CSM_OWNER"}) {
            String owner = data.m_128461_(key);
            if (owner.isEmpty()) continue;
            try {
                ServerPlayer found = entity.m_20194_().m_6846_().m_11259_(UUID.fromString(owner));
                if (found == null) continue;
                return found;
            } catch (IllegalArgumentException ignored) {
            }
        }
        if (entity instanceof OwnableEntity ownable && ownable.m_269323_() instanceof ServerPlayer player) {
            return player;
        }
        return null;
    }

    private static boolean candidate(LivingEntity dead) {
        CompoundTag data = dead.getPersistentData();
        // Excluded types, already-granted deaths, Rika, and decoy, barrier-clone and
        // contract-observer entities never qualify.
        if (dead.m_6095_().m_204039_(EXCLUDED) || data.m_128471_(GRANTED)
                || PartialRikaAppearance.isRika(dead)
                || data.m_128471_("JSLOP_DECOY_CLONE") || data.m_128471_("JSLOP_BARRIER_CLONE")
                || data.m_128471_("jslop_contract_observer")) return false;
        // A dying player qualifies unless they are a spectator.
        if (dead instanceof Player) return !dead.m_5833_();
        ResourceLocation id = ForgeRegistries.ENTITY_TYPES.getKey(dead.m_6095_());
        // Other entities need a registry id outside the "minecraft" namespace, so vanilla mobs
        // never drop remnants.
        return id != null && !id.m_135827_().equals("minecraft");
    }

    private static boolean owned(ServerPlayer recipient, LivingEntity dead) {
        CompoundTag data = dead.getPersistentData();
        String uuid = recipient.m_20149_();
        // The recipient's UUID string is compared against each owner key, and the UUID itself
        // against the vanilla owner.
        return uuid.equals(data.m_128461_("OWNER_UUID"))
                || uuid.equals(data.m_128461_("JSLOP_CSM_OWNER"))
                || uuid.equals(data.m_128461_("jslop_rika_owner"))
                || (dead instanceof OwnableEntity ownable
                && recipient.m_20148_().equals(ownable.m_21805_()));
    }

    private static boolean armed(LivingEntity dead) {
        // Players always yield the arm; other types yield it only through the datapack tag.
        return dead instanceof Player || dead.m_6095_().m_204039_(ARMED);
    }

    // ── Making one ──────────────────────────────────────────────────────────────
    /**
     * The cursed remnant arm:
     * - a player → their game profile;
     * - a JJC entity with a known texture → that texture;
     * - anything else → the plain mob kind.
     */
    public static ItemStack arm(LivingEntity dead) {
        ItemStack stack = new ItemStack(ModItems.CURSED_REMNANTS.get());
        CopyProvenance.stamp(stack, dead);
        CompoundTag tag = stack.m_41784_();
        // The name is flattened to plain text before serializing, so any styling on it is lost.
        tag.m_128359_(SOURCE, Component.Serializer.m_130703_(Component.m_237113_(dead.m_7755_().getString())));
        if (dead instanceof Player p) {
            tag.m_128359_(KIND, KIND_PLAYER);
            tag.m_128365_(PROFILE, NbtUtils.m_129230_(new CompoundTag(), p.m_36316_()));
        } else {
            ResourceLocation id = ForgeRegistries.ENTITY_TYPES.getKey(dead.m_6095_());
            // An unregistered type stores an empty entity id and ends as the mob kind.
            tag.m_128359_(ENTITY, id == null ? "" : id.toString());
            if (id != null && id.m_135827_().equals("jujutsucraft")) {
                // Keep the entity's texture so the remnant can show the source's look.
                CompoundTag full = new CompoundTag();
                dead.m_20240_(full);
                String tex = full.m_128461_("Texture");
                // Only a non-empty Texture that forms a valid resource location becomes the jjc
                // kind; anything else falls through to the mob kind.
                if (!tex.isEmpty() && ResourceLocation.m_135830_("jujutsucraft:textures/entities/" + tex + ".png")) {
                    tag.m_128359_(KIND, KIND_JJC);
                    tag.m_128359_(TEXTURE, "jujutsucraft:textures/entities/" + tex + ".png");
                    return stack;
                }
            }
            tag.m_128359_(KIND, KIND_MOB);
        }
        return stack;
    }

    /** The plain remnant of the kind routed from the dead's entity type. */
    public static ItemStack remnant(LivingEntity dead) {
        // The plain remnant carries only the provenance stamp and the name; the drops handler adds
        // the claim afterwards.
        Remnant kind = Remnant.of(dead.m_6095_());
        ItemStack stack = new ItemStack(ModItems.REMNANTS.get(kind).get());
        CopyProvenance.stamp(stack, dead);
        stack.m_41784_().m_128359_(SOURCE, Component.Serializer.m_130703_(Component.m_237113_(dead.m_7755_().getString())));
        return stack;
    }

    /** The name of the dead, or null if absent or unreadable. */
    public static Component source(ItemStack stack) {
        // A missing SOURCE and text that fails to parse both return null rather than throwing.
        CompoundTag tag = stack.m_41783_();
        if (tag == null || !tag.m_128441_(SOURCE)) return null;
        try {
            return Component.Serializer.m_130701_(tag.m_128461_(SOURCE));
        } catch (RuntimeException e) {
            return null;
        }
    }
}
