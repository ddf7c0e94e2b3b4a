/*
 * Edits the position, size and opacity of twelve HUD widgets in one screen, keeping an immutable
 * Draft per widget that is loaded from each widget's settings when the screen is constructed and
 * written back only by saveAll. The selected widget's working copy lives in `draft` and is copied
 * back into `drafts` before selection changes, drawing and saving. Sliders, the reset button and
 * mouse dragging each replace `draft` with a new Draft, while sync and syncPosition push draft
 * values back into the sliders. Each frame draws a sample of every shown widget using its draft
 * settings, outlines the unselected ones, brackets the selected one, and movePanel keeps the
 * control panel off the selected widget.
 */
package com.obsadex.jujutsuslop.gui;

import com.obsadex.jujutsuslop.ClientSetup;
import com.obsadex.jujutsuslop.client.AbilityHudSettings;
import com.obsadex.jujutsuslop.client.ActiveAbilityHud;
import com.obsadex.jujutsuslop.client.CsmExtractHudSettings;
import com.obsadex.jujutsuslop.client.CsmGuardHud;
import com.obsadex.jujutsuslop.client.CsmGuardHudSettings;
import com.obsadex.jujutsuslop.client.CsmSpiritHudSettings;
import com.obsadex.jujutsuslop.client.DodgeHudSettings;
import com.obsadex.jujutsuslop.client.DomainClashHud;
import com.obsadex.jujutsuslop.client.DomainClashHudSettings;
import com.obsadex.jujutsuslop.client.GuardHudSettings;
import com.obsadex.jujutsuslop.client.PartyHudSettings;
import com.obsadex.jujutsuslop.client.WheelHudSettings;
import com.obsadex.jujutsuslop.client.defense.DodgeClient;
import com.obsadex.jujutsuslop.client.defense.GuardClient;
import com.obsadex.jujutsuslop.client.party.PartyHud;
import com.obsadex.jujutsuslop.client.projection.SuiteHud;
import com.obsadex.jujutsuslop.client.projection.SuiteHudSettings;
import com.obsadex.jujutsuslop.client.rika.RikaContractClient;
import com.obsadex.jujutsuslop.client.rika.RikaContractHudSettings;
import com.obsadex.jujutsuslop.projection.ProjectionSettings;

import java.util.function.DoubleConsumer;

import net.mcreator.jujutsucraft.network.JujutsucraftModVariables;
import net.minecraft.client.Minecraft;
import net.minecraft.client.gui.GuiGraphics;
import net.minecraft.client.gui.components.AbstractSliderButton;
import net.minecraft.client.gui.components.AbstractWidget;
import net.minecraft.client.gui.components.Renderable;
import net.minecraft.client.gui.components.Tooltip;
import net.minecraft.client.gui.screens.Screen;
import net.minecraft.client.player.LocalPlayer;
import net.minecraft.network.chat.Component;

public class HudLayoutScreen extends Screen {
   private final Screen parent;
   private static final int COUNT = 12;
   /**
    * One draft per widget index, in NAMES order; the entry at `selected` can lag behind `draft`
    * until it is copied back.
    */
   private final HudLayoutScreen.Draft[] drafts = new HudLayoutScreen.Draft[12];
   /**
    * Visibility per index; hidden widgets are skipped when cycling, drawing and hit-testing, but
    * saveAll still writes them.
    */
   private final boolean[] shown = new boolean[12];
   /**
    * Working copy of the selected widget, replaced wholesale on every edit because Draft is
    * immutable.
    */
   private HudLayoutScreen.Draft draft;
   private int selected;
   private static final String[] NAMES = new String[]{"ABILITY", "DODGE", "GUARD", "CURSED GUARD", "DOMAIN CLASH", "ABILITY WHEEL", "MOMENTUM", "MAXIMUM SPEED", "RIKA CONTRACT", "SPIRIT COMMAND", "EXTRACTION", "PARTY"};
   private HudLayoutScreen.HudSlider horizontal;
   private HudLayoutScreen.HudSlider vertical;
   private HudLayoutScreen.HudSlider size;
   private HudLayoutScreen.HudSlider opacity;
   private int panelX;
   private int panelY;
   /**
    * Preview state shared by all samples: 0 READY, 1 ACTIVE, 2 COOLDOWN.
    */
   private int kind;
   private boolean dragging;
   private boolean controls = true;
   /**
    * Offset from the widget's top-left corner to the press point, so dragging does not snap the
    * corner to the cursor.
    */
   private double grabX;
   private double grabY;
   /**
    * Time of the last preview change; render passes `t - selectedAt` to the ability HUD as elapsed
    * time.
    */
   private double selectedAt = ActiveAbilityHud.time();

