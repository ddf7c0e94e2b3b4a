/*
 * Builds the text cards shown in a progression help screen as arrays of title, short summary and
 * longer explanation, choosing them by tab, selected item and page. The entries method is the main
 * dispatcher. It returns static wording, or wording filled from ProgressionRules, JslopGamerules,
 * PromotionAssignments and RareMissionRewards. The reference method joins several of those pages
 * into one long list. The action method takes the cards for a panel and overwrites some slots with
 * live values and guide links. Promotion and investment cards read the client-side CompoundTag in
 * PacketProgressionSnapshot.client, so that snapshot must exist before those tabs are rendered.
 */
package com.obsadex.jujutsuslop.gui;

import com.obsadex.jujutsuslop.JslopGamerules;
import com.obsadex.jujutsuslop.network.PacketProgressionSnapshot;
import com.obsadex.jujutsuslop.progression.ProgressionRules;
import com.obsadex.jujutsuslop.progression.PromotionAssignments;
import com.obsadex.jujutsuslop.progression.RareMissionRewards;

import java.util.ArrayList;
import java.util.Collections;
import java.util.stream.IntStream;

import net.minecraft.nbt.CompoundTag;
import net.minecraft.network.chat.Component;

/**
 * Holds only static members and is package-private, so only the screen classes in this package can
 * call it.
 */
final class ProgressionGuide {
    /**
     * One card of the guide: the title is the heading, the summary is the one-line caption and the
     * explanation is the full body text.
     */
    record Entry(String title, String summary, String explanation) {}

    /**
     * Shorthand constructor that keeps the long literal arrays below readable.
     */
    private static Entry e(String title, String summary, String body) { return new Entry(title, summary, body); }

