/*
 * Keeps client-side state for up to four Perfection scenes keyed by packet id. receive() fills
 * them from network packets, and the render event drops them once stale. Each Scene stores the
 * block positions and state ids from its latest geometry packet. rebuild() keeps only positions
 * that are loaded and still hold those states, then recomputes the exposed faces and the bounding
 * box, and bumps version when the face set changes. Ending a scene closes its buffers and field
 * and schedules a relight of its positions. A change of client level or a logout clears
 * everything.
 */
package com.obsadex.jujutsuslop.client.mahito;

import com.mojang.blaze3d.vertex.VertexBuffer;
import com.obsadex.jujutsuslop.JslopGamerules;
import com.obsadex.jujutsuslop.mahito.PerfectionRelight;
import com.obsadex.jujutsuslop.network.PacketPerfection;

import it.unimi.dsi.fastutil.longs.Long2IntOpenHashMap;
import it.unimi.dsi.fastutil.longs.LongOpenHashSet;

import java.util.ArrayList;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.UUID;

import net.minecraft.client.Minecraft;
import net.minecraft.client.multiplayer.ClientLevel;
import net.minecraft.core.BlockPos;
import net.minecraft.core.Direction;
import net.minecraft.resources.ResourceLocation;
import net.minecraft.world.level.block.Block;
import net.minecraft.world.phys.AABB;
import net.minecraft.world.phys.Vec3;
import net.minecraftforge.api.distmarker.Dist;
import net.minecraftforge.client.event.ClientPlayerNetworkEvent;
import net.minecraftforge.client.event.RenderLevelStageEvent;
import net.minecraftforge.client.event.RenderLivingEvent;
import net.minecraftforge.eventbus.api.SubscribeEvent;
import net.minecraftforge.fml.common.Mod;
import net.minecraftforge.registries.ForgeRegistries;

/** Per-entity client scene state and cleanup. */
@Mod.EventBusSubscriber(modid = "jujutsuslop", value = Dist.CLIENT)
public final class PerfectionScene {
    /**
     * One exposed face: a kept block and the direction towards a neighbour that was not kept.
     */
    record Boundary(BlockPos pos, Direction direction) {}
    /**
     * hideNative looks scenes up by the rendered entity's UUID, so a packet id is expected to
     * match that UUID.
     */
    static final Map<UUID, Scene> SCENES = new LinkedHashMap<>();
    /**
     * Rebuild time and rebuild count are accumulated across all scenes.
     */
    static long rebuildNanos;
    static int rebuilds;

    static final class Scene {
        PacketPerfection packet;
        long received;
        final Long2IntOpenHashMap blocks = new Long2IntOpenHashMap();
        final List<Boundary> boundary = new ArrayList<>();
        /**
         * Starting at -100 puts the first rebuild 40 or more ticks past this value.
         */
        long rebuilt = -100;
        boolean dirty = true;
        AABB bounds;
        PerfectionRig.Pose pose;
        PerfectionField field;
        int version;
        private long signature;
        VertexBuffer maskBuffer, imageBuffer, authoredBuffer;
        int builtVersion = -1;
        BlockPos origin = BlockPos.f_121853_;

        /**
         * Age in seconds: the server's elapsed ticks at send, plus client ticks since receipt,
         * plus the partial tick, divided by 20. For example, 100 + 30 + 0.5 gives 6.525 s.
         */
        double age(float partial) {
            return Math.max(0.0, (packet.now() - packet.start() + world.m_46467_() - received + partial) / 20.0);
        }