   /**
    * `selected` must be a valid index 0..11; a hidden index falls back to 0 further down.
    */
   public HudLayoutScreen(Screen parent, int selected) {
      super(Component.m_237113_("HUD Layout"));
      this.parent = parent;
      this.selected = selected;
      AbilityHudSettings ability = AbilityHudSettings.load();
      DodgeHudSettings dodge = DodgeHudSettings.load();
      GuardHudSettings guard = GuardHudSettings.load();
      CsmGuardHudSettings csmGuard = CsmGuardHudSettings.load();
      DomainClashHudSettings domainClash = DomainClashHudSettings.load();
      // Each draft copies the four loaded values, so edits stay local until saveAll.
      this.drafts[0] = new HudLayoutScreen.Draft(ability.x(), ability.y(), ability.size(), ability.opacity());
      this.drafts[1] = new HudLayoutScreen.Draft(dodge.x(), dodge.y(), dodge.size(), dodge.opacity());
      this.drafts[2] = new HudLayoutScreen.Draft(guard.x(), guard.y(), guard.size(), guard.opacity());
      this.drafts[3] = new HudLayoutScreen.Draft(csmGuard.x(), csmGuard.y(), csmGuard.size(), csmGuard.opacity());
      this.drafts[4] = new HudLayoutScreen.Draft(domainClash.x(), domainClash.y(), domainClash.size(), domainClash.opacity());
      WheelHudSettings wheel = WheelHudSettings.load();
      this.drafts[5] = new HudLayoutScreen.Draft(wheel.x(), wheel.y(), wheel.size(), wheel.opacity());
      // Indices 6 and 7 are the two suite slots, loaded with slot numbers 0 and 1 and labelled
      // MOMENTUM and MAXIMUM SPEED in NAMES.
      for (int i = 0; i < 2; i++) {
         SuiteHudSettings suite = SuiteHudSettings.load(i);
         this.drafts[6 + i] = new HudLayoutScreen.Draft(suite.x(), suite.y(), suite.size(), suite.opacity());
      }
      RikaContractHudSettings rika = RikaContractHudSettings.load();
      this.drafts[8] = new HudLayoutScreen.Draft(rika.x(), rika.y(), rika.size(), rika.opacity());
      CsmSpiritHudSettings spirit = CsmSpiritHudSettings.load();
      this.drafts[9] = new HudLayoutScreen.Draft(spirit.x(), spirit.y(), spirit.size(), spirit.opacity());
      CsmExtractHudSettings extract = CsmExtractHudSettings.load();
      this.drafts[10] = new HudLayoutScreen.Draft(extract.x(), extract.y(), extract.size(), extract.opacity());
      PartyHudSettings party = PartyHudSettings.load();
      this.drafts[11] = new HudLayoutScreen.Draft(party.x(), party.y(), party.size(), party.opacity());
      LocalPlayer player = Minecraft.m_91087_().f_91074_;
      boolean projection = ProjectionSettings.hasTechnique(player);
      // Technique 5 in either slot grants the Rika contract.
      boolean copy = player != null && player.getCapability(JujutsucraftModVariables.PLAYER_VARIABLES_CAPABILITY).map(vars -> vars.PlayerCurseTechnique == 5.0 || vars.PlayerCurseTechnique2 == 5.0).orElse(false);
      // Every widget starts visible and only the player-dependent ones are switched off below.
      for (int i = 0; i < 12; i++) {
         this.shown[i] = true;
      }

      boolean csm = ClientSetup.isLocalPlayerCsm(Minecraft.m_91087_());
      this.shown[10] = csm;
      this.shown[3] = csm;
      this.shown[9] = csm;
      this.shown[6] = projection;
      this.shown[7] = projection;
      this.shown[8] = copy;
      // Index 0 is never hidden, so it is always a valid fallback.
      if (!this.shown[this.selected]) {
         this.selected = 0;
      }

      this.draft = this.drafts[this.selected];
   }

   /**
    * Steps forward with wraparound until it reaches a shown index; it always stops because index 0
    * stays shown. Example: from 5 with 6 and 7 hidden and 8 shown it returns 8, and from 11 it
    * returns 0.
    */
   private int next(int from) {
      int i = from;

      do {
         i = (i + 1) % 12;
      } while (!this.shown[i]);

      return i;
   }

