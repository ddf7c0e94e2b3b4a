/*
 * Shows a read-only, scrollable guide to mission rules, with extra sections for one selected
 * contract when one is given. One method clears and refills a list of title/body pairs and adds a
 * single back button. The draw method wraps every pair to the current width each frame, totals
 * their height, clamps the scroll offset to that total, and paints the visible part plus a
 * scrollbar. Wheel, Page Up/Down and dragging in the scrollbar strip all write the same scroll
 * field and clamp it through maxScroll, which depends on the height measured by the latest draw.
 * Closing and the back button both hand control back to the parent screen.
 */
package com.obsadex.jujutsuslop.gui;

import com.obsadex.jujutsuslop.progression.MissionCatalog;
import com.obsadex.jujutsuslop.progression.RareMissionRewards;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;
import java.util.stream.Collectors;

import net.minecraft.client.Minecraft;
import net.minecraft.client.gui.GuiGraphics;
import net.minecraft.client.gui.components.Button;
import net.minecraft.client.gui.screens.Screen;
import net.minecraft.network.chat.Component;
import net.minecraft.resources.ResourceLocation;
import net.minecraft.world.item.Item;
import net.minecraftforge.registries.ForgeRegistries;

/** Scrollable mission field reference; returns to the parent screen on close. */
public final class MissionGuideScreen extends Screen {
    /**
     * Screen restored by m_7379_; it is kept as given and not inspected here.
     */
    private final Screen parent;
    /**
     * May be null, in which case the contract-specific sections (briefing, guardians, contract
     * rewards, rare bonus) are skipped and only the general rules appear.
     */
    private final MissionCatalog.Mission mission;
    /**
     * Each entry is a two-element array: index 0 is the heading, index 1 the body text; order here
     * is display order.
     */
    private final List<String[]> sections = new ArrayList<>();
    /**
     * Pixel offset into the content, kept within 0..maxScroll() by every writer.
     */
    private double scroll;
    /**
     * Recomputed on each draw, so scroll input between frames clamps against the previous frame's
     * measurement.
     */
    private int contentHeight;
    /**
     * Set only by a press inside the scrollbar strip and cleared on any button release, so drags
     * that start elsewhere do not scroll.
     */
    private boolean dragging;

    public MissionGuideScreen(Screen parent, MissionCatalog.Mission mission) {
        super(Component.m_237113_("Mission Field Guide"));
        this.parent = parent;
        this.mission = mission;
    }

