/*
 * Runs a full-screen client menu for choosing a TechniqueCatalogue entry and committing it by
 * holding a seal. Each render frame measures elapsed time, eases the pointer and advances the hold
 * meter. It then hands a Moment to an InscriptionStage, which paints the backdrop before the
 * panels are drawn over it in a CW by CH virtual space that CelestialViewport maps to the window.
 * When the meter fills, commit records the time and sends PacketChooseTechnique unless in preview,
 * and later frames play a timed cinematic keyed to seconds since commit. Input handlers convert
 * raw coordinates through the viewport and test them against hit rectangles rebuilt by the
 * previous frame's drawing.
 */
package com.obsadex.jujutsuslop.gui;

import com.mojang.blaze3d.platform.GlStateManager;
import com.mojang.blaze3d.platform.InputConstants;
import com.mojang.blaze3d.systems.RenderSystem;
import com.mojang.blaze3d.vertex.BufferBuilder;
import com.mojang.blaze3d.vertex.DefaultVertexFormat;
import com.mojang.blaze3d.vertex.Tesselator;
import com.mojang.blaze3d.vertex.VertexConsumer;
import com.mojang.blaze3d.vertex.VertexFormat;
import com.mojang.math.Axis;
import com.obsadex.jujutsuslop.client.InscriptionFx;
import com.obsadex.jujutsuslop.client.defense.DefenseFx;
import com.obsadex.jujutsuslop.network.ModNetwork;
import com.obsadex.jujutsuslop.network.PacketChooseTechnique;
import com.obsadex.jujutsuslop.technique.TechniqueCatalogue;

import java.util.ArrayList;
import java.util.Comparator;
import java.util.List;
import java.util.Locale;

import net.mcreator.jujutsucraft.network.JujutsucraftModVariables;
import net.minecraft.client.Minecraft;
import net.minecraft.client.gui.GuiGraphics;
import net.minecraft.client.gui.components.EditBox;
import net.minecraft.client.gui.screens.Screen;
import net.minecraft.client.player.LocalPlayer;
import net.minecraft.client.renderer.GameRenderer;
import net.minecraft.client.renderer.RenderType;
import net.minecraft.client.resources.sounds.SimpleSoundInstance;
import net.minecraft.network.chat.Component;
import net.minecraft.sounds.SoundEvent;
import net.minecraft.sounds.SoundEvents;
import net.minecraft.util.FormattedCharSequence;

import org.joml.Matrix4f;
import org.lwjgl.glfw.GLFW;

public final class TechniqueSelectionScreen extends Screen {
	/**
	 * Size of the virtual canvas. Every layout number in this class is in this space, and the
	 * viewport scales it to the window.
	 */
	private static final int CW = 900;
	private static final int CH = 520;
	/**
	 * Seconds of unbroken holding needed to fill the meter from 0 to 1. Letting go drains it at
	 * 1.6 per second, so a full meter empties in about 0.63 s.
	 */
	private static final double HOLD_TIME = 1.8;
	/**
	 * Seconds after commit at which the cinematic ends and finish runs. The letterbox and the
	 * result fade-out also count back from this.
	 */
	private static final double END = 7.6;
	private static final int BONE = 0xFFEDE6D6;
	private static final int DIM = 0xFF9A938A;
	private static final int FAINT = 0xFF5E5A57;
	private static final int VERMILION = 0xFFD2453A;
	/**
	 * Tab labels. Tab i above 0 keeps entries whose group ordinal equals i - 1, so this order must
	 * follow the group enum's order after ALL.
	 */
	private static final String[] GROUPS = {"ALL", "SORCERY", "SPIRITS", "PATHS"};

	private final CelestialViewport viewport = new CelestialViewport();
	private final int menuId;
	private final boolean preview;

	/**
	 * Catalogue indices that pass the current tab and query, sorted by name. The drum and arrow
	 * stepping walk this list.
	 */
	private final List<Integer> filtered = new ArrayList<>();
	/**
	 * Per-catalogue-index flag set by the same filter as filtered. It is handed to the stage each
	 * frame.
	 */
	private final boolean[] visible = new boolean[TechniqueCatalogue.ALL.size()];
	/**
	 * Click rectangles {x0, y0, x1, y1, index} rebuilt on every draw. The mouse handler tests
	 * against whatever the last frame drew.
	 */
	private final List<double[]> drumHits = new ArrayList<>();
	private final List<double[]> groupHits = new ArrayList<>();
	private InscriptionStage stage;
	private EditBox search;

	private String query = "";
	/**
	 * Catalogue index of the highlighted entry. It starts at 1, or at the engraved entry when the
	 * player has one.
	 */
	private int selected = 1;
	private int group = 0;
	/**
	 * Catalogue index of what the player had engraved when the screen was built, or -1 for none.
	 * It is never refreshed afterwards.
	 */
	private int current = -1;
	/**
	 * Index locked in by commit, or -1 before that. A value of 0 means the result is learned later
	 * through resolved.
	 */
	private int engraving = -1;
	/**
	 * For engraving 0, the entry discovered after commit; stays -1 until resolve accepts one.
	 */
	private int resolved = -1;

	/**
	 * Origin of the screen clock. t is seconds since this, measured with nanoTime rather than game
	 * ticks.
	 */
	private final long opened = System.nanoTime();
	private long lastFrame = 0L;
	private double t;
	private double dt;
	/**
	 * Added to t by intro(), so a click can push the opening past its 2.0 s gate at once.
	 */
	private double introSkip = 0.0;
	/**
	 * Screen time of the last selection change, which the ink-in text animations age from.
	 * Starting at -10 makes the first entry appear fully inked.
	 */
	private double changedAt = -10.0;
	private double hold = 0.0;
	/**
	 * Screen time of commit, or -1 while browsing. Most branches in this class switch on whether
	 * it is negative.
	 */
	private double committedAt = -1.0;
	/**
	 * The cut value from the previous frame, so sounds() fires each cue exactly once as the
	 * interval passes its time.
	 */
	private double lastCut = -1.0;
	/**
	 * Fractional drum position in filtered, eased toward the selection. A value of -1 means unset
	 * and is snapped on first draw.
	 */
	private double drum = -1.0;
	private double pointerX;
	private double pointerY;
	/**
	 * Screen time of the next ink drip, rescheduled 5 to 11 s later after each drip.
	 */
	private double nextDrip = 6.0;
	private double lastIntro;
	private double lastBeat;
	/**
	 * Set by a press on the seal, and cleared on left release or when GLFW reports the button up.
	 */
	private boolean mouseHold;
	private boolean keyHold;
	private boolean reviewHold;
	/**
	 * Guards the packet so at most one is sent per screen.
	 */
	private boolean sent;
	/**
	 * Marks a close started by this screen, so removal does not trigger the reopen in the removal
	 * handler.
	 */
	private boolean closing;
	private boolean finished;
	/**
	 * Window size captured at layout and used for full-window fills and the letterbox.
	 */
	private int sw;
	private int sh;
	/**
	 * Displayed palette colours eased toward their targets. A value of 0 means not yet set, which
	 * makes the first frame snap.
	 */
	private int tintA;
	private int tintB;
	/**
	 * Pointer position in virtual coordinates for the current frame; hover tests read these.
	 */
	private double mx;
	private double my;

	/**
	 * Reads the engraved technique before any layout and preselects it when present. Every entry
	 * starts visible until refilter runs.
	 */
	public TechniqueSelectionScreen(int menuId, boolean preview) {
		super(Component.m_237113_("Inscription"));
		this.menuId = menuId;
		this.preview = preview;
		this.current = engravedNow();
		if (this.current > 0) this.selected = this.current;
		for (int i = 0; i < this.visible.length; i++) this.visible[i] = true;
	}

	public boolean isPreview() { return this.preview; }
	public int selectedIndex() { return this.selected; }

	/**
	 * Ignores indices for which the catalogue returns null. select still refuses once engraving
	 * has begun.
	 */
	public void previewEntry(int index) {
		if (TechniqueCatalogue.get(index) != null) this.select(index);
	}

	/** Acts as if the seal were being held down by mouse or key. */
	public void reviewHold(boolean on) { this.reviewHold = on; }

