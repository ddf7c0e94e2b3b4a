// Stand-in for the host (Minecraft): records every string drawn and where it shows on the screen, and an item as its count and name on its 16x16 square; fills and blits draw nothing.
package net.minecraft.client.gui;

import com.mojang.blaze3d.vertex.PoseStack;
import net.minecraft.client.Minecraft;
import net.minecraft.client.renderer.MultiBufferSource;
import net.minecraft.client.renderer.RenderType;
import net.minecraft.client.renderer.texture.TextureAtlasSprite;
import net.minecraft.network.chat.Component;
import net.minecraft.resources.ResourceLocation;
import net.minecraft.util.FormattedCharSequence;
import net.minecraft.world.item.ItemStack;

import java.util.ArrayList;
import java.util.List;
import java.util.Optional;

public class GuiGraphics {
    /** A drawn text: where it was drawn, and where it shows on the screen (through the pose it was drawn under): its left and right ends and its middle height. */
    public record DrawnText(String text, int x, int y, int color, float left, float right, float middle) { }
    public final List<DrawnText> texts = new ArrayList<>();
    private final Minecraft minecraft;
    private final PoseStack pose = new PoseStack();
    private final MultiBufferSource.BufferSource bufferSource;

    public GuiGraphics(Minecraft mc, MultiBufferSource.BufferSource buffers) { this.minecraft = mc; this.bufferSource = buffers; }
    public GuiGraphics(Minecraft mc) { this(mc, mc.m_91269_().m_110104_()); }

    public List<String> strings() { return texts.stream().map(DrawnText::text).toList(); }
    private int record(String s, int x, int y, int color) {
        int end = x + s.length() * Font.CHAR_WIDTH;
        org.joml.Matrix4f m = pose.m_85850_().m_252922_();
        org.joml.Vector3f l = m.transformPosition(new org.joml.Vector3f(x, y + 4, 0)), r = m.transformPosition(new org.joml.Vector3f(end, y + 4, 0));
        texts.add(new DrawnText(s, x, y, color, l.x, r.x, (l.y + r.y) / 2));
        return end;
    }

    public PoseStack m_280168_() { return pose; }
    public PoseStack pose() { return pose; }
    public MultiBufferSource.BufferSource m_280091_() { return bufferSource; }
    public MultiBufferSource.BufferSource bufferSource() { return bufferSource; }
    /**
     * Does nothing here; Minecraft's flush draws the buffered batches to the screen.
     */
    public void m_280262_() { }
    public void flush() { }
    public int m_280182_() { return minecraft.m_91268_().m_85445_(); }
    public int guiWidth() { return m_280182_(); }
    public int m_280206_() { return minecraft.m_91268_().m_85446_(); }
    public int guiHeight() { return m_280206_(); }
    /**
     * Ignores the colour in this stub; Minecraft sets the shader colour that tints what is drawn
     * after it.
     */
    public void m_280246_(float r, float g, float b, float a) { }
    public void setColor(float r, float g, float b, float a) { }

    public void m_280509_(int x1, int y1, int x2, int y2, int color) { }
    public void fill(int x1, int y1, int x2, int y2, int color) { }
    public void m_280046_(int x1, int y1, int x2, int y2, int z, int color) { }
    public void m_285944_(RenderType type, int x1, int y1, int x2, int y2, int color) { }
    public void m_280024_(int x1, int y1, int x2, int y2, int top, int bottom) { }
    public void fillGradient(int x1, int y1, int x2, int y2, int top, int bottom) { }
    public void m_280120_(int x1, int y1, int x2, int y2, int z, int top, int bottom) { }
    public void m_280637_(int x, int y, int w, int h, int color) { }
    public void renderOutline(int x, int y, int w, int h, int color) { }
    public void m_280656_(int x1, int x2, int y, int color) { }
    public void hLine(int x1, int x2, int y, int color) { }
    public void m_280315_(int x, int y1, int y2, int color) { }
    public void vLine(int x, int y1, int y2, int color) { }
    /**
     * No clipping happens in this stub, so text drawn outside a scissor box is still recorded;
     * Minecraft limits drawing to the box.
     */
    public void m_280588_(int x1, int y1, int x2, int y2) { }
    public void enableScissor(int x1, int y1, int x2, int y2) { }
    public void m_280618_() { }
    public void disableScissor() { }

