/*
 * Client-side mirror of party, invite, duel and yield state sent by the server. The static block
 * hands accept to PartyNet as the state receiver, and each accept call replaces party, invites,
 * duel and yield together from one compound tag. Screens and HUD overlays read that state through
 * the static accessors. Rendering drives step every frame to ease the health and cursed-energy
 * meters kept in SMOOTH, while client ticks count yieldTicks down and handle the open-menu key.
 * Logging out clears all of it.
 */
package com.obsadex.jujutsuslop.client.party;

import com.mojang.blaze3d.platform.InputConstants;
import com.obsadex.jujutsuslop.gui.PartyScreen;
import com.obsadex.jujutsuslop.party.PartyNet;
import com.obsadex.jujutsuslop.technique.TechniqueCatalogue;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.UUID;

import net.minecraft.client.KeyMapping;
import net.minecraft.client.Minecraft;
import net.minecraft.client.multiplayer.PlayerInfo;
import net.minecraft.client.player.LocalPlayer;
import net.minecraft.client.resources.DefaultPlayerSkin;
import net.minecraft.nbt.CompoundTag;
import net.minecraft.nbt.Tag;
import net.minecraft.network.chat.Component;
import net.minecraft.resources.ResourceLocation;
import net.minecraftforge.api.distmarker.Dist;
import net.minecraftforge.client.event.ClientPlayerNetworkEvent;
import net.minecraftforge.client.event.MovementInputUpdateEvent;
import net.minecraftforge.client.event.RegisterGuiOverlaysEvent;
import net.minecraftforge.client.event.RegisterKeyMappingsEvent;
import net.minecraftforge.client.event.RenderNameTagEvent;
import net.minecraftforge.client.settings.KeyConflictContext;
import net.minecraftforge.event.TickEvent;
import net.minecraftforge.eventbus.api.SubscribeEvent;
import net.minecraftforge.fml.common.Mod;
import org.lwjgl.glfw.GLFW;

@Mod.EventBusSubscriber(modid = "jujutsuslop", value = Dist.CLIENT)
public final class PartyClient {

    /** Opens the party screen. Defaults to O. */
    public static final KeyMapping OPEN = new KeyMapping(
            "key.jujutsuslop.open_party_menu", KeyConflictContext.IN_GAME,
            InputConstants.Type.KEYSYM, GLFW.GLFW_KEY_O, "key.categories.jujutsuslop.menus");

    /** A party member as the client sees it. */
    public record Member(UUID id, String name, boolean online, float hp, float max,
                         float abs, double ce, double ceMax, boolean hr, int tech,
                         String dim, double x, double y, double z, boolean dead,
                         boolean yielding, boolean pvp, boolean duel, boolean mission,
                         String rank, String operation, int perms, int ping) {
        /**
         * Fraction of health clamped to 0..1, and 0 when max is not positive; for example hp 25
         * with max 20 gives 1, and hp 5 with max 20 gives 0.25.
         */
        public double hpFrac() { return max <= 0 ? 0 : Math.max(0, Math.min(1, hp / max)); }
        public double ceFrac() { return ceMax <= 0 ? 0 : Math.max(0, Math.min(1, ce / ceMax)); }
    }

    /** A posting on the party's mission board. */
    public record Posting(int id, int mission, UUID poster, int countdown,
                          List<UUID> members, Set<UUID> ready, String block) {}

    /**
     * Snapshot of the player's party as last received: member list plus mission board postings.
     */
    public record Party(UUID id, String name, int crest, UUID leader, long age,
                        List<Member> members, List<Posting> board) {
        /**
         * Linear scan by UUID; returns null when the UUID is not a member.
         */
        public Member member(UUID uuid) {
            for (Member m : members) if (m.id().equals(uuid)) return m;
            return null;
        }
        public int online() {
            int n = 0;
            for (Member m : members) if (m.online()) n++;
            return n;
        }
    }

    /** A pending party invite. */
    public record Invite(UUID party, String from, String name, int crest, int size, int ticks) {}

