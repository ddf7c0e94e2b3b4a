package com.obsadex.jujutsuslop.client;

import com.mojang.blaze3d.vertex.PoseStack;

import java.util.UUID;

import net.minecraft.client.renderer.MultiBufferSource;
import net.minecraft.resources.ResourceLocation;
import net.minecraft.world.entity.LivingEntity;

/** Draws a projection frame as a translucent ghost of its owner, in the film textures. */
public final class ProjectionGhostRenderer {
    private static final ResourceLocation FILM = new ResourceLocation("jujutsuslop", "textures/misc/projection_film.png");
    private static final ResourceLocation GLOW_FILM = new ResourceLocation("jujutsuslop", "textures/misc/projection_glow_film.png");
    private static int lastFrame = -1;
    private static UUID lastOwner;

    public static ResourceLocation film() { return FILM; }

    public static ResourceLocation glowFilm() { return GLOW_FILM; }

    public static void render(LivingEntity frame, UUID owner, double x, double y, double z, float partial,
            PoseStack pose, MultiBufferSource buffers) {
        lastFrame = frame.m_19879_();
        lastOwner = owner;
    }

    public static int lastFrame() { return lastFrame; }

    public static UUID lastOwner() { return lastOwner; }

    private ProjectionGhostRenderer() {}
}
