/*
 * Draws a menu tab that browses cursed tool exhibits split into three wings, with one selected
 * exhibit shown as a spinning, draggable item model over animated decorations, plus a scrollable
 * dossier overlay. The panel rectangle (px, py, pw, ph) is refreshed on every buildWidgets and
 * render call, and the mouse, scroll and tooltip handlers hit-test against those stored bounds
 * with the same rectangle arithmetic the render code draws with. The selection state (wing, index)
 * feeds selected() and exhibits(), and choose() is the single place that moves the selection and
 * resets the rotation and reveal animation. The dossier flag switches both drawing and input
 * handling into the overlay, whose maxScroll is worked out during rendering and then used to clamp
 * scroll input.
 */
package com.obsadex.jujutsuslop.gui;

import com.mojang.blaze3d.platform.Lighting;
import com.mojang.math.Axis;
import com.obsadex.jujutsuslop.progression.CursedToolExhibits;
import com.obsadex.jujutsuslop.progression.MissionCatalog;

import java.util.HashMap;
import java.util.List;
import java.util.Locale;
import java.util.Map;
import java.util.stream.Collectors;

import net.minecraft.client.Minecraft;
import net.minecraft.client.gui.Font;
import net.minecraft.client.gui.GuiGraphics;
import net.minecraft.client.gui.components.AbstractWidget;
import net.minecraft.client.renderer.texture.OverlayTexture;
import net.minecraft.network.chat.Component;
import net.minecraft.resources.ResourceLocation;
import net.minecraft.util.FormattedCharSequence;
import net.minecraft.util.Mth;
import net.minecraft.world.item.Item;
import net.minecraft.world.item.ItemDisplayContext;
import net.minecraft.world.item.ItemStack;
import net.minecraftforge.registries.ForgeRegistries;

import org.lwjgl.glfw.GLFW;

/** HR tab: a cursed tool exhibition browsed by wing, with a rotatable item model and a dossier view. */
public final class HrTab implements IMenuTab {
    /**
     * The array position matches the wing field and the value exhibits are filtered on, so the
     * three entries line up with the floorMod by 3 in previewPage.
     */
    private static final String[] WINGS = {"RELICS", "ARMORY", "MANIFESTATIONS"};
    private static final int WHITE = 0xffeae9f1, MUTED = 0xff9a9cae;
    /**
     * The panel bounds hold the last laid-out rectangle, so input handlers hit-test against the
     * most recent frame. index is a position within the current wing's filtered list, not within
     * the full exhibit list.
     */
    private int px, py, pw = 370, ph = 310, wing, index, scroll, maxScroll;
    private boolean dossier, dragging;
    /**
     * Model rotation in degrees; choose() resets to these same starting values.
     */
    private float yaw = -24, pitch = 12;
    /**
     * nanoTime stamps: entered drives the animation clock, selectedAt drives the reveal after a
     * selection, lastFrame gives the per-frame delta, and lastDrag delays the idle spin.
     */
    private long entered = System.nanoTime(), selectedAt = entered, lastFrame = entered, lastDrag;
    /**
     * Cached per exhibit id; a missing registry item is cached as EMPTY, so the lookup is not
     * repeated every frame.
     */
    private final Map<String, ItemStack> models = new HashMap<>();

    /* Jumps straight to an exhibit, optionally with its dossier open. */
    public void previewPage(int category, int item, boolean details) {
        // wing must be set before the next line, because exhibits() filters on it; floorMod maps
        // negative input into range, e.g. -1 gives 2.
        wing = Math.floorMod(category, 3);
        // Assumes the wing has at least one exhibit, since floorMod by a size of zero throws.
        index = Math.floorMod(item, exhibits().size());
        dossier = details;
        scroll = 0;
    }

    /**
     * Rebuilt on every call from CursedToolExhibits.all(), so the order within a wing follows that
     * list.
     */
    private List<CursedToolExhibits.Exhibit> exhibits() {
        return CursedToolExhibits.all().stream().filter(e -> e.wing() == wing).toList();
    }

