package com.obsadex.jujutsuslop.party;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.UUID;

import net.mcreator.jujutsucraft.init.JujutsucraftModMobEffects;
import net.minecraft.core.particles.DustParticleOptions;
import net.minecraft.core.particles.ParticleTypes;
import net.minecraft.server.MinecraftServer;
import net.minecraft.server.level.ServerLevel;
import net.minecraft.server.level.ServerPlayer;
import net.minecraft.sounds.SoundEvents;
import net.minecraft.sounds.SoundSource;
import net.minecraft.world.effect.MobEffectCategory;
import net.minecraft.world.effect.MobEffectInstance;
import net.minecraft.world.entity.Entity;
import net.minecraft.world.entity.LivingEntity;
import net.minecraft.world.entity.Mob;
import net.minecraftforge.event.TickEvent;
import net.minecraftforge.event.entity.living.LivingAttackEvent;
import net.minecraftforge.event.entity.living.LivingChangeTargetEvent;
import net.minecraftforge.event.entity.living.LivingDamageEvent;
import net.minecraftforge.event.entity.living.LivingDeathEvent;
import net.minecraftforge.eventbus.api.EventPriority;
import net.minecraftforge.eventbus.api.SubscribeEvent;
import net.minecraftforge.fml.common.Mod;

import org.joml.Vector3f;

/**
 * <p>Combat rules between party members, rivals and duelists.</p>
 *
 * <ul>
 *   <li>Attacks between allies are cancelled.</li>
 *   <li>Duels happen by explicit request and acceptance.</li>
 *   <li>A hit or death that a rival would cause is turned into a yield: the victim
 *       is restored, briefly stunned, and cannot hurt or be hurt for a short time.
 *       If the two were dueling, the duel ends with the rival as winner.</li>
 * </ul>
 *
 * <p>Records the last rival who hurt each player, because the source of a lethal
 * hit is not always the rival themselves.</p>
 */
@Mod.EventBusSubscriber(modid = "jujutsuslop")
public final class PartyCombat
{

    /** How long a yielded player is stunned and off limits. */
    public static final int YIELD_TICKS = 60;

    /** Ticks between accepting a duel and the duel beginning. */
    public static final int DUEL_COUNTDOWN = 60;

    /** Five minutes, in ticks. A duel that runs this long is called. */
    public static final int DUEL_LIMIT = 20 * 60 * 5;

    /** How long a duel request stands before it lapses. */
    public static final int REQUEST_TICKS = 20 * 30;

    /** How long after the last hit a rival still counts as the cause of death. */
    public static final int RECENT = 100;

    /** A duel in progress. Not persisted: combat does not survive a restart. */
    public static final class Duel
    {
        public final UUID a;
        public final UUID b;
        public final String aName;
        public final String bName;
        /** Server tick on which the duel becomes real. */
        public final long begins;
        /** Tick the duelists became separated, or -1. */
        long separatedSince = -1;
        Duel(UUID a, String aName, UUID b, String bName, long begins)
        {
            this.a = a; this.b = b; this.aName = aName; this.bName = bName; this.begins = begins;
        }
        public boolean involves(UUID id) { return a.equals(id) || b.equals(id); }
        public UUID other(UUID id) { return a.equals(id) ? b : a; }
        public String name(UUID id) { return a.equals(id) ? aName : bName; }
    }

    /** A pending duel request. */
    public record Request(UUID from, String fromName, long expires) {}

    private static final List<Duel> DUELS = new ArrayList<>();
    /** Target -> the pending request addressed to them. One at a time. */
    private static final Map<UUID, Request> REQUESTS = new HashMap<>();
    /** Who has yielded, and until what server tick. */
    private static final Map<UUID, Long> YIELDING = new HashMap<>();
    /** Last rival who hurt each player, and when. */
    private static final Map<UUID, UUID> LAST_RIVAL = new HashMap<>();
    private static final Map<UUID, Long> LAST_RIVAL_AT = new HashMap<>();

    static void clear()
    {
        DUELS.clear();
        REQUESTS.clear();
        YIELDING.clear();
        LAST_RIVAL.clear();
        LAST_RIVAL_AT.clear();
    }

