/*
 * Provides a menu tab that shows one cursed tool, first as a clickable card and, once clicked, as
 * an inspector with a rotatable 3D model beside a text panel. render picks the mode from expanded
 * and records the card and back-button hit boxes while drawing, so mouseClicked tests against the
 * geometry of the last frame drawn. tick drives automatic spinning, mouseDragged takes rotation
 * over by hand, and spinning resumes after enough idle ticks. The item stack is looked up in the
 * Forge item registry once and cached, and an empty stack is kept when the item is not registered.
 */
package com.obsadex.jujutsuslop.gui;

import com.mojang.math.Axis;

import java.util.Collections;
import java.util.List;

import net.minecraft.client.Minecraft;
import net.minecraft.client.gui.Font;
import net.minecraft.client.gui.GuiGraphics;
import net.minecraft.client.gui.components.AbstractWidget;
import net.minecraft.client.renderer.entity.ItemRenderer;
import net.minecraft.client.renderer.texture.OverlayTexture;
import net.minecraft.network.chat.Component;
import net.minecraft.resources.ResourceLocation;
import net.minecraft.world.item.Item;
import net.minecraft.world.item.ItemDisplayContext;
import net.minecraft.world.item.ItemStack;
import net.minecraftforge.registries.ForgeRegistries;

public class CursedToolsTab implements IMenuTab {
    private static final int COL_PANEL       = 0xFF08080E;
    private static final int COL_BORDER      = 0xFF3A3A4C;
    private static final int COL_HEADER      = 0xFFE8C59B;
    private static final int COL_DIM         = 0xFF484860;
    private static final int COL_TEXT        = 0xFF9898A8;

    private static final int COL_GOLD_OUTER  = 0xFF8A6500;
    private static final int COL_GOLD_MID    = 0xFFBB8C00;
    private static final int COL_GOLD_BRIGHT = 0xFFFFD700;
    private static final int COL_GOLD_FILL   = 0x18FFD700;
    private static final int COL_GOLD_TEXT   = 0xFFFFE066;
    private static final int COL_GOLD_DIM    = 0xFF8A7020;
    private static final int COL_CORNER_AT   = 0xFFFFCB00;

    private static final int COL_MODEL_BG    = 0xFF040408;
    private static final int COL_MODEL_BORDER= 0xFF181820;
    private static final int COL_MODEL_INNER = 0xFF0F0F18;

    private static final int COL_BACK_TEXT   = 0xFF8898AA;
    private static final int COL_BACK_HOVER  = 0xFFB0BED0;
    private static final int COL_BACK_BG     = 0xFF101018;
    private static final int COL_BACK_BORDER = 0xFF303040;

    private static final int MODEL_BOX_SIZE  = 106;
    private static final int PAD             = 8;

    /**
     * expanded selects between the card and the inspector. The rotation fields below only matter
     * while it is true.
     */
    private boolean expanded      = false;
    /**
     * Both expanding and collapse() reset yaw and pitch to these starting angles, so every
     * inspection opens in the same pose.
     */
    private float   rotYaw        = -20f;
    private float   rotPitch      = 12f;
    private boolean autoRotate    = true;
    /**
     * Counts ticks since the last drag while auto-rotation is off.
     */
    private int     idleTicks     = 0;

    /**
     * These boxes are filled in during rendering and read by mouseClicked, so clicks are tested
     * against where things were last drawn.
     */
    private int smsBoxX, smsBoxY, smsBoxW, smsBoxH;
    private int backBtnX, backBtnY, backBtnW, backBtnH;
    private int modelViewX, modelViewY;

    private int storedPx, storedPy, storedPw, storedPh;

    /**
     * null means the registry has not been queried yet. After the first lookup the field always
     * holds a stack, possibly an empty one.
     */
    private ItemStack smsStack = null;