    /** Our current duel or pending challenge. It is active once {@code opponent}
        is set. */
    public record Duel(UUID from, String fromName, int fromTicks,
                       UUID to, UUID opponent, String opponentName,
                       int countdown, long elapsed) {
        /**
         * A pending challenge has only from/to filled; the duel counts as started when the server
         * sends an opponent.
         */
        public boolean active() { return opponent != null; }
    }

    /**
     * Null whenever the last state tag carried no "party" compound; inParty, leader and myPerms
     * all key off this.
     */
    private static Party party;
    private static List<Invite> invites = List.of();
    private static Duel duel;

    /** Ticks left on my own yield; movement input is blocked until it runs out. */
    private static int yieldTicks;

    // Smoothed meter state per member
    private static final Map<UUID, double[]> SMOOTH = new HashMap<>();
    /** System.nanoTime() of the last state packet. */
    private static long stateTime;
    /**
     * Nano timestamp of the previous render frame; 0 means no frame yet, so the first step gets dt
     * 0.
     */
    private static long lastFrame;

    static {
        // Class initialization wires the network callbacks; until it runs, PartyNet has no client
        // receiver.
        PartyNet.clientState = PartyClient::accept;
        PartyNet.clientEvent = PartyCinematics::event;
    }

    public static Party party() { return party; }
    public static List<Invite> invites() { return invites; }
    public static Duel duel() { return duel; }

    /**
     * Set from each state packet and also counted down locally per client tick, so it can expire
     * between packets.
     */
    public static boolean yielding() { return yieldTicks > 0; }
    public static int yieldTicks() { return yieldTicks; }

    public static boolean inParty() { return party != null; }

    /**
     * Null when no local player exists, such as on the title screen.
     */
    public static UUID self() {
        LocalPlayer p = Minecraft.m_91087_().f_91074_;
        return p == null ? null : p.m_20148_();
    }

    public static boolean leader() {
        // With no local player self() is null, so equals returns false instead of throwing.
        return party != null && party.leader().equals(self());
    }

    /**
     * 0 when not in a party or when the local player is absent from the member list.
     */
    public static int myPerms() {
        Member m = party == null ? null : party.member(self());
        return m == null ? 0 : m.perms();
    }

    /**
     * Returns a fresh array, so callers cannot disturb the stored state; the last two slots turn
     * stored timestamps into elapsed seconds via now(). Both timestamps start at -9 until step
     * sees a change.
     */
    public static double[] smooth(Member m) {
        double[] s = SMOOTH.computeIfAbsent(m.id(), k -> new double[] {
                m.hpFrac(), m.hpFrac(), m.ceFrac(), -9, -9, m.hpFrac() });
        // [0]hp, [1]trailing hp, [2]ce, [3]seconds since last drop, [4]seconds since last regain
        return new double[] { s[0], s[1], s[2], now() - s[3], now() - s[4] };
    }

    /**
     * Monotonic clock in seconds, shared by step and smooth so the timestamps and elapsed times
     * agree.
     */
    public static double now() { return System.nanoTime() / 1e9; }

    /** Per-frame easing of the meters: the hp bar follows its target quickly,
        the trailing bar catches up only a short while after a drop. */
    static void step(double dt) {
        // Without a party there is nothing to ease; accept has already cleared SMOOTH in that
        // case.
        if (party == null) return;
        for (Member m : party.members()) {
            double[] s = SMOOTH.computeIfAbsent(m.id(),
                    k -> new double[] { m.hpFrac(), m.hpFrac(), m.ceFrac(), -9, -9, m.hpFrac() });
            // Offline members drain toward an empty bar rather than keeping their last health.
            double hp = m.online() ? m.hpFrac() : 0;
            // Slot 5 holds the previous target; a change of more than 0.004 stamps a drop or
            // regain time, so tiny float jitter does not restart the trailing delay.
            if (hp < s[5] - 0.004) s[3] = now();
            if (hp > s[5] + 0.004) s[4] = now();
            s[5] = hp;
            // Frame-rate independent easing: at 60 fps dt is about 0.0167, so 1 - exp(-0.233) ≈
            // 0.21 of the gap closes per frame.
            s[0] += (hp - s[0]) * (1 - Math.exp(-dt * 14));
            if (s[1] < s[0]) s[1] = s[0];                // grey never trails under red
            else if (now() - s[3] > 0.45)                // ...grey drains toward red after a beat
                s[1] += (s[0] - s[1]) * (1 - Math.exp(-dt * 3.2));
            // Energy eases at rate 8, slower than health at 14, and has no trailing bar.
            s[2] += (m.ceFrac() - s[2]) * (1 - Math.exp(-dt * 8));
        }
    }

