/*
 * Declares the mod's client key mappings, each with a translation key, a default key and a
 * category key that groups it in the controls screen. Five have default keys (F8, End, K, J and
 * V); the rest, including a block of twenty numbered ability slots, start unbound and must be
 * assigned by the player. Every mapping is limited to in-game use, so it is not active while a
 * screen is open.
 */
package com.obsadex.jujutsuslop;

import com.mojang.blaze3d.platform.InputConstants;

import net.minecraft.client.KeyMapping;
import net.minecraftforge.client.settings.KeyConflictContext;

import org.lwjgl.glfw.GLFW;

/**
 * Static holder; the mappings are created on class load, and KeyModifiers reads them by index.
 */
public class KeyBindings {
    /**
     * Defaults to F8 and sits with the other mission key in the missions category.
     */
    public static final KeyMapping TOGGLE_QUEST_HUD = new KeyMapping(
            "key.jujutsuslop.toggle_quest_hud",
            KeyConflictContext.IN_GAME,
            InputConstants.Type.KEYSYM,
            GLFW.GLFW_KEY_F8,
            "key.categories.jujutsuslop.missions"
    );
    /**
     * Defaults to the End key.
     */
    public static final KeyMapping RETURN_FROM_MISSION = new KeyMapping(
            "key.jujutsuslop.return_from_mission",
            KeyConflictContext.IN_GAME,
            InputConstants.Type.KEYSYM,
            GLFW.GLFW_KEY_END,
            "key.categories.jujutsuslop.missions"
    );

    /**
     * Defaults to K in the menus category.
     */
    public static final KeyMapping OPEN_STATUS_MENU = new KeyMapping(
            "key.jujutsuslop.open_status_menu",
            KeyConflictContext.IN_GAME,
            InputConstants.Type.KEYSYM,
            GLFW.GLFW_KEY_K,
            "key.categories.jujutsuslop.menus"
    );

    /**
     * Its translation key is open_menu, not open_advanced_menu, so language files must use that
     * id.
     */
    public static final KeyMapping OPEN_ADVANCED_MENU = new KeyMapping(
            "key.jujutsuslop.open_menu",
            KeyConflictContext.IN_GAME,
            InputConstants.Type.KEYSYM,
            GLFW.GLFW_KEY_J,
            "key.categories.jujutsuslop.menus"
    );

    /**
     * Defaults to V; the only domains-category mapping with a default key.
     */
    public static final KeyMapping HOLLOW_WICKER_BASKET = new KeyMapping(
            "key.jujutsuslop.hollow_wicker_basket",
            KeyConflictContext.IN_GAME,
            InputConstants.Type.KEYSYM,
            GLFW.GLFW_KEY_V,
            "key.categories.jujutsuslop.domains"
    );

    /**
     * GLFW_KEY_UNKNOWN means no default key, so the action does nothing until the player binds it.
     */
    public static final KeyMapping TOGGLE_OPEN_DOMAIN = new KeyMapping(
            "key.jujutsuslop.toggle_open_domain",
            KeyConflictContext.IN_GAME,
            InputConstants.Type.KEYSYM,
            GLFW.GLFW_KEY_UNKNOWN,
            "key.categories.jujutsuslop.domains"
    );

    public static final KeyMapping TRANSFORM_TO_CURSED_OBJECT = new KeyMapping(
            "key.jujutsuslop.transform_to_cursed_object",
            KeyConflictContext.IN_GAME,
            InputConstants.Type.KEYSYM,
            GLFW.GLFW_KEY_UNKNOWN,
            "key.categories.jujutsuslop.vessel"
    );

    public static final KeyMapping TOGGLE_ABSORBED_TECHNIQUE = new KeyMapping(
            "key.jujutsuslop.toggle_absorbed_technique",
            KeyConflictContext.IN_GAME,
            InputConstants.Type.KEYSYM,
            GLFW.GLFW_KEY_UNKNOWN,
            "key.categories.jujutsuslop.vessel"
    );

    public static final KeyMapping GIVE_TECHNIQUE_STARTER = new KeyMapping(
            "key.jujutsuslop.give_technique_starter",
            KeyConflictContext.IN_GAME,
            InputConstants.Type.KEYSYM,
            GLFW.GLFW_KEY_UNKNOWN,
            "key.categories.jujutsuslop.vessel"
    );