        void rebuild() {
            // Throttles rebuilds unless the geometry is dirty, so block changes in the world show
            // up within 40 ticks.
            if (!dirty && world.m_46467_() - rebuilt < 40) return;
            long started = System.nanoTime();
            dirty = false;
            rebuilt = world.m_46467_();
            LongOpenHashSet valid = new LongOpenHashSet(blocks.size());
            BlockPos.MutableBlockPos cursor = new BlockPos.MutableBlockPos();
            for (var entry : blocks.long2IntEntrySet()) {
                long key = entry.getLongKey();
                cursor.m_122188_(key);
                // Keeps a position only if it is loaded and its current state id equals the one
                // recorded from the packet.
                if (world.m_46805_(cursor) && Block.m_49956_(world.m_8055_(cursor)) == entry.getIntValue()) valid.add(key);
            }
            List<Boundary> faces = new ArrayList<>();
            // The signature starts from the kept count and folds in each face. Because it can
            // collide, the face count is compared as well below.
            long sig = valid.size();
            // The max corners use x + 1 and so on, so the box covers whole blocks.
            int lx = Integer.MAX_VALUE, ly = lx, lz = lx, hx = Integer.MIN_VALUE, hy = hx, hz = hx;
            for (long key : valid) {
                int x = BlockPos.m_121983_(key), y = BlockPos.m_122008_(key), z = BlockPos.m_122015_(key);
                lx = Math.min(lx, x);
                ly = Math.min(ly, y);
                lz = Math.min(lz, z);
                hx = Math.max(hx, x + 1);
                hy = Math.max(hy, y + 1);
                hz = Math.max(hz, z + 1);
                BlockPos p = null;
                for (Direction d : Direction.values())
                    if (!valid.contains(BlockPos.m_121882_(x + d.m_122429_(), y + d.m_122430_(), z + d.m_122431_()))) {
                        // Faces of the same block share one BlockPos.
                        if (p == null) p = new BlockPos(x, y, z);
                        faces.add(new Boundary(p, d));
                        sig = sig * 31L + key * 7L + d.ordinal();
                    }
            }
            // version only rises when the face set actually changes, even though rebuild runs
            // every 40 ticks.
            if (sig != signature || faces.size() != boundary.size()) {
                signature = sig;
                boundary.clear();
                boundary.addAll(faces);
                version++;
            }
            // An empty kept set leaves lx at MAX_VALUE, which gives null bounds.
            bounds = lx == Integer.MAX_VALUE ? null : new AABB(lx, ly, lz, hx, hy, hz);
            rebuildNanos += System.nanoTime() - started;
            rebuilds++;
        }

        /**
         * Besides being inside the box, the camera must lie inside the ellipse inscribed in its
         * horizontal footprint, with radii of at least 1. In a 10-wide box, 4 blocks east of
         * centre gives 0.64 and counts; 5 blocks gives 1.0 and does not.
         */
        boolean inside(Vec3 camera) {
            if (bounds == null || !bounds.m_82390_(camera)) return false;
            Vec3 c = bounds.m_82399_();
            double rx = (bounds.f_82291_ - bounds.f_82288_) * .5;
            double rz = (bounds.f_82293_ - bounds.f_82290_) * .5;
            return Math.pow((camera.f_82479_ - c.f_82479_) / Math.max(1.0, rx), 2) + Math.pow((camera.f_82481_ - c.f_82481_) / Math.max(1.0, rz), 2) < .98;
        }
    }

    public static void receive(PacketPerfection p) {
        ClientLevel level = Minecraft.m_91087_().f_91073_;
        // Drops packets when no level is loaded or when they are for another dimension.
        if (level == null || !level.m_46472_().m_135782_().equals(p.dimension())) return;
        // Switching levels disposes the scenes that belonged to the old level.
        if (world != level) {
            clear();
            world = level;
        }
        // A negative entity id ends the scene; remove may return null, which end tolerates.
        if (p.entity() < 0) {
            end(SCENES.remove(p.id()));
            return;
        }
        // Existing ids still update when the limit is reached.
        if (!SCENES.containsKey(p.id()) && SCENES.size() >= 4) return; // At most four scenes at once.
        Scene s = SCENES.computeIfAbsent(p.id(), ignored -> new Scene());
        s.packet = p;
        s.received = level.m_46467_();
        // Packets without geometry only refresh packet and received, keeping the earlier blocks.
        // The states array runs parallel to positions.
        if (p.geometry()) {
            s.blocks.clear();
            for (int i = 0; i < p.positions().length; i++) s.blocks.put(p.positions()[i], p.states()[i]);
            s.dirty = true;
        }
    }