    public static boolean anyDuel() { return !DUELS.isEmpty(); }

    /** Is PvP in effect in any party. */
    public static boolean anyPvp()
    {
        Parties all = Parties.get();
        if (all == null) return false;
        for (Party p : all.parties.values()) if (p.pvp.size() >= 2) return true;
        return false;
    }

    /** The server's tick. The clock combat runs on. */
    private static long now()
    {
        var server = Parties.server();
        return server == null ? 0L : server.m_129783_().m_46467_();
    }

    public static Duel duelOf(UUID id)
    {
        for (Duel d : DUELS) if (d.involves(id)) return d;
        return null;
    }

    public static boolean dueling(UUID a, UUID b)
    {
        // A duel only counts once its countdown is over, so hits during the countdown are not
        // treated as a duel.
        for (Duel d : DUELS) if (d.involves(a) && d.involves(b)) return now() >= d.begins;
        return false;
    }

    public static Request requestFor(UUID target) { return REQUESTS.get(target); }

    /** The one you have asked, if any. */
    public static UUID outgoingRequest(UUID from)
    {
        for (var e : REQUESTS.entrySet()) if (e.getValue().from().equals(from)) return e.getKey();
        return null;
    }

    /** Is this player currently off limits and disarmed. */
    public static boolean yielding(UUID id)
    {
        Long until = YIELDING.get(id);
        // Strictly later than now, so on the tick the window ends the player is no longer
        // yielding.
        return until != null && until > now();
    }

    public static int yieldTicks(UUID id)
    {
        Long until = YIELDING.get(id);
        // Clamped at zero so an entry not yet swept by tick() never yields a negative count.
        return until == null ? 0 : (int) Math.max(0, until - now());
    }

    // ---------- party PvP ----------

    /** Toggle the PvP flag for one's own party. Opt-in, announced to the party. */
    public static void togglePvp(ServerPlayer by)
    {
        Party p = Parties.of(by);
        if (p == null) { Parties.tell(by, "PvP mode is a party setting. Form or join a party first."); return; }
        // remove() returns whether the flag was set, so one call both clears it and reports the
        // old state; if it was not set, it is added back.
        boolean on = !p.pvp.remove(by.m_20148_());
        if (on) p.pvp.add(by.m_20148_());
        String who = by.m_36316_().getName();
        for (ServerPlayer q : Parties.online(p))
            PartyNet.event(q, PartyNet.PVP, t -> { t.m_128359_("name", who); t.m_128379_("on", on); t.m_128379_("self", q == by); });
        PartySync.dirty(p);
    }

    // ---------- duels ----------

    public static void request(ServerPlayer from, ServerPlayer to)
    {
        if (from == to) return;
        if (duelOf(from.m_20148_()) != null) { Parties.tell(from, "Finish your current duel first."); return; }
        if (duelOf(to.m_20148_()) != null) { Parties.tell(from, to.m_36316_().getName() + " is already dueling."); return; }
        // Both must be in the same dimension and within 96 blocks.
        if (from.m_9236_() != to.m_9236_() || from.m_20280_(to) > 96 * 96)
        {
            Parties.tell(from, "Duels need both sorcerers within " + 96 + " blocks of each other.");
            return;
        }
        // One outgoing request at a time.
        REQUESTS.values().removeIf(r -> r.from().equals(from.m_20148_()));
        REQUESTS.put(to.m_20148_(), new Request(from.m_20148_(), from.m_36316_().getName(), now() + REQUEST_TICKS));
        Parties.tell(from, "Duel request sent to " + to.m_36316_().getName() + ".");
        PartyNet.event(to, PartyNet.DUEL_REQUEST, t -> { t.m_128362_("from", from.m_20148_()); t.m_128359_("name", from.m_36316_().getName()); });
        PartySync.dirty(to.m_20148_()); PartySync.dirty(from.m_20148_());
    }