	public boolean engravingStarted() { return this.committedAt >= 0.0; }

	/**
	 * Maps the player's capability technique number to a catalogue index by linear search from
	 * index 1, so entry 0 is never returned. It returns -1 when there is no player, when the value
	 * is 0, or when nothing matches. The value is truncated, so 5.0 becomes 5.
	 */
	private static int engravedNow() {
		LocalPlayer player = Minecraft.m_91087_().f_91074_;
		if (player == null) return -1;
		int id = (int) player.getCapability(JujutsucraftModVariables.PLAYER_VARIABLES_CAPABILITY).map(
			vars -> vars.PlayerCurseTechnique).orElse(0.0).doubleValue();
		if (id == 0) return -1;
		for (int i = 1; i < TechniqueCatalogue.ALL.size(); i++) {
			if (TechniqueCatalogue.ALL.get(i).technique() == id) return i;
		}
		return -1;
	}

	/**
	 * Lays out the viewport for the window and builds the search field at fixed virtual
	 * coordinates. It can run more than once: the stage is kept, while the search box is rebuilt
	 * from the saved query. The closing refilter(false) keeps the selection even if the filter now
	 * hides it.
	 */
	@Override
	protected void m_7856_() {
		this.sw = this.f_96543_;
		this.sh = this.f_96544_;
		this.viewport.layout(this.f_96543_, this.f_96544_, CW, CH);
		if (this.stage == null) this.stage = new InscriptionStage(this.selected);

		this.search = new EditBox(this.f_96547_, 58, 98, 168, 11, Component.m_237113_("Search techniques or sorcerers"));
		this.search.m_94182_(false);
		this.search.m_94202_(BONE);
		this.search.m_94199_(60);
		this.search.m_94144_(this.query);
		this.search.m_257771_(Component.m_237113_("Search techniques, sorcerers").m_130938_(s -> s.m_178520_(0x6E6862)));
		// Each edit stores the query and refilters with follow on, so a hidden selection jumps to
		// the first match.
		this.search.m_94151_(s -> {
			this.query = s;
			this.refilter(true);
		});
		this.m_142416_(this.search);
		this.refilter(false);
	}

	/**
	 * Group 0 keeps every entry; any other tab keeps only its group, and the query is tested with
	 * Entry.matches. With follow on, a selection that was filtered out moves to the alphabetically
	 * first match. An empty result leaves the selection where it was.
	 */
	private void refilter(boolean follow) {
		this.filtered.clear();
		for (int i = 0; i < TechniqueCatalogue.ALL.size(); i++) {
			TechniqueCatalogue.Entry e = TechniqueCatalogue.ALL.get(i);
			this.visible[i] = (this.group == 0 || e.group().ordinal() == this.group - 1) && e.matches(this.query);
			if (this.visible[i]) this.filtered.add(i);
		}
		this.filtered.sort(Comparator.comparing(i -> TechniqueCatalogue.ALL.get(i).name()));
		if (follow && !this.filtered.isEmpty() && !this.filtered.contains(this.selected)) this.select(this.filtered.get(0));
	}

	/**
	 * Does nothing after commit or when the index is already selected, so re-clicking the same
	 * entry plays no sound. It resets the meter so a hold must restart for the new entry, and
	 * changedAt restarts the ink-in text.
	 */
	private void select(int index) {
		if (this.committedAt >= 0.0 || index == this.selected) return;
		this.selected = index;
		this.changedAt = this.t;
		if (this.stage != null) this.stage.select(index, this.t);
		this.hold = 0.0;
		this.play(SoundEvents.f_11713_, 0.8f + (float) Math.random() * 0.3f, 0.7f);
		this.play(SoundEvents.f_144243_, 0.55f, 0.35f);
	}

	private void step(int dir) {
		if (this.filtered.isEmpty()) return;
		int at = this.filtered.indexOf(this.selected);
		// Wraps with floorMod. With five entries, +1 from position 4 gives 0, and -1 from 0 gives
		// floorMod(-1, 5) = 4. If the selection is not in the list, forward goes to the first
		// entry and back to the last.
		at = at < 0 ? (dir > 0 ? 0 : this.filtered.size() - 1) : Math.floorMod(at + dir, this.filtered.size());
		this.select(this.filtered.get(at));
	}

	private double intro() { return this.t + this.introSkip; }
	/**
	 * Seconds since commit, or -1 while browsing.
	 */
	private double cut() { return this.committedAt < 0.0 ? -1.0 : this.t - this.committedAt; }

	/**
	 * Browsing needs the intro clock past 2.0 s, so holds and scrolling do nothing during the
	 * opening.
	 */
	private boolean browsing() { return this.committedAt < 0.0 && this.intro() > 2.0; }

	// ---- commitment ---------------------------------------------------------

	private void commit() {
		// Runs once. It forces the meter to 1 and clears all hold sources so nothing refeeds it,
		// and it unfocuses the search box. The packet carries menuId and the selected catalogue
		// index, and is never sent in preview.
		if (this.committedAt >= 0.0) return;
		this.committedAt = this.t;
		this.engraving = this.selected;
		this.resolved = -1;
		this.hold = 1.0;
		this.reviewHold = false;
		this.keyHold = false;
		this.mouseHold = false;
		if (this.search != null) this.search.m_93692_(false);
		if (!this.preview && !this.sent) {
			this.sent = true;
			ModNetwork.CHANNEL.sendToServer(new PacketChooseTechnique(this.menuId, this.selected));
		}
		this.play(SoundEvents.f_11736_, 0.7f, 0.8f);
		this.play(SoundEvents.f_11699_, 0.5f, 0.6f);
	}

	private void finish() {
		if (this.finished) return;
		// Preview returns to browsing without setting finished, so it can be committed again.
		// selected and resolved are kept.
		if (this.preview) {
			this.committedAt = -1.0;
			this.engraving = -1;
			this.hold = 0.0;
			this.lastCut = -1.0;
			return;
		}
		this.finished = true;
		this.closing = true;
		LocalPlayer player = this.f_96541_.f_91074_;
		// The close goes through the player when its open menu still carries this screen's menu
		// id; otherwise the client screen is set to null directly.
		if (player != null && player.f_36096_.f_38840_ == this.menuId) player.m_6915_();
		else this.f_96541_.m_91152_(null);
	}

	private void play(SoundEvent s, float pitch, float vol) {
		if (this.f_96541_ != null) this.f_96541_.m_91106_().m_120367_(SimpleSoundInstance.m_119755_(s, pitch, vol));
	}

	// ---- lifecycle ----------------------------------------------------------

	@Override
	public void m_86600_() {
		// Runs each tick: advances the search box, then, before any commit, closes the screen once
		// the player's open menu id stops matching menuId.
		if (this.search != null) this.search.m_94120_();
		// Close when the open menu is no longer ours, unless engraving has begun.
		if (!this.preview && this.committedAt < 0.0) {
			if (this.f_96541_.f_91074_ != null && this.f_96541_.f_91074_.f_36096_.f_38840_ != this.menuId) {
				this.closing = true;
				this.f_96541_.m_91152_(null);
			}
		}
	}

	@Override
	public boolean m_7043_() { return false; }

	@Override
	public void m_280273_(GuiGraphics g) {
		// The stage paints the background itself during render.
	}