    @SubscribeEvent
    public static void hideNative(RenderLivingEvent.Pre<?, ?> e) {
        // PerfectionRig.get() may trigger the first rig load here.
        if (SCENES.isEmpty() || !JslopGamerules.isClientMahitoVisualEnabled() || PerfectionMaterial.scene == null || PerfectionMaterial.boundary == null || PerfectionRig.get() == null) return;
        Scene s = SCENES.get(e.getEntity().m_20148_());
        // The scene must belong to this entity's UUID, have the same network id, and still be
        // fresh.
        if (s == null || s.packet.entity() != e.getEntity().m_19879_() || !fresh(s)) return;
        ResourceLocation type = ForgeRegistries.ENTITY_TYPES.getKey(e.getEntity().m_6095_());
        // Matches the type path "entity_hands" in any namespace.
        if (type != null && type.m_135815_().equals("entity_hands")) e.setCanceled(true);
    }

    /**
     * A scene is fresh for 40 ticks after its last packet, and only while the tracked level is
     * still the client's level.
     */
    static boolean fresh(Scene s) { return world != null && world == Minecraft.m_91087_().f_91073_ && world.m_46467_() - s.received <= 40; }

    public static boolean surroundsCamera() {
        if (!JslopGamerules.isClientMahitoVisualEnabled() || PerfectionMaterial.scene == null || PerfectionMaterial.boundary == null || SCENES.isEmpty() || PerfectionRig.get() == null) return false;
        Vec3 camera = Minecraft.m_91087_().f_91063_.m_109153_().m_90583_();
        // True as soon as any fresh, non-empty scene encloses the camera.
        for (Scene s : SCENES.values()) if (fresh(s) && !s.boundary.isEmpty() && s.inside(camera)) return true;
        return false;
    }

    /** Drops stale scenes, then renders the remaining ones after entities. */
    @SubscribeEvent
    public static void render(RenderLevelStageEvent e) {
        if (e.getStage() != RenderLevelStageEvent.Stage.AFTER_ENTITIES) return;
        // After a level change, scenes are cleared and nothing renders this frame.
        if (world != Minecraft.m_91087_().f_91073_) {
            clear();
            return;
        }
        // Removing from the values view also removes the map entries; each stale scene is ended so
        // it gets relit.
        SCENES.values().removeIf(s -> {
            if (fresh(s)) return false;
            end(s);
            return true;
        });
        if (!JslopGamerules.isClientMahitoVisualEnabled() || SCENES.isEmpty()) return;
        PerfectionRenderer.render(e);
    }

    @SubscribeEvent
    public static void logout(ClientPlayerNetworkEvent.LoggingOut e) {
        clear();
        // Logging out also switches the client visual flag off.
        JslopGamerules.setClientMahitoVisual(false);
    }

    private static void end(Scene s) {
        dispose(s);
        ClientLevel level = Minecraft.m_91087_().f_91073_;
        // Relights every recorded position, including ones dropped by rebuild, but only if the
        // client is still in the scene's dimension.
        if (s != null && level != null && level.m_46472_().m_135782_().equals(s.packet.dimension())) PerfectionRelight.schedule(level, s.blocks.keySet().toLongArray());
    }

    /**
     * Buffers are nulled after closing so a later dispose skips them. A builtVersion of -1 marks
     * nothing as built.
     */
    private static void dispose(Scene s) {
        if (s == null) return;
        if (s.field != null) s.field.close();
        if (s.maskBuffer != null) {
            s.maskBuffer.close();
            s.maskBuffer = null;
        }
        if (s.imageBuffer != null) {
            s.imageBuffer.close();
            s.imageBuffer = null;
        }
        if (s.authoredBuffer != null) {
            s.authoredBuffer.close();
            s.authoredBuffer = null;
        }
        s.builtVersion = -1;
    }

    /**
     * Unlike end, this disposes without scheduling relights and instead clears pending relight
     * work.
     */
    static void clear() {
        for (Scene s : SCENES.values()) dispose(s);
        SCENES.clear();
        world = null;
        PerfectionRenderer.release();
        PerfectionRelight.clear();
    }
    /**
     * The level the current scenes belong to; it is null after clear.
     */
    private static ClientLevel world;
}
