package com.obsadex.jujutsuslop.shrine;

import net.minecraft.world.damagesource.DamageSource;
import net.minecraft.world.entity.Entity;
import net.minecraft.world.entity.ExperienceOrb;
import net.minecraft.world.entity.LivingEntity;
import net.minecraft.world.entity.item.ItemEntity;
import net.minecraft.world.entity.player.Player;
import net.minecraftforge.event.entity.EntityJoinLevelEvent;
import net.minecraftforge.event.entity.living.LivingDropsEvent;
import net.minecraftforge.event.entity.living.LivingExperienceDropEvent;
import net.minecraftforge.eventbus.api.EventPriority;
import net.minecraftforge.eventbus.api.SubscribeEvent;
import net.minecraftforge.fml.common.Mod;

/**
 * Removes loot and experience from non-player entities killed by a shrine hit. Marked entities
 * lose their event drops, and item/XP spawns made while a death is scoped are cancelled.
 */
@Mod.EventBusSubscriber(modid = "jujutsuslop")
public final class ShrineDrops {
    /** Persistent-data flag marking an entity whose death drops are suppressed. */
    public static final String MARKER = "jslop_shrine_no_death_drops";
    /**
     * Holds the entity whose death is being scoped on this thread, so spawn events can tell which
     * level to filter.
     */
    private static final ThreadLocal<LivingEntity> DYING = new ThreadLocal<>();

    public static boolean shrineKill(LivingEntity victim, DamageSource source) {
        // Players and client-side entities never count as shrine kills.
        if (victim instanceof Player || victim.m_9236_().m_5776_()) return false;
        ShrineCast hit = ShrineEngine.hit(); Entity attacker = source.m_7639_();
        // Only counts while a shrine hit runs on this thread, the damage source's attacker owns
        // that cast, and both share a level.
        return hit != null && attacker != null && hit.owner.equals(attacker.m_20148_()) && attacker.m_9236_() == victim.m_9236_();
    }

    public static boolean marked(LivingEntity entity) {
        return !(entity instanceof Player) && entity.getPersistentData().m_128471_(MARKER);
    }

    public static void scope(LivingEntity entity, Runnable work) {
        // Saves the outer value so nested scopes restore it instead of clearing it.
        LivingEntity previous=DYING.get(); DYING.set(entity);
        try { work.run(); } finally { if(previous==null)DYING.remove(); else DYING.set(previous); }
    }

    @SubscribeEvent(priority=EventPriority.LOWEST,receiveCanceled=true)
    public static void drops(LivingDropsEvent e) { if(marked(e.getEntity()))e.getDrops().clear(); }

    @SubscribeEvent(priority=EventPriority.LOWEST,receiveCanceled=true)
    public static void experience(LivingExperienceDropEvent e) {
        // Zeroes the amount as well as cancelling, so a listener that ignores cancellation still
        // drops nothing.
        if(marked(e.getEntity())) { e.setDroppedExperience(0); e.setCanceled(true); }
    }

    /** Covers item/XP spawns made directly during a scoped death that do not pass through LivingDropsEvent. */
    @SubscribeEvent(priority=EventPriority.LOWEST)
    public static void directDeathSpawns(EntityJoinLevelEvent e) {
        LivingEntity dying=DYING.get();
        // Ignores spawns on the client or in a level other than the dying entity's.
        if(dying==null||e.getLevel().m_5776_()||dying.m_9236_()!=e.getLevel()) return;
        if(e.getEntity() instanceof ItemEntity||e.getEntity() instanceof ExperienceOrb) e.setCanceled(true);
    }

    private ShrineDrops() { }
}
