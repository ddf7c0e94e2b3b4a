/*
 * Gates Rika: Partial on CopyProvenance.lifted for server players, and shows refused players the
 * LOCKED text in grey via the §7 formatting code. When the skill_curseis_lifted advancement is
 * earned, a scan of the player's abilities is scheduled.
 */
package com.obsadex.jujutsuslop.rika;

import com.obsadex.jujutsuslop.AbilityScanHandler;
import com.obsadex.jujutsuslop.CopyProvenance;

import net.minecraft.network.chat.Component;
import net.minecraft.resources.ResourceLocation;
import net.minecraft.server.TickTask;
import net.minecraft.server.level.ServerPlayer;
import net.minecraft.world.entity.Entity;
import net.minecraftforge.event.entity.player.AdvancementEvent;
import net.minecraftforge.eventbus.api.SubscribeEvent;
import net.minecraftforge.fml.common.Mod;

/**
 * Gates Rika: Partial behind Pure Love and rescans abilities once the
 * curse-lifted advancement is earned.
 */
@Mod.EventBusSubscriber(modid = "jujutsuslop")
public final class PartialRikaUnlock {
    private PartialRikaUnlock() {
    }

    private static final ResourceLocation CURSE_LIFTED =
        new ResourceLocation("jujutsucraft", "skill_curseis_lifted");

    public static final String LOCKED =
        "Rika: Partial requires Pure Love to have been used first.";

    public static boolean unlocked(Entity entity) {
        // Any entity that is not a server player is never unlocked.
        return entity instanceof ServerPlayer p && CopyProvenance.lifted(p);
    }

    public static void refuse(ServerPlayer p) {
        p.m_5661_(Component.m_237113_("§7" + LOCKED), true);
    }

    @SubscribeEvent
    public static void earned(AdvancementEvent.AdvancementEarnEvent event) {
        if (!CURSE_LIFTED.equals(event.getAdvancement().m_138327_())
            || !(event.getEntity() instanceof ServerPlayer p)) return;
        // The rescan is queued as a TickTask for the current tick count instead of running inside
        // the event, and it is skipped if m_213877_() holds for the player by then.
        p.f_8924_.m_6937_(new TickTask(
            p.f_8924_.m_129921_(), () -> {
                if (!p.m_213877_()) AbilityScanHandler.scanAndSync(p);
            }));
    }
}