    /**
     * Every array built in this file has exactly three entries, and action relies on slots 1 and 2
     * existing. Tab 0 is promotion, tab 1 is stat investment and tab 3 is the mission archive. Any
     * other tab falls through to the breakthrough and learning cards at the end.
     */
    static Entry[] entries(int tab, int selected, int page) {
        // The Heavenly Restriction check applies only to tab 1 and runs before the page checks, so
        // that path replaces every investment page.
        if (tab == 1 && HeavenlyRestrictionGuide.active()) return HeavenlyRestrictionGuide.track(selected);
        // On the mission tab, selected 7 switches the first card to the Calamity wording. Pages 1
        // and 2 change only the titles of the second and third cards, while their text stays the
        // same.
        if (tab == 3) return new Entry[]{
                e(selected == 7 ? "Beyond classification" : "Threat classification", selected == 7 ? "The hardest available missions." : "Choose a mission and see its rewards.", "Mission grades show how difficult an assignment is. They range from Grade 4 to Calamity. Completing a mission does not raise your rank. You must reach Special Grade before taking Calamity missions."),
                e(page == 1 ? "Deployment" : "Archive status", "Regular missions are available.", "Open a grade archive and choose Field Guide for objective, extraction, reward and tracker controls. Promotion assignments remain in Sorcerer Rank."),
                e(page == 2 ? "Mission access" : "Required rank", "Check the rank shown on each mission.", "Each mission lists its required rank and rewards. Complete promotion assignments to raise your rank and gain access to harder missions.")};
        // Promotion cards depend on the player's stored grade and faction, so they are built in
        // promotion from the snapshot.
        if (tab == 0) return promotion(selected, page);
        if (tab == 1) {
            // Page 1 of the investment tab explains how training points are earned. Page 2 holds
            // the shared purchase rules, and page 0 describes the selected stat track.
            if (page == 1) return training();
            if (page == 2) return new Entry[]{e("Purchase rules", "Spend training points on stat upgrades.", "Choose a Cursed Technique before buying upgrades. Cursed Energy upgrades require at least 100 innate Cursed Energy. Heavenly Restriction characters use a separate physical path: Awakening, Physical Power, Toughness and Mobility. Each stat has 20 upgrade levels."), e("Character bonuses", "Your character keeps its natural bonuses.", "Upgrades keep your character's natural bonuses. Yuji, Sukuna, Rika and other character-specific effects may give you different final stats from those listed in this guide."), e("Persistence", "Earned progress survives death.", "Your upgrades and training points remain after death and logout. Death respawns fill your upgraded maximum health. Health investments fill only their newly added hearts; existing wounds remain. Rejoining preserves the health you logged out with. Turning off the progression overhaul keeps your purchases saved but returns stat growth to Jujutsu Craft. Existing characters receive starting upgrades when first using the overhaul.")};
            // These three arrays run in parallel and are indexed by selected, so selected must be
            // 0 to 5 or the lookup throws. Index order is capacity, output, recovery, efficiency,
            // reinforcement, conditioning, the same index action uses for the "track" key. Worked
            // check of the capacity text: 200 innate x (3 + 20) = 4,600. The efficiency text gives
            // 1 / (1 + 0.05 x 20) = 0.5.
            String[] titles = {"Cursed Energy capacity", "Attack power", "Cursed Energy recovery", "Cost efficiency", "Reinforcement", "Conditioning"};
            String[] summaries = {"Expand capacity without a refill.", "Stronger attacks, defense and domain clashes.", "Regain Cursed Energy faster.", "Level 20: half the affected ability costs.", "Armor, Resistance and vitality.", "Health, sprint acceleration and jumping."};
            String[] formulas = {"Maximum Cursed Energy = innate Cursed Energy x (3 + upgrade level). At level 20, a character with 200 innate Cursed Energy has 4,600 maximum Cursed Energy; Yuta has 9,200 before other bonuses. Sukuna and Rika can increase these values. This upgrade does not refill Cursed Energy.", "Output increases Strength, which improves your attacks, defense and domain clashes. Level 20 gives an ordinary sorcerer Strength XXI. Character bonuses may increase this further. Reinforcement controls armor, toughness, Resistance and health separately.", "Recovery increases the Cursed Energy you regain every half-second. Each level adds 0.2 before rounding and other bonuses. Recovery doubles at full health and increases by 20% in the Zone. Rika can increase it further. Because recovery is rounded, one upgrade may not change the displayed amount.", "Each level reduces ability costs. Cost multiplier = 1 / (1 + 0.05 x level). At level 20, affected abilities cost half as much. This applies to ability activation, Simple Domain, ongoing technique costs, copied abilities and CSM extraction. Six Eyes and Sukuna keep their own cost reductions.", "Each level adds 1 armor, 0.15 armor toughness, 1.4 toward maximum health and 0.5% base movement speed. Combined maximum health, including multipliers, rounds up to whole hearts; health gains can therefore arrive in steps. At level 20 this is +10% base ground speed. Conditioning controls JJC sprint acceleration and jump boosts. Armor is capped at 30 and toughness at 20. You gain Resistance I at level 0, II at 3, III at 6 and IV at 10. Resistance IV reduces affected damage by 80%.", "Each level contributes 0.6 toward maximum health and adds 1% base ground speed (+20% at level 20). Combined maximum health rounds up to whole hearts; some levels advance the next heart without immediately adding one. Conditioning also controls JJC sprint acceleration and charged jumping. An ordinary sorcerer at level 20 can ramp up to Speed XI while sprinting and Jump Boost VI when charging a jump. These temporary effects are much larger than the base-speed bonus; they build through JJC's usual movement behavior. Technique and Heavenly Restriction bonuses can raise the limits. Ground-speed investment does not increase Creative flight speed. Heavenly Restriction characters use their own physical training menu and do not buy Cursed Energy upgrades. An ordinary sorcerer with Reinforcement 20 and Conditioning 20 has 64 health, or 32 hearts."};
            // The cost card scales 175 points per track by the progression-length gamerule. At
            // length 2 the summary reads "20 levels / 350 points per track (2x)". Six tracks at 1x
            // give 6 x 175 = 1,050, which matches the fixed totals in the body.
            return new Entry[]{
                    e(titles[selected], summaries[selected], formulas[selected]),
                    e("Investment cost", "20 levels / " + 175 * JslopGamerules.clientProgressionLength() + " points per track (" + JslopGamerules.clientProgressionLength() + "x).", ProgressionRules.clientCostDescription() + " All six cost 1,050 / 2,100 / 3,150 points at 1x / 2x / 3x. Stat gains stay the same. You can earn points from Experience, combat practice and assignments."),
                    e("While studying", "Study temporarily lowers your stats.", "Combat Study lowers Output by 10% and Reinforcement by 15% while active. Strength and Resistance are rounded down to whole levels, so Resistance IV becomes III. Conditioning is unchanged. Your normal stats return when Study ends.")};
        }
        // Reaching here means the tab is not 0, 1 or 3. Selected 5 is tested before the page
        // checks, so the innate-and-mentor cards appear on every page of that selection.
        if (selected == 5) return new Entry[]{
                e("Innate foundations", "Kusakabe / Hakari / Higuruma", "Kusakabe starts with Simple Domain. Hakari and Higuruma start with Domain Expansion. These characters do not need to learn those abilities through combat."),
                e("Sorcerer mentors", "Existing teaching remains.", "Yuki can still teach Simple Domain, and Kenjaku can teach Domain Amplification. Todo can teach Deep Concentration to Itadori users. You must meet each teacher's usual requirements."),
                e("Separate disciplines", "Open Barrier remains elsewhere.", "Open Domain is unlocked in the Ascendant tab. Abilities you already know remain learned. While the progression overhaul is enabled, the five mastery items for these abilities no longer teach them or appear in new loot.")};
        // For any other selection, pages 1 and 2 replace the per-ability cards with the shared
        // Study and limits cards.
        if (page == 1) return study();
        if (page == 2) return limits();
        // Selected 6 is the focus overview rather than a single ability, so it gets its own cards
        // on page 0 and skips the prerequisite text below.
        if (selected == 6) return new Entry[]{
                e("Choose a focus", "Open a breakthrough to begin.", "Focused Study helps you learn one selected ability faster. Open Domain Expansion, Simple Domain, Reverse Cursed Technique, Domain Amplification or Falling Blossom Emotion, then choose Begin Study."),
                e("General jujutsu practice", "Casting and combat build insight.", "Using your Cursed Technique, dealing damage and taking damage can all develop breakthroughs. Each activity has natural affinities, but Focused Study adds progress to your selected breakthrough during every kind of qualifying practice."),
                e("Learning Guide", "Focus, affinities and limits.", "The Learning Guide explains Study duration and penalties, natural practice paths, encounter bonuses, learning chances and anti-farming limits.")};
        // Selected 0 and 3 have stricter stat requirements, and every other index gets level 1 and
        // level 1. For example, selected 2 yields "Output level 1 and Efficiency level 1."
        String requirement = selected == 0 ? "Output level 3 and Efficiency level 3." : selected == 3 ? "Domain Expansion learned, Output level 1 and Efficiency level 3." : "Output level 1 and Efficiency level 1.";
        // Only 0 to 3 are matched explicitly. Index 4, and any unmatched value, falls to the
        // Falling Blossom Emotion wording.
        var practice = selected == 0 ? "Each weighted technique-practice event and outgoing combat event gives 1 Domain Expansion insight. Facing an active Domain adds 1 more, but is never required."
                : selected == 1 ? "Each weighted technique-practice event gives 2 Simple Domain insight; outgoing combat gives 1. Facing an active Domain adds 2 more, but is never required."
                : selected == 2 ? "Each incoming combat event gives 2 Reverse Cursed Technique insight. RCT I and RCT II are learned separately; insight resets after RCT I."
                : selected == 3 ? "Each incoming combat event gives 1 Domain Amplification insight after Domain Expansion is learned. Facing an active Cursed Technique within four blocks adds 2 more."
                : "Each incoming or outgoing combat event gives 1 Falling Blossom Emotion insight. Facing an active Domain adds 2 more, but is never required.";
        // The requirement string is reused as the summary and as the opening of the body, and the
        // general prerequisites are appended after it.
        return new Entry[]{
                e("Prerequisites", requirement, requirement + " You need a Cursed Technique that uses Cursed Energy, at least 100 innate Cursed Energy, and an ability you have not yet learned. To begin Study, you must be alive in Survival with no Study active or on cooldown."),
                e("Natural practice", selected == 2 ? "Taking damage develops RCT." : selected == 3 ? "Damage and active techniques develop it." : selected == 4 ? "Combat pressure develops it." : "Technique use and combat develop it.", practice),
                e("Learning the ability", "Insight persists between sessions.", "Natural practice adds 1-2 insight; matching encounter affinities add more. Focused Study adds 2 insight to its chosen ability from every qualifying practice event. From 20 insight, each event has a 0.5% realization chance, increased to 2% for your focus. At 100 insight, realization is guaranteed.")};
    }