    @Override
    protected void m_7856_() {
        m_169413_();
        // Clearing first keeps repeated calls (for example after a resize) from duplicating every
        // section.
        sections.clear();
        // Button at 18,16 sized 90x22; pressing it runs the same close path as m_7379_, returning
        // to parent.
        m_142416_(new Button(18, 16, 90, 22, Component.m_237113_("< ARCHIVE"),
                b -> m_7379_(), s -> s.get()) {
            @Override public void m_87963_(GuiGraphics g, int x, int y, float p) {
                // The fill colour switches on m_274382_(), giving a lighter background in that
                // state.
                g.m_280509_(m_252754_(), m_252907_(), m_252754_() + f_93618_, m_252907_() + f_93619_,
                        m_274382_() ? 0xFF203443 : 0xFF101C2A);
                g.m_280637_(m_252754_(), m_252907_(), f_93618_, f_93619_, 0xFF637F8B);
                // Label is centred horizontally on the button (x plus half its width) and placed 7
                // pixels below its top.
                g.m_280653_(MissionGuideScreen.this.f_96547_, m_6035_(), m_252754_() + f_93618_ / 2, m_252907_() + 7, 0xFFD5E3E4);
            }
        });
        // GRADES is indexed by requiredRank() - 1, so rank 1 reads the first grade name.
        if (mission != null) add("Selected contract / " + mission.title(), mission.briefing()
                + " Preferred terrain: " + mission.terrain() + ". Requires "
                + MissionCatalog.GRADES[mission.requiredRank() - 1]
                + "; Survival, Creative or Adventure, a selected technique or Heavenly Restriction, and non-Peaceful difficulty.");
        add("Choose your own order", "Every field site is independent. Investigate, fight and seal them in any order. You can leave an unfinished site and return later; its defenders remain active. Opening several sites exposes you to several groups. A site's completion never depends on defeating a different site's defenders.");
        add("Infestation / Purify sources", "Approaching within 52 blocks gives a four-second warning before defenders appear. Defeat or absorb the site's defenders, then crouch within four blocks of its seal for five seconds. Leaving the seal or releasing crouch resets that channel. Completed sites stay completed.");
        // The key name is read when the list is built, so a rebind only shows after this list is
        // rebuilt.
        add("Retrieval / The outward journey and return", "One large shrine stands roughly 450 blocks from your arrival point. Follow its HUD arrow through the wilderness. Press " + Minecraft.m_91087_().f_91066_.f_92095_.m_90863_().getString() + " (Use Item) on the framed cursed object or its pedestal to secure it; there is no purification channel and defeating guards is optional. The object is secured as mission cargo, not a consumable reward. Return to the extraction seal and crouch for three seconds. Taking the object starts a six-second pursuit warning. Up to five waves of two pursuers can arrive, with new warnings every thirty seconds; one in each wave uses the next archive tier. Only four pursuers can be active, and none are placed near extraction. You may outrun them. Ambient encounters are more frequent on retrievals, with a finite journey budget. Ordinary roamers appear 14-26 blocks away after a warning and actively pursue you; rare greater presences remain distant and avoidable. The cave shrine has a broad southern entrance.");
        add("Containment / Close breaches", "Kill defenders or draw them away. Crouch within four blocks of a seal for five seconds with no assigned defender within ten blocks. An open breach can release two additional defenders, one every thirty seconds. Sealing it banishes only that breach's surviving defenders, without kill rewards.");
        add("Extermination, assassination and promotions", "Defeat designated targets with any attacks, items or summons. Spawned and technique-created items are allowed. Successful CSM capture and Cursed Object Transformation takeover also count. Society assassinations are available only to curse users and curse players. Promotion recommendations and assessments remain controlled opponent sequences; their requirements are explained in Sorcerer Rank.");
        add("Warnings and risk", "An Infestation can contain one additional two-enemy flank. Its arrival is warned six seconds ahead. Elite guardians are explicitly announced in applicable high-grade briefings. Reinforcements are finite; opening multiple sites does not refresh their reserves. Abandoning and retrying cannot reroll a contract's encounter draw.");
        add("Roaming spirits and small ambushes", "Field missions contain roaming spirits: usually one, sometimes two. Infestation and Containment use the mission archive or one below, with eight total roamers. Retrieval journeys use the mission archive, with up to fourteen total: first opportunity after 15-25 seconds, then every 20-30 seconds. All retain a four-roamer active cap and a three-second warning. New groups wait near extraction and active unfinished sites. After retrieving the object, ordinary spawning stops and the finite return pursuit begins. These enemies never count toward required kills. Direct exterminations, assassinations and promotion fights retain controlled encounters.");
        add("A monstrous presence", "Twelve percent of field deployments can manifest one distant, optional stronger curse after ninety to one hundred eighty seconds, once you are away from an active site. It appears at least 180 blocks away, separated from required objectives and extraction. Dark peripheral veins vaguely indicate its bearing; glitching text announces its arrival. It stays dormant until you enter its 56-block territory or injure it. Retreat beyond 144 blocks of its original position retires the encounter. No reward or objective requires its defeat. At the highest archives, the encounter uses an elite Special Grade rather than inventing a native grade above Special Grade. Emergency withdrawal remains available.");
        // Each guardian id is turned into a translation key under "entity.jujutsucraft." and the
        // translated names are joined with commas.
        if (mission != null && mission.hasGuardians()) add("Possible elite guardians", Arrays.stream(mission.guardians()).map(id ->
                Component.m_237115_("entity.jujutsucraft." + id).getString())
                .collect(Collectors.joining(", ")) + ". Expect one at each source.");
        add("Extraction and emergency withdrawal", "After securing all objectives, crouch within four blocks of the extraction seal for three seconds. Damage does not reset extraction, but moving away or releasing crouch does. Hold your Return from Mission key for two seconds from anywhere to abandon and return home; the tracker shows your binding and hold timer. Releasing the key cancels the hold. Abandon / Return in the archive also recalls you immediately without completion rewards. Earned combat Experience remains; withdrawal adds a thirty-second dispatch cooldown.");
        add("Rewards", "Completion awards the listed Experience. First clears award the listed training points and any associated cursed tools once per contract. Repeating a mission does not reset its first clear. Every 100 new Experience earns a training point. A successful Grade 1 mission or promotion assignment has a combined 2% chance for one rare item; Special Grade has 3%, Calamity 4%. The Cursed Technique Changer, Profession Changer and Sukuna Finger are equally likely. This roll also applies to repeat clears, but never to failure or abandonment. Collect earned tools and rare items from the archive after returning; unclaimed equipment and inventory overflow remain stored. Field sources award objective completion rather than requiring a damage share on every defender.");
        // The required rank number doubles as the stated count of first-clear training points,
        // e.g. rank 3 prints "3 first-clear training points".
        if (mission != null) add("This contract's rewards", mission.experience()
                + " Experience per completion; " + mission.requiredRank() + " first-clear training points."
                + (mission.tools().length == 0 ? " No guaranteed equipment reward." : " First-clear equipment: "
                + Arrays.stream(mission.tools()).map(id -> {
                    // Tool ids are looked up in the "jujutsucraft" namespace; if the registry
                    // returns null the raw id is shown instead of a display name.
                    Item item = ForgeRegistries.ITEMS.getValue(new ResourceLocation("jujutsucraft", id));
                    return item == null ? id : item.m_41466_().getString();
                }).collect(Collectors.joining(", ")) + "."));
        // Only archives 5 and above get this section; the text itself comes from
        // RareMissionRewards.
        if (mission != null && mission.archive() >= 5) add("Rare bonus", RareMissionRewards.description(mission.archive()));
        add("World, failure and return", "Each dispatch creates a separate world with a 1,000-block border. Regular missions have thirty minutes; promotion assignments have twenty. Generated structures and unrelated natural mobs are disabled in mission worlds. Mission enemies and combat summons remain. Preferred biomes can fall back to safe available terrain in flat or unusual worlds. Death, logout, timeout or invalid game mode fails the assignment. After success or timeout, the return window lasts thirty seconds; hold your Return from Mission key for two seconds to leave early. Destruction does not erase a seal's objective. Completing a Binding Vow with an assigned Mahito counts as defeating him.");
        add("Quest tracker", "The corner widget lists every objective, completion, distance and active channel. Its arrows rotate smoothly with your view and point toward each incomplete objective; a small up/down marker indicates height differences. Press the key printed beneath it to cycle expanded, compact and hidden views; press the same key again to restore it. Rebind Cycle Quest Tracker in Minecraft Controls. The tracker covers field operations, designated targets, recommendations, assessments and the return window.");
    }

