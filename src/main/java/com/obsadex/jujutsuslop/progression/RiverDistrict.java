/*
 * Builds a separate river-district instance for a player from a JSON manifest, then places its
 * structure pieces a few at a time on server ticks while a boss bar shows progress. prepare reads
 * the manifest's piece list and spawn point and queues a Preparation under the player's UUID in
 * the shared PREPARING map. Each server tick then spends at most about 8 ms across all queued
 * players, placing up to two pieces per player. When the last piece is placed, the entry is
 * dropped and MissionInstances.completeDistrict moves the player in. Cancellation, failure and
 * server stop all hide the boss bar.
 */
package com.obsadex.jujutsuslop.progression;

import com.google.gson.JsonArray;
import com.google.gson.JsonElement;
import com.google.gson.JsonObject;
import com.google.gson.JsonParser;
import com.mojang.brigadier.context.CommandContext;
import com.mojang.brigadier.exceptions.CommandSyntaxException;
import com.mojang.logging.LogUtils;

import java.io.BufferedReader;
import java.io.IOException;
import java.util.ArrayList;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.UUID;

import net.minecraft.commands.CommandSourceStack;
import net.minecraft.core.BlockPos;
import net.minecraft.network.chat.Component;
import net.minecraft.resources.RegistryOps;
import net.minecraft.resources.ResourceLocation;
import net.minecraft.server.MinecraftServer;
import net.minecraft.server.level.ServerBossEvent;
import net.minecraft.server.level.ServerLevel;
import net.minecraft.server.level.ServerPlayer;
import net.minecraft.world.BossEvent;
import net.minecraft.world.level.dimension.LevelStem;
import net.minecraft.world.level.levelgen.structure.templatesystem.StructurePlaceSettings;
import net.minecraft.world.level.levelgen.structure.templatesystem.StructureTemplate;
import net.minecraftforge.event.RegisterCommandsEvent;
import net.minecraftforge.event.TickEvent;
import net.minecraftforge.event.server.ServerStoppedEvent;
import net.minecraftforge.eventbus.api.SubscribeEvent;
import net.minecraftforge.fml.common.Mod;

import org.slf4j.Logger;

@Mod.EventBusSubscriber(modid = "jujutsuslop")
public final class RiverDistrict {
    /**
     * One structure template to place, with the block position used as its placement origin.
     */
    private record Piece(ResourceLocation id, BlockPos pos) {}

    /**
     * Progress of one player's district build; index is the next piece to place and only the tick
     * handler advances it.
     */
    private static final class Preparation {
        final ServerPlayer player;
        final ServerLevel level;
        final List<Piece> pieces;
        final BlockPos spawn;
        final ServerBossEvent bar = new ServerBossEvent(Component.m_237113_("Preparing River Capital"), BossEvent.BossBarColor.BLUE, BossEvent.BossBarOverlay.PROGRESS);
        int index;
        /**
         * The player is added to the bar here, so each later exit path hides the bar.
         */
        Preparation(ServerPlayer p, ServerLevel l, List<Piece> s, BlockPos at) { player = p; level = l; pieces = s; spawn = at; bar.m_6543_(p); }
    }

    /**
     * Keyed by player UUID; insertion order decides which players the tick serves first when the
     * time budget runs short.
     */
    private static final Map<UUID, Preparation> PREPARING = new LinkedHashMap<>();

    /**
     * The visit state is the boolean "districtVisit" in the player's RankProgression data.
     */
    public static boolean visiting(ServerPlayer p) { return RankProgression.data(p).m_128471_("districtVisit"); }
    @SubscribeEvent public static void commands(RegisterCommandsEvent e) {}

    private RiverDistrict() {}

    public static JsonObject manifest(MinecraftServer server) throws IOException { return read(server, "river_district"); }

    /**
     * Loads jujutsuslop:mission_maps/<name>.json from the server's resources.
     */
    private static JsonObject read(MinecraftServer server, String name) throws IOException {
        // A missing resource becomes an IOException, so callers handle it with their other load
        // failures.
        var r = server.m_177941_().m_213713_(new ResourceLocation("jujutsuslop", "mission_maps/" + name + ".json")).orElseThrow(() -> new IOException("Missing district resource: " + name));
        // The reader is closed by try-with-resources, and a top-level value that is not a JSON
        // object makes getAsJsonObject throw.
        try (BufferedReader reader = r.m_215508_()) { return JsonParser.parseReader(reader).getAsJsonObject(); }
    }