    /**
     * Shares the slots category with the twenty ability slot mappings below.
     */
    public static final KeyMapping OPEN_KEYBIND_MENU = new KeyMapping(
            "key.jujutsuslop.open_keybind_menu",
            KeyConflictContext.IN_GAME,
            InputConstants.Type.KEYSYM,
            GLFW.GLFW_KEY_UNKNOWN,
            "key.categories.jujutsuslop.slots"
    );

    /**
     * Combat-category mappings, both unbound by default.
     */
    public static final KeyMapping AT_WILL_BLACK_FLASH = new KeyMapping(
            "key.jujutsuslop.at_will_black_flash",
            KeyConflictContext.IN_GAME,
            InputConstants.Type.KEYSYM,
            GLFW.GLFW_KEY_UNKNOWN,
            "key.categories.jujutsuslop.combat"
    );

    public static final KeyMapping BURNOUT_RECOVERY = new KeyMapping(
            "key.jujutsuslop.burnout_recovery",
            KeyConflictContext.IN_GAME,
            InputConstants.Type.KEYSYM,
            GLFW.GLFW_KEY_UNKNOWN,
            "key.categories.jujutsuslop.combat"
    );

    /**
     * Alone in the copy category.
     */
    public static final KeyMapping REGISTER_COPY = new KeyMapping(
            "key.jujutsuslop.register_copy",
            KeyConflictContext.IN_GAME,
            InputConstants.Type.KEYSYM,
            GLFW.GLFW_KEY_UNKNOWN,
            "key.categories.jujutsuslop.copy"
    );

    /**
     * Three unbound mappings grouped under the csm category.
     */
    public static final KeyMapping CSM_SPIRIT_MENU = new KeyMapping(
            "key.jujutsuslop.csm_spirit_menu",
            KeyConflictContext.IN_GAME,
            InputConstants.Type.KEYSYM, GLFW.GLFW_KEY_UNKNOWN,
            "key.categories.jujutsuslop.csm");
    public static final KeyMapping CSM_SHOW_ABILITIES = new KeyMapping(
            "key.jujutsuslop.csm_show_abilities",
            KeyConflictContext.IN_GAME,
            InputConstants.Type.KEYSYM, GLFW.GLFW_KEY_UNKNOWN,
            "key.categories.jujutsuslop.csm");
    public static final KeyMapping CSM_ACTIVATE_ABILITY = new KeyMapping(
            "key.jujutsuslop.csm_activate_ability",
            KeyConflictContext.IN_GAME,
            InputConstants.Type.KEYSYM, GLFW.GLFW_KEY_UNKNOWN,
            "key.categories.jujutsuslop.csm");

    /**
     * Unbound by default in the wheel category.
     */
    public static final KeyMapping WHEEL_OPEN = new KeyMapping(
            "key.jujutsuslop.wheel_open", KeyConflictContext.IN_GAME,
            InputConstants.Type.KEYSYM, GLFW.GLFW_KEY_UNKNOWN,
            "key.categories.jujutsuslop.wheel");
    public static final KeyMapping WHEEL_CONFIG = new KeyMapping(
            "key.jujutsuslop.wheel_config", KeyConflictContext.IN_GAME,
            InputConstants.Type.KEYSYM, GLFW.GLFW_KEY_UNKNOWN,
            "key.categories.jujutsuslop.wheel");

    /**
     * Fixed at twenty entries; KeyModifiers also loops over exactly twenty slots and indexes this
     * array directly.
     */
    public static final KeyMapping[] ABILITY_SLOTS = new KeyMapping[20];

    static {
        // Array index i uses the one-based translation key, so index 0 becomes ability_slot_1 and
        // index 19 becomes ability_slot_20.
        for (int i = 0; i < 20; i++) {
            ABILITY_SLOTS[i] = new KeyMapping(
                    "key.jujutsuslop.ability_slot_" + (i + 1),
                    KeyConflictContext.IN_GAME,
                    InputConstants.Type.KEYSYM,
                    GLFW.GLFW_KEY_UNKNOWN,
                    "key.categories.jujutsuslop.slots"
            );
        }
    }
}
