/*
 * Turns client key, mouse and tick input into screens, server packets and local player data for
 * the mod's abilities. Key and mouse events open menus and the hold-to-confirm radial screens, and
 * fire one-shot actions. The end-of-tick handler polls burnout recovery, runs Hollow Wicker Basket
 * as a hold or a toggle depending on perfect_body, forwards the CSM activate key, and turns
 * ability-slot key edges into PacketActivateAbilitySlot messages. Before each slot packet,
 * fireAbilityClientSide runs local gates and writes PRESS_Z and skill into persistent data. Static
 * flags carry HWB and slot state from one tick to the next.
 */
package com.obsadex.jujutsuslop;

import com.obsadex.jujutsuslop.gui.AbilityWheelConfigScreen;
import com.obsadex.jujutsuslop.gui.CsmAbilityScreen;
import com.obsadex.jujutsuslop.gui.CsmDeployedSpiritScreen;
import com.obsadex.jujutsuslop.gui.JujutsuStatusScreen;
import com.obsadex.jujutsuslop.gui.KeybindScreen;
import com.obsadex.jujutsuslop.gui.YutaTab;
import com.obsadex.jujutsuslop.network.ModNetwork;
import com.obsadex.jujutsuslop.network.PacketActivateAbilitySlot;
import com.obsadex.jujutsuslop.network.PacketActivateAtWillBlackFlash;
import com.obsadex.jujutsuslop.network.PacketActivateHWB;
import com.obsadex.jujutsuslop.network.PacketCsmActivateAbility;
import com.obsadex.jujutsuslop.network.PacketGiveCursedTechniqueStarter;
import com.obsadex.jujutsuslop.network.PacketProgressionSnapshot;
import com.obsadex.jujutsuslop.network.PacketRegisterYutaTechnique;
import com.obsadex.jujutsuslop.network.PacketToggleAbsorbedTechnique;
import com.obsadex.jujutsuslop.network.PacketToggleOpenDomain;
import com.obsadex.jujutsuslop.network.PacketTransformToCursedObject;
import com.obsadex.jujutsuslop.network.PacketUseBurnoutRecovery;

import net.mcreator.jujutsucraft.init.JujutsucraftModMobEffects;
import net.minecraftforge.api.distmarker.Dist;
import net.minecraftforge.client.event.ClientPlayerNetworkEvent;
import net.minecraftforge.client.event.InputEvent;
import net.minecraftforge.event.TickEvent;
import net.minecraftforge.eventbus.api.SubscribeEvent;
import net.minecraftforge.fml.common.Mod;

/**
 * Registered on the FORGE bus for the client distribution only, so these input handlers are never
 * loaded on a dedicated server.
 */
@Mod.EventBusSubscriber(modid = "jujutsuslop", bus = Mod.EventBusSubscriber.Bus.FORGE, value = Dist.CLIENT)
class ClientForgeEvents {

    @SubscribeEvent
    public static void onPlayerLogOut(ClientPlayerNetworkEvent.LoggingOut event) {
        JslopGamerules.resetClientProgression();
        // Reset the world key and clear the progression snapshot so the next world starts clean.
        WheelConfig.setWorldKey("");
        // A fresh empty tag rather than null keeps the field non-null until the next snapshot
        // arrives.
        PacketProgressionSnapshot.client = new net.minecraft.nbt.CompoundTag();
    }

    // ── HWB held-key tracking ─────────────────────────────────────────────────
    private static boolean hwbWasHeld = false;
    /**
     * hwbToggled is the on/off state used in toggle mode while perfect_body is set. hwbWasHeld,
     * above it, is the hold-mode key state from the previous tick, so that each press edge and
     * each release edge sends exactly one packet.
     */
    private static boolean hwbToggled = false;
    /**
     * Previous-tick down state for each ability slot, indexed like KeybindConfig slots.
     * onClientTick acts only when the new state differs, so a held key fires once.
     */
    private static final boolean[] slotWasDown = new boolean[20];
    /**
     * Records whether each slot's press passed fireAbilityClientSide. A release is forwarded only
     * after a started press, so a rejected press never yields a lone release packet.
     */
    private static final boolean[] slotStarted = new boolean[20];