    public static void answer(ServerPlayer to, UUID from, boolean accept)
    {
        Request r = REQUESTS.get(to.m_20148_());
        // The answer must name the current challenger, so an answer to a replaced or expired
        // request is ignored.
        if (r == null || !r.from().equals(from)) return;
        // The request is removed before any check below, so a failed acceptance still uses it up.
        REQUESTS.remove(to.m_20148_());
        ServerPlayer fromP = Parties.server().m_6846_().m_11259_(from);
        PartySync.dirty(to.m_20148_()); PartySync.dirty(from);
        if (fromP == null) { Parties.tell(to, "The challenger is no longer here."); return; }
        if (!accept) { Parties.tell(fromP, to.m_36316_().getName() + " declined your duel."); return; }
        // Re-checked at acceptance, since either side may have entered another duel after the
        // request was sent.
        if (duelOf(from) != null || duelOf(to.m_20148_()) != null)
        { Parties.tell(to, "One of you is already dueling."); return; }
        // Both must still be close together when the request is accepted.
        if (fromP.m_9236_() != to.m_9236_() || fromP.m_20280_(to) > 96 * 96)
        { Parties.tell(to, "You are too far apart to duel."); Parties.tell(fromP, "You are too far apart to duel."); return; }

        Duel d = new Duel(from, fromP.m_36316_().getName(), to.m_20148_(), to.m_36316_().getName(),
                now() + DUEL_COUNTDOWN);
        DUELS.add(d);
        // Both duelists are told about the duel and its countdown.
        for (ServerPlayer q : List.of(fromP, to))
        {
            ServerPlayer other = (q == to) ? fromP : to;
            PartyNet.event(q, PartyNet.DUEL_START, t ->
            {
                t.m_128362_("opponent", other.m_20148_());
                t.m_128359_("name", other.m_36316_().getName());
                t.m_128359_("self", q.m_36316_().getName());
                t.m_128405_("countdown", DUEL_COUNTDOWN);
            });
            // A sound cue for the start of the countdown.
            q.m_9236_().m_5594_(null, q.m_20183_(), SoundEvents.f_11699_,
                    SoundSource.PLAYERS, 1.0f, 0.6f);
        }
        PartySync.dirty(from); PartySync.dirty(to.m_20148_());
    }

    /** Surrender a duel; the other side wins. */
    public static void forfeit(ServerPlayer p)
    {
        Duel d = duelOf(p.m_20148_());
        if (d == null) return;
        end(d, d.other(p.m_20148_()), "forfeit");
    }

    private static void end(Duel d, UUID winner, String reason)
    {
        DUELS.remove(d);
        var server = Parties.server();
        // The duel is removed even when there is no server, so it never lingers in DUELS.
        if (server == null) return;
        for (UUID id : List.of(d.a, d.b))
        {
            ServerPlayer p = server.m_6846_().m_11259_(id);
            if (p == null) continue;
            // A null winner gives both sides a draw.
            String outcome = winner == null ? "draw" : winner.equals(id) ? "victory" : "defeat";
            PartyNet.event(p, PartyNet.DUEL_END, t ->
            {
                t.m_128359_("outcome", outcome);
                t.m_128359_("how", reason);
                t.m_128359_("name", d.name(d.other(id)));
                t.m_128359_("self", d.name(id));
            });
            PartySync.dirty(id);
        }
    }

    /** Called when a member leaves, so their PvP flag does not linger. */
    static void leftParty(Party old, UUID member) { old.pvp.remove(member); }

    static void logout(ServerPlayer p)
    {
        // Requests addressed to the player and requests sent by them are both dropped.
        REQUESTS.remove(p.m_20148_());
        REQUESTS.values().removeIf(r -> r.from().equals(p.m_20148_()));
        Duel d = duelOf(p.m_20148_());
        if (d != null)
        {
            // Logging out is not a way to win a duel. It is a way to lose one.
            end(d, d.other(p.m_20148_()), "disconnect");
        }
        // The yield window is forgotten at logout, so a returning player starts unprotected.
        YIELDING.remove(p.m_20148_());
    }

