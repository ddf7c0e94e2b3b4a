package com.obsadex.jujutsuslop.client;

import com.mojang.blaze3d.vertex.PoseStack;
import com.mojang.math.Axis;

import java.util.UUID;

import net.minecraft.client.Minecraft;
import net.minecraft.client.model.PlayerModel;
import net.minecraft.client.model.geom.EntityModelSet;
import net.minecraft.client.model.geom.ModelLayers;
import net.minecraft.client.player.AbstractClientPlayer;
import net.minecraft.client.renderer.MultiBufferSource;
import net.minecraft.client.renderer.RenderType;
import net.minecraft.client.renderer.texture.OverlayTexture;
import net.minecraft.resources.ResourceLocation;
import net.minecraft.util.Mth;
import net.minecraft.world.entity.LivingEntity;

/**
 * Draws a projection frame as a translucent ghost of its owner: the owner's skin on a player model
 * posed as the frame, tinted, with the film layer over it (as Afterimages draws a hologram image).
 */
public final class ProjectionGhostRenderer {
    private static final ResourceLocation FILM = new ResourceLocation("jujutsuslop", "textures/misc/projection_film.png");
    private static final ResourceLocation GLOW_FILM = new ResourceLocation("jujutsuslop", "textures/misc/projection_glow_film.png");
    private static EntityModelSet models;
    private static PlayerModel<LivingEntity> wide, slim;

    public static ResourceLocation film() { return FILM; }

    public static ResourceLocation glowFilm() { return GLOW_FILM; }

    public static void render(LivingEntity frame, UUID owner, double x, double y, double z, float partial,
            PoseStack pose, MultiBufferSource buffers) {
        Minecraft mc = Minecraft.m_91087_();
        // Nothing is drawn unless the owner is a player present in the client level.
        if (mc.f_91073_ == null || !(mc.f_91073_.m_46003_(owner) instanceof AbstractClientPlayer player)) return;
        // The models are built on first use and again whenever a different model set is returned.
        if (models != mc.m_167973_() || wide == null) {
            models = mc.m_167973_();
            wide = new PlayerModel<>(models.m_171103_(ModelLayers.f_171162_), false);
            slim = new PlayerModel<>(models.m_171103_(ModelLayers.f_171166_), true);
        }
        // The skin's model type picks slim or wide arms.
        PlayerModel<LivingEntity> model = "slim".equals(player.m_108564_()) ? slim : wide;
        // Body and head yaw are interpolated by partial tick. The model receives the head yaw
        // relative to the body, wrapped to -180..180.
        float body = Mth.m_14189_(partial, frame.f_20884_, frame.f_20883_);
        float head = Mth.m_14189_(partial, frame.f_20886_, frame.f_20885_);
        // Copying the frame's swing and crouch makes the ghost's pose match it.
        model.f_102608_ = frame.m_21324_(partial);
        model.f_102817_ = frame.m_6047_();
        model.m_6973_(frame, frame.f_267362_.m_267590_(partial), frame.f_267362_.m_267711_(partial), frame.f_19797_ + partial,
                Mth.m_14177_(head - body), Mth.m_14179_(partial, frame.f_19860_, frame.m_146909_()));
        // The player renderer's transform: to the frame, turned by body yaw, flipped, scaled and dropped.
        pose.m_85836_();
        pose.m_85837_(x, y, z);
        pose.m_252781_(Axis.f_252436_.m_252977_(180.0f - body));
        pose.m_85841_(-0.9375f, -0.9375f, 0.9375f);
        pose.m_85837_(0, -1.501, 0);
        // The skin pass is full-bright and tinted blue-white at 0.5 alpha.
        model.m_7695_(pose, buffers.m_6299_(RenderType.m_110470_(player.m_108560_())), 0xF000F0,
                OverlayTexture.f_118083_, 0.44f, 0.77f, 0.92f, 0.5f);
        // The film sits just outside the skin instead of fighting it in depth.
        pose.m_85841_(1.002f, 1.002f, 1.002f);
        // The film is a second pass on the same pose at alpha 0.22.
        model.m_7695_(pose, buffers.m_6299_(RenderType.m_234338_(FILM)), 0xF000F0,
                OverlayTexture.f_118083_, 0.35f, 0.82f, 1f, 0.22f);
        // Pairs with the push, so the caller's pose stack is left as it was found.
        pose.m_85849_();
    }

    private ProjectionGhostRenderer() {}
}