    private CursedToolExhibits.Exhibit selected() {
        // floorMod again, so an index left over from another wing still resolves to a valid entry.
        var list = exhibits(); return list.get(Math.floorMod(index, list.size()));
    }

    @Override public Component getTitle() { return Component.literal("HR"); }
    @Override public int panelColor() { return 0xff050610; }
    @Override public int borderColor() { return 0xff8d83aa; }
    @Override public int titleColor() { return 0xffe0d7ed; }

    @Override
    public List<AbstractWidget> buildWidgets(int x, int y, int w, int h) {
        // Only records bounds; no widgets are returned because every click is resolved by hand in
        // mouseClicked.
        px = x; py = y; pw = w; ph = h; return List.of();
    }

    private ItemStack model(CursedToolExhibits.Exhibit e) {
        return models.computeIfAbsent(e.id(), id -> {
            // Looks the exhibit id up as a path in the jujutsucraft item namespace.
            Item item = ForgeRegistries.ITEMS.getValue(new ResourceLocation("jujutsucraft", id));
            return item == null ? ItemStack.EMPTY : new ItemStack(item);
        });
    }

    private void choose(int next) {
        // Wraps in both directions: with 12 exhibits, choose(12) gives 0 and choose(-1) gives 11.
        // The new timestamp restarts the reveal animation in render.
        index = Math.floorMod(next, exhibits().size());
        selectedAt = System.nanoTime();
        yaw = -24; pitch = 12; scroll = 0;
    }