    @Override public int panelColor()     { return COL_PANEL; }
    @Override public int borderColor()    { return COL_BORDER; }
    @Override public int tabActiveColor() { return 0xFF252535; }
    @Override public int tabHoverColor()  { return 0xFF181828; }
    @Override public int titleColor()     { return COL_HEADER; }
    @Override public Component getTitle() { return Component.m_237113_("Cursed Tools"); }

    @Override
    public List<AbstractWidget> buildWidgets(int px, int py, int pw, int ph) {
        storedPx = px; storedPy = py; storedPw = pw; storedPh = ph;
        return Collections.emptyList();
    }

    @Override
    public void tick() {
        // Rotation only advances while expanded. At 0.35 degrees per tick a full turn takes about
        // 1029 ticks.
        if (!expanded) return;
        if (autoRotate) {
            rotYaw += 0.35f;
        } else {
            idleTicks++;
            // The check is strictly greater, so auto-rotation resumes on the 201st tick after the
            // last drag.
            if (idleTicks > 200) { autoRotate = true; idleTicks = 0; }
        }
    }

    @Override
    public boolean mouseClicked(double mx, double my, int button) {
        // Only one hit test runs per mode. Both compare with <= on the far edges, so the border
        // pixels count as inside.
        if (expanded) {
            if (mx >= backBtnX && mx <= backBtnX + backBtnW &&
                my >= backBtnY && my <= backBtnY + backBtnH) {
                collapse();
                return true;
            }
        } else {
            if (mx >= smsBoxX && mx <= smsBoxX + smsBoxW &&
                my >= smsBoxY && my <= smsBoxY + smsBoxH) {
                // Besides entering the inspector, this resets rotation and the idle counter so the
                // model starts spinning from the default pose.
                expanded    = true;
                autoRotate  = true;
                idleTicks   = 0;
                rotYaw      = -20f;
                rotPitch    = 12f;
                return true;
            }
        }
        return false;
    }

    @Override
    public boolean mouseDragged(double mx, double my, int button, double dx, double dy) {
        // A drag anywhere in the tab rotates the model while expanded, since there is no hit test
        // against the model box. It also cancels auto-rotation and consumes the event.
        if (!expanded) return false;
        autoRotate  = false;
        idleTicks   = 0;
        rotYaw     += (float) dx * 0.65f;
        // Yaw is unbounded, but pitch is clamped to ±60 degrees. Example: pitch 55 with dy 10
        // gives 61.5, which is clamped to 60.
        rotPitch    = Math.max(-60f, Math.min(60f, rotPitch + (float) dy * 0.65f));
        return true;
    }

    @Override
    public void onClose() { collapse(); }

    @Override
    public void render(GuiGraphics g, int px, int py, int pw, int ph, int mx, int my, float pt) {
        storedPx = px; storedPy = py; storedPw = pw; storedPh = ph;
        if (expanded) {
            renderExpanded(g, px, py, pw, ph, mx, my);
        } else {
            renderCompact(g, px, py, pw, ph, mx, my);
        }
    }

    private void renderCompact(GuiGraphics g, int px, int py, int pw, int ph, int mx, int my) {
        Font font = Minecraft.m_91087_().f_91062_;
        // The header is centred, and two one-pixel rules fill the space from each panel edge
        // (inset by PAD) up to 4 pixels short of the text.
        int cx = px + pw / 2;
        int headerY = py + 10;
        String header = "CURSED RELIC ARCHIVE";
        int hw = font.m_92895_(header);
        g.m_280056_(font, header, cx - hw/2, headerY, COL_HEADER, false);
        g.m_280509_(px+PAD, headerY + 4, cx - hw/2 - 4, headerY + 5, 0xFF252535);
        g.m_280509_(cx + hw/2 + 4, headerY + 4, px+pw-PAD, headerY + 5, 0xFF252535);

        // The card spans the panel width minus PAD on each side and is 80 tall. Example: pw 200
        // gives a card 184 wide.
        int boxX = px + PAD;
        int boxY = py + 28;
        int boxW = pw - PAD * 2;
        int boxH = 80;

        // Saving the card box here is what lets mouseClicked detect the click that expands the
        // tab.
        smsBoxX = boxX; smsBoxY = boxY; smsBoxW = boxW; smsBoxH = boxH;
        boolean hovering = mx >= boxX && mx <= boxX + boxW && my >= boxY && my <= boxY + boxH;

        drawSmsCard(g, font, boxX, boxY, boxW, boxH, hovering);
    }

