/*
 * Declares the mod's settings as ForgeConfigSpec handles, all built in the static block. A common
 * spec holds only the CSM particle density. A client spec holds the Jujutsu Craft volume
 * multiplier, the CSM picker layout toggle and one section per HUD widget. Every widget section
 * repeats the same x, y, size and opacity keys, which stay distinct only because each push is
 * closed by a pop before the next section opens. Each public final field is assigned exactly once
 * in that block.
 */
package com.obsadex.jujutsuslop;

import net.minecraftforge.common.ForgeConfigSpec;

public final class ModConfigs {

    /**
     * Built from the first builder, so it contains only the cursedSpiritManipulation section.
     */
    public static final ForgeConfigSpec COMMON_SPEC;
    /**
     * Built from the second builder; it holds the audio section, the picker section and every
     * widget section.
     */
    public static final ForgeConfigSpec CLIENT_SPEC;

    /**
     * The only setting in the common spec; every other handle here belongs to the client spec.
     */
    public static final ForgeConfigSpec.DoubleValue CSM_PARTICLE_DENSITY;
    /**
     * Client multiplier from 0 to 1, defaulting to 1, the top of its range.
     */
    public static final ForgeConfigSpec.DoubleValue JJC_SOUND_VOLUME;

    /**
     * Widget groups share one shape: x and y in [-1, 1] with -1 as both default and lower bound,
     * size in [0.5, 2.5] defaulting to 1, and opacity in [0, 1].
     */
    public static final ForgeConfigSpec.DoubleValue ABILITY_HUD_X;
    public static final ForgeConfigSpec.DoubleValue ABILITY_HUD_Y;
    public static final ForgeConfigSpec.DoubleValue ABILITY_HUD_SIZE;
    public static final ForgeConfigSpec.DoubleValue ABILITY_HUD_OPACITY;

    /**
     * Same ranges and defaults as the ability widget group, without config comments.
     */
    public static final ForgeConfigSpec.DoubleValue DODGE_HUD_X;
    public static final ForgeConfigSpec.DoubleValue DODGE_HUD_Y;
    public static final ForgeConfigSpec.DoubleValue DODGE_HUD_SIZE;
    public static final ForgeConfigSpec.DoubleValue DODGE_HUD_OPACITY;

    /**
     * Same four ranges as the other widgets, plus the sneak toggle below.
     */
    public static final ForgeConfigSpec.DoubleValue GUARD_HUD_X;
    public static final ForgeConfigSpec.DoubleValue GUARD_HUD_Y;
    public static final ForgeConfigSpec.DoubleValue GUARD_HUD_SIZE;
    public static final ForgeConfigSpec.DoubleValue GUARD_HUD_OPACITY;
    public static final ForgeConfigSpec.BooleanValue GUARD_WITH_SNEAK;

    /**
     * Stored under the csmGuardWidget section; the boolean defaults to false and the opacity
     * defaults to 0.90 rather than 1.
     */
    public static final ForgeConfigSpec.BooleanValue CSM_HUD_CONFIGURED;
    public static final ForgeConfigSpec.BooleanValue CSM_PICKER_LIST;    // CSM pickers as a list instead of a wheel
    public static final ForgeConfigSpec.DoubleValue CSM_HUD_X;
    public static final ForgeConfigSpec.DoubleValue CSM_HUD_Y;
    public static final ForgeConfigSpec.DoubleValue CSM_HUD_SIZE;
    public static final ForgeConfigSpec.DoubleValue CSM_HUD_OPACITY;

    /**
     * Stored under domainClashWidget; its -1 defaults centre the widget horizontally and place it
     * near the top.
     */
    public static final ForgeConfigSpec.DoubleValue CLASH_HUD_X;
    public static final ForgeConfigSpec.DoubleValue CLASH_HUD_Y;
    public static final ForgeConfigSpec.DoubleValue CLASH_HUD_SIZE;
    public static final ForgeConfigSpec.DoubleValue CLASH_HUD_OPACITY;

    /**
     * Stored under abilityWheel; -1 on either axis centres the wheel on the crosshair.
     */
    public static final ForgeConfigSpec.DoubleValue WHEEL_HUD_X;
    public static final ForgeConfigSpec.DoubleValue WHEEL_HUD_Y;
    public static final ForgeConfigSpec.DoubleValue WHEEL_HUD_SIZE;
    public static final ForgeConfigSpec.DoubleValue WHEEL_HUD_OPACITY;