    @Override
    public void render(GuiGraphics g, int x, int y, int w, int h, int mx, int my, float partial) {
        px = x; py = y; pw = w; ph = h;
        long now = System.nanoTime();
        // dt is capped at 0.05 s so a long gap between frames can't jump the spin; a 2 s pause
        // adds only 0.6 degrees of yaw.
        double dt = Math.min(.05, (now - lastFrame) / 1e9); lastFrame = now;
        double t = (now - entered) / 1e9, arrival = (now - selectedAt) / 1e9;
        var e = selected(); int c = e.accent(); var mc = Minecraft.getInstance(); Font f = mc.font;
        // Polls the physical button state each frame so dragging ends even if the release event
        // never reaches this tab.
        if (GLFW.glfwGetMouseButton(mc.getWindow().getWindow(), GLFW.GLFW_MOUSE_BUTTON_LEFT) != GLFW.GLFW_PRESS) dragging = false;
        // The idle spin of 12 degrees per second resumes 1.6 s after the last drag movement.
        if (!dragging && now - lastDrag > 1_600_000_000L) yaw += dt * 12;
        g.fillGradient(px, py, px + pw, py + ph, 0xff0a0b19, 0xff02030a);
        ArchiveVisuals.stars(g, px + 4, py + 4, pw - 8, ph - 8, t, c, 120);
        stage(g, e, t, arrival);
        // The dossier is drawn over the stage and returns early, so none of the browse controls
        // below are drawn or shown under it.
        if (dossier) { renderDossier(g, mx, my); return; }

        g.fillGradient(px + 4, py + 4, px + pw - 4, py + 101, 0xf8070813, 0xe5070813);
        g.drawString(f, "HR / THE RELIQUARY", px + 12, py + 12, WHITE, false);
        // The count is a fixed label, not derived from the exhibit list.
        var count = "35 ARTIFACTS"; g.drawString(f, count, px + pw - 12 - f.width(count), py + 12, 0xff8d8ca5, false);
        g.drawString(f, "CURSED TOOL EXHIBITION", px + 12, py + 27, MUTED, false);
        // Wing buttons sit (pw - 24) / 3 apart and are (pw - 30) / 3 wide; mouseClicked repeats
        // these rectangles, so both must change together.
        for (int i = 0; i < 3; i++) button(g, px + 12 + i * (pw - 24) / 3, py + 43, (pw - 30) / 3, 20,
            WINGS[i], mx, my, i == wing, c);

        g.drawCenteredString(f, f.plainSubstrByWidth(e.name(), pw - 28), px + pw / 2, py + 74, WHITE);
        g.drawCenteredString(f, f.plainSubstrByWidth(e.owner(), pw - 28), px + pw / 2, py + 88, MUTED);
        renderModel(g, e, px + pw / 2, py + 155, 78, arrival);

        g.fillGradient(px + 5, py + 211, px + pw - 5, py + ph - 4, 0xec050610, 0xff050610);
        g.drawCenteredString(f, f.plainSubstrByWidth(e.judgement(), pw - 26), px + pw / 2, py + 217, c);
        button(g, px + 12, py + 234, (pw - 30) / 2, 22, "DOSSIER [?]", mx, my, false, c);
        button(g, px + 18 + (pw - 30) / 2, py + 234, (pw - 30) / 2, 22, "NEXT ARTIFACT >", mx, my, false, c);

        // Thumbnails page in groups of seven: start is index rounded down to a multiple of 7
        // (index 9 shows 7 to 13). rowX centres a 245 px row, which is 7 slots at 35 px.
        var list = exhibits(); int start = index / 7 * 7, rowX = px + (pw - 245) / 2;
        button(g, px + 10, py + 264, 23, 23, "<", mx, my, false, c);
        button(g, px + pw - 33, py + 264, 23, 23, ">", mx, my, false, c);
        for (int i = 0; i < 7 && start + i < list.size(); i++) {
            var artifact = list.get(start + i); int bx = rowX + i * 35;
            g.fill(bx, py + 263, bx + 29, py + 289, start + i == index ? 0xff252136 : 0xff0c101c);
            g.renderOutline(bx, py + 263, 29, 26, start + i == index ? c : 0xff252735);
            g.renderItem(model(artifact), bx + 6, py + 268);
        }
        // Shown 1-based against the size of the current wing.
        g.drawString(f, String.format(Locale.ROOT, "%02d / %02d", index + 1, list.size()), px + 12, py + 296, MUTED, false);
        var brand = "CURSED TOOL COLLECTION"; g.drawString(f, brand, px + pw - 12 - f.width(brand), py + 296, 0xff777e94, false);
        // For half a second after a selection, two covers close in from the sides over the model
        // band; at arrival 0.25, fade is 0.5 and each cover spans a quarter of pw.
        if (arrival < .5) {
            double fade = 1 - arrival / .5; int half = (int) (pw * .5 * fade);
            g.fill(px, py + 102, px + half, py + 210, ArchiveVisuals.alpha(0xff050610, fade));
            g.fill(px + pw - half, py + 102, px + pw, py + 210, ArchiveVisuals.alpha(0xff050610, fade));
        }
    }

