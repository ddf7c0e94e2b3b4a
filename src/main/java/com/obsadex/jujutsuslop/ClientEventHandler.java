package com.obsadex.jujutsuslop;

import com.obsadex.jujutsuslop.client.HitenCycloneManager;
import com.obsadex.jujutsuslop.client.HitenLightningManager;
import com.obsadex.jujutsuslop.network.ModNetwork;
import com.obsadex.jujutsuslop.network.PacketCycleDirection;

import java.lang.reflect.Field;

import net.minecraft.client.KeyMapping;
import net.minecraft.client.Minecraft;
import net.minecraft.client.gui.screens.Screen;
import net.minecraftforge.api.distmarker.Dist;
import net.minecraftforge.client.event.InputEvent;
import net.minecraftforge.event.TickEvent;
import net.minecraftforge.eventbus.api.SubscribeEvent;
import net.minecraftforge.fml.common.Mod;

@Mod.EventBusSubscriber(modid = "jujutsuslop", bus = Mod.EventBusSubscriber.Bus.FORGE, value = Dist.CLIENT)
public class ClientEventHandler {

    // Cached GLFW key code for JJC's KEY_CHANGE_TECHNIQUE key. -1 means not yet resolved.
    // Looked up via reflection.
    private static int jjcCycleKeyCode = -1;
    private static boolean jjcCycleKeyLookupAttempted = false;

    /**
     * Fires on the client when any key is pressed or released.
     * Handles: JJC direction cycle relay (the Open Domain toggle is ClientForgeEvents', which also checks for a domain).
     */
    @SubscribeEvent
    public static void onKeyInput(InputEvent.Key event) {
        Minecraft mc = Minecraft.m_91087_();
        if (mc.f_91074_ == null) return;
        // Ignored while any screen is open, so typing in chat or menus sends no packets.
        if (mc.f_91080_ != null) return;

        // ── JJC technique direction cycling ──────────────────────────────
        // When the player presses JJC's cycle key, send a relay packet.
        // The event is not cancelled, so JJC's own handler still fires.
        if (event.getAction() == 1) { // press
            // Action 1 is a press, so a held or released key does not cycle again.
            int cycleKey = getJjcCycleKeyCode();
            if (cycleKey != -1 && event.getKey() == cycleKey) {
                boolean backward = Screen.m_96638_(); // shift = reverse cycle
                ModNetwork.CHANNEL.sendToServer(new PacketCycleDirection(backward));
            }
        }
    }

    /**
     * Fires on the client when an interaction key mapping is triggered. Currently does nothing.
     */
    @SubscribeEvent
    public static void onInteractionKey(InputEvent.InteractionKeyMappingTriggered event) {
    }

    /**
     * Fires at the end of each client tick.
     * Ticks the Hiten cyclone and lightning managers while the game is not paused.
     */
    @SubscribeEvent
    public static void onClientTick(TickEvent.ClientTickEvent event) {
        if (event.phase != TickEvent.Phase.END) return;
        Minecraft mc = Minecraft.m_91087_();
        if (mc.m_91104_() || mc.f_91073_ == null) return;

        HitenCycloneManager.clientTick(mc.f_91073_);
        HitenLightningManager.clientTick(mc.f_91073_);
    }

    // ── JJC key lookup ────────────────────────────────────────────────────────

    /**
     * Reflectively fetches the GLFW key code bound to JJC's KEY_CHANGE_TECHNIQUE.
     * The lookup is attempted only once; if it fails a warning is logged and
     * cycling stays disabled.
     */
    private static int getJjcCycleKeyCode() {
        // A found key code is cached. A lookup that fails is tried once only, so a missing field
        // logs a single warning and is not retried on every key press.
        if (jjcCycleKeyCode != -1) return jjcCycleKeyCode;
        if (jjcCycleKeyLookupAttempted) return -1;
        jjcCycleKeyLookupAttempted = true;
        try {
            Class<?> jjcKeys = Class.forName(
                    "net.mcreator.jujutsucraft.init.JujutsucraftModKeyMappings");
            Field f = jjcKeys.getDeclaredField("KEY_CHANGE_TECHNIQUE");
            f.setAccessible(true);
            KeyMapping mapping = (KeyMapping) f.get(null);
            // The bound key is captured once, so rebinding the key afterwards is not picked up
            // until restart.
            jjcCycleKeyCode = mapping.getKey().m_84873_();
        } catch (Exception e) {
            JujutsuSlop.LOGGER.warn("[JSlop] Could not find JJC cycle key: {}", e.getMessage());
        }
        return jjcCycleKeyCode;
    }
}