    private void add(String title, String body) { sections.add(new String[] { title, body }); }
    /**
     * Wrap width leaves 70 pixels for margins and scrollbar but never drops below 80, so a
     * 100-pixel-wide screen still wraps at 80.
     */
    private int width() { return Math.max(80, f_96543_ - 70); }
    /**
     * Visible band is the screen height minus 102; e.g. height 300 gives 198, so 600 pixels of
     * content allow scrolling up to 402.
     */
    private double maxScroll() { return Math.max(0, contentHeight - (f_96544_ - 102)); }

    @Override
    public void m_88315_(GuiGraphics g, int mx, int my, float p) {
        g.m_280024_(0, 0, f_96543_, f_96544_, 0xFD070B14, 0xFE0B1420);
        g.m_280056_(f_96547_, f_96547_.m_92834_("MISSION FIELD GUIDE", Math.max(60, f_96543_ - 138)), 120, 17, 0xFFD6E4E6, false);
        g.m_280056_(f_96547_, "REFERENCE ONLY", 120, 30, 0xFF839BAB, false);
        g.m_280509_(18, 49, f_96543_ - 18, 50, 0xFF344B5A);
        int y = 64, total = 0;
        // Each section costs 9 pixels per wrapped heading line, 8 of gap, 9 per body line and 24
        // after it; one heading line and five body lines total 9+8+45+24 = 86.
        for (String[] s : sections) total += f_96547_.m_92923_(Component.m_237113_(s[0]), width()).size() * 9
                + 8 + f_96547_.m_92923_(Component.m_237113_(s[1]), width()).size() * 9 + 24;
        contentHeight = total;
        // Clamping here catches content that shrank or a screen that grew since the last frame,
        // keeping the offset valid before it is used below.
        scroll = Math.max(0, Math.min(maxScroll(), scroll));
        // Sections are drawn between this call and the matching call after the loop, inside the
        // rectangle from 20,60 to width-30,height-36.
        g.m_280588_(20, 60, f_96543_ - 30, f_96544_ - 36);
        // Starting y moves up by the scroll offset, so scrolled-past sections are drawn above the
        // visible band.
        y -= (int) scroll;
        for (String[] s : sections) {
            for (var line : f_96547_.m_92923_(Component.m_237113_(s[0]), width())) {
                g.m_280649_(f_96547_, line, 30, y, 0xFFB4CDC9, false); y += 9;
            }
            // These increments must match the height formula above, or the scroll limit and the
            // thumb position will not fit the drawn text.
            y += 8;
            for (var line : f_96547_.m_92923_(Component.m_237113_(s[1]), width())) {
                g.m_280649_(f_96547_, line, 30, y, 0xFFA1AFBF, false); y += 9;
            }
            y += 24;
        }
        g.m_280618_();
        // Track length matches the band used by maxScroll; max(1, ...) keeps the divisions below
        // from dividing by zero on tiny screens.
        int track = Math.max(1, f_96544_ - 102);
        // Thumb size is the visible fraction of the track, at least 20 pixels; with track 198 and
        // content 600 it is 198 * 0.33 = 65.
        int thumb = Math.max(20, (int) (track * Math.min(1, (double) track / Math.max(1, contentHeight))));
        // Thumb top moves linearly over track minus thumb; in the example above, scroll 402 puts
        // it at 60 + 133 = 193.
        int ty = 60 + (int) ((track - thumb) * scroll / Math.max(1, maxScroll()));
        g.m_280509_(f_96543_ - 21, 60, f_96543_ - 19, f_96544_ - 42, 0xFF1E3041);
        g.m_280509_(f_96543_ - 22, ty, f_96543_ - 18, ty + thumb, 0xFF8CACAE);
        g.m_280056_(f_96547_, "Scroll to read  /  Esc: Return", 30, f_96544_ - 22, 0xFF7F94A5, false);
        // Called last so the back button is drawn over the guide's own background and text.
        super.m_88315_(g, mx, my, p);
    }