    @SubscribeEvent
    public static void onPlayerLogIn(ClientPlayerNetworkEvent.LoggingIn event) {
        net.minecraft.client.Minecraft mc = net.minecraft.client.Minecraft.m_91087_();
        String worldKey;
        // Three cases, checked in order: a local server whose world name is read; otherwise a
        // server entry whose field is prefixed with mp_; otherwise the literal default.
        if (mc.m_91090_() && mc.m_91092_() != null) {
            worldKey = mc.m_91092_().m_129910_().m_5462_();
        } else if (mc.m_91089_() != null) {
            worldKey = "mp_" + mc.m_91089_().f_105363_;
        } else {
            worldKey = "default";
        }
    }

    /**
     * Set when a binding closes the advanced menu, so the input that closed it is swallowed
     * instead of being seen as a fresh press that reopens it.
     */
    private static boolean advancedMenuClosedByBinding = false;

    /**
     * Public entry point: closes whatever screen is current and arms the flag, so the next key or
     * mouse event is ignored.
     */
    public static void closeAdvancedMenuByBinding() {
        advancedMenuClosedByBinding = true;
        net.minecraft.client.Minecraft.m_91087_().m_91152_(null);
    }

    /**
     * Acts once per armed flag. It drains queued clicks and forces OPEN_ADVANCED_MENU up, then
     * returns true so the caller drops the rest of that event.
     */
    private static boolean consumeAdvancedMenuClose() {
        if (!advancedMenuClosedByBinding) return false;
        advancedMenuClosedByBinding = false;
        while (KeyBindings.OPEN_ADVANCED_MENU.m_90859_()) { }
        KeyBindings.OPEN_ADVANCED_MENU.m_7249_(false);
        return true;
    }

    /**
     * Without a player there is nothing for the menu to show, so nothing opens.
     */
    private static void openAdvancedMenu(net.minecraft.client.Minecraft mc) {
        if (mc.f_91074_ != null) {
            mc.m_91152_(new AdvancedJujutsuScreen());
        }
    }

    /**
     * Lets OPEN_ADVANCED_MENU be bound to a mouse button. With a player and no screen open, a
     * press (action 1) of the matching button opens the menu.
     */
    @SubscribeEvent
    public static void onAdvancedMenuMouse(net.minecraftforge.client.event.InputEvent.MouseButton.Post event) {
        if (consumeAdvancedMenuClose()) return;
        net.minecraft.client.Minecraft mc = net.minecraft.client.Minecraft.m_91087_();
        if (mc.f_91074_ == null) return;
        if (mc.f_91080_ != null) return;
        if (event.getAction() != 1) return;
        if (!KeyBindings.OPEN_ADVANCED_MENU.m_90830_(event.getButton())) return;
        // Queued clicks are drained so that onKeyInput's consume check does not later open the
        // menu a second time from the same press.
        while (KeyBindings.OPEN_ADVANCED_MENU.m_90859_()) { }
        openAdvancedMenu(mc);
    }

