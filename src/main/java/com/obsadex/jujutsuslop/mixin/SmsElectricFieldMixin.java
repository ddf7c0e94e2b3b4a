/*
 * Attaches a cancellable HEAD hook to the supreme martial solution's right-click-in-air procedure.
 * It also carries two static helpers: one scans downward for a floor, and one puts the item on
 * cooldown through reflection.
 */
package com.obsadex.jujutsuslop.mixin;

import java.lang.reflect.Field;

import net.minecraft.core.BlockPos;
import net.minecraft.server.level.ServerPlayer;
import net.minecraft.world.entity.Entity;
import net.minecraft.world.item.Item;
import net.minecraft.world.level.LevelAccessor;

import org.spongepowered.asm.mixin.Mixin;
import org.spongepowered.asm.mixin.injection.At;
import org.spongepowered.asm.mixin.injection.Inject;
import org.spongepowered.asm.mixin.injection.callback.CallbackInfo;

/**
 * Hooks the SMS right-click-in-air procedure. Helpers find the nearest floor below a
 * point and apply the SMS item cooldown.
 */
@Mixin(targets = "net.mcreator.jujutsucraft.procedures.SupremeMartialSolutionRightClickedInAirProcedure", remap = false)
public class SmsElectricFieldMixin {

    @Inject(method = "execute", at = @At("HEAD"), cancellable = true, remap = false)
    private static void jslop$smsJumpElectric(LevelAccessor world, Entity entity, CallbackInfo ci) {
    }

    private static double nearestFloorY(LevelAccessor world, double x, double playerY, double z) {
        // Math.floor rather than a plain cast keeps negative coordinates in the right block; for
        // example, x -0.5 maps to -1 instead of 0.
        int bx = (int) Math.floor(x);
        int bz = (int) Math.floor(z);
        int startY = (int) Math.floor(playerY);
        // Scans at most 65 blocks, from the player's own block down to 64 below it. With playerY
        // 70.4 and the first block failing m_60795_ at 68, the result is 69.0, the top face of
        // that block. If no such block is found, playerY is returned as given.
        for (int dy = 0; dy <= 64; dy++) {
            BlockPos pos = new BlockPos(bx, startY - dy, bz);
            if (!world.m_8055_(pos).m_60795_()) return startY - dy + 1.0;
        }
        return playerY;
    }

    private static void applyCooldown(ServerPlayer player) {
        try {
            Class<?> itemsClass = Class.forName("net.mcreator.jujutsucraft.init.JujutsucraftModItems");
            Field f = itemsClass.getDeclaredField("SUPREME_MARTIAL_SOLUTION");
            f.setAccessible(true);
            Object supplier = f.get(null);
            // The static field holds a supplier, so its get method is called reflectively to
            // obtain the Item.
            Item smsItem = (Item) supplier.getClass().getMethod("get").invoke(supplier);

            boolean instantRegen = player.m_7500_();
            // The cooldown is 20 ticks when m_7500_ holds, otherwise 200.
            int ticks = instantRegen
                    ? 20
                    : 200;
            player.m_36335_().m_41524_(smsItem, ticks);
        } catch (Exception e) {
            // Reflection failure - silently skip cooldown rather than crash.
        }
    }
}