    /** Signs are drawn before the item model, so relics stay readable over the effects. */
    private void stage(GuiGraphics g, CursedToolExhibits.Exhibit e, double t, double arrival) {
        // cy matches the centre renderModel is called with, so the rings frame the model.
        int cx = px + pw / 2, cy = py + 155, c = e.accent();
        // pulse swings between 0 and 1 and brightens motif 4 and sizes motif 7.
        double pulse = 0.5 + 0.5 * Math.sin(t * .75);
        for (int layer = 0; layer < 4; layer++) ArchiveVisuals.ring(g, cx, cy + 45,
            65 + layer * 17, 10 + layer * 3, t * .04 + layer, Math.PI * .9,
            ArchiveVisuals.alpha(c, .12 + layer * .04));
        for (int i = -5; i <= 5; i++) ArchiveVisuals.line(g, cx + i * 13, cy + 51,
            cx + i * 39, py + 215, ArchiveVisuals.alpha(c, .10));
        for (int yy = 0; yy < 4; yy++) ArchiveVisuals.line(g, px + 35, cy + 48 + yy * 7,
            px + pw - 35, cy + 48 + yy * 7, ArchiveVisuals.alpha(c, .08));
        ArchiveVisuals.ring(g, cx, cy, 56, 56, -t * .08, Math.PI * 1.65,
            ArchiveVisuals.alpha(c, .35));
        ArchiveVisuals.ring(g, cx, cy, 62, 62, t * .05, Math.PI * .85,
            ArchiveVisuals.alpha(c, .20));
        // Sixteen tick marks 22.5 degrees apart, placed on an ellipse wider than it is tall.
        for (int i = 0; i < 16; i++) {
            double a = i * Math.PI / 8;
            ArchiveVisuals.line(g, cx + Math.cos(a) * 67, cy + Math.sin(a) * 47,
                cx + Math.cos(a) * 70, cy + Math.sin(a) * 50, ArchiveVisuals.alpha(c, .30));
        }

        // each exhibit picks one of these decorative motifs
        switch (e.motif()) {
            case 0 -> {
                ArchiveVisuals.ring(g, cx, cy, 82, 45, t * .05, Math.PI * .82, ArchiveVisuals.alpha(c, .60));
                ArchiveVisuals.ring(g, cx, cy, 82, 45, t * .05 + Math.PI, Math.PI * .82, ArchiveVisuals.alpha(c, .25));
            }
            case 1 -> {
                for (int i = 0; i < 3; i++) {
                    double a = t * .35 + i * Math.PI * 2 / 3;
                    int xx = cx + (int) (Math.cos(a) * 76), yy = cy + (int) (Math.sin(a) * 36);
                    ArchiveVisuals.polygon(g, xx, yy, 7, 6, a, c);
                    ArchiveVisuals.line(g, xx, yy, cx, cy, ArchiveVisuals.alpha(c, .20));
                }
            }
            case 2 -> {
                ArchiveVisuals.polygon(g, cx - 8, cy, 68, 5, t * .045, ArchiveVisuals.alpha(c, .24));
                ArchiveVisuals.polygon(g, cx + 8, cy, 68, 5, -t * .045, ArchiveVisuals.alpha(c, .40));
            }
            case 3 -> {
                for (int i = 0; i < 66; i++) {
                    double a = i * Math.PI / 33 + t * .09, r = 74 + Math.sin(i * .8 + t) * 3;
                    int xx = cx + (int) (Math.cos(a) * r), yy = cy + (int) (Math.sin(a) * 34);
                    g.fill(xx, yy, xx + 2, yy + 2, ArchiveVisuals.alpha(c, .35));
                }
            }
            case 4 -> {
                for (int i = 0; i < 6; i++) {
                    double a = i * Math.PI / 3 + t * .025, x = cx + Math.cos(a) * 45, y = cy + Math.sin(a) * 29;
                    for (int j = 1; j <= 5; j++) {
                        double nx = cx + Math.cos(a + j * .11) * (45 + j * 8),
                            ny = cy + Math.sin(a + j * .11) * (29 + j * 3) + Math.sin(t * 2 + i + j) * 3;
                        ArchiveVisuals.line(g, x, y, nx, ny, ArchiveVisuals.alpha(c, .35 + .20 * pulse));
                        x = nx; y = ny;
                    }
                }
            }
            case 5 -> {
                ArchiveVisuals.polygon(g, cx, cy, 76, 3, -t * .04, ArchiveVisuals.alpha(c, .40));
                ArchiveVisuals.polygon(g, cx, cy, 76, 3, Math.PI - t * .04, ArchiveVisuals.alpha(c, .18));
            }
            case 6 -> {
                for (int i = 0; i < 10; i++) {
                    int xx = cx - 81 + i * 18; g.fill(xx, cy + 48, xx + 1, cy + 52 + (i == 7 ? 4 : 0),
                        ArchiveVisuals.alpha(c, i == 7 ? .90 : .30));
                }
                for (int i = 0; i < 3; i++) ArchiveVisuals.ring(g, cx, cy + 29,
                    30 + i * 16, 6 + i * 2, -t * .08, Math.PI * 1.8, ArchiveVisuals.alpha(c, .30));
            }
            case 7 -> {
                for (int i = 0; i < 7; i++) {
                    double a = i * Math.PI * 2 / 7 + t * .05;
                    ArchiveVisuals.ring(g, cx + Math.cos(a) * 58, cy + Math.sin(a) * 29,
                        8 + pulse * 2, 5, a, Math.PI * 1.7, ArchiveVisuals.alpha(c, .40));
                }
            }
            // Motif values outside 0 to 7 draw only the shared rings, lines and motes.
            default -> {}
        }
        for (int i = 0; i < 20; i++) { // drifting motes
            // The radius climbs from 45 and wraps back after 44 px, as the modulo resets; the y
            // offset is halved below to flatten the path.
            double a = i * 2.39996 + t * .06, r = 45 + ((t * 3 + i * 11) % 44);
            int x = cx + (int) (Math.cos(a) * r), y = cy + (int) (Math.sin(a) * r * .5);
            g.fill(x, y, x + 1, y + 1, ArchiveVisuals.alpha(c, .35));
        }
    }