    // === packet receivers =====================================================

    static void accept(CompoundTag tag) {
        // Receive time of this packet, in System.nanoTime units.
        stateTime = System.nanoTime();
        // NBT getters return empty defaults for missing keys, so absent fields become 0, "" or
        // false instead of failing.
        party = tag.m_128441_("party") ? readParty(tag.m_128469_("party")) : null;

        ArrayList<Invite> list = new ArrayList<>();
        // List type 10 is the NBT compound tag id; entries of any other type are not returned.
        for (Tag t : tag.m_128437_("invites", 10)) {
            CompoundTag i = (CompoundTag) t;
            list.add(new Invite(i.m_128342_("party"), i.m_128461_("from"), i.m_128461_("name"),
                    i.m_128451_("crest"), i.m_128451_("size"), i.m_128451_("ticks")));
        }
        // Invites are replaced wholesale; an empty list means none are pending.
        invites = list;

        if (tag.m_128441_("duel")) {
            CompoundTag d = tag.m_128469_("duel");
            // UUIDs are read only when present, because Duel.active depends on opponent being null
            // for a mere challenge.
            duel = new Duel(d.m_128403_("from") ? d.m_128342_("from") : null,
                    d.m_128461_("fromName"), d.m_128451_("fromTicks"),
                    d.m_128403_("to") ? d.m_128342_("to") : null,
                    d.m_128403_("opponent") ? d.m_128342_("opponent") : null,
                    d.m_128461_("opponentName"), d.m_128451_("countdown"), d.m_128454_("elapsed"));
        } else duel = null;

        yieldTicks = tag.m_128451_("yield");

        // Drops smoothing state for members who left, so a rejoining member restarts from their
        // current values.
        if (party == null) SMOOTH.clear();
        else SMOOTH.keySet().retainAll(party.members().stream().map(Member::id).toList());
    }

    private static Party readParty(CompoundTag t) {
        ArrayList<Member> members = new ArrayList<>();
        for (Tag e : t.m_128437_("members", 10)) {
            CompoundTag m = (CompoundTag) e;
            // Field order must match the Member record components; "tech" defaults to 0 (No
            // Technique) when absent.
            members.add(new Member(m.m_128342_("id"), m.m_128461_("name"), m.m_128471_("online"),
                    m.m_128457_("hp"), m.m_128457_("max"), m.m_128457_("abs"),
                    m.m_128459_("ce"), m.m_128459_("ceMax"), m.m_128471_("hr"),
                    m.m_128441_("tech") ? m.m_128451_("tech") : 0, m.m_128461_("dim"),
                    m.m_128459_("x"), m.m_128459_("y"), m.m_128459_("z"),
                    m.m_128471_("dead"), m.m_128471_("yield"), m.m_128471_("pvp"), m.m_128471_("duel"), m.m_128471_("mission"),
                    m.m_128461_("rank"), m.m_128461_("operation"), m.m_128451_("perms"), m.m_128451_("ping")));
        }
        ArrayList<Posting> board = new ArrayList<>();
        for (Tag e : t.m_128437_("board", 10)) {
            CompoundTag b = (CompoundTag) e;
            ArrayList<UUID> ids = new ArrayList<>();
            java.util.HashSet<UUID> ready = new java.util.HashSet<>();
            // List type 8 is the NBT string tag id; each string is parsed as a UUID, and a
            // malformed one makes UUID.fromString throw out of accept.
            for (Tag s : b.m_128437_("members", 8)) ids.add(UUID.fromString(s.m_7916_()));
            for (Tag s : b.m_128437_("ready", 8)) ready.add(UUID.fromString(s.m_7916_()));
            board.add(new Posting(b.m_128451_("id"), b.m_128451_("mission"), b.m_128342_("poster"),
                    b.m_128451_("countdown"), ids, ready, b.m_128461_("block")));
        }
        return new Party(t.m_128342_("id"), t.m_128461_("name"), t.m_128451_("crest"),
                t.m_128342_("leader"), t.m_128454_("age"), members, board);
    }