	/**
	 * Each frame does its work in order: timing, pointer easing, the hold meter and possible
	 * commit, cinematic timing and sounds, palette easing, the stage update and backdrop, the UI
	 * panels, and a brief inversion flash.
	 */
	@Override
	public void m_88315_(GuiGraphics g, int rawX, int rawY, float pt) {
		long nowNs = System.nanoTime();
		// The first frame gets dt 0, and gaps are capped at 0.05 s, so a 200 ms hitch counts as
		// 0.05 s and the meter and easing do not leap.
		this.dt = this.lastFrame == 0L ? 0.0 : Math.min(0.05, (nowNs - this.lastFrame) / 1_000_000_000.0);
		this.lastFrame = nowNs;
		this.t = (nowNs - this.opened) / 1_000_000_000.0;
		// Layout is repeated every frame with the window size captured at init.
		this.viewport.layout(this.sw, this.sh, CW, CH);
		this.mx = this.viewport.x(rawX);
		this.my = this.viewport.y(rawY);

		// Easing that does not depend on frame rate. At 60 fps, dt is about 0.0167, so each frame
		// closes about 6.5% of the remaining gap.
		double follow = 1.0 - Math.exp(-this.dt * 4.0);
		// Maps the pointer to -1..1 around the canvas centre, clamped at the edges; x 900 gives 1
		// and x 450 gives 0.
		this.pointerX += (Math.max(-1.0, Math.min(1.0, (this.mx - CW / 2.0) / (CW / 2.0))) - this.pointerX) * follow;
		this.pointerY += (Math.max(-1.0, Math.min(1.0, (this.my - CH / 2.0) / (CH / 2.0))) - this.pointerY) * follow;

		// Polls input first, so a released button stops filling the meter in this same frame.
		this.holdInput();
		double c = this.cut();
		if (this.committedAt < 0.0) {
			boolean held = (this.mouseHold || this.keyHold || this.reviewHold) && this.browsing();
			// Holding 0.9 s takes the meter from 0 to 0.5. At 1.8 s it reaches 1, and commit runs
			// within the same frame.
			this.hold = held ? Math.min(1.0, this.hold + this.dt / HOLD_TIME) : Math.max(0.0, this.hold - this.dt * 1.6);
			if (this.hold >= 1.0) this.commit();
		}
		// Read again so a commit made this frame starts the cinematic at c = 0 now, not next
		// frame.
		c = this.cut();

		this.ambience();
		if (c >= 0.0) {
			this.resolve(c);
			this.sounds(this.lastCut, c);
			this.lastCut = c;
			if (c > END) this.finish();
			// Read again because a preview finish resets committedAt, which makes c -1 and lets
			// the rest of the frame draw browsing.
			c = this.cut();
		}

		// Palette and atmosphere follow what is engraved and what is shown.
		int tintIndex = c >= 2.1 && this.engraving == 0 && this.resolved > 0 ? this.resolved
			: (c >= 0.0 ? this.engraving : this.selected);
		// After 2.1 s of cinematic, an engraving of 0 with a resolved entry takes that entry's
		// palette. Otherwise the engraved entry is used during the cinematic and the selection
		// while browsing.
		TechniqueCatalogue.Entry shown = TechniqueCatalogue.get(tintIndex);
		int targetA = TechniqueSelectionArt.flowerColor(shown.seal(), shown.technique());
		int targetB = TechniqueSelectionArt.flowerSecondary(shown.seal(), shown.technique());
		// A fade of 1 on the first frame makes the colours snap to their targets instead of
		// blending in from 0.
		double fade = this.tintA == 0 ? 1.0 : 1.0 - Math.exp(-this.dt * 5.0);
		this.tintA = DefenseFx.mix(this.tintA == 0 ? targetA : this.tintA, targetA, fade);
		this.tintB = DefenseFx.mix(this.tintB == 0 ? targetB : this.tintB, targetB, fade);

		// While browsing, the UI fades in from intro 1.9 to 2.6 s; after commit it fades out in
		// 0.3 s. For example, c = 0.15 gives smoothUi(0.5) = 0.5, so ui is 0.5.
		double ui = c >= 0.0 ? 1.0 - smoothUi(c / 0.3) : smoothUi((this.intro() - 1.9) / 0.7);
		// The hold passed to the stage is 0 after commit, so the stage sees no meter during the
		// cinematic.
		InscriptionStage.Moment moment = new InscriptionStage.Moment(this.t, this.dt, this.intro(),
			this.selected, this.visible, this.committedAt < 0.0 ? this.hold : 0.0, c, this.current,
			this.engraving, this.resolved, this.pointerX, this.pointerY, this.mx, this.my, ui);
		this.stage.update(moment);

		// The stage, painted first, unclipped, behind everything else.
		g.m_280262_();
		RenderSystem.clear(256, Minecraft.f_91002_);
		// The backdrop is painted in window pixels with the viewport offset and scale, using the
		// stage frame and the eased tints.
		InscriptionFx.background(g, this.sw, this.sh, this.viewport.offsetX(), this.viewport.offsetY(),
			this.viewport.scale(), this.stage.frame(this.tintA, this.tintB));

		// begin and end bracket drawing in virtual canvas space.
		this.viewport.begin(g);
		this.stage.draw(g, this.f_96541_.f_91074_);
		this.viewport.end(g);

		// Clear depth so the UI draws over the stage.
		RenderSystem.clear(256, Minecraft.f_91002_);

		// soft margins so the UI reads over the stage without fighting it
		if (ui > 0.0) {
			// The gradient edges sit at virtual x 650 and 300 and y 120 and 400, converted to
			// window pixels so they follow the layout. Their darkness scales with ui.
			hgrad(g, (int) (this.viewport.offsetX() + 650.0f * this.viewport.scale()), 0.0f, this.sw, this.sh,
				0x00020205, DefenseFx.alpha(0xFF020205, 0.62 * ui));
			hgrad(g, 0.0f, 0.0f, (int) (this.viewport.offsetX() + 300.0f * this.viewport.scale()), this.sh,
				DefenseFx.alpha(0xFF020205, 0.78 * ui), 0x00020205);
			g.m_280024_(0, 0, this.sw, (int) (this.viewport.offsetY() + 120.0f * this.viewport.scale()),
				DefenseFx.alpha(0xFF020205, 0.7 * ui), 0x00020205);
			g.m_280024_(0, (int) (this.viewport.offsetY() + 400.0f * this.viewport.scale()), this.sw, this.sh,
				0x00020205, DefenseFx.alpha(0xFF020205, 0.75 * ui));
		}

		// The letterbox is drawn in window pixels, outside the viewport bracket, so it spans the
		// whole window.
		this.letterbox(g, c);

		this.viewport.begin(g);
		if (ui > 0.0) {
			this.header(g, ui);
			this.title(g, ui);
			this.index(g, ui);
			this.profile(g, ui);
			this.seal(g, ui);
			this.pointedLabel(g, ui);
			// The search box alpha follows ui, and the box is skipped entirely when nearly
			// invisible.
			this.search.m_93650_((float) ui);
			if (ui > 0.05) this.search.m_88315_(g, (int) this.mx, (int) this.my, pt);
		}
		if (c >= 0.0) this.cinematic(g, c);
		else if (this.intro() < 2.4) this.skipHint(g);
		this.viewport.end(g);

		// a brief full-screen colour inversion
		if (c >= 2.1 && c < 2.2) {
			g.m_280262_();
			RenderSystem.enableBlend();
			RenderSystem.disableDepthTest();
			RenderSystem.blendFunc(GlStateManager.SourceFactor.ONE_MINUS_DST_COLOR, GlStateManager.DestFactor.ZERO);
			RenderSystem.setShader(GameRenderer::m_172811_);
			Matrix4f m = g.m_280168_().m_85850_().m_252922_();
			BufferBuilder bb = Tesselator.m_85913_().m_85915_();
			bb.m_166779_(VertexFormat.Mode.QUADS, DefaultVertexFormat.f_85815_);
			bb.m_252986_(m, 0.0f, 0.0f, 0.0f).m_6122_(255, 255, 255, 255).m_5752_();
			bb.m_252986_(m, 0.0f, this.sh, 0.0f).m_6122_(255, 255, 255, 255).m_5752_();
			bb.m_252986_(m, this.sw, this.sh, 0.0f).m_6122_(255, 255, 255, 255).m_5752_();
			bb.m_252986_(m, this.sw, 0.0f, 0.0f).m_6122_(255, 255, 255, 255).m_5752_();
			Tesselator.m_85913_().m_85914_();
			RenderSystem.defaultBlendFunc();
			RenderSystem.enableDepthTest();
		}
	}

	/**
	 * Clamped smoothstep. An input of 0.5 gives 0.5, 0.25 gives 0.15625, and anything at or below
	 * 0 gives 0.
	 */
	private static double smoothUi(double x) {
		x = Math.max(0.0, Math.min(1.0, x));
		return x * x * (3.0 - 2.0 * x);
	}