    /**
     * Stored under momentumWidget; only x carries a comment about the -1 placement.
     */
    public static final ForgeConfigSpec.DoubleValue MOMENTUM_HUD_X;
    public static final ForgeConfigSpec.DoubleValue MOMENTUM_HUD_Y;
    public static final ForgeConfigSpec.DoubleValue MOMENTUM_HUD_SIZE;
    public static final ForgeConfigSpec.DoubleValue MOMENTUM_HUD_OPACITY;

    /**
     * Stored under maxSpeedWidget.
     */
    public static final ForgeConfigSpec.DoubleValue SPEED_HUD_X;
    public static final ForgeConfigSpec.DoubleValue SPEED_HUD_Y;
    public static final ForgeConfigSpec.DoubleValue SPEED_HUD_SIZE;
    public static final ForgeConfigSpec.DoubleValue SPEED_HUD_OPACITY;

    /**
     * Stored under rikaContractWidget.
     */
    public static final ForgeConfigSpec.DoubleValue RIKA_HUD_X;
    public static final ForgeConfigSpec.DoubleValue RIKA_HUD_Y;
    public static final ForgeConfigSpec.DoubleValue RIKA_HUD_SIZE;
    public static final ForgeConfigSpec.DoubleValue RIKA_HUD_OPACITY;

    /**
     * Stored under csmSpiritWidget.
     */
    public static final ForgeConfigSpec.DoubleValue CSM_SPIRIT_HUD_X;
    public static final ForgeConfigSpec.DoubleValue CSM_SPIRIT_HUD_Y;
    public static final ForgeConfigSpec.DoubleValue CSM_SPIRIT_HUD_SIZE;
    public static final ForgeConfigSpec.DoubleValue CSM_SPIRIT_HUD_OPACITY;

    /**
     * Stored under csmExtractionWidget.
     */
    public static final ForgeConfigSpec.DoubleValue CSM_EXTRACT_HUD_X;
    public static final ForgeConfigSpec.DoubleValue CSM_EXTRACT_HUD_Y;
    public static final ForgeConfigSpec.DoubleValue CSM_EXTRACT_HUD_SIZE;
    public static final ForgeConfigSpec.DoubleValue CSM_EXTRACT_HUD_OPACITY;

    /**
     * Stored under partyWidget along with the showSelf toggle.
     */
    public static final ForgeConfigSpec.DoubleValue PARTY_HUD_X;
    public static final ForgeConfigSpec.DoubleValue PARTY_HUD_Y;
    public static final ForgeConfigSpec.DoubleValue PARTY_HUD_SIZE;
    public static final ForgeConfigSpec.DoubleValue PARTY_HUD_OPACITY;
    public static final ForgeConfigSpec.BooleanValue PARTY_HUD_SELF;  // also list yourself