    /** Applies a state tag locally, as if it had come from the server. */
    public static void preview(CompoundTag tag) {
        // Runs the full receive path, including SMOOTH pruning and yield reset.
        accept(tag);
    }

    public static ResourceLocation skin(UUID id) {
        Minecraft mc = Minecraft.m_91087_();
        // Uses the tab-list entry when the server lists the player; otherwise the UUID picks a
        // default skin.
        PlayerInfo info = mc.m_91403_() == null ? null : mc.m_91403_().m_104949_(id);
        return info != null ? info.m_105337_() : DefaultPlayerSkin.m_118627_(id);
    }

    public static String techniqueName(int tech) {
        // -1 and 0 are fixed codes; other values are looked up in the catalogue, with a generic
        // label when none matches.
        if (tech == -1) return "Heavenly Restriction";
        if (tech == 0) return "No Technique";
        for (TechniqueCatalogue.Entry e : TechniqueCatalogue.ALL) if (e.technique() == tech) return e.name();
        return "Innate Technique";
    }

    /** Bearing from me to them relative to where I face, in radians; 0 is dead
        ahead. */
    public static double bearing(Member m) {
        LocalPlayer p = Minecraft.m_91087_().f_91074_;
        if (p == null) return 0;
        // Only the horizontal offset matters; height is ignored for the bearing.
        double dx = m.x() - p.m_20185_(), dz = m.z() - p.m_20189_();
        double world = Math.atan2(-dx, dz);                 // 0 = south, same as yaw
        double view = Math.toRadians(p.m_146908_());
        // atan2 of sin and cos wraps the difference into -π..π; facing yaw 0 (south) with a member
        // 10 blocks south gives 0, and one 10 blocks east gives -π/2.
        return Math.atan2(Math.sin(world - view), Math.cos(world - view));
    }

    public static double distance(Member m) {
        LocalPlayer p = Minecraft.m_91087_().f_91074_;
        // Straight-line distance in blocks including height; 0 when there is no local player.
        return p == null ? 0 : Math.sqrt(p.m_20275_(m.x(), m.y(), m.z()));
    }

    public static boolean sameWorld(Member m) {
        Minecraft mc = Minecraft.m_91087_();
        // Compares the current level's dimension id string with the member's dim, and offline
        // members never match.
        return mc.f_91073_ != null && m.online()
                && mc.f_91073_.m_46472_().m_135782_().toString().equals(m.dim());
    }

    // === plumbing ==============================================================

    public static void init() {}

    /**
     * Calling the empty init from key registration forces this class to initialize, which runs the
     * static block that wires PartyNet.
     */
    @SubscribeEvent
    public static void tick(TickEvent.ClientTickEvent e) {
        if (e.phase != TickEvent.Phase.END) return;
        Minecraft mc = Minecraft.m_91087_();
        // Decremented before the player check so yield still runs out while no player exists.
        if (yieldTicks > 0) yieldTicks--;
        if (mc.f_91074_ == null) return;

        // Drains every queued press of the key; the screen opens only when no other screen is
        // showing.
        while (OPEN.m_90859_())
            if (mc.f_91080_ == null) mc.m_91152_(new PartyScreen());
    }