    /**
     * Spare a player: restore them, stun them briefly, mark them as yielding and
     * make nearby rivals stop targeting them.
     */
    public static void spare(ServerPlayer victim, ServerPlayer victor)
    {
        // A null victor is allowed; then nobody is told of a win and no duel ends.
        victim.m_21153_(victim.m_21233_());
        victim.m_20095_();
        victim.m_146917_(0);
        victim.f_19789_ = 0;
        // Strip the harm so they are not instantly back to red.
        for (MobEffectInstance fx : List.copyOf(victim.m_21220_()))
            if (fx.m_19544_().m_19483_() == MobEffectCategory.HARMFUL)
                victim.m_21195_(fx.m_19544_());

        // A short stun, and a window in which the yielder can neither hurt nor be hurt.
        victim.m_7292_(new MobEffectInstance(JujutsucraftModMobEffects.STUN.get(), YIELD_TICKS, 0, false, false, true));
        // The yield window is an absolute server tick; yielding() compares it with now(), so a
        // stale entry left in the map still reads as over.
        YIELDING.put(victim.m_20148_(), now() + YIELD_TICKS);
        // The recorded aggression is forgotten. The next hit is a new act.
        LAST_RIVAL.remove(victim.m_20148_());
        LAST_RIVAL_AT.remove(victim.m_20148_());

        // Break aggro from both sides on this tick:
        //   - the victor forgets the victim as the last thing it hurt,
        //   - the victim forgets the victor as the last thing that hurt it,
        //   - rival mobs nearby that were targeting the victim drop the target.
        if (victor != null && victor.m_21214_() == victim) victor.m_21335_(null);
        if (victim.m_21188_() != null && victor != null
                && PartyRelations.owner(victim.m_21188_()) == victor) victim.m_6703_(null);
        // Only mobs within 48 blocks that currently target the victim are considered, and only
        // rivals among them drop it; allied mobs are left alone.
        for (Mob m : victim.m_284548_().m_6443_(Mob.class, victim.m_20191_().m_82400_(48),
                m -> m.m_5448_() == victim))
            if (PartyRelations.rivals(m, victim)) { m.m_6710_(null); m.getPersistentData().m_128359_("TARGET_UUID", ""); m.getPersistentData().m_128347_("cnt_target", 0); }

        ServerLevel level = victim.m_284548_();
        // Sounds and a crimson ring mark the yield for everyone nearby.
        level.m_5594_(null, victim.m_20183_(), SoundEvents.f_11700_, SoundSource.PLAYERS, 1.2f, 0.7f);
        level.m_5594_(null, victim.m_20183_(), SoundEvents.f_276532_, SoundSource.PLAYERS, 1.0f, 0.5f);
        DustParticleOptions red = new DustParticleOptions(new Vector3f(0.86f, 0.12f, 0.20f), 1.4f);
        for (int i = 0; i < 48; i++)
        {
            // 48 points spaced 2π/48 apart, so 7.5 degrees each, form a ring of radius 1.6 at the
            // victim's feet.
            double ang = i * Math.PI * 2 / 48;
            level.m_8767_(red, victim.m_20185_() + Math.cos(ang) * 1.6,
                    victim.m_20186_() + 0.1, victim.m_20189_() + Math.sin(ang) * 1.6, 1, 0, 0, 0, 0);
        }
        level.m_8767_(ParticleTypes.f_123810_, victim.m_20185_(), victim.m_20186_() + 1,
                victim.m_20189_(), 30, 0.4, 0.8, 0.4, 0.04);

        // Look up the duel before anything ends it.
        String vName = victim.m_36316_().getName();
        String wName = victor == null ? "" : victor.m_36316_().getName();
        // The duel is read before end() runs, because end() removes it from DUELS and duelOf would
        // then return null.
        Duel duel = victor == null ? null : duelOf(victim.m_20148_());
        // A yield ends a duel only when the victor is the victim's own opponent; a third rival
        // sparing a duelist leaves the duel running.
        boolean endsDuel = duel != null && duel.involves(victor.m_20148_());

        PartyNet.event(victim, PartyNet.YIELD, t ->
        {
            t.m_128359_("name", wName);
            t.m_128405_("ticks", YIELD_TICKS);
            t.m_128379_("duel", endsDuel);
        });
        if (victor != null)
            PartyNet.event(victor, PartyNet.VICTOR, t ->
            {
                t.m_128359_("name", vName);
                t.m_128379_("duel", endsDuel);
            });
        // The rest of the party is told, unless a duel ended.
        Party party = Parties.of(victim);
        // When the duel ends, both sides already get the outcome from end(), so the party message
        // is skipped.
        if (party != null && !endsDuel)
            for (ServerPlayer q : Parties.online(party))
                if (q != victim && q != victor)
                    Parties.tell(q, "[Party] " + vName + " yielded to " + wName + ".");

        // The duel ends after the yield is recorded and announced.
        if (endsDuel) end(duel, victor.m_20148_(), "yield");
        PartySync.dirty(victim.m_20148_());
    }

