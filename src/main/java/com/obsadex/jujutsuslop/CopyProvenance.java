/*
 * Links each copied technique item to the entity it was copied from and tracks which sources the
 * player has fed to Rika. stamp writes the source's UUID and display name onto the stack, and
 * unlock records a UUID string as a true flag in a compound in the player's persistent data. Once
 * the lifted advancement is done, allowed compares the two. donor walks a projectile chain back to
 * whatever fired it, clone carries the fed set over to the player's new entity, and tooltip shows
 * the recorded source.
 */
package com.obsadex.jujutsuslop;

import java.util.UUID;

import net.mcreator.jujutsucraft.init.JujutsucraftModItems;
import net.mcreator.jujutsucraft.procedures.GetEntityFromUUIDProcedure;
import net.minecraft.ChatFormatting;
import net.minecraft.advancements.Advancement;
import net.minecraft.core.registries.Registries;
import net.minecraft.nbt.CompoundTag;
import net.minecraft.network.chat.Component;
import net.minecraft.resources.ResourceLocation;
import net.minecraft.server.level.ServerPlayer;
import net.minecraft.tags.TagKey;
import net.minecraft.world.entity.Entity;
import net.minecraft.world.entity.projectile.Projectile;
import net.minecraft.world.item.ItemStack;
import net.minecraftforge.event.entity.player.ItemTooltipEvent;
import net.minecraftforge.event.entity.player.PlayerEvent;
import net.minecraftforge.eventbus.api.SubscribeEvent;
import net.minecraftforge.fml.common.Mod;

/** Rika unlocks a Copy snapshot by consuming that exact entity's remains. */
@Mod.EventBusSubscriber(modid = "jujutsuslop")
public final class CopyProvenance {

    public static final String SOURCE = "jslop_copy_source";
    public static final String NAME = "jslop_copy_source_name";
    public static final String FED = "jslop_copy_fed_sources";

    /**
     * Reads the jujutsucraft skill_curseis_lifted advancement. If the server has no such
     * advancement, the player counts as not lifted.
     */
    public static boolean lifted(ServerPlayer player) {
        Advancement advancement = player.f_8924_.m_129889_().m_136041_(
                new ResourceLocation("jujutsucraft", "skill_curseis_lifted"));
        return advancement != null
                && player.m_8960_().m_135996_(advancement).m_8193_();
    }

    /**
     * Follows at most eight owner links, so an owner cycle cannot loop forever. A projectile gives
     * its owner, and an entity tagged forge:ranged_ammo without one is resolved through its
     * OWNER_UUID string. The walk stops at a null owner or a self-owner and returns the last
     * entity reached, which is the attack itself when nothing links further.
     */
    public static Entity donor(Entity attack) {
        Entity current = attack;
        for (int i = 0; i < 8; i++) {
            Entity owner = current instanceof Projectile projectile ? projectile.m_19749_() : null;
            if (owner == null && current.m_6095_().m_204039_(TagKey.m_203882_(Registries.f_256939_,
                    new ResourceLocation("forge", "ranged_ammo")))) {
                owner = GetEntityFromUUIDProcedure.execute(current.m_9236_(),
                        current.getPersistentData().m_128461_("OWNER_UUID"));
            }
            if (owner == null || owner == current) break;
            current = owner;
        }
        return current;
    }

    public static void stamp(ItemStack stack, Entity source) {
        stack.m_41784_().m_128362_(SOURCE, source.m_20148_());
        stack.m_41784_().m_128359_(NAME, source.m_7755_().getString());
    }

    public static boolean allowed(ServerPlayer player, ItemStack stack) {
        // Before Pure Love every snapshot is usable; afterwards only fed sources are.
        if (!lifted(player)) return true;
        CompoundTag tag = stack.m_41783_();
        // After lifting, a stack with no tag or no SOURCE UUID is refused. The lookup key is the
        // UUID's string form, the same form unlock writes.
        return tag != null && tag.m_128403_(SOURCE)
                && player.getPersistentData().m_128469_(FED).m_128471_(tag.m_128342_(SOURCE).toString());
    }

    public static void unlock(ServerPlayer player, UUID source) {
        // The compound is stored back after the flag is set, so the entry persists even when FED
        // was missing and a fresh compound came back.
        CompoundTag fed = player.getPersistentData().m_128469_(FED);
        fed.m_128379_(source.toString(), true);
        player.getPersistentData().m_128365_(FED, fed);
    }

    @SubscribeEvent
    public static void clone(PlayerEvent.Clone event) {
        // Without this copy, the new player entity would start with no fed sources.
        event.getEntity().getPersistentData().m_128365_(FED,
                event.getOriginal().getPersistentData().m_128469_(FED).m_6426_());
    }

    @SubscribeEvent
    public static void tooltip(ItemTooltipEvent event) {
        ItemStack stack = event.getItemStack();
        if (!stack.m_150930_(JujutsucraftModItems.COPIED_CURSED_TECHNIQUE.get())) return;
        CompoundTag tag = stack.m_41783_();
        if (tag != null && tag.m_128403_(SOURCE)) {
            event.getToolTip().add(Component.m_237113_("Copied from " + tag.m_128461_(NAME))
                    .m_130940_(ChatFormatting.LIGHT_PURPLE));
        }
        // This hint is added to every copied technique item, whether stamped or not.
        event.getToolTip().add(Component.m_237113_(
                "After Pure Love, feed Rika this exact enemy's remnants to register.")
                .m_130940_(ChatFormatting.GRAY));
    }

    private CopyProvenance() {}
}