   protected void m_7856_() {
      this.dragging = false;
      // Seeds the panel with the top-right spot so panelSpot's first candidate equals it and the
      // panel stays there unless it overlaps the selected widget.
      this.panelX = Math.max(4, this.f_96543_ - 200);
      this.panelY = Math.max(32, Math.min(48, this.f_96544_ - 250));
      int[] spot = this.panelSpot();
      this.panelX = spot[0];
      this.panelY = spot[1];
      // Stores the current draft before advancing, then rebuilds so the label and sliders show the
      // newly selected widget.
      this.m_142416_(
         JslopButton.jslopBuilder(Component.m_237113_(NAMES[this.selected] + " >"), b -> {
            this.drafts[this.selected] = this.draft;
            this.selected = this.next(this.selected);
            this.draft = this.drafts[this.selected];
            this.m_232761_();
         }).bounds(this.panelX + 8, this.panelY + 202, 176, 20).build()
      );
      JslopButton preview = this.m_142416_(
         JslopButton.jslopBuilder(
               Component.m_237113_("PREVIEW / " + new String[]{"READY", "ACTIVE", "COOLDOWN"}[this.kind]), b -> {
                  this.kind = (this.kind + 1) % 3;
                  this.selectedAt = ActiveAbilityHud.time();
                  b.m_93666_(Component.m_237113_("PREVIEW / " + new String[]{"READY", "ACTIVE", "COOLDOWN"}[this.kind]));
               }
            )
            .bounds(this.panelX + 8, this.panelY + 10, 176, 20).build()
      );
      preview.m_257544_(Tooltip.m_257550_(Component.m_237113_("Cycle sample states for every widget. Previewing does not use abilities.")));
      this.horizontal = this.m_142416_(
         new HudLayoutScreen.HudSlider(
            this.panelY + 40,
            "Horizontal",
            0.0,
            1.0,
            v -> {
               // Goes through normalized() so an unresolved y (such as the -1 left by reset)
               // becomes its actual on-screen fraction before being kept with the new x.
               HudLayoutScreen.Draft pos = this.normalized();
               this.draft = new HudLayoutScreen.Draft(v, pos.y(), this.draft.size(), this.draft.opacity());
            },
            "Position across the available horizontal space. You can also drag the widget."
         )
      );
      this.vertical = this.m_142416_(
         new HudLayoutScreen.HudSlider(
            this.panelY + 66,
            "Vertical",
            0.0,
            1.0,
            v -> {
               // Same as the horizontal slider: the current x is resolved to a fraction first.
               HudLayoutScreen.Draft pos = this.normalized();
               this.draft = new HudLayoutScreen.Draft(pos.x(), v, this.draft.size(), this.draft.opacity());
            },
            "Position across the available vertical space. The widget stays inside the screen."
         )
      );
      this.size = this.m_142416_(
         new HudLayoutScreen.HudSlider(
            this.panelY + 92,
            "Size",
            0.5,
            2.5,
            v -> {
               // Changing size changes the widget's bounds and so the space left for placing it,
               // which is why the position sliders are resynced while the stored x and y stay
               // unchanged.
               this.draft = new HudLayoutScreen.Draft(this.draft.x(), this.draft.y(), v, this.draft.opacity());
               this.syncPosition();
            },
            "50% to 250% of the responsive default. Oversized widgets are fitted to the screen."
         )
      );
      this.opacity = this.m_142416_(
         new HudLayoutScreen.HudSlider(
            this.panelY + 118,
            "Opacity",
            0.0,
            1.0,
            v -> this.draft = new HudLayoutScreen.Draft(this.draft.x(), this.draft.y(), this.draft.size(), v),
            "Fades the whole widget: panel, text, geometry, and tendrils. At 0% only the editor outline remains."
         )
      );
      this.m_142416_(
         JslopButton.jslopBuilder(Component.m_237113_("RESET TO DEFAULT"), b -> {
               // Stores -1 for both coordinates with size and opacity 1.0; sync then reads the
               // position through normalized(), so the sliders show wherever bounds() places those
               // values.
               this.draft = new HudLayoutScreen.Draft(-1.0, -1.0, 1.0, 1.0);
               this.sync();
            })
            .bounds(this.panelX + 8, this.panelY + 148, 176, 18).build()
      );
      this.m_142416_(
         JslopButton.jslopBuilder(Component.m_237113_("SAVE"), b -> {
               // Writes every draft, including those of hidden widgets, then returns to the parent
               // screen.
               this.saveAll();
               this.f_96541_.m_91152_(this.parent);
            })
            .bounds(this.panelX + 8, this.panelY + 174, 84, 20).build()
      );
      this.m_142416_(
         JslopButton.jslopBuilder(Component.m_237113_("CANCEL"), b -> this.m_7379_())
            .bounds(this.panelX + 100, this.panelY + 174, 84, 20).build()
      );
      // Sliders are created at their default values, so they are filled from the draft here;
      // visibility is reapplied because a rebuild creates fresh widgets.
      this.sync();
      this.updateVisibility();
   }

