/*
 * Supplies the text of the Heavenly Restriction progression guide as static Entry arrays. active
 * reports whether the progression snapshot held on the client carries the heavenlyRestriction
 * flag. name and track both take a track index. track returns that track's description, then a
 * shared cost entry, then an entry pointing to the full guide. reference builds the full guide
 * page from the first and second elements of track results, so it depends on track keeping the
 * description-then-cost order.
 */
package com.obsadex.jujutsuslop.gui;

import com.obsadex.jujutsuslop.JslopGamerules;
import com.obsadex.jujutsuslop.gui.ProgressionGuide.Entry;
import com.obsadex.jujutsuslop.network.PacketProgressionSnapshot;
import com.obsadex.jujutsuslop.progression.ProgressionRules;

final class HeavenlyRestrictionGuide {
    /**
     * Reads the heavenlyRestriction flag from the client's progression snapshot; no other state is
     * consulted.
     */
    static boolean active() {
        return PacketProgressionSnapshot.client.m_128471_("heavenlyRestriction");
    }

    /**
     * Only indices 0, 1, 4 and 5 have titles; any other value, such as 2 or 3, falls back to the
     * guide's own title.
     */
    static String name(int t) {
        return switch (t) {
            case 0 -> "Heavenly Awakening";
            case 1 -> "Physical Power";
            case 4 -> "Toughness";
            case 5 -> "Mobility";
            default -> "Physical Training Guide";
        };
    }

    /**
     * Short alias for the Entry constructor that keeps the large text tables compact.
     */
    private static Entry entry(String title, String summary, String detail) {
        return new Entry(title, summary, detail);
    }

    static Entry[] track(int t) {
        // The switch has no case 5, so index 5 and every index other than 0, 1 and 4 get the
        // default mobility entry.
        Entry e = switch (t) {
            case 0 -> entry("Complete restriction",
                    "Level 20: zero Cursed Energy.",
                    "Twenty awakening upgrades remove your residual Cursed Energy completely. Earlier levels gradually reduce residual capacity; they never increase it. At level 20, current, innate and maximum CE become zero. You gain JJC's complete Physical Gifted effect and Observation of the Soul. Natural zero-CE characters and characters already awakened in JJC keep that awakening without buying it again. Power, armor, health and movement still grow through the other physical tracks.");
            case 1 -> entry("Physical power", "Strength through the body.",
                    "Each level advances the native physical Strength scaling independently of your rank. Complete restriction adds JJC's full zero-CE bonus. At Physical Power 20 with complete restriction, an ordinary HR character reaches Strength XXVII, exceeding native Special Grade Strength XXVI. Strength contributes to JJC's attack and defense calculations. This does not grant a Cursed Technique or Domain Expansion.");
            case 4 -> entry("Physical toughness", "Armor, Resistance and vitality.",
                    "Toughness advances native body scaling for armor, armor toughness, Resistance and maximum health. Each upgrade also adds 0.5% base ground speed. With complete restriction and Toughness 20: 26.3 armor, 3.945 toughness and Resistance IV. With Mobility 20 as well: 74 maximum health (37 hearts), above base JJC's 60 health at Special Grade. Armor and toughness are intrinsic, before equipment. Final maximum health, including multipliers, rounds up to whole hearts. Awakening changes the body-scaling bonus, so gains need not be identical at every level.");
            default -> entry("Physical mobility", "Sprint acceleration and charged jumps.",
                    "Each level adds 1% base ground speed and contributes 0.6 toward maximum health (the combined maximum rounds up to whole hearts), and raises JJC's sprint and charged-jump limits. With complete restriction and Mobility 20, sprinting can build to Speed XXVII; charged jumping reaches Jump Boost VII. Complete Physical Gifted also retains JJC's aerial-jump and water-running behavior. Mobility 20 plus Toughness 20 adds 30% base ground speed. These bonuses do not increase Creative flight speed.");
        };
        // Multiplication binds before concatenation, so the product is appended as one number:
        // with a progression length of 2, the summary reads "20 levels / 350 points per track".
        // The length is read on each call, so the text follows the current client value.
        return new Entry[]{e, entry("Training cost",
                "20 levels / " + 175 * JslopGamerules.clientProgressionLength() + " points per track.",
                ProgressionRules.clientCostDescription()
                        + " Four physical tracks cost at most 700 / 1,400 / 2,100 points from zero at 1x / 2x / 3x. Awakening already attained naturally costs nothing again."),
                entry("Physical Training Guide", "[i] Progression and native abilities",
                "Read the complete physical path and its limits.")};
    }

    /**
     * Orders the page as the introduction, then the four track descriptions (awakening, power,
     * toughness, mobility), then the cost entry taken from track 0, then four fixed reference
     * entries. Each track call rebuilds a three-element array and the cost text, and only the
     * picked element is kept.
     */
    static Entry[] reference() {
        return new Entry[]{
                entry("Your physical path", "Awakening / Power / Toughness / Mobility",
                        "Train a body without sorcery. No reserves, CE recovery, efficiency or CE reinforcement purchases are required or offered. Finish Heavenly Awakening for zero CE, then cap Physical Power, Toughness and Mobility to reach or exceed fully progressed base-JJC HR stats. Rank still unlocks missions and native physical abilities separately."),
                track(0)[0], track(1)[0], track(4)[0], track(5)[0], track(0)[1],
                entry("Native physical gifts", "Complete Physical Gifted V",
                        "Complete restriction grants JJC's Physical Gifted V and Observation of the Soul. Its native procedures provide Haste I, Night Vision I, aerial jumping, sprinting across water and removal of nausea, poison, Wither and Death Painting Blood. Their normal conditions still apply: movement must be performed and the effect needs time to tick. No CE breakthrough is required."),
                entry("Earning training points", "Combat and missions fund your body.",
                        "Every new 100 Experience grants one training point. Deal or receive at least 2 actual damage against an eligible enemy for a combat lesson: at most one every ten seconds, three per enemy per Minecraft day. Ten lessons grant a point. Mission first clears and promotion assignments grant additional points. Use Survival mode for combat lessons; training does not require casting a technique or using Focused Study."),
                entry("Persistence and previous training", "Keep your earned progress.",
                        "Purchases survive death and logout. Death respawns restore full invested health. Health upgrades fill their added capacity while retaining existing wounds. Logging back in preserves your saved health. Previously trained HR Conditioning retains its attack and defense gains by transferring those levels into Physical Power and Toughness with no extra charge. Ordinary CE investments remain saved for a future technique change, but have no CE benefit on this physical path. Existing natural or learned complete restriction remains complete."),
                entry("Sorcery and restriction", "No CE study requirements",
                        "A body without Cursed Energy cannot study Domain Expansion, Simple Domain, RCT, Domain Amplification or Falling Blossom Emotion through this system. Your physical abilities come from the physical tracks and native HR progression. This page is a reference, not another unlock.")};
    }

    /**
     * Private constructor; the class is used only through its static methods.
     */
    private HeavenlyRestrictionGuide() {
    }
}