    @SubscribeEvent
    public static void onKeyInput(InputEvent.Key event) {
        // A pending close by binding swallows this whole event, including the hold-screen releases
        // below.
        if (consumeAdvancedMenuClose()) return;
        net.minecraft.client.Minecraft mc = net.minecraft.client.Minecraft.m_91087_();
        if (mc.f_91074_ == null) return;

        // CSM spirit menu — open on press, confirm on release.
        com.mojang.blaze3d.platform.InputConstants.Key csmKey = KeyBindings.CSM_SPIRIT_MENU.getKey();
        // Matched on the raw key code instead of consumed clicks, so both press (1) and release
        // (0) are seen. A binding of another input type, such as a mouse button, never matches
        // here.
        if (csmKey.m_84868_() == com.mojang.blaze3d.platform.InputConstants.Type.KEYSYM
                && event.getKey() == csmKey.m_84873_()) {
            if (event.getAction() == 1) {
                if (mc.f_91080_ == null && ClientSetup.isLocalPlayerCsm(mc)) {
                    mc.m_91152_(new CsmDeployedSpiritScreen());
                }
            } else if (event.getAction() == 0) {
                // Release confirms only when this same screen is still on top. If another screen
                // has replaced it, releasing does nothing.
                if (mc.f_91080_ instanceof CsmDeployedSpiritScreen csmScreen) {
                    csmScreen.confirmHoveredSelection();
                    mc.m_91152_(null);
                }
            }
        }

        // CSM show abilities — open on press (per active spirit), confirm on release.
        com.mojang.blaze3d.platform.InputConstants.Key abKey = KeyBindings.CSM_SHOW_ABILITIES.getKey();
        if (abKey.m_84868_() == com.mojang.blaze3d.platform.InputConstants.Type.KEYSYM
                && event.getKey() == abKey.m_84873_()) {
            if (event.getAction() == 1) {
                com.obsadex.jujutsuslop.csm.CsmTabEntry activeEntry =
                        com.obsadex.jujutsuslop.csm.ClientCsmCache.getActiveUniqueEntry();
                if (mc.f_91080_ == null && ClientSetup.isLocalPlayerCsm(mc)) {
                    // The per-spirit list (false) wins when the active spirit has at least one
                    // skill. Otherwise the Uzumaki list (true) opens if it has labels or is
                    // permanent. With neither, nothing opens.
                    if (activeEntry != null && activeEntry.skillCount > 0) {
                        mc.m_91152_(new CsmAbilityScreen(false));
                    } else if (!com.obsadex.jujutsuslop.csm.ClientCsmCache.getUzumakiLabels().isEmpty()
                            || com.obsadex.jujutsuslop.csm.ClientCsmCache.getUzumakiIsPermanent()) {
                        mc.m_91152_(new CsmAbilityScreen(true));
                    }
                }
            } else if (event.getAction() == 0) {
                if (mc.f_91080_ instanceof CsmAbilityScreen csmScreen) {
                    csmScreen.confirmHoveredSelection();
                    mc.m_91152_(null);
                }
            }
        }

        // Ability wheel — open on press, confirm + close on release.
        com.mojang.blaze3d.platform.InputConstants.Key wheelKey = KeyBindings.WHEEL_OPEN.getKey();
        if (wheelKey.m_84868_() == com.mojang.blaze3d.platform.InputConstants.Type.KEYSYM
                && event.getKey() == wheelKey.m_84873_()) {
            if (event.getAction() == 1) {
                if (mc.f_91080_ == null) {
                    com.obsadex.jujutsuslop.gui.AbilityWheelScreen.open();
                }
            } else if (event.getAction() == 0) {
                // Release checks the wheel's own open state rather than the current screen.
                if (com.obsadex.jujutsuslop.gui.AbilityWheelScreen.isOpen()) {
                    com.obsadex.jujutsuslop.gui.AbilityWheelScreen.confirmHoveredSelection();
                    com.obsadex.jujutsuslop.gui.AbilityWheelScreen.close();
                }
            }
        }

        // Everything below is a one-shot binding. All of it is skipped while any screen is open,
        // including a screen opened by this same event above.
        if (mc.f_91080_ != null) return;

        // Open progression status screen
        if (KeyBindings.OPEN_STATUS_MENU.m_90859_()) {
            // With progression disabled, an overlay message is shown instead of the screen. The
            // return ends handling of this event either way.
            if (JslopGamerules.isClientOverhauledProgressionEnabled()) {
                mc.m_91152_(new JujutsuStatusScreen());
            } else {
                mc.f_91074_.m_5661_(
                    net.minecraft.network.chat.Component.m_237115_(
                        "message.jujutsuslop.progression_disabled"), true);
            }
            return;
        }

        // Open advanced jujutsu menu
        if (KeyBindings.OPEN_ADVANCED_MENU.m_90859_() && event.getAction() == 1) {
            openAdvancedMenu(mc);
        }

        // Open keybind menu
        if (KeyBindings.OPEN_KEYBIND_MENU.m_90859_()) {
            mc.m_91152_(new KeybindScreen());
        }

        // Open ability wheel config
        if (KeyBindings.WHEEL_CONFIG.m_90859_()) {
            mc.m_91152_(new AbilityWheelConfigScreen());
        }

        // Toggle open domain — only once unlocked and while no domain expansion is active
        if (KeyBindings.TOGGLE_OPEN_DOMAIN.m_90859_()) {
            // Not unlocked yet; silently ignore
            if (!mc.f_91074_.getPersistentData().m_128471_("open_domain_unlocked")) return;
            // Only send the toggle when the caster is NOT inside a domain
            boolean hasDomainEffect = mc.f_91074_.m_21220_().stream().anyMatch(e -> {
                // The domain effect is found by its registry id string. An effect with no
                // registered id never matches.
                net.minecraft.resources.ResourceLocation loc = net.minecraftforge.registries.ForgeRegistries.MOB_EFFECTS
                    .getKey(e.m_19544_());
                return loc != null && loc.toString().equals("jujutsucraft:domain_expansion");
            });
            // This return and the unlock return above end the whole handler for this event, not
            // only this binding.
            if (hasDomainEffect) return;
            ModNetwork.CHANNEL.sendToServer(new PacketToggleOpenDomain());
        }

        // Transform to cursed object
        if (KeyBindings.TRANSFORM_TO_CURSED_OBJECT.m_90859_()) {
            ModNetwork.CHANNEL.sendToServer(new PacketTransformToCursedObject());
        }

        // Toggle absorbed technique
        if (KeyBindings.TOGGLE_ABSORBED_TECHNIQUE.m_90859_()) {
            ModNetwork.CHANNEL.sendToServer(new PacketToggleAbsorbedTechnique());
        }

        // Reclaim starter Cursed Technique item
        if (KeyBindings.GIVE_TECHNIQUE_STARTER.m_90859_()) {
            ModNetwork.CHANNEL.sendToServer(new PacketGiveCursedTechniqueStarter());
        }

        // At-Will Black Flash — only accessible after unlock
        if (KeyBindings.AT_WILL_BLACK_FLASH.m_90859_()) {
            if (BlackFlashPoints.isClientAtWillUnlocked()) {
                ModNetwork.CHANNEL.sendToServer(new PacketActivateAtWillBlackFlash());
            }
            // locked — silently ignore
        }

        // Register held Copied Cursed Technique item into Yuta's technique library
        if (KeyBindings.REGISTER_COPY.m_90859_()) {
            // A non-Yuta player gets no message, and this return also ends the event.
            if (!YutaTab.isLocalPlayerYuta()) return;
            net.minecraft.world.item.ItemStack held = mc.f_91074_.m_21205_();
            net.minecraft.world.item.Item copiedCT = net.minecraftforge.registries.ForgeRegistries.ITEMS
                    .getValue(new net.minecraft.resources.ResourceLocation("jujutsucraft", "copied_cursed_technique"));
            // Rejects an empty hand, an unregistered copied_cursed_technique item, any other item,
            // or a stack whose skill value is zero or below.
            if (held.m_41619_() || copiedCT == null || held.m_41720_() != copiedCT
                    || held.m_41784_().m_128459_("skill") <= 0) {
                mc.f_91074_.m_5661_(
                    net.minecraft.network.chat.Component.m_237113_("Hold a Copied Cursed Technique item to register it."), true);
                return;
            }
            // The 100-entry cap is checked against the client cache, and the packet is sent only
            // while the count is below it.
            if (ClientYutaTechniqueCache.getCount() >= 100) {
                mc.f_91074_.m_5661_(
                    net.minecraft.network.chat.Component.m_237113_("Your technique library is full."), true);
                return;
            }
            ModNetwork.CHANNEL.sendToServer(new PacketRegisterYutaTechnique(
                    mc.f_91074_.m_150109_().f_35977_));
        }
    }