    private void renderModel(GuiGraphics g, CursedToolExhibits.Exhibit e, int x, int y, int size, double arrival) {
        // Exhibits without a registered item draw no model and set no scissor.
        var mc = Minecraft.getInstance(); var stack = model(e); if (stack.isEmpty()) return;
        // The scissor confines the model to the band between header and lower panel; the finally
        // block restores pose and scissor even if rendering throws.
        CelestialUi.clip(g, px + 8, py + 102, px + pw - 8, py + 211);
        g.pose().pushPose();
        try {
            // z 100 lifts the model above the flat backgrounds, and the sine term bobs it by up to
            // 2 px.
            g.pose().translate(x, y + Math.sin((System.nanoTime() - entered) / 1e9 * .8) * 2, 100);
            // The negative y scale flips the model into the GUI's downward y axis.
            g.pose().scale(size, -size, size);
            g.pose().mulPose(Axis.XP.rotationDegrees(pitch));
            g.pose().mulPose(Axis.YP.rotationDegrees(yaw));
            Lighting.setupForFlatItems();
            mc.getItemRenderer().renderStatic(stack, ItemDisplayContext.GUI, 0xf000f0,
                OverlayTexture.NO_OVERLAY,
                g.pose(), g.bufferSource(), mc.level, 0);
            // Flushing draws the buffered model while the scissor is still active, before finally
            // disables it.
            g.flush();
        } finally { g.pose().popPose(); g.disableScissor(); }
    }

    private String acquisition(CursedToolExhibits.Exhibit e) {
        var rewards = e.missions();
        // An empty reward list gives a fixed sentence, worded differently for one exhibit id.
        if (rewards.isEmpty()) return e.id().equals("sword_of_extermination")
            ? "This item is not available as a mission reward yet."
            : "This item is not available as a mission reward.";
        // Each reward reads as grade / title, with the grade taken from MissionCatalog.GRADES
        // indexed by archive(); entries are joined with semicolons.
        return rewards.stream().map(m -> MissionCatalog.GRADES[m.archive()]
            + " / " + m.title() + (m.assassination() ? " (curse-user / curse-player assassination)" : "")).collect(Collectors.joining("; "))
            + ". Equipment is awarded on the first clear and collected from the mission archive.";
    }