   // Picks the candidate panel position that overlaps the selected widget the least.
   private int[] panelSpot() {
      // Candidates, in order: the current position, top-right, top-left, bottom-right and
      // bottom-left, with the panel treated as 192 by 230. Overlap is the intersection area with
      // the widget's box. Example: a box at (10,40) sized 100x50 against a spot at (654,48) gives
      // ox = min(110,846) - max(10,654) < 0, so its overlap is 0. The first zero-overlap candidate
      // wins at once, and on ties the earlier candidate is kept because the comparison is strict.
      HudLayoutScreen.Box b = this.draft.bounds(this.f_96543_, this.f_96544_);
      int right = Math.max(4, this.f_96543_ - 200);
      int top = Math.max(32, Math.min(48, this.f_96544_ - 250));
      int bottom = Math.max(32, this.f_96544_ - 238);
      int[][] spots = new int[][]{
         new int[]{this.panelX, this.panelY},
         new int[]{right, top},
         new int[]{8, top},
         new int[]{right, bottom},
         new int[]{8, bottom}
      };
      int[] best = spots[0];
      double least = Double.MAX_VALUE;

      for (int[] s : spots) {
         double ox = Math.min(b.x() + b.width(), s[0] + 192) - Math.max(b.x(), s[0]);
         double oy = Math.min(b.y() + b.height(), s[1] + 230) - Math.max(b.y(), s[1]);
         double overlap = ox > 0.0 && oy > 0.0 ? ox * oy : 0.0;
         if (overlap < least) {
            least = overlap;
            best = s;
         }

         if (overlap == 0.0) {
            break;
         }
      }

      return best;
   }

   /**
    * Moves the panel only when the chosen spot differs, shifting every widget by the same delta
    * rather than rebuilding, which would clear the drag in progress.
    */
   private void movePanel() {
      int[] spot = this.panelSpot();
      int dx = spot[0] - this.panelX;
      int dy = spot[1] - this.panelY;
      if (dx != 0 || dy != 0) {
         this.panelX = spot[0];
         this.panelY = spot[1];

         for (Renderable w : this.f_169369_) {
            if (w instanceof AbstractWidget widget) {
               widget.m_252865_(widget.m_252754_() + dx);
               widget.m_253211_(widget.m_252907_() + dy);
            }
         }
      }
   }

   /**
    * Resolves the draft to the clamped fractions that put its actual top-left corner where
    * bounds() currently draws it.
    */
   private HudLayoutScreen.Draft normalized() {
      HudLayoutScreen.Box b = this.draft.bounds(this.f_96543_, this.f_96544_);
      return this.draft.at(b.x(), b.y(), this.f_96543_, this.f_96544_);
   }

   private void syncPosition() {
      // Vertical is created right after horizontal, so one null check covers both during
      // construction.
      if (this.horizontal != null) {
         HudLayoutScreen.Draft p = this.normalized();
         this.horizontal.set(p.x());
         this.vertical.set(p.y());
      }
   }

   /**
    * set() only relabels and never fires the slider callbacks, so syncing cannot loop back into
    * edits of the draft.
    */
   private void sync() {
      this.syncPosition();
      this.size.set(this.draft.size());
      this.opacity.set(this.draft.opacity());
   }

   /**
    * Hides and disables every widget together so hidden controls also stop taking clicks.
    */
   private void updateVisibility() {
      for (Renderable w : this.f_169369_) {
         if (w instanceof AbstractWidget widget) {
            widget.f_93624_ = this.controls;
            widget.f_93623_ = this.controls;
         }
      }
   }