    /**
     * Returns the flattened guide for the Investment or Learning Guide screens. When Heavenly
     * Restriction is active, tabs 1 and 2 both use its own reference instead.
     */
    static Entry[] reference(int tab) {
        if ((tab == 1 || tab == 2) && HeavenlyRestrictionGuide.active()) return HeavenlyRestrictionGuide.reference();
        // Cards are collected in reading order, and the list is converted to an array only at the
        // end.
        var all = new ArrayList<Entry>();
        if (tab == 0) {
            // Route 4 gives the recommendation and assessment rules, and promotion(0, 1) gives
            // deployment and failure rules. Building that second one still reads the snapshot and
            // queries PromotionAssignments for route 0 before its page check returns.
            Collections.addAll(all, promotion(4, 0));
            Collections.addAll(all, promotion(0, 1));
            Collections.addAll(all, promotion(5, 0));
        } else if (tab == 1) {
            // The investment reference has eight cards: the three earning cards, the cost card,
            // the three purchase-rule cards, then the Study penalty card.
            Collections.addAll(all, training());
            // Slot 1 of the page-0 cards for track 0 is the generic cost card. It does not depend
            // on the selected track, so index 0 is enough here.
            all.add(entries(1, 0, 0)[1]);
            Collections.addAll(all, entries(1, 0, 2));
            all.add(entries(1, 0, 0)[2]);
        } else {
            // Only the first two focus cards are taken. The third card of that set just points to
            // the Learning Guide.
            all.add(entries(2, 6, 0)[0]);
            all.add(entries(2, 6, 0)[1]);
            Collections.addAll(all, study());
            Collections.addAll(all, limits());
            // The mentor and innate cards close the list. Calling entries with tab 2 bypasses the
            // Heavenly Restriction check, which applies only to tab 1.
            Collections.addAll(all, entries(2, 5, 0));
        }
        // Entry[]::new lets toArray size the result to the eight or twelve collected cards.
        return all.toArray(Entry[]::new);
    }