    static LevelStem template(MinecraftServer server, RegistryOps<JsonElement> ops) throws IOException {
        // Decodes the dimension JSON through the LevelStem codec using the caller's registry ops;
        // a decode error is logged and then thrown.
        return LevelStem.f_63970_.parse(ops, read(server, "river_district_dimension")).getOrThrow(false, LOG::error);
    }

    /**
     * Expects an array of at least three integers in x, y, z order, as the manifest's "spawn"
     * entry.
     */
    private static BlockPos position(JsonArray a) { return new BlockPos(a.get(0).getAsInt(), a.get(1).getAsInt(), a.get(2).getAsInt()); }

    static void prepare(ServerPlayer p, ServerLevel level) throws IOException {
        JsonObject json = manifest(p.f_8924_);
        ArrayList<Piece> pieces = new ArrayList<>();
        for (JsonElement e : json.getAsJsonArray("pieces")) {
            JsonObject o = e.getAsJsonObject();
            // Pieces give their origin as separate "x", "y", "z" fields, unlike the spawn array.
            pieces.add(new Piece(new ResourceLocation(o.get("template").getAsString()), new BlockPos(o.get("x").getAsInt(), o.get("y").getAsInt(), o.get("z").getAsInt())));
        }
        // Rejected before anything is queued, so an empty or oversized manifest never creates a
        // boss bar.
        if (pieces.isEmpty() || pieces.size() > 1024) throw new IOException("Invalid district piece count");
        PREPARING.put(p.m_20148_(), new Preparation(p, level, pieces, position(json.getAsJsonArray("spawn"))));
        p.m_5661_(Component.m_237113_("Preparing River Capital in a separate instance. You can keep moving here; /jslopdistrict return cancels preparation."), false);
    }

    /**
     * Does nothing when the player has no queued preparation.
     */
    public static void cancelPreparation(ServerPlayer p) { Preparation work = PREPARING.remove(p.m_20148_()); if (work != null) work.bar.m_7706_(); }

    @SubscribeEvent public static void tick(TickEvent.ServerTickEvent e) {
        if (e.phase != TickEvent.Phase.END) return;
        // 8,000,000 ns is an 8 ms budget shared by every queued preparation in this tick.
        long until = System.nanoTime() + 8_000_000L;
        // Iterates a copy because completed entries are removed from PREPARING inside the loop.
        for (Preparation work : List.copyOf(PREPARING.values())) {
            // Once the budget is spent, the remaining players wait for the next tick.
            if (System.nanoTime() > until) break;
            ServerPlayer p = work.player;
            // If the visit flag is gone or either player check fails, the player goes through
            // MissionInstances.leave and is skipped.
            if (!visiting(p) || !p.m_6084_() || p.m_9232_()) { MissionInstances.leave(p); continue; }
            try {
                int count = 0;
                // A do-while places at least one piece even when the budget ran out during this
                // player's turn, so each served player advances. With 10 pieces that means at
                // least 5 ticks.
                do {
                    Piece piece = work.pieces.get(work.index);
                    // Shifting right by 4 turns block coordinates into chunk coordinates, so the
                    // piece's chunk is loaded before placement; x = -1 gives chunk -1.
                    work.level.m_6325_(piece.pos.m_123341_() >> 4, piece.pos.m_123343_() >> 4);
                    StructureTemplate template = work.level.m_215082_().m_230407_(piece.id).orElseThrow(() -> new IOException("Missing " + piece.id));
                    if (!template.m_230328_(work.level, piece.pos, piece.pos, new StructurePlaceSettings().m_74392_(true).m_74402_(true), work.level.f_46441_, 2))
                        throw new IOException("Could not place " + piece.id);
                    work.index++;
                    count++;
                } while (work.index < work.pieces.size() && count < 2 && System.nanoTime() < until);
                // Progress fraction: 3 of 8 pieces gives 0.375.
                work.bar.m_142711_((float) work.index / work.pieces.size());
                // Integer percentage: 100 * 3 / 8 = 37.
                work.bar.m_6456_(Component.m_237113_("River Capital / Preparing district / " + (100 * work.index / work.pieces.size()) + "%"));
                if (work.index == work.pieces.size()) {
                    // Removed and hidden before completeDistrict, so a failed arrival does not
                    // leave a finished entry queued.
                    PREPARING.remove(p.m_20148_()); work.bar.m_7706_();
                    if (!MissionInstances.completeDistrict(p, work.level, work.spawn)) throw new IOException("District arrival point is not safe");
                    p.m_5661_(Component.m_237113_("River Capital — Southbank District. Explore the market, cross the canal, and visit the temple and estate. /jslopdistrict return brings you home. /jslopdistrict tour lists landmarks."), false);
                }
            } catch (Exception ex) { LOG.error("District preparation failed", ex); MissionInstances.leave(p); p.m_5661_(Component.m_237113_("District preparation failed; your return address has been preserved. See the server log."), false); }
        }
    }

