/*
 * Records, per caster UUID, the packed positions of blocks placed while a cast is open. It then
 * turns them into one PacketPerfection and sends it to each player in the caster's level. The
 * calls must come in order: begin(caster), then placed for each block, then end(). The casting
 * field ties these together, so placed records nothing outside that window. ATTACHED remembers
 * which casters already had a scene sent; suppresses reads it, and begin clears it for a new cast.
 * All of this state is static and shared across every level.
 */
package com.obsadex.jujutsuslop.mahito;

import com.obsadex.jujutsuslop.JslopGamerules;
import com.obsadex.jujutsuslop.network.ModNetwork;
import com.obsadex.jujutsuslop.network.PacketPerfection;

import it.unimi.dsi.fastutil.longs.LongArrayList;

import java.util.HashMap;
import java.util.HashSet;
import java.util.Map;
import java.util.Set;
import java.util.UUID;

import net.minecraft.core.BlockPos;
import net.minecraft.server.level.ServerLevel;
import net.minecraft.server.level.ServerPlayer;
import net.minecraft.world.entity.Entity;
import net.minecraft.world.level.LevelAccessor;
import net.minecraft.world.level.block.Block;
import net.minecraftforge.network.PacketDistributor;

/**
 * Server side of Mahito's Self-Embodiment of Perfection scene: records the blocks JJC's domain
 * procedure places for a caster, and, while the Mahito domain visual is enabled, sends the scene
 * to the players of the caster's dimension when the hands form.
 */
public final class PerfectionDomain {
    /**
     * Cap per caster. Once a list holds 65536 positions, further placements are dropped without
     * notice.
     */
    private static final int MAX_BLOCKS = 65536;
    private static final Map<UUID, LongArrayList> BLOCKS = new HashMap<>();
    private static final Set<UUID> ATTACHED = new HashSet<>();
    /**
     * Caster of the procedure now running; null outside a begin/end pair.
     */
    private static Entity casting;

    public static void begin(Entity caster) {
        casting = caster;
        // Removing the mark lets a recast attach a fresh scene even though the previous one was
        // already sent.
        if (caster != null) ATTACHED.remove(caster.m_20148_());
    }

    public static void end() { casting = null; }

    public static void placed(LevelAccessor world, BlockPos pos) {
        // Nothing is recorded outside a cast, when m_5776_ returns true for the world, or for a
        // null position.
        if (casting == null || world.m_5776_() || pos == null) return;
        LongArrayList list = BLOCKS.computeIfAbsent(casting.m_20148_(), ignored -> new LongArrayList());
        // Positions are stored as the long from m_121878_. Duplicates are kept, so a block placed
        // twice counts twice toward the cap.
        if (list.size() < MAX_BLOCKS) list.add(pos.m_121878_());
    }

    /** While the visual is on, a caster whose scene is already attached gets no second hands entity. */
    public static boolean suppresses(ServerLevel level, Entity hands, Entity caster) {
        // Returns false whenever the gamerule visual is off, so a second hands entity is held back
        // only while scenes can be sent.
        return caster != null && enabled(level) && ATTACHED.contains(caster.m_20148_());
    }

    public static void attach(Entity caster, Entity hands, float yaw) {
        if (caster != null && hands != null) send(caster, hands.m_19879_(), yaw);
    }

    public static void attachWithoutHands(Entity caster, float yaw) {
        // With no hands entity, the caster's own entity id goes into the packet's entity field.
        if (caster != null) send(caster, caster.m_19879_(), yaw);
    }

    private static boolean enabled(ServerLevel level) {
        return level != null && JslopGamerules.isMahitoDomainVisualEnabled(level.m_46469_());
    }

    private static void send(Entity caster, int entity, float yaw) {
        // If the caster is not in a ServerLevel, or the visual is off, the recorded positions are
        // discarded so they cannot carry into a later cast. ATTACHED is left unchanged in that
        // case.
        if (!(caster.m_9236_() instanceof ServerLevel level) || !enabled(level)) {
            BLOCKS.remove(caster.m_20148_());
            return;
        }
        ATTACHED.add(caster.m_20148_());
        LongArrayList list = BLOCKS.remove(caster.m_20148_());
        // A caster with no recorded blocks still gets a packet, with empty position and state
        // arrays.
        long[] positions = list == null ? new long[0] : list.toLongArray();
        int[] states = new int[positions.length];
        BlockPos.MutableBlockPos cursor = new BlockPos.MutableBlockPos();
        // States are read from the level at send time. states[i] is the Block.m_49956_ id for
        // positions[i], so both arrays keep the same index order.
        for (int i = 0; i < positions.length; i++) states[i] = Block.m_49956_(level.m_8055_(cursor.m_122188_(positions[i])));
        long now = level.m_46467_();
        PacketPerfection packet = new PacketPerfection(level.m_46472_().m_135782_(), caster.m_20148_(), entity,
                caster.m_20182_(), yaw, now, now, 0, true, positions, states);
        // Each player in the caster's level gets the packet through PacketDistributor.PLAYER;
        // players in other levels receive nothing.
        for (ServerPlayer player : level.m_6907_()) ModNetwork.CHANNEL.send(PacketDistributor.PLAYER.with(() -> player), packet);
    }

    private PerfectionDomain() {}
}