    /**
     * Builds the cards for an actionable panel by taking entries for the same arguments and
     * overwriting slots. Slots are overwritten whatever the page is, so investment pages 1 and 2
     * also lose their second and third cards here.
     */
    static Entry[] action(int tab, int selected, int page) {
        var items = entries(tab, selected, page);
        if (tab == 1) {
            // The snapshot is dereferenced directly, so it must have arrived before the investment
            // panel is drawn.
            CompoundTag state = PacketProgressionSnapshot.client;
            // n is the level of the selected track, stored under the key "track" followed by the
            // index, for example "track4" for Reinforcement.
            int n = state.m_128451_("track" + selected);
            // Replaces the generic cost card with the player's own next step. With n = 3 the
            // summary reads "Level 3 -> 4 / " plus the cost and "points", with the singular only
            // when the cost is exactly 1. From 20 onward the cost lookup is skipped and no
            // purchase is offered.
            items[1] = e("Your next investment", n >= 20 ? "Fully upgraded / 20 of 20" : "Level " + n + " -> " + (n + 1) + " / " + ProgressionRules.clientCost(n) + (ProgressionRules.clientCost(n) == 1 ? " point" : " points"), "This track currently has " + n + " of 20 levels. " + (n >= 20 ? "No further purchase is available." : "The next level costs " + ProgressionRules.clientCost(n) + (ProgressionRules.clientCost(n) == 1 ? " training point." : " training points.")) + " Choose Invest to buy the next level.");
            // Slot 2 becomes a link card to the Investment Guide, replacing the Study penalty
            // card.
            items[2] = e("Read Investment Guide", "[i] Points, costs and shared rules", "Learn how to earn training points, buy stat upgrades and keep your progress.");
        } else if (tab == 2) {
            // On tab 2 only the third card is swapped. The first two keep their per-ability text.
            items[2] = e("Read Learning Guide", "[i] Study, limits and mentor learning", "Learn how Combat Study works, what it costs and which encounters help you learn abilities.");
        }
        return items;
    }