    /**
     * Applies an ability press or release to the local player's persistent data
     * (PRESS_Z, skill) before the slot packet is sent to the server.
     *
     * @return true if the slot packet should be sent
     */
    private static boolean fireAbilityClientSide(net.minecraft.client.Minecraft mc,
                                                 int selectValue,
                                                 int targetCT, boolean press) {
        // With no player there is no data to write, so no packet is sent.
        if (mc.f_91074_ == null) return false;

        // Select 20 maps to 21 while a domain expansion is active.
        int resolvedSelect = (selectValue == 20 && mc.f_91074_.m_21023_(JujutsucraftModMobEffects.DOMAIN_EXPANSION.get()))
            ? 21 : selectValue;

        // Basic-attack swing gate via MeleeActivationGate.
        if (press && MeleeActivationGate.basic(selectValue)
                && !MeleeActivationGate.canStart(mc.f_91074_)) return false;

        if (press) {
            // While the CURSED_TECHNIQUE effect is active, no new press can start.
            if (mc.f_91074_.m_21023_(JujutsucraftModMobEffects.CURSED_TECHNIQUE.get())) return false;

            // The lookup uses the resolved select, so a select of 20 under a domain looks for
            // entry 21.
            ScannedAbility ability = ClientAbilityLists.getForCt(targetCT).stream()
                    .filter(a -> a.select() == resolvedSelect).findFirst().orElse(null);
            // Abilities missing from the scanned list are passed straight to the server.
            if (ability == null) return true;

            // AbilityInputGate receives the scanned physical and passive flags along with the
            // resolved select.
            if (!AbilityInputGate.canStart(mc.f_91074_, targetCT, resolvedSelect,
                    ability.physical(), ability.passive())) {
                return false;
            }
        }

        // Releases skip every gate above and come straight here.
        try {
            // The basic swing is recorded as accepted only after all press gates have passed.
            if (press && MeleeActivationGate.basic(selectValue)) {
                MeleeActivationGate.accepted(mc.f_91074_);
            }

            // PRESS_Z carries the raw click state.
            mc.f_91074_.getPersistentData().m_128379_("PRESS_Z", press);

            double skill;
            // Examples: ct 5 with select 102 reads the third cached Yuta entry, or 0.0 if there
            // are fewer than three; ct 3 with select 4 gives 3*100+4 = 304; ct 2 with select 20
            // under a domain gives 221.
            if (targetCT == 5 && selectValue >= 100) {
                // Yuta copied technique: find the entry for this slot
                int regIdx = selectValue - 100;
                java.util.List<ClientYutaTechniqueCache.Entry> entries = ClientYutaTechniqueCache.getAll();
                skill = regIdx < entries.size() ? entries.get(regIdx).skill() : 0.0;
            } else if (targetCT == 18 && selectValue >= 1000) {
                skill = 1812.0; // fixed skill for select >= 1000
            } else if (targetCT == 51 && selectValue >= 1000) {
                skill = 5104.0; // fixed skill for select >= 1000
            } else {
                skill = targetCT * 100.0 + resolvedSelect;
            }
            // On key-press only: run ResetCounter to clear stale state, then set skill.
            if (press) {
                try {
                    // ResetCounterProcedure is reached by reflection. If the class or method is
                    // absent, or the call throws, the error is ignored and skill is still written.
                    Class<?> resetClass = Class.forName(
                        "net.mcreator.jujutsucraft.procedures.ResetCounterProcedure");
                    resetClass.getMethod("execute", net.minecraft.world.entity.Entity.class)
                        .invoke(null, mc.f_91074_);
                } catch (Exception ignored) {}
                // A skill of 0, such as an out-of-range Yuta index, leaves the previous skill tag
                // unchanged.
                if (skill != 0) mc.f_91074_.getPersistentData().m_128347_("skill", skill);
            }

            // For targetCT -1, selects 5 and 7 need forward injection.
            if (targetCT == -1) {
                boolean needsFwd = (selectValue == 5 || selectValue == 7);
                if (needsFwd) mc.f_91074_.getPersistentData().m_128379_("jslop_fwd_inject", true);
            }

            return true;
        } catch (Exception e) {
            // Any failure while writing player data returns false, so no packet follows a
            // half-applied ability.
            JujutsuSlop.LOGGER.warn("[JSlop] fireAbilityClientSide exception: {}", e.getMessage());
            return false;
        }
    }