    /** Advances the meter smoothing once per rendered frame. */
    @SubscribeEvent
    public static void frame(TickEvent.RenderTickEvent e) {
        // Runs once per frame at frame start, so the meters are eased before the HUD draws.
        if (e.phase != TickEvent.Phase.START) return;
        long n = System.nanoTime();
        // dt is capped at 0.1 s so a long pause or hitch cannot jump the meters in one step.
        double dt = lastFrame == 0 ? 0 : Math.min(0.1, (n - lastFrame) / 1e9);
        lastFrame = n;
        step(dt);
    }

    /** Prefixes a tinted diamond to the name tags of party members and of the
        player we are currently dueling. */
    @SubscribeEvent
    public static void nameTag(RenderNameTagEvent e) {
        // Only other players get a mark; the local player's own tag is left alone.
        if (!(e.getEntity() instanceof net.minecraft.world.entity.player.Player other)
                || other == Minecraft.m_91087_().f_91074_) return;
        String mark = null;
        int color = 0;
        // The duel opponent takes priority over party membership, so an opponent who is also a
        // member gets the duel tint.
        if (duel != null && other.m_20148_().equals(duel.opponent())) {
            mark = "◆";
            color = 16734810;
        } else if (party != null) {
            Member m = party.member(other.m_20148_());
            Member me = party.member(self());
            if (m != null) {
                // both sides have PvP on: mark them as rivals
                boolean rival = m.pvp() && me != null && me.pvp();
                mark = "◆";
                // Rival tint only when both this member and the local player have PvP on; if the
                // local player is missing from the party, it falls back to the ordinary member
                // tint.
                color = rival ? 10771711 : 14428730;
            }
        }
        if (mark == null) return;
        int c = color;
        // Builds a new component: the tinted mark and a space, followed by a copy of the original
        // tag text.
        e.setContent(Component.m_237113_(mark + " ")
                .m_130938_(s -> s.m_178520_(c))
                .m_7220_(e.getContent().m_6881_()));
    }

    /** Blocks all movement input while yielding. */
    @SubscribeEvent
    public static void movement(MovementInputUpdateEvent e) {
        // Runs each movement input update, so the block holds for exactly as long as yieldTicks
        // stays positive.
        if (yieldTicks <= 0) return;
        net.minecraft.client.player.Input in = e.getInput();
        // Zeroes both movement impulses as well as the key flags, since the impulses alone already
        // move the player.
        in.f_108567_ = 0;
        in.f_108566_ = 0;
        in.f_108572_ = false;
        in.f_108571_ = false;
        in.f_108570_ = false;
        in.f_108569_ = false;
        in.f_108568_ = false;
    }

    @SubscribeEvent
    public static void logout(ClientPlayerNetworkEvent.LoggingOut e) {
        // Resets every field accept writes, plus the meter history and cinematics, so nothing
        // carries over to the next server.
        party = null;
        invites = List.of();
        duel = null;
        yieldTicks = 0;
        SMOOTH.clear();
        PartyCinematics.clear();
    }

    /**
     * Registered on the mod bus, where key mapping and overlay registration events are posted,
     * unlike the game-bus handlers above.
     */
    @Mod.EventBusSubscriber(modid = "jujutsuslop", value = Dist.CLIENT, bus = Mod.EventBusSubscriber.Bus.MOD)
    public static final class Registration {
        @SubscribeEvent
        public static void keys(RegisterKeyMappingsEvent e) {
            e.register(OPEN);
            init();
        }

        @SubscribeEvent
        public static void overlays(RegisterGuiOverlaysEvent e) {
            // Both overlays are registered above all others; the HUD gets the partial tick and the
            // cinematics get the screen size.
            e.registerAboveAll("party_hud", (gui, g, partial, w, h) -> PartyHud.render(g, partial));
            e.registerAboveAll("party_cinematics", (gui, g, partial, w, h) -> PartyCinematics.renderHud(g, w, h));
        }
    }

    private PartyClient() {}
}