    /**
     * Fills the promotion cards from the stored grade and faction.
     */
    private static Entry[] promotion(int selected, int page) {
        CompoundTag state = PacketProgressionSnapshot.client;
        // next is the destination grade: the stored grade plus one, capped at 7 so it stays a
        // valid index into GRADES. Stored grade 2 gives next 3; stored grade 7 stays at 7.
        int next = Math.min(7, state.m_128451_("promotionGrade") + 1);
        // Faction 0 gets the sorcerer wording below, and any other value gets the underworld
        // wording.
        int faction = state.m_128451_("promotionFaction");
        // Selected 5 and 4 are fixed explanation panels, so they return before any assignment data
        // is looked up and ignore page.
        if (selected == 5) return new Entry[]{
                e("Technique unlocks", "Unlock abilities for your Cursed Technique.", "Ranking up unlocks new abilities for your Cursed Technique at the required grades. You do not need to train these abilities separately in the recommendation system."),
                e("Higher assignments", "Stronger opponents. Better rewards.", "Ranking up unlocks the next set of promotion assignments. Each assignment pays training points once: 1 point at Grade 4, increasing to 7 at Special Grade. Repeating a completed assignment does not pay again."),
                e("Power is invested", "Promotion grants recognition, not stats.", "Rank and stat upgrades are separate. Ranking up unlocks abilities and assignments, but does not increase your stats or refill health or Cursed Energy. Upgrade your stats with training points. Your rank and recommendations remain after death and logout.")};
        if (selected == 4) return new Entry[]{
                e(faction == 0 ? "Two recommendations" : "Two underworld warrants", "Choose two distinct battle routes.", "Complete two different recommendation assignments for your next grade. Repeating the same assignment does not earn another recommendation. Sorcerers fight curses. Curse users and curses receive assignments against sorcerers."),
                e("Independent assessment", "Recommendations unlock the trial.", "Earn two recommendations, pass the assessment, then choose Claim Promotion. The Semi-Grade 1 sorcerer assessment has two waves; protect Nanami while he observes. Items, techniques, summons and combat assistance are allowed in every assessment."),
                e("Special Grade assessment", "Special Grade requires its own review.", "The Special Grade assessment has two waves. Sorcerers face an armored curse, then Hanami. Curse users and curses face Kusakabe, then Yuta. Pass the assessment to qualify for promotion. Experience alone does not raise your rank.")};
        // Selections 0 to 3 map directly to routes, with larger values clamped to 3. Route 3 is
        // treated in the text as the final assessment, and 0 to 2 as recommendation routes.
        int route = Math.min(3, selected);
        PromotionAssignments.target(next, route, faction);
        // The wave count drives both the opponent list and the singular or plural "wave" text.
        int waves = PromotionAssignments.waves(next, route);
        // For each wave index from 0 to waves - 1, the target id is combined into the key
        // "entity.jujutsucraft." plus the id, turned into display text and joined with " -> ".
        // With waves 0 the board is empty.
        var board = String.join(" -> ", IntStream.range(0, waves).mapToObj(w -> Component.m_237115_("entity.jujutsucraft." + PromotionAssignments.target(next, route, faction, w)).getString()).toList());
        // The sponsor string names the recommender for routes 0 to 2, and the assessor for route
        // 3.
        var sponsor = PromotionAssignments.sponsor(route, faction);
        // Page 0 covers opponents, the recommendation and the battle rules. A single-wave board is
        // shown in full in the summary; otherwise only the target count is shown.
        if (page == 0) return new Entry[]{
                e("Assigned opponents", waves == 1 ? board : waves + " targets / hover for sequence", "Opponents: " + board + ". Defeat them one at a time. Starting the assignment takes you to a separate mission world. Follow the marked site 150-200 blocks away. Approaching it starts a five-second warning; subsequent waves are warned too. Opponents spawn at least 24 blocks from you. The terrain follows your Overworld settings. Damage to this mission world does not affect your home world."),
                e(route == 3 ? "Assessor" : "Recommendation", sponsor, "Successful completion records " + (route == 3 ? "the final assessment" : "one distinct endorsement from " + sponsor) + " for " + PromotionAssignments.GRADES[next] + ". " + (route == 3 ? "Two recommendations are required before dispatch." : "Choose any two different recommendation routes; all recommendation routes close once two are earned.")),
                e("Battle conditions", waves + " wave" + (waves == 1 ? "" : "s") + " / 20-minute limit", PromotionAssignments.condition(next, route, faction) + " Follow the HUD bearing to the themed ritual site. Each wave has a five-second warning. " + PromotionAssignments.objective(route) + ". Defeat the assigned enemies using any attacks, items or summons. CSM absorption and successful Cursed Object Transformation takeover also count.")};
        // Page 1 holds fixed deployment, failure and combat rules that do not depend on route or
        // grade.
        if (page == 1) return new Entry[]{
                e("Deployment", "Creative allowed / non-Peaceful / private world", "Choose a Cursed Technique, use Survival, Creative or Adventure and set the difficulty above Peaceful. You can have one assignment at a time. The mission area is 1,000 blocks across, with a visible border. Portals and other players cannot enter. Only assigned enemies count toward completion."),
                e("Failure & withdrawal", "Secure the objective and extract.", "After defeating the assigned opponents, sweep and endurance routes require five seconds of crouching at the ritual seal. Return to the arrival seal and crouch for three seconds to record the recommendation or assessment. After extraction or a timeout, you have 30 seconds to collect drops before returning. Hold Return from mission for two seconds to leave early. Abandoning the assignment returns you immediately. Death, logout, leaving the mission world, changing to an invalid game mode, losing a target or reaching the 20-minute limit causes failure. Death drops return to your departure point unless Keep Inventory is enabled. Failure adds a 30-second wait before starting another assignment. Earlier recommendations remain."),
                e("Combat rules", "Complete objectives using your preferred abilities and items.", "Any attacks, items and summons may defeat the targets, including technique-created and spawned items. CSM absorption and successful Cursed Object Transformation takeover also count. Combat assistance is allowed. Mission enemies support item interactions; observers remain protected. Each faction keeps its own recommendations; switching factions cannot earn the same reward twice.")};
        // All remaining pages show the reward view. The training reward equals next, so a player
        // at stored grade 2 sees "+3 training points". RareMissionRewards is passed next - 1,
        // which is the stored grade unless the cap applied.
        return new Entry[]{
                e("Training reward", "+" + next + " training points", "A first completion of this assignment grants " + next + " training points directly. It does not spend or reduce Experience. Experience from eligible kills remains separate. Completed assignments cannot be repeated within the same record. " + RareMissionRewards.description(next - 1)),
                e("Seal of recognition", route == 3 ? "Assessment recorded" : "One distinct recommendation", "Recommendations are bound to the destination grade and faction. Two different recommendation seals unlock the assessment. Its seal makes Claim Promotion available. The next board begins with new opponents and new recommendations."),
                e("Permanent result", "Your next grade: " + PromotionAssignments.GRADES[next], "Claiming a promotion raises your rank and unlocks the abilities available to your Cursed Technique at that grade. It does not refill health or Cursed Energy or increase your purchased stats. Ranks you have already earned remain.")};
    }