    // ---------- the rules, enforced ----------

    /**
     * Cancels attacks between allies, and rival attacks while either side's owner is
     * yielding. Otherwise records which rival last hurt a player.
     */
    @SubscribeEvent(priority = EventPriority.HIGHEST)
    public static void attack(LivingAttackEvent e)
    {
        LivingEntity victim = e.getEntity();
        if (victim.m_9236_().m_5776_()) return;
        // Match the lethal handler's source: the causing entity, else the direct one.
        Entity causeE = e.getSource().m_7639_() != null ? e.getSource().m_7639_() : e.getSource().m_7640_();
        if (causeE == null) return;
        PartyRelations.Relation r = PartyRelations.relation(causeE, victim);

        if (r == PartyRelations.Relation.ALLY) { e.setCanceled(true); return; }
        if (r != PartyRelations.Relation.RIVAL) return;

        // A yielded sorcerer may neither be hurt nor hurt others.
        ServerPlayer victimOwner = PartyRelations.owner(victim);
        ServerPlayer attackerOwner = PartyRelations.owner(causeE);
        // Both sides are checked: a yielding player's attacks are cancelled as well as attacks on
        // them.
        if ((victimOwner != null && yielding(victimOwner.m_20148_())) || (attackerOwner != null && yielding(attackerOwner.m_20148_())))
        { e.setCanceled(true); return; }

        // Record who last hurt a player. Store ids, not references, since these maps
        // outlive the attack.
        if (victim instanceof ServerPlayer pp && attackerOwner != null)
        { LAST_RIVAL.put(pp.m_20148_(), attackerOwner.m_20148_()); LAST_RIVAL_AT.put(pp.m_20148_(), now()); }
    }

    /**
     * Intercept a hit that would kill a player when a rival is behind it, and take it
     * as a yield instead.
     *
     * <p>LOWEST, so the amount has already been adjusted by other handlers.</p>
     */
    @SubscribeEvent(priority = EventPriority.LOWEST)
    public static void lethal(LivingDamageEvent e)
    {
        if (!(e.getEntity() instanceof ServerPlayer victim)) return;
        if (e.getAmount() <= 0) return;
        // The blow counts as lethal when it meets or exceeds health plus the second pool added
        // here, so a 20-point hit on a player with 18 and 2 is intercepted, while 19.9 is let
        // through.
        if (e.getAmount() < victim.m_21223_() + victim.m_6103_()) return;
        ServerPlayer victor = rivalFor(victim,
            e.getSource().m_7639_() != null ? e.getSource().m_7639_() : e.getSource().m_7640_());
        if (victor == null) return;
        // Do not let the blow land at all.
        e.setAmount(0);
        e.setCanceled(true);
        // The victor is the rival's owning player, not necessarily the entity that dealt the blow,
        // so a rival's summon or projectile is credited to its owner.
        spare(victim, victor);
    }

    /** Backstop for deaths that do not go through the damage event. */
    @SubscribeEvent(priority = EventPriority.HIGHEST)
    public static void death(LivingDeathEvent e)
    {
        if (!(e.getEntity() instanceof ServerPlayer victim)) return;
        ServerPlayer victor = rivalFor(victim,
            e.getSource().m_7639_() != null ? e.getSource().m_7639_() : e.getSource().m_7640_());
        if (victor == null) return;
        e.setCanceled(true);
        spare(victim, victor);
    }