    private void drawSmsCard(GuiGraphics g, Font font, int bx, int by, int bw, int bh, boolean hov) {
        // Hovering raises the emblem alpha from 0.4 to 0.8 and brightens the title.
        CelestialUi.card(g, bx, by, bw, bh, CelestialUi.Theme.TOOLS.color);
        ArchiveVisuals.stars(g, bx + 3, by + 3, bw - 6, bh - 6, CelestialUi.time() * 0.35, CelestialUi.Theme.TOOLS.color, 16);
        ArchiveVisuals.polygon(g, bx + 18, by + bh / 2.0, 9, 4, CelestialUi.time() * 0.08, CelestialUi.a(CelestialUi.Theme.TOOLS.color, hov ? 0.8 : 0.4));

        int cx = bx + bw / 2;

        String title = "Supreme Martial Solution";
        g.m_280137_(font, "\u2726  " + title + "  \u2726", cx, by + 8,
                hov ? 0xFFFFD700 : 0xFFFFE066);

        g.m_280509_(bx + 12, by + 19, bx + bw - 12, by + 20, 0xFF3A2A00);

        ItemStack stack = getSmsStack();
        // The icon is skipped when the lookup gave the empty stack, but the text beside it is
        // still drawn.
        if (!stack.m_41619_()) {
            g.m_280480_(stack, bx + 12, by + 24);
        }

        g.m_280056_(font, "Special Grade Cursed Tool", bx + 32, by + 24, 0xFF8A7020, false);
        g.m_280056_(font, "Legendary Weapon of Ry\u014dmen Sukuna", bx + 32, by + 35, 0xFF5A4A18, false);

        String hint = hov ? "\u25b6\u25b6  Inspect  \u25c0\u25c0" : "\u25b6  Click to Inspect";
        int hintColor = hov ? 0xFFD4B840 : 0xFF505060;
        g.m_280137_(font, hint, cx, by + bh - 14, hintColor);
    }

