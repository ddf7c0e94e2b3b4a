/*
 * Compile-time on/off flags for optional menus, animations, effects, keybinds and commands, all
 * set to false. Because each is a static final boolean, code that checks one is decided at build
 * time, so switching a feature on needs a rebuild; the private constructor prevents instances.
 */
package com.obsadex.jujutsuslop;

public final class TemporaryFeatureSwitches {
    public static final boolean HEAVENLY_RESTRICTION_MENU = false;
    public static final boolean CUSTOM_SMS_ABILITIES = false;
    public static final boolean DISMANTLE_CAST_ANIMATIONS = false;
    public static final boolean HITEN_RMB_VFX = false;
    public static final boolean DABURA_KEYBINDS = false;
    public static final boolean DABURA_COMMANDS = false;
    public static final boolean PROGRESSION_INSPECTION_COMMAND = false;
    public static final boolean HR_MUSEUM_COMMAND = false;
    public static final boolean GUI_PREVIEW_COMMANDS = false;
    public static final boolean WCS_COMMANDS = false;
    public static final boolean DISTRICT_COMMANDS = false;
    public static final boolean NAOYA_COMMANDS = false;
    public static final boolean TEN_SHADOWS_COMMANDS = false;
    public static final boolean CLASH_DEBUG_COMMAND = false;

    private TemporaryFeatureSwitches() {}
}
