/*
 * Draws up to three HUD panels after the in-game GUI for a CSM player, reading state from
 * ClientCsmCache and persistent player data and passing it to CsmGuardHud. The spirit and
 * extraction panels are decided independently. The guard indicator comes last because its
 * conditions end the method with a return. Cooldowns are wall-clock millisecond deadlines compared
 * against one now value per frame, and each settings object is loaded again on every render.
 */
package com.obsadex.jujutsuslop.gui;

import com.obsadex.jujutsuslop.ClientSetup;
import com.obsadex.jujutsuslop.KeyBindings;
import com.obsadex.jujutsuslop.client.CsmExtractHudSettings;
import com.obsadex.jujutsuslop.client.CsmGuardHud;
import com.obsadex.jujutsuslop.client.CsmGuardHudSettings;
import com.obsadex.jujutsuslop.client.CsmSpiritHudSettings;
import com.obsadex.jujutsuslop.csm.ClientCsmCache;
import com.obsadex.jujutsuslop.csm.CsmTabEntry;

import net.minecraft.client.Minecraft;
import net.minecraft.client.gui.GuiGraphics;
import net.minecraft.nbt.CompoundTag;
import net.minecraft.world.entity.player.Player;
import net.minecraftforge.api.distmarker.Dist;
import net.minecraftforge.api.distmarker.OnlyIn;
import net.minecraftforge.client.event.RenderGuiEvent;
import net.minecraftforge.eventbus.api.EventPriority;
import net.minecraftforge.eventbus.api.SubscribeEvent;
import net.minecraftforge.fml.common.Mod;

/**
 * HUD overlay for CSM players, drawn after the GUI: the active spirit's ability and cooldown,
 * the extraction cooldown, and the guard-technique indicator.
 */
@OnlyIn(Dist.CLIENT)
@Mod.EventBusSubscriber(modid = "jujutsuslop", bus = Mod.EventBusSubscriber.Bus.FORGE, value = Dist.CLIENT)
public final class CsmAbilityOverlay {

    private CsmAbilityOverlay() {}

    @SubscribeEvent(priority = EventPriority.NORMAL)
    public static void onRenderGui(RenderGuiEvent.Post event) {
        Minecraft mc = Minecraft.m_91087_();
        Player player = mc.f_91074_;
        if (player == null || mc.f_91080_ != null || mc.f_91066_.f_92062_) return;
        if (!ClientSetup.isLocalPlayerCsm(mc)) return;

        GuiGraphics g = event.getGuiGraphics();
        int sw = event.getWindow().m_85445_();
        int sh = event.getWindow().m_85446_();
        long now = System.currentTimeMillis();

        // ----- Spirit ability HUD -----
        CsmTabEntry spirit = ClientCsmCache.getActiveUniqueEntry();
        if (spirit != null && spirit.skillCount > 0) {
            int slot = ClientCsmCache.getSelectedAbility();
            // A stale selection beyond the spirit's skill count is shown as slot 0 here without
            // changing the cache.
            if (slot >= spirit.skillCount) slot = 0;
            long end = ClientCsmCache.getCooldownExpiresAt();
            String cmdBlock = ClientCsmCache.commandBlock(spirit.entityUuid);
            boolean casting = ClientCsmCache.isCasting();
            // Precedence is casting, then cooldown, then a non-empty command block, e.g. casting
            // while the cooldown still runs reports 2.
            boolean onCooldown = now < end;
            // 2 = casting, 1 = cooldown, 3 = blocked, 0 = ready
            int state = casting ? 2
                    : (onCooldown ? 1
                    : (!cmdBlock.isEmpty() ? 3
                    : 0));
            String abilityLabel = spirit.abilityLabel(slot);
            // A blank or missing label falls back to a 1-based name, e.g. slot 0 becomes Ability
            // 1.
            if (abilityLabel == null || abilityLabel.isBlank()) abilityLabel = "Ability " + (slot + 1);
            // When m_90862_() returns true the hint asks for a binding; otherwise it names the key
            // text from m_90863_().
            String hint = KeyBindings.CSM_SHOW_ABILITIES.m_90862_()
                    ? "Bind a key to choose abilities"
                    : "Hold " + KeyBindings.CSM_SHOW_ABILITIES.m_90863_().getString() + " to choose";
            CsmGuardHud.drawSpirit(g, sw, sh,
                    spirit.entityUuid,
                    spirit.displayName,    // spirit name
                    slot,                  // selected ability slot
                    spirit.skillCount,     // total abilities available
                    abilityLabel,          // current ability display name
                    state,
                    ClientCsmCache.cooldownProgress(end, ClientCsmCache.getCooldownSpan()),
                    Math.max(0L, end - now) / 1000.0,
                    cmdBlock,
                    hint,
                    CsmSpiritHudSettings.load());
        }

        // ----- Extraction cooldown HUD -----
        long exCd = ClientCsmCache.getExtractionCooldownExpiresAt();
        // Shown while extraction runs or its cooldown is pending. Remaining time is the
        // millisecond gap divided by 1000 and floored at 0, e.g. 2500 ms shows 2.5.
        if (ClientCsmCache.isExtracting() || now < exCd) {
            CsmGuardHud.drawExtraction(g, sw, sh,
                    ClientCsmCache.cooldownProgress(exCd, ClientCsmCache.getExtractionSpan()),
                    Math.max(0L, exCd - now) / 1000.0,
                    ClientCsmCache.isExtracting(),
                    CsmExtractHudSettings.load());
        }

        // ----- Guard-technique indicator -----
        long bEnd = ClientCsmCache.getBarrierCooldownExpiresAt();
        boolean inCd = now < bEnd;
        // Unique spirits count once, other entries by their stack count.
        int defensiveCount = 0;
        for (CsmTabEntry e : ClientCsmCache.getTabEntries()) {
            // Non-defensive and empty entries are skipped; a unique entry with count 3 adds 1,
            // while a non-unique one adds 3.
            if (!e.defensive || e.count <= 0) continue;
            defensiveCount += e.isUnique ? 1 : e.count;
        }
        CompoundTag data = player.getPersistentData();
        // All three persistent flags must allow the indicator. Outside a cooldown it also needs at
        // least one defensive entry, but while the cooldown runs it stays visible even at a count
        // of zero.
        if (!data.m_128471_("jslop_csm_guard_unlocked")
                || !data.m_128471_("jslop_csm_guard_enabled")
                || data.m_128471_("jslop_guard_hud_disabled")
                || (!inCd && defensiveCount <= 0)) return;
        CsmGuardHud.draw(g, sw, sh,
                Math.max(0L, bEnd - now) / 1000.0,
                ClientCsmCache.getBarrierSpan() / 1000.0,
                defensiveCount,
                CsmGuardHudSettings.load());
    }
}