    private void renderExpanded(GuiGraphics g, int px, int py, int pw, int ph, int mx, int my) {
        Font font = Minecraft.m_91087_().f_91062_;
        int cx = px + pw / 2;

        // The back button's box is set every expanded frame, and mouseClicked relies on it to
        // collapse the tab.
        backBtnX = px + PAD; backBtnY = py + PAD; backBtnW = 46; backBtnH = 12;
        boolean backHov = mx >= backBtnX && mx <= backBtnX+backBtnW
                       && my >= backBtnY && my <= backBtnY+backBtnH;
        g.m_280509_(backBtnX, backBtnY, backBtnX+backBtnW, backBtnY+backBtnH, COL_BACK_BG);
        drawRect(g, backBtnX, backBtnY, backBtnX+backBtnW, backBtnY+backBtnH, COL_BACK_BORDER);
        g.m_280056_(font, "\u25c0 Back", backBtnX+4, backBtnY+2,
                backHov ? COL_BACK_HOVER : COL_BACK_TEXT, false);

        int nameY = py + PAD + 2;
        g.m_280137_(font, "\u2726  Supreme Martial Solution  \u2726", cx, nameY, 0xFFFFE066);

        // The separator sits one line height plus 3 pixels below the title, and the model box
        // starts 6 pixels under it.
        int sepY = nameY + font.f_92710_ + 3;
        g.m_280509_(px + PAD, sepY, px+pw-PAD, sepY+1, 0xFF2A1E00);
        g.m_280509_(px + PAD + 1, sepY + 1, px+pw-PAD-1, sepY+2, 0xFF0F0B00);

        int mvX = px + PAD;
        int mvY = sepY + 6;
        int mvS = MODEL_BOX_SIZE;
        modelViewX = mvX; modelViewY = mvY;

        // Order matters: outer frame and background first, then the item, then the border and
        // corner squares. This keeps the frame edges drawn over the model.
        drawRect(g, mvX-1, mvY-1, mvX+mvS+1, mvY+mvS+1, 0xFF1A1A28);
        g.m_280509_(mvX, mvY, mvX+mvS, mvY+mvS, COL_MODEL_BG);
        g.m_280509_(mvX, mvY, mvX+mvS, mvY+1, COL_MODEL_INNER);

        renderRotatingItem(g, mvX, mvY, mvS);

        drawRect(g, mvX, mvY, mvX+mvS, mvY+mvS, COL_MODEL_BORDER);

        int cornerSz = 3;
        cornerSquare(g, mvX, mvY, cornerSz, 0xFF2A2040);
        cornerSquare(g, mvX+mvS-cornerSz, mvY, cornerSz, 0xFF2A2040);
        cornerSquare(g, mvX, mvY+mvS-cornerSz, cornerSz, 0xFF2A2040);
        cornerSquare(g, mvX+mvS-cornerSz, mvY+mvS-cornerSz, cornerSz, 0xFF2A2040);

        int hintCX = mvX + mvS / 2;
        int hintY  = mvY + mvS + 3;
        // The caption under the model depends on the mode: two lines while auto-rotating, one line
        // after a drag.
        if (autoRotate) {
            g.m_280137_(font, "\u00a78Auto-rotating", hintCX, hintY, 0xFF2A2A3C);
            g.m_280137_(font, "\u00a78Drag to control", hintCX, hintY + font.f_92710_ + 1, 0xFF2A2A3C);
        } else {
            g.m_280137_(font, "\u00a78Drag to rotate", hintCX, hintY, 0xFF2A2A3C);
        }

        // The info column starts 10 pixels right of the model box and extends to the panel's right
        // edge minus PAD.
        int infoX = mvX + mvS + 10;
        int infoW = (px + pw - PAD) - infoX;
        int infoY = mvY;

        drawGradeTag(g, font, infoX, infoY, infoW);
        // The tag is 16 pixels tall, so advancing by 26 leaves a 10-pixel gap before the divider.
        infoY += 26;

        g.m_280509_(infoX, infoY, infoX + infoW, infoY + 1, 0xFF1E1608);
        infoY += 6;

        String fullDesc = "One of the two legendary cursed tools wielded by the King of Curses, "
                        + "Ry\u014dmen Sukuna.";
        // The description is word-wrapped to the column width, and each wrapped line advances by
        // line height plus 2.
        List<net.minecraft.util.FormattedCharSequence> wrapped =
                font.m_92923_(Component.m_237113_(fullDesc), infoW);
        for (net.minecraft.util.FormattedCharSequence line : wrapped) {
            g.m_280649_(font, line, infoX, infoY, COL_TEXT, false);
            infoY += font.f_92710_ + 2;
        }
        infoY += 6;

        g.m_280509_(infoX, infoY, infoX + infoW, infoY + 1, 0xFF1E1608);
        infoY += 6;

        g.m_280056_(font, "Type: Cursed Tool", infoX, infoY, COL_DIM, false);
        infoY += font.f_92710_ + 3;
        g.m_280056_(font, "Grade: Special Grade", infoX, infoY, COL_GOLD_DIM, false);
    }

    private void drawGradeTag(GuiGraphics g, Font font, int x, int y, int w) {
        int tagH = 16;

        // Dark fill first, then the gold outline, then a one-pixel highlight just inside the top
        // edge.
        g.m_280509_(x, y, x+w, y+tagH, 0xFF180E00);

        drawRect(g, x, y, x+w, y+tagH, COL_GOLD_OUTER);

        g.m_280509_(x+1, y+1, x+w-1, y+2, 0xFF3A2800);

        int centerX = x + w / 2;
        // The label is centred vertically with (16 - line height) / 2. For example, a 9-pixel line
        // height gives an offset of 3.
        g.m_280137_(font, "\u2726  SPECIAL GRADE  \u2726",
                centerX, y + (tagH - font.f_92710_) / 2, COL_GOLD_BRIGHT);
    }