	/**
	 * Only clears mouseHold; a press on the seal is what sets it. keyHold follows the live Space
	 * or Enter state, and is forced off while typing in the search box or after commit.
	 */
	private void holdInput() {
		if (this.f_96541_ == null) return;
		long window = this.f_96541_.m_91268_().m_85439_();
		if (this.mouseHold && GLFW.glfwGetMouseButton(window, GLFW.GLFW_MOUSE_BUTTON_LEFT) != GLFW.GLFW_PRESS) {
			this.mouseHold = false;
		}
		boolean typing = this.search != null && this.search.m_93696_();
		this.keyHold = !typing && this.committedAt < 0.0
			&& (InputConstants.m_84830_(window, GLFW.GLFW_KEY_SPACE) || InputConstants.m_84830_(window, GLFW.GLFW_KEY_ENTER));
	}

	/**
	 * Acts only when engraving is 0, from 0.6 s on, and only until a positive result is found.
	 * Preview draws a random index from 1 to size - 1, and a draw of 18 becomes 1. Live play
	 * rereads the engraved technique: it accepts a new value at once, or after 1.8 s even one
	 * equal to current.
	 */
	private void resolve(double c) {
		if (this.engraving != 0 || this.resolved > 0 || c < 0.6) return;
		if (this.preview) {
			// For example, with 20 entries this is 1 + floor(r * 19), which ranges from 1 to 19.
			this.resolved = 1 + (int) (Math.random() * (TechniqueCatalogue.ALL.size() - 1));
			if (this.resolved == 18) this.resolved = 1;
			return;
		}
		int now = engravedNow();
		if (now > 0 && (now != this.current || c > 1.8)) this.resolved = now;
	}

	private void ambience() {
		// Intro cues fire once each as the intro clock passes 0.45 and 0.55 s. A skip that jumps
		// past both plays both in the same frame.
		double in = this.intro();
		// the screen wakes in a ritual order, not all at once
		if (crossed(this.lastIntro, in, 0.45)) this.play(SoundEvents.f_144130_, 0.7f, 1.0f);
		if (crossed(this.lastIntro, in, 0.55)) {
			this.play(SoundEvents.f_11699_, 0.5f, 0.55f);
			this.play(SoundEvents.f_11700_, 0.6f, 0.5f);
		}
		this.lastIntro = in;

		// A heartbeat that speeds up with the meter: its interval is 0.62 s at an empty meter and
		// 0.28 s at a full one, with pitch and volume rising too.
		if (this.hold > 0.02 && this.committedAt < 0.0 && this.t - this.lastBeat > 0.62 - this.hold * 0.34) {
			this.lastBeat = this.t;
			this.play(SoundEvents.f_215762_, 0.85f + (float) this.hold * 0.35f, 0.30f + (float) this.hold * 0.5f);
		}
		// occasional ink falling somewhere on the void
		if (this.t > this.nextDrip && this.committedAt < 0.0) {
			// The drip lands at a random angle and a radius of 1.5 to 7.5, in the stage's own
			// units.
			this.nextDrip = this.t + 5.0 + Math.random() * 6.0;
			double a = Math.random() * Math.PI * 2.0;
			double r = 1.5 + Math.random() * 6.0;
			this.stage.drip(Math.sin(a) * r, Math.cos(a) * r, this.t);
			this.play(SoundEvents.f_144128_, 0.6f + (float) Math.random() * 0.3f, 0.4f);
		}
	}

	/**
	 * Fires each cue whose time lies in (a, b], so a cue plays once as the clock passes it. Two
	 * cues play only when something was engraved before.
	 */
	private void sounds(double a, double b) {
		if (crossed(a, b, 0.25) && this.current >= 0) {
			this.play(SoundEvents.f_11874_, 0.6f, 0.5f);
			this.play(SoundEvents.f_11936_, 1.2f, 1.0f);
		}
		if (crossed(a, b, 1.0499999999999998) && this.current >= 0) this.play(SoundEvents.f_11937_, 0.8f, 0.35f);
		if (crossed(a, b, 0.95)) this.play(SoundEvents.f_12054_, 0.7f, 0.8f);
		if (crossed(a, b, 1.35)) this.play(SoundEvents.f_12519_, 0.7f, 0.7f);
		if (crossed(a, b, 2.10)) {
			this.play(SoundEvents.f_215771_, 0.75f, 0.7f);
			this.play(SoundEvents.f_11913_, 0.55f, 0.45f);
			this.play(SoundEvents.f_11699_, 0.5f, 1.0f);
		}
		if (crossed(a, b, 2.5)) this.play(SoundEvents.f_11700_, 0.9f, 0.7f);
		if (crossed(a, b, 4.2)) {
			this.play(SoundEvents.f_11668_, 0.5f, 0.3f);
			this.play(SoundEvents.f_11699_, 0.7f, 0.5f);
		}
	}

	/**
	 * For example, a = 2.08, b = 2.11 and at = 2.10 give true; the next frame starts from a = 2.11
	 * and gives false.
	 */
	private static boolean crossed(double a, double b, double at) { return a < at && b >= at; }

	// ---- text machinery -----------------------------------------------------
	// Letter-spaced text is drawn one glyph at a time.

	private void spaced(GuiGraphics g, String s, double x, double y, int color, double spacing, double scale) {
		// Skips text whose alpha is below 8. Glyph positions are rounded in unscaled units, with
		// spacing added after each advance, and scaling is applied by the pose.
		if ((color >>> 24) < 8) return;
		g.m_280168_().m_85836_();
		g.m_280168_().m_85837_(x, y, 0.0);
		g.m_280168_().m_85841_((float) scale, (float) scale, 1.0f);
		double cx = 0.0;
		for (int i = 0; i < s.length(); i++) {
			String ch = s.substring(i, i + 1);
			g.m_280056_(this.f_96547_, ch, (int) Math.round(cx), 0, color, false);
			cx += this.f_96547_.m_92895_(ch) + spacing;
		}
		g.m_280168_().m_85849_();
	}

	/**
	 * Width in scaled units, with the trailing spacing removed. Two glyphs 6 wide with spacing 2
	 * at scale 1 give 6 + 2 + 6 + 2 - 2 = 14.
	 */
	private double spacedW(String s, double spacing, double scale) {
		double w = 0.0;
		for (int i = 0; i < s.length(); i++) w += this.f_96547_.m_92895_(s.substring(i, i + 1)) + spacing;
		return (w - spacing) * scale;
	}

	private void centred(GuiGraphics g, String s, double cx, double y, int color, double spacing, double scale) {
		this.spaced(g, s, cx - this.spacedW(s, spacing, scale) / 2.0, y, color, spacing, scale);
	}

	private void rightAligned(GuiGraphics g, String s, double rx, double y, int color, double spacing, double scale) {
		this.spaced(g, s, rx - this.spacedW(s, spacing, scale), y, color, spacing, scale);
	}

	/** Text whose glyphs fade and settle in one after another. */
	private void inked(GuiGraphics g, String s, double x, double y, int color, double spacing, double scale,
		double age, double rate) {
		// Glyph i fades in as age * rate goes from i to i + 3, rising 3 units into place. At rate
		// 40, glyph 10 starts at age 0.25 s and settles at 0.325 s.
		g.m_280168_().m_85836_();
		g.m_280168_().m_85837_(x, y, 0.0);
		g.m_280168_().m_85841_((float) scale, (float) scale, 1.0f);
		double cx = 0.0;
		for (int i = 0; i < s.length(); i++) {
			String ch = s.substring(i, i + 1);
			double k = Math.max(0.0, Math.min(1.0, (age * rate - i) / 3.0));
			int a = (int) ((color >>> 24) * k);
			if (a >= 8) g.m_280056_(this.f_96547_, ch, (int) Math.round(cx), (int) Math.round((1.0 - k) * -3.0),
				(a << 24) | (color & 0x00FFFFFF), false);
			cx += this.f_96547_.m_92895_(ch) + spacing;
		}
		g.m_280168_().m_85849_();
	}

