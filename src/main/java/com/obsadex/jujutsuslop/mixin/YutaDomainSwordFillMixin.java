/*
 * Intercepts the jujutsucraft procedure that handles a right click on an item entity, before that
 * procedure runs. A server player who passes YutaTechniqueRegistry.hasYutaCT and right-clicks an
 * EntityItemEntity whose domain-decoration flag is set receives a copy of that entity's head-slot
 * item, and the decoration entity is removed. The copy is given one randomly chosen entry from the
 * player's copied-technique list, applied through CopyTechniqueData, and is renamed after that
 * entry. Any failed check returns without cancelling, so the original procedure runs unchanged;
 * only a completed fill cancels it.
 */
package com.obsadex.jujutsuslop.mixin;

import com.obsadex.jujutsuslop.CopyTechniqueData;
import com.obsadex.jujutsuslop.JujutsuSlop;
import com.obsadex.jujutsuslop.YutaTechniqueRegistry;

import java.lang.reflect.Field;

import net.minecraft.nbt.CompoundTag;
import net.minecraft.nbt.ListTag;
import net.minecraft.network.chat.Component;
import net.minecraft.network.syncher.EntityDataAccessor;
import net.minecraft.server.level.ServerLevel;
import net.minecraft.server.level.ServerPlayer;
import net.minecraft.world.InteractionHand;
import net.minecraft.world.entity.Entity;
import net.minecraft.world.entity.EquipmentSlot;
import net.minecraft.world.entity.LivingEntity;
import net.minecraft.world.item.ItemStack;
import net.minecraft.world.level.LevelAccessor;
import net.minecraftforge.items.ItemHandlerHelper;

import org.spongepowered.asm.mixin.Mixin;
import org.spongepowered.asm.mixin.Pseudo;
import org.spongepowered.asm.mixin.injection.At;
import org.spongepowered.asm.mixin.injection.Inject;
import org.spongepowered.asm.mixin.injection.callback.CallbackInfo;

/**
 * Sword fill: a CT holder right-clicking a domain decoration entity takes its head item,
 * filled with a random copied technique, and the decoration entity is removed.
 */
@Pseudo
@Mixin(targets = "net.mcreator.jujutsucraft.procedures.EntityItemRightClickedOnEntityProcedure", remap = false)
public class YutaDomainSwordFillMixin {

    @Inject(method = "execute", at = @At("HEAD"), cancellable = true, remap = false)
    private static void jslop$yutaSwordFill(
            LevelAccessor world,
            Entity entity,
            Entity sourceentity,
            CallbackInfo ci) {

        // The checks run from cheapest to most costly, so the reflection lookup in
        // jslop$isDomainDecoration runs only for Yuta CT players on the server.
        if (!(world instanceof ServerLevel)) return;
        if (!(sourceentity instanceof ServerPlayer player)) return;
        if (!YutaTechniqueRegistry.hasYutaCT(player)) return;
        if (!jslop$isDomainDecoration(entity)) return;

        ListTag list = YutaTechniqueRegistry.getList(player);
        int count = list.size();
        // With no copied techniques there is nothing to apply, so the decoration is left to the
        // original handler.
        if (count == 0) return;

        if (!(entity instanceof LivingEntity livingEntity)) return;
        ItemStack analyzedSword = livingEntity.m_6844_(EquipmentSlot.HEAD).m_41777_();
        if (analyzedSword.m_41619_()) return;

        // Math.random() lies in [0, 1), so the index spans 0 to count-1: with count 3 and a roll
        // of 0.9, 2.7 floors to 2.
        int idx = (int) Math.floor(Math.random() * count);
        CompoundTag entry = list.m_128728_(idx);

        entry.m_128459_("skill");
        entry.m_128459_("cooldown_ticks");
        String name = entry.m_128461_("name");

        CompoundTag data = analyzedSword.m_41784_();
        CopyTechniqueData.apply(entry, data);
        analyzedSword.m_41714_(Component.m_237113_(name));
        analyzedSword.m_41764_(1);

        // Puts the sword's item type on a 10-tick cooldown.
        player.m_36335_().m_41524_(analyzedSword.m_41720_(), 10);

        ItemStack mainHand = player.m_21120_(InteractionHand.MAIN_HAND);
        // An empty main hand takes the sword directly, and the inventory is marked as changed;
        // otherwise Forge's helper places it in the inventory or drops it when there is no room.
        if (mainHand.m_41619_()) {
            player.m_21008_(InteractionHand.MAIN_HAND, analyzedSword);
            player.m_150109_().m_6596_();
        } else {
            ItemHandlerHelper.giveItemToPlayer(player, analyzedSword);
        }

        // The decoration is removed, and the original handler is cancelled, only after the sword
        // has been handed over.
        entity.m_146870_();
        ci.cancel();
    }

    /**
     * Resolves the class and field by reflection on each call. Any failure, such as a missing
     * class or field or a wrong type, is logged and treated as false, which skips the whole fill.
     */
    private static boolean jslop$isDomainDecoration(Entity entity) {
        try {
            Class<?> entityItem = Class.forName("net.mcreator.jujutsucraft.entity.EntityItemEntity");
            if (!entityItem.isInstance(entity)) return false;
            Field DATA_domain_decoration = entityItem.getDeclaredField("DATA_domain_decoration");
            DATA_domain_decoration.setAccessible(true);
            @SuppressWarnings("unchecked")
            EntityDataAccessor<Boolean> dataDomainDecoration = (EntityDataAccessor<Boolean>) DATA_domain_decoration.get(null);
            return entity.m_20088_().m_135370_(dataDomainDecoration);
        } catch (Exception e) {
            JujutsuSlop.LOGGER.warn("[JSlop] SwordFill: domain_decoration reflection failed: {}", e.getMessage());
            return false;
        }
    }
}