    @Override
    public boolean m_6050_(double x, double y, double delta) {
        // Each wheel unit moves 36 pixels, and a positive delta lowers the offset, moving toward
        // the top.
        scroll = Math.max(0, Math.min(maxScroll(), scroll - delta * 36));
        return true;
    }

    @Override
    public boolean m_6375_(double x, double y, int b) {
        // Left button only, in the rightmost 28 pixels between y 60 and height-36; other clicks go
        // to the default handling, including the back button.
        if (b == 0 && x >= f_96543_ - 28 && y >= 60 && y < f_96544_ - 36) {
            dragging = true;
            drag(y);
            return true;
        }
        return super.m_6375_(x, y, b);
    }

    private void drag(double y) {
        // Maps the pointer's distance below y 60 over the track to a fraction of maxScroll; with
        // track 198 and max 402, y 159 gives 99/198 * 402 = 201.
        scroll = Math.max(0, Math.min(maxScroll(), (y - 60) / Math.max(1, f_96544_ - 102) * maxScroll()));
    }

    @Override
    public boolean m_7979_(double x, double y, int b, double dx, double dy) {
        if (dragging) {
            drag(y);
            return true;
        }
        return super.m_7979_(x, y, b, dx, dy);
    }

    @Override
    public boolean m_6348_(double x, double y, int b) {
        // Cleared before delegating and for any button, so a drag cannot outlive its release.
        dragging = false;
        return super.m_6348_(x, y, b);
    }

    @Override
    public boolean m_7933_(int key, int scan, int mods) {
        // Page Up / Page Down scroll by roughly one visible page
        if (key == 266 || key == 267) {
            // One page is the screen height minus 110, e.g. 190 pixels at height 300; the result
            // is clamped like every other scroll write.
            scroll = Math.max(0, Math.min(maxScroll(), scroll + (key == 266 ? -1 : 1) * (f_96544_ - 110)));
            return true;
        }
        return super.m_7933_(key, scan, mods);
    }

    @Override
    public void m_7379_() {
        // Both closing the screen and the back button end here, showing parent again.
        f_96541_.m_91152_(parent);
    }

    @Override
    public boolean m_7043_() {
        return false;
    }
}