	/**
	 * Returns the y just below the last line, at 10 units per line, so callers can stack text.
	 * When the alpha is below 8 nothing is drawn and y is returned unchanged.
	 */
	private int wrapped(GuiGraphics g, String s, int x, int y, int width, int color) {
		int yy = y;
		if ((color >>> 24) < 8) return yy;
		for (FormattedCharSequence line : this.f_96547_.m_92923_(Component.m_237113_(s), width)) {
			g.m_280649_(this.f_96547_, line, x, yy, color, false);
			yy += 10;
		}
		return yy;
	}

	private static String upper(String s) { return s.toUpperCase(Locale.ROOT); }

	/** A brush-stroke rule that tapers at both ends. */
	private static void brush(GuiGraphics g, double x0, double y, double x1, double thick, int color) {
		// Built from 18 quads. The width follows sin to the 0.6 power and thins by 0.4 along the
		// length; because of the 1.15 factor it reaches zero at about 87% of the length. A small
		// sine wobble bends the centre line.
		int n = 18;
		for (int i = 0; i < n; i++) {
			double a = (double) i / n;
			double b = (double) (i + 1) / n;
			double wa = thick * Math.pow(Math.sin(Math.PI * Math.min(1.0, a * 1.15)), 0.6) * (1.0 - a * 0.4);
			double wb = thick * Math.pow(Math.sin(Math.PI * Math.min(1.0, b * 1.15)), 0.6) * (1.0 - b * 0.4);
			double xa = x0 + (x1 - x0) * a;
			double xb = x0 + (x1 - x0) * b;
			double ya = y + Math.sin(a * 3.0) * thick * 0.2;
			double yb = y + Math.sin(b * 3.0) * thick * 0.2;
			TechniqueSigilArt.fill(g, color, xa, ya - wa / 2.0, xb, yb - wb / 2.0, xb, yb + wb / 2.0, xa, ya + wa / 2.0);
		}
	}

	/**
	 * Left edge in c0 and right edge in c1, queued into the GUI buffer source rather than drawn
	 * immediately.
	 */
	private static void hgrad(GuiGraphics g, float x0, float y0, float x1, float y1, int c0, int c1) {
		VertexConsumer v = g.m_280091_().m_6299_(RenderType.m_285907_());
		Matrix4f m = g.m_280168_().m_85850_().m_252922_();
		v.m_252986_(m, x0, y0, 0.0F).m_193479_(c0).m_5752_();
		v.m_252986_(m, x0, y1, 0.0F).m_193479_(c0).m_5752_();
		v.m_252986_(m, x1, y1, 0.0F).m_193479_(c1).m_5752_();
		v.m_252986_(m, x1, y0, 0.0F).m_193479_(c1).m_5752_();
	}

	// ---- interface ----------------------------------------------------------

	private int tint() {
		TechniqueCatalogue.Entry e = TechniqueCatalogue.get(this.selected);
		return TechniqueSelectionArt.flowerColor(e.seal(), e.technique());
	}

	/**
	 * The CLOSE hover box here matches the rectangle the mouse handler tests, 806 to 874 by 14 to
	 * 32.
	 */
	private void header(GuiGraphics g, double ui) {
		this.spaced(g, "THE CURSED TECHNIQUE CHANGER", 46, 22, DefenseFx.alpha(DIM, 0.8 * ui), 1.6, 0.62);
		this.spaced(g, "INSCRIPTION", 44, 32, DefenseFx.alpha(BONE, ui), 4.0, 2.0);
		brush(g, 44, 54, 210, 3.2, DefenseFx.alpha(this.tint(), 0.55 * ui));
		this.spaced(g, "A TECHNIQUE IS ENGRAVED IN THE BODY. REWRITE IT.", 46, 62, DefenseFx.alpha(FAINT, ui), 1.0, 0.58);

		// close
		boolean hot = this.mx > 806 && this.mx < 874 && this.my > 14 && this.my < 32;
		this.rightAligned(g, "CLOSE", 872, 20, DefenseFx.alpha(hot ? BONE : DIM, ui), 2.0, 0.80);
		g.m_280509_(812, 19, 832, 29, DefenseFx.alpha(hot ? BONE : FAINT, 0.25 * ui));
		this.spaced(g, "ESC", 815, 20, DefenseFx.alpha(hot ? BONE : DIM, ui), 0.0, 0.7);

		// engraved technique
		this.rightAligned(g, "ENGRAVED IN YOU", 872, 44, DefenseFx.alpha(FAINT, ui), 1.6, 0.62);
		String now = this.current >= 0 ? TechniqueCatalogue.ALL.get(this.current).name() : "Nothing";
		double w = this.spacedW(upper(now), 1.2, 0.85);
		this.rightAligned(g, upper(now), 872, 55, DefenseFx.alpha(this.current >= 0 ? BONE : DIM, ui), 1.2, 0.85);
		if (this.current >= 0) {
			TechniqueCatalogue.Entry e = TechniqueCatalogue.ALL.get(this.current);
			// The emblem sits left of the right-aligned name, placed using the name's measured
			// width.
			TechniqueEmblems.mark(g, 872 - w - 11, 58.5, 6.5, e.technique(),
				DefenseFx.alpha(TechniqueSelectionArt.flowerColor(e.seal(), e.technique()), ui),
				DefenseFx.alpha(TechniqueSelectionArt.flowerSecondary(e.seal(), e.technique()), ui), this.t, 0, 0.45);
		}
	}

	private void title(GuiGraphics g, double ui) {
		TechniqueCatalogue.Entry e = TechniqueCatalogue.ALL.get(this.selected);
		String name = upper(e.name());
		double age = this.t - this.changedAt;
		// The name is scaled down so it fits the column.
		double scale = Math.min(2.6, 400.0 / Math.max(1.0, this.spacedW(name, 3.0, 1.0)));
		double x = 470 - this.spacedW(name, 3.0, scale) / 2.0;
		this.inked(g, name, x, 64, DefenseFx.alpha(BONE, ui), 3.0, scale, age, 40.0);

		// The theme line sits under the title by the scaled 9-unit font height plus a gap of 7.
		double ty = 64 + 9 * scale + 7;
		int c = TechniqueSelectionArt.flowerColor(e.seal(), e.technique());
		double tw = this.spacedW(e.theme(), 2.0, 0.72);
		brush(g, 470 - tw / 2.0 - 18, ty + 3.5, 470 + tw / 2.0 + 18, 9.0, DefenseFx.alpha(c, 0.12 * ui));
		this.inked(g, e.theme(), 470 - tw / 2.0, ty, DefenseFx.alpha(c, 0.95 * ui), 2.0, 0.72, age - 0.15, 60.0);
	}