    private void renderRotatingItem(GuiGraphics g, int bx, int by, int size) {
        ItemStack stack = getSmsStack();
        // Without a registered item, a centred "?" is drawn in place of the model and rendering
        // stops.
        if (stack.m_41619_()) {
            Font font = Minecraft.m_91087_().f_91062_;
            net.minecraft.network.chat.MutableComponent q =
                    Component.m_237113_("?");
            int cx2 = bx + size / 2;
            int cy2 = by + size / 2;
            g.m_280653_(font, q, cx2, cy2 - font.f_92710_ / 2, 0xFF303040);
            return;
        }

        Minecraft mc       = Minecraft.m_91087_();
        ItemRenderer itemRenderer = mc.m_91291_();
        net.minecraft.client.renderer.MultiBufferSource.BufferSource bufferSource =
                mc.m_91269_().m_110104_();

        // The model is scaled to 78 percent of the box, about 82.7 for the 106-pixel box.
        float scale = size * 0.78f;
        float cx    = bx + size * 0.50f;
        float cy    = by + size * 0.50f;

        // A fresh PoseStack means the transform starts from identity and does not depend on
        // whatever pose the GUI is using.
        com.mojang.blaze3d.vertex.PoseStack ps = new com.mojang.blaze3d.vertex.PoseStack();

        // Moves to the box centre at depth 200 so the model sits in front of the flat panel fills.
        ps.m_252880_(cx, cy, 200f);

        // Y is negated because screen y grows downward while model y grows upward. Without it the
        // item would render upside down.
        ps.m_85841_(scale, -scale, scale);

        // Pitch is applied before yaw on the stack, so vertices are turned by yaw first. The item
        // spins about its own upright axis and then the whole view tilts.
        ps.m_252781_(Axis.f_252529_.m_252977_(rotPitch));
        ps.m_252781_(Axis.f_252436_  .m_252977_(rotYaw));

        itemRenderer.m_269128_(stack,
                ItemDisplayContext.GUI,
                0x00F000F0,
                OverlayTexture.f_118083_,
                ps, bufferSource, mc.f_91073_, 0);

        // The batched item geometry is submitted here, before the border that renderExpanded draws
        // afterwards.
        bufferSource.m_109911_();
    }

    private void collapse() {
        // Sets the same defaults that expanding uses, so a later click starts from a clean state.
        expanded   = false;
        autoRotate = true;
        idleTicks  = 0;
        rotYaw     = -20f;
        rotPitch   = 12f;
    }

    private ItemStack getSmsStack() {
        if (smsStack == null) {
            Item item = ForgeRegistries.ITEMS.getValue(
                    new ResourceLocation("jujutsucraft", "supreme_martial_solution"));
            // The empty stack is cached as well, so a missing item is not looked up again on every
            // frame.
            smsStack = item != null ? new ItemStack(item) : ItemStack.f_41583_;
        }
        return smsStack;
    }

    private static void drawRect(GuiGraphics g, int x1, int y1, int x2, int y2, int color) {
        // Draws an outline as four one-pixel strips that lie inside the bounds, treating x2 and y2
        // as exclusive.
        g.m_280509_(x1, y1, x2, y1+1, color);
        g.m_280509_(x1, y2-1, x2, y2, color);
        g.m_280509_(x1, y1, x1+1, y2, color);
        g.m_280509_(x2-1, y1, x2, y2, color);
    }

    private static void cornerSquare(GuiGraphics g, int x, int y, int size, int color) {
        g.m_280509_(x, y, x+size, y+size, color);
    }
}