    /**
     * Static cards on how training points are earned, shared by investment page 1 and the
     * Investment Guide. The totals follow from 100 Experience per point: 1,050 x 100 = 105,000.
     */
    private static Entry[] training() { return new Entry[]{
            e("Experience milestones", "100 Experience = one point.", "Every new 100 Experience earns one training point. Losing Experience and earning it back does not award the same point twice. Buying upgrades does not spend Experience. Fully upgrading all six stats from zero costs 1,050 training points, equivalent to 105,000 Experience if funded entirely through Experience milestones. At 2x length the total is 2,100 points / 210,000 Experience; at 3x it is 3,150 points / 315,000 Experience. Direct training-point rewards reduce that Experience requirement. Existing purchases and unspent points stay intact when this setting changes. Mission difficulty, rank assignments, and breakthrough odds are unchanged."),
            e("Combat lessons", "Ten lessons = one training point.", "Deal or take at least 2 damage, or one heart, after damage reduction against an eligible enemy. Every ten combat lessons earn one training point. You can earn one lesson every ten seconds, up to three from the same enemy per Minecraft day. You do not need to kill the enemy or use Combat Study."),
            e("Qualifying opponents", "Fight enemies that are attacking you.", "The enemy must be attacking you, have at least 16 maximum health and be within 64 blocks. Only Jujutsu Craft combat enemies count. Allies, your summons and enemies with disabled AI do not count. Use Survival mode to earn lessons.")}; }

