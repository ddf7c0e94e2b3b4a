/*
 * Changes three calls made by the character effect procedure, each seeing the procedure's world,
 * attacker and target. Slot reads hide copied-technique items unless they are unused and stamped
 * with the attacker's donor UUID. Items given to the player are stamped with that donor and
 * cleared of Used, so they later pass that same match, and the Rika lookup returns false for
 * flagged entities.
 */
package com.obsadex.jujutsuslop.mixin;

import com.obsadex.jujutsuslop.CopyProvenance;
import com.obsadex.jujutsuslop.JujutsuSlop;

import net.mcreator.jujutsucraft.init.JujutsucraftModItems;
import net.minecraft.nbt.CompoundTag;
import net.minecraft.world.entity.Entity;
import net.minecraft.world.entity.player.Player;
import net.minecraft.world.item.ItemStack;
import net.minecraft.world.level.LevelAccessor;
import net.minecraftforge.items.IItemHandler;
import net.minecraftforge.items.ItemHandlerHelper;

import org.spongepowered.asm.mixin.Mixin;
import org.spongepowered.asm.mixin.Pseudo;
import org.spongepowered.asm.mixin.injection.At;
import org.spongepowered.asm.mixin.injection.Redirect;

/// Matches copied-technique items against this hit's donor and stamps new drops with that
/// donor. The Rika lookup can be suppressed per entity.
@Pseudo
@Mixin(targets = "net.mcreator.jujutsucraft.procedures.EffectCharactorProcedure", remap = false)
public class CopyOnHitMixin {

    /**
     * Every getStackInSlot call in execute is replaced; items other than copied techniques pass
     * through as read.
     */
    @SuppressWarnings("deprecation")
    @Redirect(
            method = "execute",
            at = @At(value = "INVOKE", target =
                    "Lnet/minecraftforge/items/IItemHandler;getStackInSlot(I)Lnet/minecraft/world/item/ItemStack;"),
            remap = false)
    private static ItemStack jslop$matchingDonor(IItemHandler handler, int slot,
                                                 LevelAccessor ignoredWorld, Entity attacker,
                                                 Entity attackTarget) {
        ItemStack stack = handler.getStackInSlot(slot);
        if (!stack.m_150930_(JujutsucraftModItems.COPIED_CURSED_TECHNIQUE.get())) return stack;
        CompoundTag tag = stack.m_41783_();
        // A copied item is shown only when it has a tag, Used is false, and its stored source UUID
        // equals the current donor's UUID; any other copied item reads as empty.
        boolean expected = tag != null && !tag.m_128471_("Used")
                && tag.m_128403_("jslop_copy_source")
                && tag.m_128342_("jslop_copy_source").equals(CopyProvenance.donor(attacker).m_20148_());
        // Returning the empty stack only hides the item from this procedure; the handler's slot is
        // not modified.
        return expected ? stack : ItemStack.f_41583_;
    }

    @Redirect(
            method = "execute",
            remap = false,
            at = @At(value = "INVOKE",
                    target = "Lnet/minecraftforge/items/ItemHandlerHelper;"
                            + "giveItemToPlayer(Lnet/minecraft/world/entity/player/Player;"
                            + "Lnet/minecraft/world/item/ItemStack;)V"))
    private static void jslop$source(Player player, ItemStack stack,
                                     LevelAccessor ignoredWorld, Entity attacker,
                                     Entity attackTarget) {
        if (stack.m_150930_(
                JujutsucraftModItems.COPIED_CURSED_TECHNIQUE.get())) {
            CopyProvenance.stamp(stack, CopyProvenance.donor(attacker));
            // Removing Used lets the new drop pass the matching check above on a later hit.
            stack.m_41784_().m_128473_("Used");
        }
        // Every stack, copied or not, is still given to the player.
        ItemHandlerHelper.giveItemToPlayer(player, stack);
    }

    @SuppressWarnings("unchecked")
    @Redirect(
            method = "execute",
            remap = false,
            at = @At(value = "INVOKE",
                    target = "Lnet/mcreator/jujutsucraft/procedures/LocateRikaProcedure;"
                            + "execute(Lnet/minecraft/world/level/LevelAccessor;"
                            + "Lnet/minecraft/world/entity/Entity;)Z"))
    private static boolean jslop$maybeSuppressCopy(LevelAccessor world, Entity entity) {
        // A flagged entity gets false without the real lookup being run.
        if (entity.getPersistentData().m_128471_("jslop_disable_copy")) return false;
        try {
            // The lookup is invoked by reflection; any failure is logged and treated as false.
            Class<?> locate = Class.forName(
                    "net.mcreator.jujutsucraft.procedures.LocateRikaProcedure");
            java.lang.reflect.Method method = locate.getMethod("execute",
                    LevelAccessor.class, Entity.class);
            return (boolean) method.invoke(null, world, entity);
        } catch (Exception failure) {
            JujutsuSlop.LOGGER.warn("[JSlop] CopyOnHitMixin: LocateRikaProcedure failed: {}",
                    failure.getMessage());
        }
        return false;
    }
}