    private void renderDossier(GuiGraphics g, int mx, int my) {
        var e = selected(); int c = e.accent(); Font f = Minecraft.getInstance().font;
        // z 250 puts the overlay above the model drawn at z 100.
        g.pose().pushPose(); g.pose().translate(0.0F, 0.0F, 250.0F);
        g.fill(px + 5, py + 5, px + pw - 5, py + ph - 5, 0xff080b17);
        g.renderOutline(px + 5, py + 5, pw - 10, ph - 10, 0xff4d4966);
        g.drawString(f, "ARTIFACT DOSSIER / REFERENCE", px + 14, py + 15, c, false);
        button(g, px + pw - 64, py + 31, 50, 20, "CLOSE", mx, my, false, c);
        g.drawString(f, f.plainSubstrByWidth(e.name(), pw - 90), px + 14, py + 37, WHITE, false);
        CelestialUi.clip(g, px + 12, py + 61, px + pw - 12, py + ph - 38);
        String[][] sections = {
            {"HISTORY", e.owner() + ". " + e.lore()},
            {"GRADE IN THE STORY", e.canonGrade() + "."},
            {"GRADE IN JUJUTSU CRAFT", e.jjcGrade() + "."},
            {"HOW TO OBTAIN", acquisition(e)}
        };
        // Text starts shifted up by scroll, and the clip hides anything outside the content band.
        int yy = py + 66 - scroll;
        for (String[] s : sections) {
            g.drawString(f, s[0], px + 17, yy, c, false); yy += 15;
            for (FormattedCharSequence line : f.split(Component.literal(s[1]), pw - 43)) {
                g.drawString(f, line, px + 17, yy, MUTED, false); yy += 11;
            }
            yy += 17;
        }
        // yy + scroll is the unscrolled bottom of the text. If it lands at py + 330 with ph 310,
        // the visible limit is py + 272 and maxScroll becomes 58.
        maxScroll = Math.max(0, yy + scroll - (py + ph - 38));
        g.disableScissor();
        if (maxScroll > 0) {
            // The thumb is proportional to the visible share: with ph 310 the track is 207, and
            // maxScroll 58 gives a thumb of 161 that travels 46 px as scroll goes from 0 to 58.
            int track = ph - 103, thumb = Math.max(16, track * track / (track + maxScroll)),
                top = py + 63 + (track - thumb) * scroll / Math.max(1, maxScroll);
            g.fill(px + pw - 11, py + 63, px + pw - 9, py + ph - 40, 0xff252538);
            g.fill(px + pw - 11, top, px + pw - 9, top + thumb, c);
        }
        g.fill(px + 8, py + ph - 36, px + pw - 8, py + ph - 8, 0xff080b17);
        g.drawString(f, "SCROLL / LORE, GRADES, REWARDS", px + 16, py + ph - 24, 0xff8c8da6, false);
        g.pose().popPose();
    }

    private void button(GuiGraphics g, int x, int y, int w, int h, String label,
                        int mx, int my, boolean active, int c) {
        // Hover uses the same half-open test as the click handlers, so highlight and click areas
        // agree.
        boolean hover = inside(mx, my, x, y, w, h);
        g.fill(x, y, x + w, y + h, active ? 0xff242137 : hover ? 0xff1c2030 : 0xff101420);
        g.renderOutline(x, y, w, h, active || hover ? c : 0xff303044);
        g.drawCenteredString(Minecraft.getInstance().font, label, x + w / 2,
            y + (h - 8) / 2, active || hover ? WHITE : MUTED);
    }

    private static boolean inside(double x, double y, int bx, int by, int w, int h) {
        // Half-open: a point on the right or bottom edge is outside.
        return x >= bx && x < bx + w && y >= by && y < by + h;
    }

    @Override public boolean mouseClicked(double mx, double my, int button) {
        // Clicks outside the panel return false so other handlers can take them.
        if (!inside(mx, my, px, py, pw, ph)) return false;
        // While the dossier is open, every click inside the panel is consumed, whatever the mouse
        // button; only CLOSE acts.
        if (dossier) {
            if (inside(mx, my, px + pw - 64, py + 31, 50, 20)) { dossier = false; scroll = 0; }
            return true;
        }
        // Right and middle clicks in browse mode fall through unhandled.
        if (button != 0) return false;
        for (int i = 0; i < 3; i++) if (inside(mx, my, px + 12 + i * (pw - 24) / 3, py + 43, (pw - 30) / 3, 20)) {
            // Switching wing then calling choose(0) selects the first exhibit of the new wing.
            wing = i; choose(0); return true;
        }
        if (inside(mx, my, px + 12, py + 234, (pw - 30) / 2, 22)) { dossier = true; scroll = 0; return true; }
        // The NEXT ARTIFACT button and the > arrow both advance one exhibit.
        if (inside(mx, my, px + 18 + (pw - 30) / 2, py + 234, (pw - 30) / 2, 22)
            || inside(mx, my, px + pw - 33, py + 264, 23, 23)) { choose(index + 1); return true; }
        if (inside(mx, my, px + 10, py + 264, 23, 23)) { choose(index - 1); return true; }
        // Same page arithmetic as render, so thumbnail hits match what was drawn.
        int start = index / 7 * 7, rowX = px + (pw - 245) / 2; var list = exhibits();
        for (int i = 0; i < 7 && start + i < list.size(); i++)
            if (inside(mx, my, rowX + i * 35, py + 263, 29, 26)) { choose(start + i); return true; }
        // Pressing over the model band starts a drag; any other left click inside the panel is
        // still consumed.
        if (inside(mx, my, px + 30, py + 102, pw - 60, 109)) { dragging = true; lastDrag = System.nanoTime(); return true; }
        return true;
    }