    /** The rival responsible for a lethal event, or null if this death stands. */
    private static ServerPlayer rivalFor(ServerPlayer victim, Entity source)
    {
        var server = Parties.server();
        if (server == null) return null;
        // The source, when it points straight at a rival.
        if (source != null && PartyRelations.relation(source, victim) == PartyRelations.Relation.RIVAL)
            return PartyRelations.owner(source);

        // Otherwise, a rival who hurt the victim recently.
        UUID recent = LAST_RIVAL.get(victim.m_20148_());
        Long at = LAST_RIVAL_AT.get(victim.m_20148_());
        // The record is honoured for RECENT ticks after the last rival hit; at 100 ticks, a hit on
        // tick 1000 still counts on tick 1100 but not on tick 1101.
        if (recent == null || at == null || now() - at > RECENT) return null;
        // Only if the two are still rivals.
        if (PartyRelations.between(victim.m_20148_(), recent) != PartyRelations.Relation.RIVAL) return null;
        // If there was a source and it belongs to someone else, the death stands.
        if (source != null)
        {
            ServerPlayer src = PartyRelations.owner(source);
            // A source with no owner, or an owner other than the recorded rival, means the death
            // came from something else and is allowed to stand.
            if (src == null || !src.m_20148_().equals(recent)) return null;
        }
        // Returns null if the recorded rival is no longer online, so the death then stands.
        return server.m_6846_().m_11259_(recent);
    }

    /**
     * Mobs never take an ally as target, and rivals may not target a player whose
     * owner is yielding.
     */
    @SubscribeEvent(priority = EventPriority.HIGHEST)
    public static void target(LivingChangeTargetEvent e)
    {
        LivingEntity mob = e.getEntity();
        LivingEntity want = e.getNewTarget();
        // Clearing a target is always allowed.
        if (want == null) return;
        if (mob.m_9236_().m_5776_()) return;

        // Cancelling stops a mob from turning on an ally at all, while a target already held is
        // handled elsewhere.
        if (PartyRelations.allied(mob, want))
        {
            e.setCanceled(true);
            return;
        }

        // A sorcerer who has yielded is not a valid target for rivals.
        ServerPlayer owner = PartyRelations.owner(want);
        // Non-rival mobs may still target a yielding player; only rivals are held off.
        if (owner != null && yielding(owner.m_20148_()) && PartyRelations.rivals(mob, want))
            e.setCanceled(true);
    }

    // ---------- the clock ----------

    @SubscribeEvent
    public static void tick(TickEvent.ServerTickEvent e)
    {
        if (e.phase != TickEvent.Phase.END) return;
        var server = Parties.server();
        if (server == null) return;
        long now = now();

        // Drop expired requests and refresh both sides.
        REQUESTS.entrySet().removeIf(en ->
        {
            // A request still holds on its expiry tick and is dropped on the tick after.
            if (en.getValue().expires() >= now) return false;
            PartySync.dirty(en.getKey());
            PartySync.dirty(en.getValue().from());
            return true;
        });
        YIELDING.values().removeIf(until -> until <= now);

        // The list is copied because end() removes duels from DUELS while this loop runs.
        for (Duel d : List.copyOf(DUELS))
        {
            ServerPlayer a = server.m_6846_().m_11259_(d.a);
            ServerPlayer b = server.m_6846_().m_11259_(d.b);
            if (a == null || b == null)
            {
                // You cannot leave a duel by leaving the game. The one still here wins.
                end(d, a != null ? d.a : (b != null ? d.b : null), "disconnect");
                continue;
            }
            // The limit counts from the start of the duel proper, not the start of the countdown.
            if (now - d.begins > DUEL_LIMIT) { end(d, null, "time"); continue; }

            // Apart means different dimensions or more than 160 blocks.
            boolean apart = a.m_9236_() != b.m_9236_() || a.m_20280_(b) > 25600.0;
            if (!apart)
            {
                // Back together: reset the separation clock.
                d.separatedSince = -1;
                continue;
            }
            // Separated: warn once, then end the duel after 200 ticks.
            if (d.separatedSince < 0)
            {
                d.separatedSince = now;
                Parties.tell(a, "Return to your duel within 10 seconds or it ends.");
                Parties.tell(b, "Return to your duel within 10 seconds or it ends.");
            }
            else if (now - d.separatedSince > 200)
            {
                end(d, null, "separated");
            }
        }
    }

    private PartyCombat() {}
}
