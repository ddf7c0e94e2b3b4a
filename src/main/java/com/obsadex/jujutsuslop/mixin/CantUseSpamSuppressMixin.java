/*
 * Drops repeated displayClientMessage calls on server players. Each player's own map records the
 * game tick when each text was last shown, and an identical text within 60 ticks is cancelled
 * before the normal method runs.
 */
package com.obsadex.jujutsuslop.mixin;

import java.util.HashMap;
import java.util.Map;

import net.minecraft.network.chat.Component;
import net.minecraft.server.level.ServerPlayer;
import net.minecraft.world.entity.player.Player;

import org.spongepowered.asm.mixin.Mixin;
import org.spongepowered.asm.mixin.Unique;
import org.spongepowered.asm.mixin.injection.At;
import org.spongepowered.asm.mixin.injection.Inject;
import org.spongepowered.asm.mixin.injection.callback.CallbackInfo;

/**
 * Server-side anti-spam for player messages: the same text is dropped if it
 * was shown less than 60 ticks ago.
 */
@Mixin(Player.class)
public abstract class CantUseSpamSuppressMixin {

    @Unique private final Map<String, Long> jslop$recentMessages = new HashMap<>();

    @Inject(method = "displayClientMessage", at = @At("HEAD"), cancellable = true)
    private void jslop$rateLimitRepeatMessages(Component message,
                                               boolean actionBar,
                                               CallbackInfo ci) {
        // Client-side player instances skip the check and always display.
        if ((Object) this instanceof ServerPlayer sp) {
            long now = sp.m_9236_().m_46467_(); // game tick
            // Keys are plain text, so chat and action-bar messages with the same words share one
            // timer.
            String text = message.getString();
            Long last = jslop$recentMessages.get(text);
            if (last != null && (now - last) < 60L) {
                ci.cancel();
            } else {
                // Cancelled repeats leave the stored tick unchanged: text shown at tick 100 is
                // dropped at 159, passes at 160, and is restamped then.
                jslop$recentMessages.put(text, now);
            }
        }
    }
}