    public int m_280056_(Font f, String s, int x, int y, int color, boolean shadow) { return s == null ? x : record(s, x, y, color); }
    public int drawString(Font f, String s, int x, int y, int color, boolean shadow) { return m_280056_(f, s, x, y, color, shadow); }
    public int m_280488_(Font f, String s, int x, int y, int color) { return m_280056_(f, s, x, y, color, true); }
    public int drawString(Font f, String s, int x, int y, int color) { return m_280488_(f, s, x, y, color); }
    public int m_280649_(Font f, FormattedCharSequence s, int x, int y, int color, boolean shadow) { return record(Font.text(s), x, y, color); }
    public int drawString(Font f, FormattedCharSequence s, int x, int y, int color, boolean shadow) { return m_280649_(f, s, x, y, color, shadow); }
    public int m_280648_(Font f, FormattedCharSequence s, int x, int y, int color) { return m_280649_(f, s, x, y, color, true); }
    public int drawString(Font f, FormattedCharSequence s, int x, int y, int color) { return m_280648_(f, s, x, y, color); }
    public int m_280614_(Font f, Component c, int x, int y, int color, boolean shadow) { return record(Font.text(c), x, y, color); }
    public int drawString(Font f, Component c, int x, int y, int color, boolean shadow) { return m_280614_(f, c, x, y, color, shadow); }
    public int m_280430_(Font f, Component c, int x, int y, int color) { return m_280614_(f, c, x, y, color, true); }
    public int drawString(Font f, Component c, int x, int y, int color) { return m_280430_(f, c, x, y, color); }
    public void m_280137_(Font f, String s, int cx, int y, int color) { record(s, cx - f.m_92895_(s) / 2, y, color); }
    public void drawCenteredString(Font f, String s, int cx, int y, int color) { m_280137_(f, s, cx, y, color); }
    public void m_280653_(Font f, Component c, int cx, int y, int color) { m_280137_(f, Font.text(c), cx, y, color); }
    public void drawCenteredString(Font f, Component c, int cx, int y, int color) { m_280653_(f, c, cx, y, color); }
    public void m_280364_(Font f, FormattedCharSequence s, int cx, int y, int color) { m_280137_(f, Font.text(s), cx, y, color); }
    public void drawCenteredString(Font f, FormattedCharSequence s, int cx, int y, int color) { m_280364_(f, s, cx, y, color); }
    public void m_280554_(Font f, Component c, int x, int y, int width, int color) {
        for (FormattedCharSequence line : f.m_92923_(c, width)) { m_280649_(f, line, x, y, color, false); y += f.lineHeight; }
    }
    public void drawWordWrap(Font f, Component c, int x, int y, int width, int color) { m_280554_(f, c, x, y, width, color); }

    public void m_280557_(Font f, Component c, int x, int y) { record(Font.text(c), x, y, -1); }
    public void renderTooltip(Font f, Component c, int x, int y) { m_280557_(f, c, x, y); }
    public void m_280245_(Font f, List<? extends FormattedCharSequence> lines, int x, int y) { for (FormattedCharSequence l : lines) { record(Font.text(l), x, y, -1); y += 10; } }
    public void renderTooltip(Font f, List<? extends FormattedCharSequence> lines, int x, int y) { m_280245_(f, lines, x, y); }
    public void m_280666_(Font f, List<Component> lines, int x, int y) { for (Component l : lines) { record(Font.text(l), x, y, -1); y += 10; } }
    public void renderComponentTooltip(Font f, List<Component> lines, int x, int y) { m_280666_(f, lines, x, y); }
    /**
     * The image argument is dropped here; Minecraft also draws the tooltip image when one is
     * present.
     */
    public void m_280677_(Font f, List<Component> lines, Optional<?> image, int x, int y) { m_280666_(f, lines, x, y); }
    /**
     * Draws nothing here; Minecraft shows the stack's tooltip at that point.
     */
    public void m_280153_(Font f, ItemStack stack, int x, int y) { }

    public void m_280218_(ResourceLocation tex, int x, int y, int u, int v, int w, int h) { }
    public void blit(ResourceLocation tex, int x, int y, int u, int v, int w, int h) { }
    public void m_280163_(ResourceLocation tex, int x, int y, float u, float v, int w, int h, int tw, int th) { }
    public void blit(ResourceLocation tex, int x, int y, float u, float v, int w, int h, int tw, int th) { }
    public void m_280398_(ResourceLocation tex, int x, int y, int z, float u, float v, int w, int h, int tw, int th) { }
    public void m_280411_(ResourceLocation tex, int x, int y, int w, int h, float u, float v, int uw, int vh, int tw, int th) { }
    public void blit(ResourceLocation tex, int x, int y, int w, int h, float u, float v, int uw, int vh, int tw, int th) { }
    public void m_280159_(int x, int y, int z, int w, int h, TextureAtlasSprite sprite) { }
    public void m_280480_(ItemStack stack, int x, int y) {
        if (stack.m_41619_()) return;
        String s = (stack.m_41613_() > 1 ? stack.m_41613_() + " " : "") + Font.text(stack.m_41786_());
        record(s, x + 8 - s.length() * Font.CHAR_WIDTH / 2, y + 4, -1);
    }
    public void renderItem(ItemStack stack, int x, int y) { m_280480_(stack, x, y); }
    public void m_280256_(ItemStack stack, int x, int y) { m_280480_(stack, x, y); }
    /**
     * Item decorations are skipped in this stub; Minecraft draws the count, the durability bar and
     * the cooldown overlay.
     */
    public void m_280370_(Font f, ItemStack stack, int x, int y) { }
    public void m_280302_(Font f, ItemStack stack, int x, int y, String text) { }
}
