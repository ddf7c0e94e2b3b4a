// Stand-in for the host (the base mod): only what the mod calls.
package net.mcreator.jujutsucraft.client.renderer;

import com.mojang.blaze3d.vertex.PoseStack;
import net.mcreator.jujutsucraft.entity.ProjectileSlashEntity;
import net.minecraft.client.renderer.MultiBufferSource;
import net.minecraft.client.renderer.entity.EntityRenderer;
import net.minecraft.client.renderer.entity.EntityRendererProvider;
import net.minecraft.resources.ResourceLocation;

public class ProjectileSlashRenderer extends EntityRenderer<ProjectileSlashEntity> {
    public ProjectileSlashRenderer(EntityRendererProvider.Context context) {
        super(context);
    }

    @Override
    public void m_7392_(ProjectileSlashEntity entity, float yaw, float partialTicks, PoseStack poseStack, MultiBufferSource buffer, int packedLight) { render(entity, yaw, partialTicks, poseStack, buffer, packedLight); }

    public void render(ProjectileSlashEntity entity, float yaw, float partialTicks, PoseStack poseStack, MultiBufferSource buffer, int packedLight) {}

    @Override
    public ResourceLocation m_5478_(ProjectileSlashEntity entity) { return new ResourceLocation("jujutsucraft", "textures/entities/projectile_slash.png"); }
}