    private static final Logger LOG = LogUtils.getLogger();
    /**
     * PREPARING is static and outlives a server run, so it is emptied when the server stops.
     */
    @SubscribeEvent public static void stop(ServerStoppedEvent e) { for (Preparation work : PREPARING.values()) work.bar.m_7706_(); PREPARING.clear(); }

    private static int teleportVisitor(boolean flying, int[] at, CommandContext<CommandSourceStack> c) throws CommandSyntaxException {
        ServerPlayer p = c.getSource().m_81375_();
        // Works only for a visiting player whose district is finished and who is standing in a
        // mission instance dimension.
        if (!visiting(p) || PREPARING.containsKey(p.m_20148_()) || !MissionInstances.isInstance(p.m_9236_().m_46472_())) return 0;
        if (flying && !(p.m_7500_() || p.m_5833_())) { c.getSource().m_81352_(Component.m_237113_("Skyline viewing requires Creative or Spectator mode.")); return 0; }
        if (flying) { p.m_150110_().f_35935_ = true; p.m_6885_(); }
        // Teleports to the block centre facing yaw 180, with pitch 35 for the skyline view, then
        // resets fall distance.
        p.m_8999_(p.m_284548_(), at[0] + 0.5, at[1], at[2] + 0.5, 180, flying ? 35 : 0); p.f_19789_ = 0; return 1;
    }

    /**
     * Requires permission level 2.
     */
    private static boolean opPermissionForTour(CommandSourceStack s) { return s.m_6761_(2); }
    private static int tourList(CommandContext<CommandSourceStack> c) throws CommandSyntaxException { c.getSource().m_288197_(() -> Component.m_237113_("District landmarks: gate, market, bridge, temple, estate, inn, heartwood, festival, skyline. Use /jslopdistrict tour <landmark>."), false); return 1; }

    /**
     * Refuses players who are not visiting; otherwise MissionInstances.leave does the return.
     */
    private static int leaveCommand(CommandContext<CommandSourceStack> c) throws CommandSyntaxException { ServerPlayer p = c.getSource().m_81375_(); if (!visiting(p)) { c.getSource().m_81352_(Component.m_237113_("You are not visiting the district.")); return 0; } MissionInstances.leave(p); return 1; }
    /**
     * Checks the progression gamerule, then that the player is not in a rank trial, holds no
     * return point, is outside instance dimensions and passes the final player check. If
     * enterDistrict fails, leave is called to undo partial state before reporting.
     */
    private static int enterCommand(CommandContext<CommandSourceStack> c) throws CommandSyntaxException { ServerPlayer p=c.getSource().m_81375_(); if(!PlayerProgression.enabled(p)){c.getSource().m_81352_(Component.m_237113_("Enable the overhauled progression gamerule before visiting the district.")); return 0;} if(RankProgression.active(p)||MissionInstances.hasReturn(p)||MissionInstances.isInstance(p.m_9236_().m_46472_())||!p.m_6084_()){c.getSource().m_81352_(Component.m_237113_("Finish or return from your current instance first.")); return 0;} if(!MissionInstances.enterDistrict(p)){MissionInstances.leave(p);c.getSource().m_81352_(Component.m_237113_("Could not prepare the district.")); return 0;} return 1; }
    private static boolean opPermissionForEnter(CommandSourceStack s){return s.m_6761_(2);}
}
