/*
 * Writes a plain-text trace of domain clash events to one file under the game's logs folder,
 * active only between start() and stop(). The static writer doubles as the on/off switch: every
 * writing method does nothing while it is null, and any write or flush error closes it. Three
 * lowest-priority event listeners, which also receive canceled events, record attack, hurt and
 * final damage for server-side living entities that DomainClashes holds a cast for or reports
 * active. The damage listener also adds uncanceled final damage to the cast's logDamageEvents
 * whether or not logging is on. Lines are buffered, so they reach the file only on flush() or
 * stop().
 */
package com.obsadex.jujutsuslop.domain.clash;

import java.io.BufferedWriter;
import java.io.IOException;
import java.nio.file.Files;
import java.nio.file.Path;
import java.time.LocalDateTime;
import java.time.format.DateTimeFormatter;
import java.util.Locale;

import net.mcreator.jujutsucraft.init.JujutsucraftModMobEffects;
import net.minecraft.world.damagesource.DamageSource;
import net.minecraft.world.entity.Entity;
import net.minecraft.world.entity.LivingEntity;
import net.minecraftforge.event.entity.living.LivingAttackEvent;
import net.minecraftforge.event.entity.living.LivingDamageEvent;
import net.minecraftforge.event.entity.living.LivingHurtEvent;
import net.minecraftforge.eventbus.api.EventPriority;
import net.minecraftforge.eventbus.api.SubscribeEvent;
import net.minecraftforge.fml.common.Mod;
import net.minecraftforge.fml.loading.FMLPaths;

/** Detailed domain clash diagnostics, written to a timestamped file under logs while enabled. */
@Mod.EventBusSubscriber(modid = "jujutsuslop")
public final class ClashLog {
    /**
     * Null whenever logging is off; on() reads it without the lock, so a true result does not
     * guarantee that a following line() will still write.
     */
    private static BufferedWriter out;
    /**
     * Still points at the last trace after stop(), so file() reports where it went; it is cleared
     * only when start() fails.
     */
    private static Path file;

    public static boolean on() {
        return out != null;
    }

    public static Path file() {
        return file;
    }

    /**
     * The file name has one-second resolution, and the writer opens with default options, so two
     * starts within the same second truncate and reuse one file.
     */
    public static synchronized Path start() {
        stop();
        try {
            Path dir = FMLPaths.GAMEDIR.get().resolve("logs");
            Files.createDirectories(dir);
            file = dir.resolve("jslop-clash-" + LocalDateTime.now().format(DateTimeFormatter.ofPattern("yyyyMMdd-HHmmss")) + ".log");
            out = Files.newBufferedWriter(file);
            line("# Jujutsu Slop domain clash trace. Units: health in hit points, stability/shell out of 100, losses per tick unless marked /s.");
        } catch (IOException ex) {
            out = null;
            file = null;
        }
        return file;
    }

    public static synchronized void stop() {
        if (out != null) try {
            out.close();
        } catch (IOException ignored) {}
        out = null;
    }

    /**
     * One failed write closes the writer, so the trace silently ends there rather than throwing
     * into game code.
     */
    public static synchronized void line(String text) {
        if (out == null) return;
        try {
            out.write(text);
            out.newLine();
        } catch (IOException ex) {
            stop();
        }
    }

    public static void log(long tick, String format, Object... args) {
        // Checking out first skips String.format when logging is off; Locale.ROOT keeps decimal
        // points as dots on any system locale.
        if (out != null) line("[" + tick + "] " + String.format(Locale.ROOT, format, args));
    }

    public static synchronized void flush() {
        if (out != null) try {
            out.flush();
        } catch (IOException ex) {
            stop();
        }
    }

    /**
     * Appending the numeric id keeps same-named entities apart in the trace, e.g. "Zombie#42"
     * against "Zombie#43".
     */
    public static String name(Entity e) {
        if (e == null) return "null";
        return e.m_7755_().getString() + "#" + e.m_19879_();
    }

    /**
     * The direct entity is added only when it differs from the causing one, so a shot projectile
     * reads as "... by Shooter#5 via Arrow#9" while a melee hit has no "via" part.
     */
    static String source(DamageSource s) {
        return s.m_19385_()
                + (s.m_7639_() != null ? " by " + name(s.m_7639_()) : "")
                + (s.m_7640_() != null && s.m_7640_() != s.m_7639_() ? " via " + name(s.m_7640_()) : "");
    }

    private static boolean tracked(LivingEntity e) {
        return out != null && e != null && !e.m_9236_().f_46443_ && (DomainClashes.get(e) != null || DomainClashes.active(e));
    }

    @SubscribeEvent(priority = EventPriority.LOWEST, receiveCanceled = true)
    public static void attack(LivingAttackEvent e) {
        LivingEntity t = e.getEntity();
        Entity a = e.getSource().m_7639_();
        // Captures the defender's "skill", "Damage" and "guard" data and the attacker's "ignore"
        // flag as they stand when the attack fires; guard shows true from either the flag or the
        // GUARD effect.
        if (tracked(t)) log(t.m_9236_().m_46467_(),
                "ATTACK  %s amount=%.2f source=%s%s | defender skill=%.0f Damage=%.1f guard=%b frozen=%b | attacker ignore=%b",
                name(t), e.getAmount(), source(e.getSource()), e.isCanceled() ? " CANCELED" : "",
                t.getPersistentData().m_128459_("skill"), t.getPersistentData().m_128459_("Damage"),
                t.getPersistentData().m_128471_("guard") || t.m_21023_(JujutsucraftModMobEffects.GUARD.get()),
                t.m_21023_(JujutsucraftModMobEffects.PROJECTION_SORCERY.get()),
                a != null && a.getPersistentData().m_128471_("ignore"));
    }

    @SubscribeEvent(priority = EventPriority.LOWEST, receiveCanceled = true)
    public static void hurt(LivingHurtEvent e) {
        if (tracked(e.getEntity())) log(e.getEntity().m_9236_().m_46467_(),
                "HURT    %s amount=%.2f (pre-armor) source=%s%s", name(e.getEntity()), e.getAmount(), source(e.getSource()),
                e.isCanceled() ? " CANCELED" : "");
    }

    @SubscribeEvent(priority = EventPriority.LOWEST, receiveCanceled = true)
    public static void damage(LivingDamageEvent e) {
        DomainClashes.Cast c = DomainClashes.get(e.getEntity());
        // Runs before the tracked check and ignores out, so damage is counted even with logging
        // off; canceled events may be logged but are never counted.
        if (c != null && !e.isCanceled()) c.logDamageEvents += e.getAmount();
        if (tracked(e.getEntity())) log(e.getEntity().m_9236_().m_46467_(),
                "DAMAGE  %s amount=%.2f (final) health=%.2f/%.2f absorption=%.2f source=%s%s",
                name(e.getEntity()), e.getAmount(), e.getEntity().m_21223_(), e.getEntity().m_21233_(),
                e.getEntity().m_6103_(), source(e.getSource()), e.isCanceled() ? " CANCELED" : "");
    }

    private ClashLog() {}
}