   public void m_88315_(GuiGraphics g, int mx, int my, float pt) {
      // Dimmed backdrop, a grid every 24 pixels, centre lines and a header bar sit beneath the
      // widget samples.
      g.m_280509_(0, 0, this.f_96543_, this.f_96544_, 1745094673);

      for (int x = 8; x < this.f_96543_; x += 24) {
         g.m_280509_(x, 0, x + 1, this.f_96544_, 306988636);
      }

      for (int y = 8; y < this.f_96544_; y += 24) {
         g.m_280509_(0, y, this.f_96543_, y + 1, 306988636);
      }

      g.m_280509_(this.f_96543_ / 2, 0, this.f_96543_ / 2 + 1, this.f_96544_, 677337457);
      g.m_280509_(0, this.f_96544_ / 2, this.f_96543_, this.f_96544_ / 2 + 1, 677337457);
      g.m_280509_(0, 0, this.f_96543_, 29, -385414895);
      g.m_280056_(this.f_96547_, "HUD LAYOUT / " + NAMES[this.selected], 10, 7, -1975824, false);
      String help = this.controls
         ? "Drag to place / H: Hide controls / Esc: Cancel"
         : "H: Show controls / Drag to place / Esc: Cancel";
      // The help text is trimmed to the screen width less a margin of 20.
      g.m_280056_(this.f_96547_, this.f_96547_.m_92834_(help, this.f_96543_ - 20), 10, 18, -5725767, false);
      double t = ActiveAbilityHud.time();
      // Stores the live draft first so the loop below draws the selected widget with its current
      // edits.
      this.drafts[this.selected] = this.draft;

      // Each shown index is drawn through its own HUD with a settings object built from its draft;
      // the default branch handles indices 6 and 7.
      for (int i = 0; i < 12; i++) {
         HudLayoutScreen.Draft v = this.drafts[i];
         if (this.shown[i]) {
            switch (i) {
               case 0:
                  ActiveAbilityHud.draw(
                     g,
                     this.f_96543_,
                     this.f_96544_,
                     this.abilitySample(),
                     t,
                     t - this.selectedAt,
                     new AbilityHudSettings(v.x, v.y, v.size, v.opacity)
                  );
                  break;
               case 1:
                  DodgeClient.drawWidget(
                     g,
                     this.f_96543_,
                     this.f_96544_,
                     this.kind == 0 ? 2 : (this.kind == 1 ? 1 : 0),
                     0.45,
                     t,
                     0.0,
                     0.0,
                     DodgeClient.KEY.m_90863_().getString() + " / Dodge",
                     new DodgeHudSettings(v.x, v.y, v.size, v.opacity)
                  );
                  break;
               case 2:
                  GuardClient.drawWidget(
                     g,
                     this.f_96543_,
                     this.f_96544_,
                     this.kind == 0 ? 0.0 : 0.6,
                     new String[]{"GUARD", "GUARDING", "GUARD BROKEN"}[this.kind],
                     t,
                     0,
                     0.0,
                     "Hold guard",
                     new GuardHudSettings(v.x, v.y, v.size, v.opacity)
                  );
                  break;
               case 3:
                  // A value is passed only in the COOLDOWN preview, matching the "4.5" used in
                  // abilitySample.
                  CsmGuardHud.draw(g, this.f_96543_, this.f_96544_, this.kind == 2 ? 4.5 : 0.0, new CsmGuardHudSettings(v.x, v.y, v.size, v.opacity));
                  break;
               case 4:
                  DomainClashHud.drawSample(
                     g, this.f_96543_, this.f_96544_, t, new DomainClashHudSettings(v.x, v.y, v.size, v.opacity)
                  );
                  break;
               case 5:
                  // The wheel sample is drawn only while the wheel is selected, although its
                  // outline is still drawn when it is not.
                  if (i == this.selected) {
                     AbilityWheelScreen.drawSample(g, this.f_96543_, this.f_96544_, new WheelHudSettings(v.x, v.y, v.size, v.opacity));
                  }
                  break;
               case 8:
                  RikaContractClient.drawSample(g, this.f_96543_, this.f_96544_, this.kind, t, new RikaContractHudSettings(v.x, v.y, v.size, v.opacity));
                  break;
               case 9:
                  CsmGuardHud.drawSpiritSample(g, this.f_96543_, this.f_96544_, this.kind, t, new CsmSpiritHudSettings(v.x, v.y, v.size, v.opacity));
                  break;
               case 10:
                  CsmGuardHud.drawExtractionSample(g, this.f_96543_, this.f_96544_, this.kind, t, new CsmExtractHudSettings(v.x, v.y, v.size, v.opacity));
                  break;
               case 11:
                  PartyHud.drawSample(g, this.f_96543_, this.f_96544_, this.kind, t, new PartyHudSettings(v.x, v.y, v.size, v.opacity));
                  break;
               default:
                  SuiteHud.drawSample(g, this.f_96543_, this.f_96544_, i - 6, this.kind, t, new SuiteHudSettings(i - 6, v.x, v.y, v.size, v.opacity));
            }

            // Unselected widgets get a plain outline; the selected one gets corner brackets below.
            if (i != this.selected) {
               HudLayoutScreen.Box box = v.boundsFor(i, this.f_96543_, this.f_96544_);
               g.m_280637_((int)box.x, (int)box.y, (int)box.w, (int)box.h, 1079534963);
            }
         }
      }

      HudLayoutScreen.Box b = this.draft.bounds(this.f_96543_, this.f_96544_);
      int color = this.dragging ? -2373134 : -2006294404;

      // Draws a 7-pixel bracket at each corner, pointing inward along both edges, in a different
      // colour while dragging.
      for (int side = 0; side < 2; side++) {
         for (int end = 0; end < 2; end++) {
            double x = b.x() + side * b.width();
            double y = b.y() + end * b.height();
            TechniqueSigilArt.stroke(g, x, y, x + (side == 0 ? 7 : -7), y, 0.7, color);
            TechniqueSigilArt.stroke(g, x, y, x, y + (end == 0 ? 7 : -7), 0.7, color);
         }
      }

      g.m_280262_();
      // The panel and the widgets on it are drawn only while controls are shown.
      if (this.controls) {
         CelestialUi.card(g, this.panelX, this.panelY, 192, 230, -5662520);
         g.m_280509_(this.panelX + 1, this.panelY + 1, this.panelX + 191, this.panelY + 229, -217510891);
         super.m_88315_(g, mx, my, pt);
      }
   }