	private void index(GuiGraphics g, double ui) {
		// search field decoration
		boolean focus = this.search.m_93696_();
		TechniqueSigilArt.stroke(g, 46, 103, 52, 97, 1, DefenseFx.alpha(focus ? BONE : DIM, ui));
		InscriptionStage.enso(g, 47, 101, 3.2, 0.4, DefenseFx.alpha(focus ? BONE : DIM, ui));
		brush(g, 44, 113, 228, focus ? 2.2 : 1.4, DefenseFx.alpha(focus ? this.tint() : FAINT, (focus ? 0.9 : 0.7) * ui));

		// group tabs
		this.groupHits.clear();
		double gx = 46;
		for (int i = 0; i < GROUPS.length; i++) {
			double w = this.spacedW(GROUPS[i], 1.4, 0.64);
			boolean on = this.group == i;
			boolean hot = this.mx > gx - 3 && this.mx < gx + w + 3 && this.my > 119 && this.my < 131;
			this.spaced(g, GROUPS[i], gx, 122, DefenseFx.alpha(on ? BONE : (hot ? 0xFFC9C1B4 : FAINT), ui), 1.4, 0.64);
			if (on) g.m_280509_((int) gx, 130, (int) (gx + w), 131, DefenseFx.alpha(this.tint(), ui));
			// Tab hit boxes are padded 3 units sideways and cover y 118 to 132.
			this.groupHits.add(new double[]{gx - 3, 118, gx + w + 3, 132, i});
			gx += w + 12;
		}

		// The drum: the chosen name sits on the reading line; the rest turn
		// around it.
		this.drumHits.clear();
		// The drum eases toward the selection's position at rate 9, and does not move while the
		// selection is filtered out. On first draw it snaps to that position.
		int at = this.filtered.indexOf(this.selected);
		if (this.drum < 0.0) this.drum = Math.max(0, at);
		if (at >= 0) this.drum += (at - this.drum) * (1.0 - Math.exp(-this.dt * 9.0));

		if (this.filtered.isEmpty()) {
			this.spaced(g, "NOTHING ANSWERS.", 52, 270, DefenseFx.alpha(DIM, ui), 1.5, 0.8);
			this.wrapped(g, "No technique matches. Try another name.", 52, 284, 170, DefenseFx.alpha(FAINT, ui));
		}
		double cy = 288.0;
		// Draws up to 17 rows around the rounded drum position, 0.19 rad apart, and skips rows
		// past 1.3 rad. Row d = 2 has an angle of 0.38, so it sits about 55 units below centre at
		// x 63.3 with a size factor of about 0.93.
		for (int k = -8; k <= 8; k++) {
			int i = (int) Math.round(this.drum) + k;
			if (i < 0 || i >= this.filtered.size()) continue;
			double d = i - this.drum;
			double ang = d * 0.19;
			if (Math.abs(ang) > 1.3) continue;
			double y = cy + Math.sin(ang) * 148.0;
			double s = Math.cos(ang);
			double a = Math.pow(s, 2.4) * ui;
			double x = 60 + (1.0 - s) * 46.0;
			int index = this.filtered.get(i);
			TechniqueCatalogue.Entry e = TechniqueCatalogue.ALL.get(index);
			boolean chosen = index == this.selected;
			String name = e.name();
			double scale = (chosen ? 1.0 : 0.82) * s;
			double w = this.f_96547_.m_92895_(name) * scale;
			boolean hot = !chosen && this.mx > x - 16 && this.mx < x + Math.max(w, 60) && this.my > y - 6 && this.my < y + 9 * scale + 3;
			int c = TechniqueSelectionArt.flowerColor(e.seal(), e.technique());
			int secondary = TechniqueSelectionArt.flowerSecondary(e.seal(), e.technique());

			if (chosen) {
				brush(g, x - 22, y + 4 * scale, x + Math.min(178, w + 16), 15.0, DefenseFx.alpha(c, 0.16 * ui));
				g.m_280509_((int) x - 24, (int) (y - 2), (int) x - 22, (int) (y + 10), DefenseFx.alpha(VERMILION, ui));
			}
			TechniqueEmblems.mark(g, x - 10, y + 4 * scale, (chosen ? 6.5 : 5.0) * s, e.technique(),
				DefenseFx.alpha(c, a), DefenseFx.alpha(secondary, a), chosen ? this.t : 0.0, 0, 0.45);

			g.m_280168_().m_85836_();
			g.m_280168_().m_85837_(x, y, 0.0);
			g.m_280168_().m_85841_((float) scale, (float) scale, 1.0f);
			// Names are trimmed so the scaled text stays within 172 units.
			String fitted = this.f_96547_.m_92834_(name, (int) (172 / Math.max(0.1, scale)));
			g.m_280056_(this.f_96547_, fitted, 0, 0, DefenseFx.alpha(chosen ? BONE : (hot ? 0xFFD8D0C2 : DIM), a * (chosen ? 1.0 : 0.9)), false);
			g.m_280168_().m_85849_();
			// Row hit boxes have a fixed right edge at x + 176, whatever the name's length.
			this.drumHits.add(new double[]{x - 18, y - 5, x + 176, y + 9 * scale + 4, index});
		}
		String count = this.filtered.isEmpty() ? "00 / 00"
			: String.format(Locale.ROOT, "%02d / %02d", Math.max(1, at + 1), this.filtered.size());
		this.spaced(g, count, 46, 452, DefenseFx.alpha(BONE, 0.85 * ui), 1.6, 0.8);
		this.spaced(g, "SCROLL  /  ARROWS  /  TYPE TO SEARCH", 46, 466, DefenseFx.alpha(FAINT, ui), 1.0, 0.58);
	}

	private void profile(GuiGraphics g, double ui) {
		TechniqueCatalogue.Entry e = TechniqueCatalogue.ALL.get(this.selected);
		double age = this.t - this.changedAt;
		// The panel eases in over 0.5 s after each change; the accent bar and the text offset
		// follow it.
		double k = smoothUi(age / 0.5);
		int c = TechniqueSelectionArt.flowerColor(e.seal(), e.technique());
		String kind = switch (e.group()) {
			case SORCERY -> "INNATE TECHNIQUE";
			case PATHS -> "PATH";
			case SPIRITS -> "CURSED SPIRIT";
		};
		double x = 706;
		g.m_280509_((int) x - 12, 128, (int) x - 11, 300, DefenseFx.alpha(FAINT, 0.6 * ui));
		g.m_280509_((int) x - 12, 128, (int) x - 11, 128 + (int) (40 * k), DefenseFx.alpha(c, ui));
		this.spaced(g, kind, x, 130, DefenseFx.alpha(c, 0.9 * ui * k), 1.6, 0.62);
		g.m_280168_().m_85836_();
		g.m_280168_().m_85837_(0, (1.0 - k) * 4.0, 0);
		int end = this.wrapped(g, e.description(), (int) x, 144, 166, DefenseFx.alpha(0xFFD4CCBE, ui * k));
		if (this.engravingWarning()) {
			String replaced = "Replaces " + TechniqueCatalogue.ALL.get(this.current).name() + ".";
			this.wrapped(g, replaced, (int) x, end + 8, 166, DefenseFx.alpha(0xFFC98F86, ui * k));
		}
		g.m_280168_().m_85849_();
	}

	private boolean engravingWarning() {
		// True when an engraved technique exists and differs from the selection.
		return this.current >= 0 && this.current != this.selected;
	}

	/**
	 * The seal's centre; drawing and the press test share it.
	 */
	private double[] sealCentre() { return new double[]{834, 450}; }

	private void seal(GuiGraphics g, double ui) {
		double[] s = this.sealCentre();
		double r = 23.0;
		boolean hot = Math.hypot(this.mx - s[0], this.my - s[1]) < r + 4;
		boolean ready = this.browsing();
		int c = this.tint();
		TechniqueCatalogue.Entry e = TechniqueCatalogue.ALL.get(this.selected);

		// the vessel and the thing set into it
		for (int i = 0; i < 24; i++) {
			double a0 = i * Math.PI * 2 / 24, a1 = (i + 1) * Math.PI * 2 / 24;
			TechniqueSigilArt.fill(g, DefenseFx.alpha(0xFF0C0A0F, 0.92 * ui), s[0], s[1], s[0], s[1],
				s[0] + Math.cos(a0) * r, s[1] + Math.sin(a0) * r, s[0] + Math.cos(a1) * r, s[1] + Math.sin(a1) * r);
		}
		InscriptionStage.enso(g, s[0], s[1], r + 2, 1.2 + this.t * 0.05, DefenseFx.alpha(hot ? BONE : 0xFFB8AFA2, ui));
		TechniqueEmblems.mark(g, s[0], s[1], 17.0, e.technique(), DefenseFx.alpha(c, ui),
			DefenseFx.alpha(TechniqueSelectionArt.flowerSecondary(e.seal(), e.technique()), ui), this.t, 1, 0.4);

		DefenseFx.beginGlow(g);
		if (this.hold > 0.0) {
			// The arc starts at the top and sweeps a full turn times the meter, so 0.5 draws half
			// a ring.
			DefenseFx.arc(s[0], s[1], r - 3, r + 5, -Math.PI / 2, -Math.PI / 2 + Math.PI * 2 * this.hold,
				DefenseFx.alpha(c, 0.8 * ui), DefenseFx.alpha(c, 0.0));
			DefenseFx.dot(s[0], s[1], r * (1.2 + this.hold), DefenseFx.alpha(c, 0.25 * this.hold * ui));
		} else if (hot && ready) {
			DefenseFx.dot(s[0], s[1], r * 1.4, DefenseFx.alpha(c, 0.12 * ui));
		}
		double pulse = 0.5 + 0.5 * Math.sin(this.t * 2.4);
		DefenseFx.dot(s[0], s[1], r * 1.1, DefenseFx.alpha(c, 0.05 * pulse * ui));
		DefenseFx.endGlow();

		String label = this.preview ? "HOLD TO PREVIEW" : "HOLD TO ENGRAVE";
		// The label switches to KEEP HOLDING below half a meter and to ENGRAVING from half on.
		if (this.hold > 0.0) label = this.hold < 0.5 ? "KEEP HOLDING" : "ENGRAVING";
		this.rightAligned(g, label, 802, 438, DefenseFx.alpha(this.hold > 0.0 ? c : BONE, ui), 2.0, 0.90);
		String sub = this.preview ? "Preview only. Nothing is assigned."
			: (this.f_96541_.f_91074_ != null && this.f_96541_.f_91074_.m_7500_()
				? "Creative: the changer is kept." : "Consumes one Cursed Technique Changer.");
		this.rightAligned(g, sub, 802, 451, DefenseFx.alpha(DIM, ui), 0.0, 0.66);
		this.rightAligned(g, "MOUSE  /  SPACE", 802, 461, DefenseFx.alpha(FAINT, ui), 1.0, 0.58);
	}