    @Override public boolean mouseDragged(double mx, double my, int button, double dx, double dy) {
        if (dragging && !dossier && button == 0) {
            // Pitch is clamped to ±55 degrees while yaw is left unbounded; refreshing lastDrag
            // keeps the idle spin paused.
            yaw += dx * .7f; pitch = Mth.clamp(pitch + (float) dy * .5f, -55, 55);
            lastDrag = System.nanoTime(); return true;
        }
        return false;
    }

    @Override public boolean onMouseScrolled(double mx, double my, double delta) {
        if (!inside(mx, my, px, py, pw, ph)) return false;
        // 28 px per wheel step, clamped by the maxScroll of the last rendered dossier frame.
        if (dossier) scroll = Mth.clamp(scroll - (int) (delta * 28), 0, maxScroll);
        else choose(index + (delta < 0 ? 1 : -1));
        return true;
    }

    @Override public boolean keyPressed(int key, int scan, int modifiers) {
        if (dossier) {
            if (key == 256) { dossier = false; return true; }
            // Each key step moves 40 px and stays within 0 to maxScroll.
            if (key == 264 || key == 267) { scroll = Math.min(maxScroll, scroll + 40); return true; }
            if (key == 265 || key == 266) { scroll = Math.max(0, scroll - 40); return true; }
            return false;
        }
        // Outside the dossier, two key codes step through exhibits with wraparound; other keys
        // fall through.
        if (key == 263) { choose(index - 1); return true; }
        if (key == 262) { choose(index + 1); return true; }
        return false;
    }

    @Override public void renderTooltips(GuiGraphics g, int x, int y, int w, int h, int mx, int my) {
        // No tooltips while the dossier covers the view or during a drag.
        if (dossier || dragging) return; var e = selected(); var mc = Minecraft.getInstance();
        if (inside(mx, my, px + 12, py + 234, (pw - 30) / 2, 22)) {
            JslopTooltip.render(g, mx, my, mc.getWindow().getGuiScaledWidth(), mc.getWindow().getGuiScaledHeight(),
                e.accent(), "Artifact dossier", "Read the tool's history, grade and how to obtain it.");
            return;
        }
        if (inside(mx, my, px + 30, py + 102, pw - 60, 109)) {
            JslopTooltip.render(g, mx, my, mc.getWindow().getGuiScaledWidth(), mc.getWindow().getGuiScaledHeight(),
                e.accent(), e.name(), "Drag to rotate the model. Scroll or use the arrow keys to browse this category. "
                + e.judgement() + ".");
            return;
        }
        // Same page arithmetic as render and mouseClicked, so the hovered thumbnail matches the
        // one drawn.
        int start = index / 7 * 7, rowX = px + (pw - 245) / 2; var list = exhibits();
        for (int i = 0; i < 7 && start + i < list.size(); i++) if (inside(mx, my, rowX + i * 35, py + 263, 29, 26)) {
            var item = list.get(start + i);
            JslopTooltip.render(g, mx, my, mc.getWindow().getGuiScaledWidth(), mc.getWindow().getGuiScaledHeight(),
                item.accent(), item.name(), item.owner(), item.judgement()); return;
        }
    }

    /**
     * Clears the transient modes only; wing and index survive, so the tab reopens on the same
     * exhibit.
     */
    @Override public void onClose() { dragging = false; dossier = false; }
}