   public boolean m_6375_(double x, double y, int button) {
      // Panel widgets get the click first; clicks elsewhere inside the panel are swallowed so they
      // never select a widget hidden behind it.
      if (this.controls && super.m_6375_(x, y, button)) {
         return true;
      } else if (this.controls && x >= this.panelX && x <= this.panelX + 192 && y >= this.panelY && y <= this.panelY + 230) {
         return true;
      } else {
         if (button == 0) {
            for (int n = 0; n < 12; n++) {
               // Hit-tests the selected widget first so it wins where widgets overlap, then the
               // rest in wraparound order. Example: with 3 selected the order is 3, 4, ..., 11, 0,
               // 1, 2.
               int i = n == 0 ? this.selected : (this.selected + n) % 12;
               if (this.shown[i]) {
                  HudLayoutScreen.Box b = this.drafts[i].boundsFor(i, this.f_96543_, this.f_96544_);
                  if (b.contains(x, y)) {
                     this.drafts[this.selected] = this.draft;
                     this.selected = i;
                     this.draft = this.drafts[i];
                     // The rebuild resets `dragging` to false, so the drag flag has to be set
                     // after it.
                     this.m_232761_();
                     this.dragging = true;
                     // The box comes from the newly selected draft, so the grab offset is measured
                     // from that widget's own corner.
                     this.grabX = x - b.x();
                     this.grabY = y - b.y();
                     this.sync();
                     return true;
                  }
               }
            }
         }

         return false;
      }
   }

   public boolean m_7979_(double x, double y, int button, double dx, double dy) {
      if (this.dragging && button == 0) {
         // Converts the intended top-left corner into clamped fractions, so the widget cannot
         // leave the screen; the panel then moves out of the way if needed.
         this.draft = this.draft.at(x - this.grabX, y - this.grabY, this.f_96543_, this.f_96544_);
         this.syncPosition();
         this.movePanel();
         return true;
      } else {
         return super.m_7979_(x, y, button, dx, dy);
      }
   }

   public boolean m_6348_(double x, double y, int button) {
      // Ends any drag on any button release before passing the event on.
      this.dragging = false;
      return super.m_6348_(x, y, button);
   }

   public boolean m_7933_(int key, int scan, int mods) {
      // GLFW key 72 is H. Focus is cleared so a hidden widget keeps no keyboard focus.
      if (key == 72) {
         this.controls = !this.controls;
         this.updateVisibility();
         this.m_7522_(null);
         return true;
      } else {
         return super.m_7933_(key, scan, mods);
      }
   }

   public void m_7379_() {
      // Returns to the parent without saving, so all drafts are dropped.
      this.f_96541_.m_91152_(this.parent);
   }

   public boolean m_7043_() {
      return false;
   }

   /**
    * In the COOLDOWN preview, copies sample 0 with fixed flags and "4.5" text while keeping its
    * kind, name, energy, cost and key fields; other states use the sample unchanged.
    */
   private ActiveAbilityHud.State abilitySample() {
      ActiveAbilityHud.State s = ActiveAbilityHud.sample(0);
      return this.kind != 2
         ? s
         : new ActiveAbilityHud.State(
            s.kind(), s.name(), s.energy(), s.cost(), s.energyFraction(), false, true, "4.5", true, "4.5", false, "", s.use(), s.change(), s.swap()
         );
   }