	private void pointedLabel(GuiGraphics g, double ui) {
		// The stage reports which entry the pointer is over; it is labelled only when it differs
		// from the selection.
		int p = this.stage.pointed();
		if (p < 0 || p == this.selected) return;
		TechniqueCatalogue.Entry e = TechniqueCatalogue.ALL.get(p);
		String name = upper(e.name());
		double w = this.spacedW(name, 1.4, 0.72);
		// Keeps the label's right edge at or left of virtual x 880.
		double x = Math.min(this.mx + 14, 880 - w);
		double y = this.my - 16;
		hgrad(g, (float) x - 6.0f, (float) y - 4.0f, (float) (x + w + 30), (float) y + 18.0f,
			DefenseFx.alpha(0xFF050407, 0.85 * ui), 0x00050407);
		this.spaced(g, name, x, y, DefenseFx.alpha(BONE, ui), 1.4, 0.72);
		this.spaced(g, e.theme(), x, y + 9, DefenseFx.alpha(TechniqueSelectionArt.flowerColor(e.seal(), e.technique()), 0.85 * ui), 1.0, 0.55);
	}

	private void skipHint(GuiGraphics g) {
		// Fades in from intro 0.8 to 1.2 s and out from 2.0 to 2.4 s.
		double a = smoothUi((this.intro() - 0.8) / 0.4) * (1.0 - smoothUi((this.intro() - 2.0) / 0.4));
		this.centred(g, "CLICK TO SKIP", 450, 500, DefenseFx.alpha(FAINT, a), 2.0, 0.62);
	}

	private void letterbox(GuiGraphics g, double c) {
		// The bars grow over the first 0.4 s and shrink from END - 0.5 to END. Each reaches 10.5%
		// of the window height, so 50 pixels on a 480-pixel window.
		double k = c < 0.0 ? 0.0 : smoothUi(c / 0.4) * (1.0 - smoothUi((c - END + 0.5) / 0.5));
		if (k <= 0) return;
		int bar = (int) (this.sh * 0.105 * k);
		g.m_280509_(0, 0, this.sw, bar, 0xFF000000);
		g.m_280509_(0, this.sh - bar, this.sw, this.sh, 0xFF000000);
	}

	private String engravedName() {
		// For engraving 0 the name comes from resolved, and reads Unknown until one is found.
		if (this.engraving == 0) return this.resolved > 0 ? TechniqueCatalogue.ALL.get(this.resolved).name() : "Unknown";
		return TechniqueCatalogue.ALL.get(this.engraving).name();
	}

	private void cinematic(GuiGraphics g, double c) {
		// Status lines along the lower band.
		double nameY = CH - 26;
		// Timeline: the severing line shows from 0.3 to about 1.25 s and the inscribing line from
		// 1.15 to 2.15 s. The result appears at 3.3 s, the stamp at 4.2 s and the prompt after 4.7
		// s.
		double sev = smoothUi((c - 0.3) / 0.25) * (1.0 - smoothUi((c - 1.05) / 0.2));
		if (this.current >= 0) this.centred(g, "SEVERING  " + upper(TechniqueCatalogue.ALL.get(this.current).name()),
			450, nameY, DefenseFx.alpha(0xFFE0A07A, sev), 3.0, 0.7);
		else this.centred(g, "NOTHING IS ENGRAVED", 450, nameY, DefenseFx.alpha(DIM, sev), 3.0, 0.7);

		double ins = smoothUi((c - 1.15) / 0.25) * (1.0 - smoothUi((c - 2.0) / 0.15));
		// Entry 18 reads as erasing and entry 0 as left to the awakening; the header and stamp
		// switches below use the same indices.
		String inscribing = this.engraving == 18 ? "ERASING THE INSCRIPTION"
			: (this.engraving == 0 ? "THE AWAKENING DECIDES" : "INSCRIBING  " + upper(this.engravedName()));
		this.centred(g, inscribing, 450, nameY, DefenseFx.alpha(BONE, ins), 3.0, 0.7);

		if (c < 3.3) return;
		// Before resolve finds a result, an engraving of 0 falls back to entry 0's colour and
		// theme.
		TechniqueCatalogue.Entry e = TechniqueCatalogue.ALL.get(this.engraving == 0 && this.resolved > 0
			? this.resolved : this.engraving);
		int col = TechniqueSelectionArt.flowerColor(e.seal(), e.technique());
		String header = switch (this.engraving) {
			case 0 -> "THE AWAKENING CHOSE";
			case 3 -> "A HEAVENLY RESTRICTION";
			case 18 -> "THE INSCRIPTION IS ERASED";
			default -> "INNATE TECHNIQUE";
		};
		String stamp = switch (this.engraving) {
			case 3 -> "BOUND";
			case 18 -> "ERASED";
			default -> "ENGRAVED";
		};
		String name = upper(this.engravedName());
		String theme = this.engraving == 18 ? "NO INNATE TECHNIQUE REMAINS" : e.theme();
		// Fades in from 3.3 to 3.65 s and out from END - 0.6 to END - 0.1.
		double a = smoothUi((c - 3.3) / 0.35) * (1.0 - smoothUi((c - END + 0.6) / 0.5));
		double x = 62, y = 196;

		// dark backdrop behind the result
		hgrad(g, 0, 150, 420, 330, DefenseFx.alpha(0xFF020205, 0.55 * a), 0x00020205);

		this.spaced(g, header, x, y, DefenseFx.alpha(col, a), 2.4, 0.72);
		// Fits the result name within 330 units, capped at 3.1.
		double scale = Math.min(3.1, 330.0 / Math.max(1.0, this.spacedW(name, 2.5, 1.0)));
		double age = c - 3.3 - 0.12;
		g.m_280168_().m_85836_();
		g.m_280168_().m_252880_(0, 0, 0);
		double cx = x;
		for (int i = 0; i < name.length(); i++) {
			String ch = name.substring(i, i + 1);
			// Each letter shrinks from 1.9 times its size to normal as k goes from 0 to 1, with
			// letter i starting at age i / 26. Letter 0 settles after about 0.085 s.
			double k = Math.max(0.0, Math.min(1.0, (age * 26.0 - i) / 2.2));
			double sc = scale * (1.0 + (1.0 - k) * 0.9);
			int al = (int) (255 * k * a);
			if (al >= 8) {
				g.m_280168_().m_85836_();
				// Each glyph is centred on its own cell, so the oversize letters grow about their
				// middles.
				g.m_280168_().m_85837_(cx + this.f_96547_.m_92895_(ch) * scale / 2.0, y + 14 + 4.5 * scale, 0.0);
				g.m_280168_().m_85841_((float) sc, (float) sc, 1.0f);
				g.m_280056_(this.f_96547_, ch, -this.f_96547_.m_92895_(ch) / 2, -4, (al << 24) | 0x00EDE6D6, false);
				g.m_280168_().m_85849_();
			}
			cx += (this.f_96547_.m_92895_(ch) + 2.5) * scale;
		}
		g.m_280168_().m_85849_();

		double ty = y + 14 + 9 * scale + 8;
		brush(g, x - 6, ty + 4, x + Math.min(360, this.spacedW(theme, 2.0, 0.78) + 30), 10.0, DefenseFx.alpha(col, 0.16 * a));
		this.inked(g, theme, x, ty, DefenseFx.alpha(col, a), 2.0, 0.78, c - 3.3 - 0.5, 50.0);

		// the stamp
		double st = c - 3.3 - 0.9;
		if (st > 0.0) {
			// The stamp slams in from 2.3 times its size to normal over 0.16 s, rotated by -5
			// degrees. Three nested fills make a red frame around a dark band.
			double k = smoothUi(st / 0.16);
			double sc = 1.0 + (1.0 - k) * 1.3;
			double sx = x + 4, sy = ty + 22;
			double w = this.spacedW(stamp, 3.0, 1.0) + 18;
			g.m_280168_().m_85836_();
			g.m_280168_().m_85837_(sx + w / 2.0, sy + 10, 0.0);
			g.m_280168_().m_252781_(Axis.f_252403_.m_252977_(-5.0f));
			g.m_280168_().m_85841_((float) sc, (float) sc, 1.0f);
			int sa = (int) (255 * k * a);
			int red = (Math.min(255, (int) (sa * 0.9)) << 24) | 0x00D2453A;
			g.m_280509_((int) (-w / 2), -10, (int) (w / 2), 10, red);
			g.m_280509_((int) (-w / 2) + 2, -8, (int) (w / 2) - 2, 8, (Math.min(255, sa) << 24) | 0x002A0C0A);
			g.m_280509_((int) (-w / 2) + 3, -7, (int) (w / 2) - 3, 7, red);
			this.spaced(g, stamp, -w / 2 + 9, -4, (Math.max(8, sa) << 24) | 0x00F6E7DC, 3.0, 1.0);
			g.m_280168_().m_85849_();
		}

		if (c > 3.3 + 1.4) {
			// The prompt blinks between 10% and 100% of the result fade.
			double blink = 0.55 + 0.45 * Math.sin(c * 3.0);
			this.centred(g, this.preview ? "PREVIEW  /  NOTHING WAS ASSIGNED  /  CLICK TO RETURN"
				: "CLICK TO CONTINUE", 450, nameY, DefenseFx.alpha(DIM, blink * a), 3.0, 0.62);
		}
	}