    static {
        // This builder serves the common spec only; a fresh builder below keeps client sections
        // out of it.
        ForgeConfigSpec.Builder builder = new ForgeConfigSpec.Builder();
        // The resulting path is cursedSpiritManipulation.particleDensity.
        builder.push("cursedSpiritManipulation");
        CSM_PARTICLE_DENSITY = builder
                .comment("Density of CSM summon, recall, and death particles. 0 disables them; 1 is full quality.")
                .defineInRange("particleDensity", 1.0D, 0.0D, 1.0D);
        // Closes the section before build, so nothing later can be nested inside it.
        builder.pop();
        COMMON_SPEC = builder.build();
        // A separate builder, so every section below lands in CLIENT_SPEC and none in COMMON_SPEC.
        ForgeConfigSpec.Builder client = new ForgeConfigSpec.Builder();
        client.push("audio");
        JJC_SOUND_VOLUME = client.comment("Volume multiplier for sound events registered by Jujutsu Craft.")
                .defineInRange("jujutsuCraftVolume", 1.0D, 0.0D, 1.0D);
        client.pop();
        client.push("abilityWidget");
        // The lower bound equals the -1 default, so the automatic-placement value always lies
        // inside the allowed range.
        ABILITY_HUD_X = client
                .comment("Horizontal position across available screen space. -1 uses automatic placement.")
                .defineInRange("x", -1.0D, -1.0D, 1.0D);
        ABILITY_HUD_Y = client
                .comment("Vertical position across available screen space. -1 uses automatic placement.")
                .defineInRange("y", -1.0D, -1.0D, 1.0D);
        // Ranges from half to two and a half times the default of 1; the comment notes a further
        // clamp to fit the screen.
        ABILITY_HUD_SIZE = client
                .comment("Size relative to the responsive default. Also clamped to fit the screen.")
                .defineInRange("size", 1.0D, 0.5D, 2.5D);
        ABILITY_HUD_OPACITY = client
                .comment("Opacity of the entire ability widget, including text and effects.")
                .defineInRange("opacity", 1.0D, 0.0D, 1.0D);
        client.pop();
        client.push("dodgeWidget");
        // Key names repeat across sections; push and pop give them distinct paths such as
        // dodgeWidget.x versus guardWidget.x.
        DODGE_HUD_X = client.defineInRange("x", -1.0D, -1.0D, 1.0D);
        DODGE_HUD_Y = client.defineInRange("y", -1.0D, -1.0D, 1.0D);
        DODGE_HUD_SIZE = client.defineInRange("size", 1.0D, 0.5D, 2.5D);
        DODGE_HUD_OPACITY = client.defineInRange("opacity", 1.0D, 0.0D, 1.0D);
        client.pop();
        client.push("guardWidget");
        GUARD_HUD_X = client.defineInRange("x", -1.0D, -1.0D, 1.0D);
        GUARD_HUD_Y = client.defineInRange("y", -1.0D, -1.0D, 1.0D);
        GUARD_HUD_SIZE = client.defineInRange("size", 1.0D, 0.5D, 2.5D);
        GUARD_HUD_OPACITY = client.defineInRange("opacity", 1.0D, 0.0D, 1.0D);
        // A boolean, so it uses define rather than defineInRange; it defaults to true.
        GUARD_WITH_SNEAK = client
                .comment("Also guard with the vanilla Sneak binding. A separate Guard binding is available under Defense.")
                .define("guardWithSneak", true);
        client.pop();
        client.push("csmGuardWidget");
        // Boolean flag defaulting to false, kept in the same section as the CSM widget position
        // values.
        CSM_HUD_CONFIGURED = client.define("configured", false);
        CSM_HUD_X = client.defineInRange("x", -1.0D, -1.0D, 1.0D);
        CSM_HUD_Y = client.defineInRange("y", -1.0D, -1.0D, 1.0D);
        CSM_HUD_SIZE = client.defineInRange("size", 1.0D, 0.5D, 2.5D);
        // The only widget whose opacity defaults below full, at 0.90.
        CSM_HUD_OPACITY = client.defineInRange("opacity", 0.90D, 0.0D, 1.0D);
        client.pop();
        client.push("domainClashWidget");
        CLASH_HUD_X = client.comment("Horizontal position across available screen space. -1 centres it.")
                .defineInRange("x", -1.0D, -1.0D, 1.0D);
        CLASH_HUD_Y = client.comment("Vertical position across available screen space. -1 places it near the top.")
                .defineInRange("y", -1.0D, -1.0D, 1.0D);
        CLASH_HUD_SIZE = client.defineInRange("size", 1.0D, 0.5D, 2.5D);
        CLASH_HUD_OPACITY = client.defineInRange("opacity", 1.0D, 0.0D, 1.0D);
        client.pop();
        client.push("abilityWheel");
        WHEEL_HUD_X = client
                .comment("Horizontal position across available screen space. -1 centres it on the crosshair.")
                .defineInRange("x", -1.0D, -1.0D, 1.0D);
        WHEEL_HUD_Y = client
                .comment("Vertical position across available screen space. -1 centres it on the crosshair.")
                .defineInRange("y", -1.0D, -1.0D, 1.0D);
        WHEEL_HUD_SIZE = client.defineInRange("size", 1.0D, 0.5D, 2.5D);
        // The range still reaches 0, so the 15% floor named in the comment is not enforced by the
        // spec itself.
        WHEEL_HUD_OPACITY = client
                .comment("Fades the wheel; it never fades below 15% so it stays usable.")
                .defineInRange("opacity", 1.0D, 0.0D, 1.0D);
        client.pop();
        client.push("momentumWidget");
        MOMENTUM_HUD_X = client
                .comment("Projection Sorcery Momentum reel. -1 places it beside the dodge widget.")
                .defineInRange("x", -1.0D, -1.0D, 1.0D);
        MOMENTUM_HUD_Y = client.defineInRange("y", -1.0D, -1.0D, 1.0D);
        MOMENTUM_HUD_SIZE = client.defineInRange("size", 1.0D, 0.5D, 2.5D);
        MOMENTUM_HUD_OPACITY = client.defineInRange("opacity", 1.0D, 0.0D, 1.0D);
        client.pop();
        client.push("maxSpeedWidget");
        SPEED_HUD_X = client.comment("Maximum Speed countdown. -1 places it at the left of the screen.")
                .defineInRange("x", -1.0D, -1.0D, 1.0D);
        SPEED_HUD_Y = client.defineInRange("y", -1.0D, -1.0D, 1.0D);
        SPEED_HUD_SIZE = client.defineInRange("size", 1.0D, 0.5D, 2.5D);
        SPEED_HUD_OPACITY = client.defineInRange("opacity", 1.0D, 0.0D, 1.0D);
        client.pop();
        client.push("rikaContractWidget");
        RIKA_HUD_X = client.comment("Full Rika's contract timer. -1 places it at the right of the screen.")
                .defineInRange("x", -1.0D, -1.0D, 1.0D);
        RIKA_HUD_Y = client.defineInRange("y", -1.0D, -1.0D, 1.0D);
        RIKA_HUD_SIZE = client.defineInRange("size", 1.0D, 0.5D, 2.5D);
        RIKA_HUD_OPACITY = client.defineInRange("opacity", 1.0D, 0.0D, 1.0D);
        client.pop();
        client.push("csmSpiritWidget");
        CSM_SPIRIT_HUD_X = client
                .comment("Commanded spirit and its readied ability. -1 places it at the left of the screen.")
                .defineInRange("x", -1.0D, -1.0D, 1.0D);
        CSM_SPIRIT_HUD_Y = client.defineInRange("y", -1.0D, -1.0D, 1.0D);
        CSM_SPIRIT_HUD_SIZE = client.defineInRange("size", 1.0D, 0.5D, 2.5D);
        CSM_SPIRIT_HUD_OPACITY = client.defineInRange("opacity", 1.0D, 0.0D, 1.0D);
        client.pop();
        // Holds only the listView toggle, which defaults to false.
        client.push("csmPickers");
        CSM_PICKER_LIST = client.comment("Show the CSM pickers (spirits, abilities, extracts, Rika's vault) as a list instead of a wheel. Tab toggles it in game.")
                .define("listView", false);
        client.pop();
        client.push("csmExtractionWidget");
        CSM_EXTRACT_HUD_X = client.comment("Extraction cooldown. -1 centres it above the hotbar.")
                .defineInRange("x", -1.0D, -1.0D, 1.0D);
        CSM_EXTRACT_HUD_Y = client.defineInRange("y", -1.0D, -1.0D, 1.0D);
        CSM_EXTRACT_HUD_SIZE = client.defineInRange("size", 1.0D, 0.5D, 2.5D);
        CSM_EXTRACT_HUD_OPACITY = client.defineInRange("opacity", 1.0D, 0.0D, 1.0D);
        client.pop();
        client.push("partyWidget");
        PARTY_HUD_X = client
                .comment("Party members' health and cursed energy. -1 places it at the left of the screen.")
                .defineInRange("x", -1.0D, -1.0D, 1.0D);
        PARTY_HUD_Y = client.defineInRange("y", -1.0D, -1.0D, 1.0D);
        PARTY_HUD_SIZE = client.defineInRange("size", 1.0D, 0.5D, 2.5D);
        PARTY_HUD_OPACITY = client.defineInRange("opacity", 1.0D, 0.0D, 1.0D);
        // Defaults to false, so the player is left out of the party list unless enabled.
        PARTY_HUD_SELF = client.comment("Also list yourself in the party widget.").define("showSelf", false);
        client.pop();
        // Built last, after the partyWidget pop, so every client section is closed when the spec
        // is created.
        CLIENT_SPEC = client.build();
    }

    /**
     * Private constructor; the class holds only static handles and is never instantiated.
     */
    private ModConfigs() {
    }
}
