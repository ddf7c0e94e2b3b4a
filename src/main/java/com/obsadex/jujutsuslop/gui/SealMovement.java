/*
 * Rewrites the client player's movement input on each movement-input event while a CsmCommandSeal
 * screen is open, reading every binding's key straight from the game window through GLFW. The six
 * booleans are set first, the two impulses are derived from them, then scaled, and sprint may be
 * switched on last. isMovementKey tests a key event against the same seven bindings.
 */
package com.obsadex.jujutsuslop.gui;

import com.mojang.blaze3d.platform.InputConstants;

import net.minecraft.client.KeyMapping;
import net.minecraft.client.Minecraft;
import net.minecraft.client.Options;
import net.minecraft.client.player.Input;
import net.minecraft.client.player.LocalPlayer;
import net.minecraft.world.item.enchantment.EnchantmentHelper;
import net.minecraftforge.api.distmarker.Dist;
import net.minecraftforge.client.event.MovementInputUpdateEvent;
import net.minecraftforge.eventbus.api.SubscribeEvent;
import net.minecraftforge.fml.common.Mod;

import org.lwjgl.glfw.GLFW;

/**
 * Keeps movement (WASD, jump, shift, sprint) working while the command seal screen is open by
 * rebuilding the input state directly from the hardware keys.
 */
@Mod.EventBusSubscriber(modid = "jujutsuslop", bus = Mod.EventBusSubscriber.Bus.FORGE, value = Dist.CLIENT)
public final class SealMovement {
    /** When set, forward movement is held regardless of the forward key. */
    public static boolean reviewForward;

    private SealMovement() {
    }

    /**
     * Builds a new array of seven bindings on each call; isMovementKey iterates it.
     */
    private static KeyMapping[] movement(Minecraft mc) {
        var o = mc.f_91066_;
        return new KeyMapping[]{o.f_92085_, o.f_92087_, o.f_92086_, o.f_92088_, o.f_92089_, o.f_92090_, o.f_92091_};
    }

    /**
     * Reads the live key or button state from the window rather than from the binding, so it works
     * even when the binding's own pressed flag is not being updated.
     */
    private static boolean held(long window, KeyMapping mapping) {
        InputConstants.Key key = mapping.getKey();
        return switch (key.m_84868_()) {
            // A key whose code equals that of InputConstants.f_84822_ is skipped and counts as not
            // held.
            case KEYSYM -> key.m_84873_() != InputConstants.f_84822_.m_84873_()
                && InputConstants.m_84830_(window, key.m_84873_());
            case MOUSE -> GLFW.glfwGetMouseButton(window, key.m_84873_()) == GLFW.GLFW_PRESS;
            // Any other key type counts as not held.
            default -> false;
        };
    }

    @SubscribeEvent
    public static void onMovementInput(MovementInputUpdateEvent event) {
        Minecraft mc = Minecraft.m_91087_();
        // Returns early on any other screen, so normal input handling is left untouched.
        if (!(mc.f_91080_ instanceof CsmCommandSeal)) {
            return;
        }
        if (!(event.getEntity() instanceof LocalPlayer player) || player != mc.f_91074_) {
            return;
        }

        long window = mc.m_91268_().m_85439_();
        Options o = mc.f_91066_;
        Input input = event.getInput();
        // reviewForward can force this flag on even when its key is up.
        input.f_108568_ = held(window, o.f_92085_) || reviewForward;
        input.f_108569_ = held(window, o.f_92087_);
        input.f_108570_ = held(window, o.f_92086_);
        input.f_108571_ = held(window, o.f_92088_);
        input.f_108572_ = held(window, o.f_92089_);
        input.f_108573_ = held(window, o.f_92090_);

        // An impulse is 1 when only the first key of its pair is held, -1 when only the second is
        // held, and 0 when both or neither are held.
        input.f_108567_ = input.f_108568_ == input.f_108569_ ? 0.0F : (input.f_108568_ ? 1.0F : -1.0F);
        input.f_108566_ = input.f_108570_ == input.f_108571_ ? 0.0F : (input.f_108570_ ? 1.0F : -1.0F);

        // Slowed movement (e.g. sneaking) scales the impulses like vanilla input does.
        if (player.m_108635_()) {
            // The factor is clamped to 0..1; for example, a helper value of 0.15 gives 0.45, so an
            // impulse of 1 becomes 0.45.
            float scale = Math.max(0.0F, Math.min(1.0F, 0.3F + EnchantmentHelper.m_220302_(player)));
            input.f_108567_ *= scale;
            input.f_108566_ *= scale;
        }

        // Sprint needs its key held and a positive first impulse; sprint is only ever switched on
        // here, never off.
        if (held(window, o.f_92091_) && input.f_108567_ > 0.0F) {
            if (!input.f_108573_ && !player.m_20142_() && !player.m_6117_()
                    && (player.m_36324_().m_38702_() > 6 || player.m_150110_().f_35936_)
                    && !player.m_21255_()) {
                player.m_6858_(true);
            }
        }
    }

    /** True when the key matches one of the movement bindings. */
    public static boolean isMovementKey(int key, int scan) {
        Minecraft mc = Minecraft.m_91087_();
        for (KeyMapping movement : movement(mc)) {
            if (movement.m_90832_(key, scan)) {
                return true;
            }
        }
        return false;
    }
}
