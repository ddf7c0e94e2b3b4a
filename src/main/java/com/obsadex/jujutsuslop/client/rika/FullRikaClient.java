/*
 * Routes Rika bone rendering to mesh-based forms whenever those forms are loaded. Two client
 * reload listeners each build a closed-eye and an open-eye mesh pair, one for the full body and
 * one for the cursed head, and publish the pair into a volatile field. A failed load publishes
 * null instead. render() reads both fields once per call; for a bone it claims, it draws the
 * chosen mesh and returns true, while false leaves the bone to the native renderer.
 */
package com.obsadex.jujutsuslop.client.rika;

import com.mojang.blaze3d.vertex.PoseStack;
import com.obsadex.jujutsuslop.JujutsuSlop;
import com.obsadex.jujutsuslop.rika.PartialRikaAppearance;

import net.mcreator.jujutsucraft.entity.Rika2Entity;
import net.mcreator.jujutsucraft.entity.RikaEntity;
import net.minecraft.client.renderer.MultiBufferSource;
import net.minecraft.server.packs.resources.ResourceManager;
import net.minecraft.server.packs.resources.SimplePreparableReloadListener;
import net.minecraft.util.profiling.ProfilerFiller;
import net.minecraft.world.entity.Entity;
import net.minecraftforge.api.distmarker.Dist;
import net.minecraftforge.client.event.RegisterClientReloadListenersEvent;
import net.minecraftforge.eventbus.api.SubscribeEvent;
import net.minecraftforge.fml.common.Mod;

import software.bernie.geckolib.cache.object.GeoBone;

@Mod.EventBusSubscriber(modid = "jujutsuslop", value = Dist.CLIENT, bus = Mod.EventBusSubscriber.Bus.MOD)
public final class FullRikaClient {
    /**
     * closed is the default form; open is used when openEye() holds.
     */
    private record Forms(FullRikaMesh closed, FullRikaMesh open) {}

    /**
     * Written by the listeners' apply step and read from render(). Being volatile, a newly applied
     * pair is seen by the rendering thread; the value is null whenever the last load failed.
     */
    private static volatile Forms forms;
    private static volatile Forms cursedHeads;

    private FullRikaClient() {
    }

    @SubscribeEvent
    public static void reload(RegisterClientReloadListenersEvent event) {
        event.registerReloadListener(new SimplePreparableReloadListener<Forms>() {
            @Override
            protected Forms m_5944_(ResourceManager resources, ProfilerFiller profiler) {
                // Parsing runs in the prepare step. Returning null on any exception makes the
                // apply step replace the previous forms with null rather than keep stale ones.
                try {
                    return new Forms(
                            new FullRikaMesh(resources, "full_rika_closed"),
                            new FullRikaMesh(resources, "full_rika_pure_love"));
                } catch (Exception exception) {
                    JujutsuSlop.LOGGER.error("Full Rika forms failed to load; retaining native visuals", exception);
                    return null;
                }
            }

            @Override
            protected void m_5787_(Forms loaded, ResourceManager resources, ProfilerFiller profiler) {
                forms = loaded;
            }
        });
        event.registerReloadListener(new SimplePreparableReloadListener<Forms>() {
            @Override
            protected Forms m_5944_(ResourceManager resources, ProfilerFiller profiler) {
                try {
                    // Head meshes are built expecting zero mane parts and 192 joints, so each file
                    // must hold exactly 192 tail-attached parts and no mane parts.
                    return new Forms(
                            new FullRikaMesh(resources, "cursed_rika_head", 0, 192),
                            new FullRikaMesh(resources, "cursed_rika_pure_love", 0, 192));
                } catch (Exception exception) {
                    JujutsuSlop.LOGGER.error("Cursed Rika head forms failed to load; retaining native head", exception);
                    return null;
                }
            }

            @Override
            protected void m_5787_(Forms loaded, ResourceManager resources, ProfilerFiller profiler) {
                cursedHeads = loaded;
            }
        });
    }

    public static boolean ready() {
        return forms != null;
    }

    public static boolean applies(Entity entity) {
        return entity instanceof Rika2Entity && !PartialRikaAppearance.clientActive(entity);
    }

    /**
     * RikaEntity is checked first, and an entity of neither type reports a closed eye.
     */
    public static boolean openEye(Entity entity) {
        if (entity instanceof RikaEntity manual) {
            return FullRikaMotion.openEye(manual.getSyncedAnimation(), manual.animationprocedure);
        }
        return entity instanceof Rika2Entity capture
                && FullRikaMotion.openEye(capture.getSyncedAnimation(), capture.animationprocedure);
    }

    public static boolean render(Entity entity, GeoBone bone, PoseStack stack, MultiBufferSource buffers,
                                 float partial, int light, int overlay, float red, float green, float blue, float alpha) {
        // Both fields are copied once, so a reload during this call cannot swap the meshes between
        // checks.
        Forms active = forms;
        Forms cursedHead = cursedHeads;
        // Head bones of a RikaEntity use the cursed-head pair with eye selection. A hidden bone
        // draws nothing but is still claimed with true.
        if (cursedHead != null && entity instanceof RikaEntity
                && RikaBodySelection.includesCursedHead(bone.getName())) {
            if (!bone.isHidden()) {
                (openEye(entity) ? cursedHead.open : cursedHead.closed).render(
                        entity, bone, stack, buffers, partial, light, overlay, red, green, blue, alpha);
            }
            return true;
        }
        // Other selected bones of a RikaEntity use the closed body mesh, with no eye selection.
        if (active != null && entity instanceof RikaEntity && RikaBodySelection.includes(bone.getName())) {
            if (!bone.isHidden()) {
                active.closed.render(entity, bone, stack, buffers, partial,
                        light, overlay, red, green, blue, alpha);
            }
            return true;
        }
        // Any other bone is claimed only for an entity that passes applies(), and only while the
        // body forms are loaded.
        if (active == null || !applies(entity)) {
            return false;
        }
        if (!bone.isHidden()) {
            (openEye(entity) ? active.open : active.closed).render(entity, bone, stack, buffers, partial,
                    light, overlay, red, green, blue, alpha);
        }
        return true;
    }
}