    /** Reads PlayerCurseTechnique from the local capability, or -99 if unavailable. */
    private static double getClientCT() {
        net.minecraft.client.Minecraft mc = net.minecraft.client.Minecraft.m_91087_();
        if (mc.f_91074_ == null) return -99;
        // Reads the jujutsucraft player-variables capability by reflection. A missing class or
        // field, an absent capability, or a field that is not a Double all give -99.
        try {
            Class<?> varsClass = Class.forName(
                    "net.mcreator.jujutsucraft.network.JujutsucraftModVariables");
            java.lang.reflect.Field capField = varsClass.getDeclaredField("PLAYER_VARIABLES_CAPABILITY");
            capField.setAccessible(true);
            @SuppressWarnings("unchecked")
            net.minecraftforge.common.capabilities.Capability<Object> cap =
                    (net.minecraftforge.common.capabilities.Capability<Object>) capField.get(null);
            Object vars = mc.f_91074_.getCapability(cap, null).orElse(null);
            if (vars == null) return -99;
            java.lang.reflect.Field ctField = vars.getClass().getDeclaredField("PlayerCurseTechnique");
            ctField.setAccessible(true);
            return (double) ctField.get(vars);
        } catch (Exception e) {
            return -99;
        }
    }

    @SubscribeEvent
    public static void onClientTick(TickEvent.ClientTickEvent event) {
        // Only the END phase is handled, so the work runs once per tick.
        if (event.phase != TickEvent.Phase.END) return;

        net.minecraft.client.Minecraft mc = net.minecraft.client.Minecraft.m_91087_();

        // Burnout recovery — consume clicks regardless of screen state, but only send the request when no screen is open.
        boolean recoveryRequested = false;
        while (KeyBindings.BURNOUT_RECOVERY.m_90859_()) recoveryRequested = true;
        if (recoveryRequested && mc.f_91074_ != null && mc.f_91080_ == null) {
            ModNetwork.CHANNEL.sendToServer(new PacketUseBurnoutRecovery());
        }

        boolean perfectBody = mc.f_91074_ != null && mc.f_91074_.getPersistentData().m_128471_("perfect_body");

        // ── HWB ──────────────────────────────────────────────────────────────
        if (mc.f_91074_ == null) {
            // With no player there is no connection to send an off on, so the flags are only
            // cleared and no toggle or hold carries over to the next login.
            if (hwbWasHeld || hwbToggled) {
                hwbWasHeld  = false;
                hwbToggled  = false;
            }
            return;
        }

        if (mc.f_91080_ != null) {
            // Never activate HWB behind a menu — deactivate if it was running
            if (hwbWasHeld) {
                // Only a hold is ended here. A toggle stays on behind the menu and keeps its
                // state.
                ModNetwork.CHANNEL.sendToServer(new PacketActivateHWB(false));
                hwbWasHeld = false;
            }
            return;
        }

        boolean unlocked = mc.f_91074_.getPersistentData().m_128471_("unlocked_hwb");
        if (!unlocked) {
            // Never allow HWB before unlock
            if (hwbWasHeld || hwbToggled) {
                ModNetwork.CHANNEL.sendToServer(new PacketActivateHWB(false));
                hwbWasHeld = false;
                hwbToggled = false;
            }
        } else if (perfectBody) {
            // Toggle mode: key press flips state, no hold required
            if (KeyBindings.HOLLOW_WICKER_BASKET.m_90859_()) {
                // Each consumed click flips the state and sends it, so pressing again sends false.
                hwbToggled = !hwbToggled;
                ModNetwork.CHANNEL.sendToServer(new PacketActivateHWB(hwbToggled));
            }
            // If perfect_body was just acquired while the key was held, clear that state
            if (hwbWasHeld) {
                ModNetwork.CHANNEL.sendToServer(new PacketActivateHWB(false));
                hwbWasHeld = false;
            }
        } else {
            // Hold mode: released keeps it off, held turns it on
            // If perfect_body was just lost while toggled on, turn it off
            if (hwbToggled) {
                ModNetwork.CHANNEL.sendToServer(new PacketActivateHWB(false));
                hwbToggled = false;
            }
            // Polls the live down state instead of clicks. Only the two transitions below send
            // packets: true on press and false on release.
            boolean hwbIsHeld = KeyBindings.HOLLOW_WICKER_BASKET.m_90857_();
            if (hwbIsHeld && !hwbWasHeld) {
                ModNetwork.CHANNEL.sendToServer(new PacketActivateHWB(true));
            } else if (!hwbIsHeld && hwbWasHeld) {
                ModNetwork.CHANNEL.sendToServer(new PacketActivateHWB(false));
            }
            hwbWasHeld = hwbIsHeld;
        }

        // ── CSM response keybinds ─────────────────────────────────────────────
        handleCsmKeys(mc);

        // ── Ability slots ─────────────────────────────────────────────────────
        // Slot key states sampled once per tick; press/release edges are applied
        // client-side and then sent to the server.
        boolean[] held = KeyModifiers.held(mc);
        // Example: slot 3 goes down, so the press path runs; if allowed, slotStarted[3] becomes
        // true and a press packet is sent. On release, the release path runs only because
        // slotStarted[3] is true, and slotStarted[3] then resets to false.
        for (int i = 0; i < 20; i++) {
            boolean isDown = held[i];
            if (isDown != slotWasDown[i]) {
                KeybindConfig.Ability ability = KeybindConfig.getSlot(i);
                // Unbound slots still update slotWasDown below, so a slot bound later starts from
                // the current key state.
                if (!ability.isUnbound()) {
                    // On release, the && skips fireAbilityClientSide when the press never started,
                    // which leaves allowed false and sends no packet.
                    boolean allowed = isDown
                            ? fireAbilityClientSide(mc, ability.selectValue(), ability.ct(), true)
                            : slotStarted[i] && fireAbilityClientSide(mc, ability.selectValue(), ability.ct(), false);
                    slotStarted[i] = isDown && allowed;
                    if (allowed) {
                        ModNetwork.CHANNEL.sendToServer(new PacketActivateAbilitySlot(
                                ability.selectValue(), ability.ct(), isDown, ability.spiritRef()));
                    }
                }
                slotWasDown[i] = isDown;
            }
        }
    }

    /**
     * Only Cursed Spirit Manipulation players send the activate packet. It carries the string from
     * getClientCrosshairEntityUuid, which is empty when no entity is set.
     */
    private static void handleCsmKeys(net.minecraft.client.Minecraft mc) {
        if (mc.f_91074_ == null) return;
        if (!ClientSetup.isLocalPlayerCsm(mc)) return;

        if (KeyBindings.CSM_ACTIVATE_ABILITY.m_90859_()) {
            String targetUuid = getClientCrosshairEntityUuid(mc);
            ModNetwork.CHANNEL.sendToServer(new PacketCsmActivateAbility(targetUuid));
        }

    }

    private static String getClientCrosshairEntityUuid(net.minecraft.client.Minecraft mc) {
        if (mc.f_91076_ != null) {
            return mc.f_91076_.m_20149_();
        }
        return "";
    }
}