	// ---- input --------------------------------------------------------------

	@Override
	public boolean m_6375_(double x, double y, int button) {
		// Tests run in a fixed order: the cinematic swallows clicks, then the intro skip, then
		// non-left buttons, close, the seal, tabs, drum rows, the search area, the stage, and
		// finally a plain unfocus.
		x = this.viewport.x(x);
		y = this.viewport.y(y);
		double c = this.cut();
		if (c >= 0.0) {
			// Clicks during the first 1.2 s of the cinematic are swallowed without finishing.
			if (c > 1.2) this.finish();
			return true;
		}
		if (this.intro() < 2.0) {
			// Makes intro() read 2.6 now, past the 2.0 browsing gate and at full UI; max keeps a
			// second click from undoing an earlier skip.
			this.introSkip = Math.max(this.introSkip, 2.6 - this.t);
			return true;
		}
		if (button != 0) return super.m_6375_(x, y, button);

		if (x > 806 && x < 874 && y > 14 && y < 32) { this.m_7379_(); return true; }
		double[] s = this.sealCentre();
		// The press radius of 28 is slightly wider than the drawn hover ring of 27.
		if (Math.hypot(x - s[0], y - s[1]) < 28) {
			this.mouseHold = true;
			this.search.m_93692_(false);
			return true;
		}
		for (double[] h : this.groupHits) {
			if (x >= h[0] && x <= h[2] && y >= h[1] && y <= h[3]) {
				this.group = (int) h[4];
				this.refilter(true);
				this.play(SoundEvents.f_12490_.m_203334_(), 1.4f, 0.25f);
				return true;
			}
		}
		for (double[] h : this.drumHits) {
			if (x >= h[0] && x <= h[2] && y >= h[1] && y <= h[3]) {
				this.search.m_93692_(false);
				this.select((int) h[4]);
				return true;
			}
		}
		// Clicks in the search field area go to the parent handler so the box can take focus.
		if (x > 40 && x < 232 && y > 92 && y < 115) return super.m_6375_(x, y, button);

		int hit = this.stage.hit(x, y);
		if (hit >= 0) {
			this.search.m_93692_(false);
			this.select(hit);
			return true;
		}
		this.search.m_93692_(false);
		return super.m_6375_(x, y, button);
	}

	@Override
	public boolean m_6348_(double x, double y, int button) {
		// Only the left button ends a mouse hold. Coordinates are mapped to virtual space before
		// the parent sees them.
		if (button == 0) this.mouseHold = false;
		return super.m_6348_(this.viewport.x(x), this.viewport.y(y), button);
	}

	@Override
	public boolean m_7979_(double x, double y, int b, double dx, double dy) {
		// The drag deltas are scaled into virtual space along with the position.
		return super.m_7979_(this.viewport.x(x), this.viewport.y(y), b, this.viewport.delta(dx), this.viewport.delta(dy));
	}

	@Override
	public boolean m_6050_(double x, double y, double delta) {
		// Scrolling up, a positive delta, steps back one entry. It is only consumed while
		// browsing.
		if (this.browsing() && delta != 0.0) {
			this.step(delta > 0 ? -1 : 1);
			return true;
		}
		return false;
	}

	@Override
	public boolean m_7933_(int key, int scan, int mods) {
		// During the cinematic, Escape finishes, which in preview returns to browsing; otherwise
		// it closes.
		if (key == GLFW.GLFW_KEY_ESCAPE) {
			if (this.cut() >= 0.0) { this.finish(); return true; }
			this.m_7379_();
			return true;
		}
		// During the cinematic every other key is swallowed.
		if (this.cut() >= 0.0) return true;
		boolean typing = this.search.m_93696_();
		// Down and Up always step. Right and Left step only when not typing, so they still move
		// the caret in the search box.
		if (key == GLFW.GLFW_KEY_DOWN || (key == GLFW.GLFW_KEY_RIGHT && !typing)) { this.step(1); return true; }
		if (key == GLFW.GLFW_KEY_UP || (key == GLFW.GLFW_KEY_LEFT && !typing)) { this.step(-1); return true; }
		// Space and Enter are only consumed here; the hold is read by polling in holdInput.
		if (!typing && (key == GLFW.GLFW_KEY_SPACE || key == GLFW.GLFW_KEY_ENTER)) return true; // hold, not tap
		if (typing && key == GLFW.GLFW_KEY_ENTER) { this.search.m_93692_(false); return true; }
		return super.m_7933_(key, scan, mods);
	}

	@Override
	public boolean m_5534_(char ch, int mods) {
		// Letters and digits typed outside the box move focus to it, so typing starts a search;
		// the parent handler then delivers the character.
		if (this.cut() >= 0.0) return true;
		if (!this.search.m_93696_() && Character.isLetterOrDigit(ch)) {
			this.m_7522_(this.search);
			this.search.m_93692_(true);
		}
		return super.m_5534_(ch, mods);
	}

	@Override
	public void m_7379_() {
		// Once engraving has begun, closing only calls finish. Preview always clears the screen
		// directly rather than going through the player.
		if (this.cut() >= 0.0) {
			this.finish();
			return;
		}
		this.closing = true;
		LocalPlayer player = this.f_96541_.f_91074_;
		if (!this.preview && player != null && player.f_36096_.f_38840_ == this.menuId) player.m_6915_();
		else this.f_96541_.m_91152_(null);
	}

	@Override
	public void m_7861_() {
		// Schedules the reopen on the client, and reopens only if no other screen took over and no
		// close was started meanwhile. Preview never reopens.
		super.m_7861_();
		// Reopen the screen if something else removed it while engraving runs.
		if (!this.closing && !this.preview && this.committedAt >= 0.0) {
			Minecraft mc = this.f_96541_;
			Screen self = this;
			mc.m_6937_(() -> {
				if (mc.f_91080_ == null && !this.closing) mc.m_91152_(self);
			});
		}
	}
}