   private void saveAll() {
      // Copies the live draft back first, otherwise the selected widget's latest edits would not
      // be written.
      this.drafts[this.selected] = this.draft;

      for (int i = 0; i < 12; i++) {
         HudLayoutScreen.Draft v = this.drafts[i];
         // Index 3 has its own case here, and the default case handles only 6 and 7 as suite slots
         // 0 and 1.
         switch (i) {
            case 0:
               new AbilityHudSettings(v.x, v.y, v.size, v.opacity).save();
               break;
            case 1:
               new DodgeHudSettings(v.x, v.y, v.size, v.opacity).save();
               break;
            case 2:
               new GuardHudSettings(v.x, v.y, v.size, v.opacity).save();
               break;
            case 3:
               new CsmGuardHudSettings(v.x, v.y, v.size, v.opacity).save();
               break;
            case 4:
               new DomainClashHudSettings(v.x, v.y, v.size, v.opacity).save();
               break;
            case 5:
               new WheelHudSettings(v.x, v.y, v.size, v.opacity).save();
               break;
            case 8:
               new RikaContractHudSettings(v.x, v.y, v.size, v.opacity).save();
               break;
            case 9:
               new CsmSpiritHudSettings(v.x, v.y, v.size, v.opacity).save();
               break;
            case 10:
               new CsmExtractHudSettings(v.x, v.y, v.size, v.opacity).save();
               break;
            case 11:
               new PartyHudSettings(v.x, v.y, v.size, v.opacity).save();
               break;
            default:
               new SuiteHudSettings(i - 6, v.x, v.y, v.size, v.opacity).save();
         }
      }
   }

   /**
    * Screen-space rectangle; contains() is half-open, so the right and bottom edges are outside.
    */
   private record Box(double x, double y, double w, double h) {
      double width() {
         return this.w;
      }

      double height() {
         return this.h;
      }

      boolean contains(double px, double py) {
         return px >= this.x && py >= this.y && px < this.x + this.w && py < this.y + this.h;
      }
   }

   /**
    * Immutable edit state; at() produces x and y as fractions 0..1 of the free space, while reset
    * stores -1 for both.
    */
   private final class Draft {
      final double x;
      final double y;
      final double size;
      final double opacity;

      Draft(double x, double y, double size, double opacity) {
         this.x = x;
         this.y = y;
         this.size = size;
         this.opacity = opacity;
      }

      double x() {
         return this.x;
      }

      double y() {
         return this.y;
      }

      double size() {
         return this.size;
      }

      double opacity() {
         return this.opacity;
      }

      /**
       * Uses the selected index to pick the widget type, so it only fits the selected draft; the
       * other drafts go through boundsFor.
       */
      HudLayoutScreen.Box bounds(int w, int h) {
         return this.boundsFor(HudLayoutScreen.this.selected, w, h);
      }

      /**
       * Builds that index's settings type from this draft and lets it compute the on-screen box.
       */
      HudLayoutScreen.Box boundsFor(int i, int w, int h) {
         if (i == 0) {
            AbilityHudSettings.Bounds b = new AbilityHudSettings(this.x, this.y, this.size, this.opacity).bounds(w, h);
            return new HudLayoutScreen.Box(b.x(), b.y(), b.width(), b.height());
         } else if (i == 1) {
            DodgeHudSettings.Bounds b = new DodgeHudSettings(this.x, this.y, this.size, this.opacity).bounds(w, h);
            return new HudLayoutScreen.Box(b.x(), b.y(), b.width(), b.height());
         } else if (i == 2) {
            GuardHudSettings.Bounds b = new GuardHudSettings(this.x, this.y, this.size, this.opacity).bounds(w, h);
            return new HudLayoutScreen.Box(b.x(), b.y(), b.width(), b.height());
         } else if (i == 4) {
            DomainClashHudSettings.Bounds b = new DomainClashHudSettings(this.x, this.y, this.size, this.opacity).bounds(w, h);
            return new HudLayoutScreen.Box(b.x(), b.y(), b.width(), b.height());
         } else if (i == 5) {
            WheelHudSettings.Bounds b = new WheelHudSettings(this.x, this.y, this.size, this.opacity).bounds(w, h);
            return new HudLayoutScreen.Box(b.x(), b.y(), b.width(), b.height());
         } else if (i == 8) {
            RikaContractHudSettings.Bounds b = new RikaContractHudSettings(this.x, this.y, this.size, this.opacity).bounds(w, h);
            return new HudLayoutScreen.Box(b.x(), b.y(), b.width(), b.height());
         } else if (i == 9) {
            CsmSpiritHudSettings.Bounds b = new CsmSpiritHudSettings(this.x, this.y, this.size, this.opacity).bounds(w, h);
            return new HudLayoutScreen.Box(b.x(), b.y(), b.width(), b.height());
         } else if (i == 10) {
            CsmExtractHudSettings.Bounds b = new CsmExtractHudSettings(this.x, this.y, this.size, this.opacity).bounds(w, h);
            return new HudLayoutScreen.Box(b.x(), b.y(), b.width(), b.height());
         } else if (i == 11) {
            PartyHudSettings.Bounds b = new PartyHudSettings(this.x, this.y, this.size, this.opacity).bounds(w, h);
            return new HudLayoutScreen.Box(b.x(), b.y(), b.width(), b.height());
         } else if (i != 6 && i != 7) {
            // Index 3 is the only index that reaches this branch.
            CsmGuardHudSettings.Bounds b = new CsmGuardHudSettings(this.x, this.y, this.size, this.opacity).bounds(w, h);
            return new HudLayoutScreen.Box(b.x(), b.y(), b.width(), b.height());
         } else {
            SuiteHudSettings.Bounds b = new SuiteHudSettings(i - 6, this.x, this.y, this.size, this.opacity).bounds(w, h);
            return new HudLayoutScreen.Box(b.x(), b.y(), b.width(), b.height());
         }
      }