    /**
     * Study rules, shared by learning page 1 and the Learning Guide reference.
     */
    private static Entry[] study() { return new Entry[]{
            e("Commitment", "3 minutes / 60-second cooldown.", "Study lasts three minutes. You can study only one ability at a time and must wait ten seconds before stopping early. Closing the menu does not stop Study. Study ends when you learn the ability, die, log out or change to an unsuitable technique. After it ends, wait 60 seconds before starting again. This wait counts down while you are online with the overhaul enabled."),
            e("Distraction", "Output -10% / reinforcement -15%.", "Study lowers Output by 10% and Reinforcement by 15%. Strength and Resistance round down to whole levels, so Resistance IV becomes III. Armor, toughness and the health and speed gained from Reinforcement also decrease. Conditioning and stronger effects from other sources remain unchanged."),
            e("Directed discovery", "+2 focused insight / 2% realization.", "Every qualifying technique-use or combat practice event adds 2 insight to the ability you are studying, even when that activity normally develops another discipline. Natural affinity and encounter bonuses stack with this focused gain. From 20 insight, focused events have a 2% realization chance. At 100 insight, realization is guaranteed. Other abilities still gain their natural insight.")}; }

    /**
     * Anti-farming limits, shared by learning page 2 and the Learning Guide reference. The
     * 24,000-tick day is the span the daily per-enemy caps count against.
     */
    private static Entry[] limits() { return new Entry[]{
            e("Practice cadence", "Combat insight every two seconds.", "A combat exchange must deal at least 2 damage after reduction. Combat insight can occur once every two seconds. Technique practice uses Jujutsu Craft's weighted use counter: stronger or longer-cooldown techniques contribute more, and every 100 native use units creates one practice event."),
            e("Daily opponent limits", "Twelve insights from each enemy daily.", "Each enemy can provide up to twelve combat insight events per Minecraft day. Training-point lessons retain their separate limit of three per eligible JJC enemy. A day means 24,000 world ticks; changing the time of day with a command does not reset the limit."),
            e("Which enemies count", "Real hostile combat, including vanilla mobs.", "The enemy must be a legitimate hostile mob, have at least 16 maximum health and remain within 64 blocks. Incoming damage requires it to be targeting you. Allies, passive animals, your summons and enemies with disabled AI do not count. Self-inflicted damage and hazards do not give insight. Active Domains and nearby Cursed Techniques provide bonuses, not requirements.")}; }

    /**
     * The private constructor means the class cannot be instantiated from outside.
     */
    private ProgressionGuide() {}
}