      /**
       * Divides the corner's offset past the 4-pixel margin by the free space left beside the box,
       * then clamps the result to 0..1. The divisor has a floor of 1 so an oversized widget cannot
       * divide by zero or a negative. Example: width 854 with box width 100 leaves 746, so px =
       * 377 gives (377-4)/746 = 0.5.
       */
      HudLayoutScreen.Draft at(double px, double py, int w, int h) {
         HudLayoutScreen.Box b = this.bounds(w, h);
         return new HudLayoutScreen.Draft(
            Math.max(0.0, Math.min(1.0, (px - 4.0) / Math.max(1.0, w - 8 - b.w))),
            Math.max(0.0, Math.min(1.0, (py - 4.0) / Math.max(1.0, h - 8 - b.h))),
            this.size,
            this.opacity
         );
      }
   }

   /**
    * Maps the slider's internal 0..1 value onto min..max and reports the mapped value to `change`
    * only when the user moves it.
    */
   private final class HudSlider extends AbstractSliderButton {
      private final String label;
      private final double min;
      private final double max;
      private final DoubleConsumer change;

      HudSlider(int y, String label, double min, double max, DoubleConsumer change, String tip) {
         super(HudLayoutScreen.this.panelX + 8, y, 176, 20, Component.m_237119_(), 0.0);
         this.label = label;
         this.min = min;
         this.max = max;
         this.change = change;
         this.m_257544_(Tooltip.m_257550_(Component.m_237113_(tip)));
         // Sets the initial label from the starting value of 0.0.
         this.m_5695_();
      }

      void set(double v) {
         // Clamps to 0..1. Example: the size slider (0.5..2.5) set to 1.0 gives 0.25 and the label
         // "Size / 100%".
         this.f_93577_ = Math.max(0.0, Math.min(1.0, (v - this.min) / (this.max - this.min)));
         this.m_5695_();
      }

      protected void m_5695_() {
         // The label shows the mapped value times 100, rounded, so a horizontal value of 0.5 reads
         // "Horizontal / 50%".
         this.m_93666_(
            Component.m_237113_(this.label + " / " + Math.round((this.min + this.f_93577_ * (this.max - this.min)) * 100.0) + "%")
         );
      }

      protected void m_5697_() {
         this.change.accept(this.min + this.f_93577_ * (this.max - this.min));
      }

      public void m_87963_(GuiGraphics g, int mx, int my, float pt) {
         boolean focus = this.m_198029_();
         // Custom look: a background that changes when hovered or focused, the label, a 1-pixel
         // track at y+16 filled up to the value, and a knob at the tip.
         g.m_280509_(this.m_252754_(), this.m_252907_(), this.m_252754_() + this.f_93618_, this.m_252907_() + this.f_93619_, focus ? -14671821 : -15592159);
         g.m_280614_(
            HudLayoutScreen.this.f_96547_, this.m_6035_(), this.m_252754_() + 5, this.m_252907_() + 4, focus ? -989185 : -3818279, false
         );
         g.m_280509_(this.m_252754_() + 4, this.m_252907_() + 16, this.m_252754_() + this.f_93618_ - 4, this.m_252907_() + 17, -12897203);
         int tip = this.m_252754_() + 4 + (int)((this.f_93618_ - 8) * this.f_93577_);
         g.m_280509_(this.m_252754_() + 4, this.m_252907_() + 16, tip, this.m_252907_() + 17, -5598005);
         g.m_280509_(tip - 1, this.m_252907_() + 14, tip + 1, this.m_252907_() + 19, -2240273);
      }
   }
}
