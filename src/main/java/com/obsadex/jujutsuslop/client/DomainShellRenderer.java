/*
 * Draws the domain shell entity as a dark textured sphere built from 48×96 quads. While the shell
 * is unbreached, formation progress both eases the radius up and reveals cells one by one in a
 * fixed pseudo-random order, and the sphere turns slowly until formation completes. Once breached,
 * a full-radius sphere oriented on the breach normal is drawn with part of its cap left open. Both
 * paths pop their pose before handing off to the base renderer.
 */
package com.obsadex.jujutsuslop.client;

import com.mojang.blaze3d.vertex.PoseStack;
import com.mojang.blaze3d.vertex.VertexConsumer;
import com.mojang.math.Axis;
import com.obsadex.jujutsuslop.ModEntities;
import com.obsadex.jujutsuslop.domain.DomainGeometry;
import com.obsadex.jujutsuslop.domain.DomainShellEntity;

import net.minecraft.client.renderer.MultiBufferSource;
import net.minecraft.client.renderer.RenderType;
import net.minecraft.client.renderer.entity.EntityRenderer;
import net.minecraft.client.renderer.entity.EntityRendererProvider;
import net.minecraft.client.renderer.texture.OverlayTexture;
import net.minecraft.resources.ResourceLocation;
import net.minecraft.world.phys.Vec3;
import net.minecraftforge.api.distmarker.Dist;
import net.minecraftforge.client.event.EntityRenderersEvent;
import net.minecraftforge.eventbus.api.SubscribeEvent;
import net.minecraftforge.fml.common.Mod;

import org.joml.Matrix3f;
import org.joml.Matrix4f;

/** Growing sphere shell around the domain entity; once breached it is drawn with an opening along the breach normal. */
public final class DomainShellRenderer extends EntityRenderer<DomainShellEntity> {
  /**
   * Listens on the mod event bus and registers this renderer's constructor for the DOMAIN_SHELL
   * entity type.
   */
  @Mod.EventBusSubscriber(modid = "jujutsuslop", value = Dist.CLIENT, bus = Mod.EventBusSubscriber.Bus.MOD)
  public static final class Registration {
    @SubscribeEvent
    public static void renderers(EntityRenderersEvent.RegisterRenderers event) {
      event.registerEntityRenderer(ModEntities.DOMAIN_SHELL.get(), DomainShellRenderer::new);
    }
  }
  private static final ResourceLocation TEXTURE = new ResourceLocation("minecraft", "textures/block/black_concrete.png");
  private static final int LATITUDE_SEGMENTS = 48, LONGITUDE_SEGMENTS = 96;
  private static final float RADIUS = 22.15F;

  public DomainShellRenderer(EntityRendererProvider.Context context) {
    super(context); f_114477_ = 0;
  }

  @Override
  public void m_7392_(DomainShellEntity shell, float yaw, float partialTick, PoseStack poseStack,
      MultiBufferSource buffers, int packedLight) {
    float progress = shell.formation();
    if (progress <= 0.001F) return;
    // Cubic ease-out: progress 0.5 gives 0.875, so radius = 22.15 × (0.08 + 0.92 × 0.875) ≈ 19.6.
    float eased = 1 - (float) Math.pow(1 - progress, 3);
    float radius = RADIUS * (0.08F + 0.92F * eased);
    // The turn angle grows with the entity's age, but its rate shrinks to zero as progress reaches
    // 1. A breached shell does not turn.
    float rotation = shell.breached() ? 0 : (shell.f_19797_ + partialTick) * (1 - progress) * .7F;

    poseStack.m_85836_();
    poseStack.m_252781_(Axis.f_252436_.m_252977_(rotation));
    VertexConsumer consumer = buffers.m_6299_(RenderType.m_110458_(TEXTURE));
    Matrix4f pose = poseStack.m_85850_().m_252922_();
    Matrix3f normal = poseStack.m_85850_().m_252943_();

    if (shell.breached()) {
      // The breached shell always uses the full RADIUS rather than the eased radius.
      renderBreachedShell(consumer, pose, normal, shell.breachNormal(), RADIUS, packedLight);
      poseStack.m_85849_();
      super.m_7392_(shell, yaw, partialTick, poseStack, buffers, packedLight); return;
    }

    for (int lat = 0; lat < LATITUDE_SEGMENTS; lat++) {
      double phi0 = -Math.PI / 2 + Math.PI * lat / LATITUDE_SEGMENTS;
      double phi1 = -Math.PI / 2 + Math.PI * (lat + 1) / LATITUDE_SEGMENTS;
      for (int lon = 0; lon < LONGITUDE_SEGMENTS; lon++) {
        float threshold = cellThreshold(lat, lon);
        // Thresholds span 0.04 to 0.87, so every cell is shown once progress reaches 0.87.
        if (progress + 0.001F < threshold) continue;
        double theta0 = 2 * Math.PI * lon / LONGITUDE_SEGMENTS;
        double theta1 = 2 * Math.PI * (lon + 1) / LONGITUDE_SEGMENTS;
        // Each cell grows over the 0.14 of progress after its threshold, from 72% to 100% of the
        // current radius along a smoothstep curve.
        float cellBirth = clamp((progress - threshold) / 0.14F);
        float cellRadius = radius * (0.72F + 0.28F * smooth(cellBirth));
        vertex(consumer, pose, normal, phi0, theta0, cellRadius, 0, 0, packedLight);
        vertex(consumer, pose, normal, phi0, theta1, cellRadius, 1, 0, packedLight);
        vertex(consumer, pose, normal, phi1, theta1, cellRadius, 1, 1, packedLight);
        vertex(consumer, pose, normal, phi1, theta0, cellRadius, 0, 1, packedLight);
      }
    }
    poseStack.m_85849_();
    super.m_7392_(shell, yaw, partialTick, poseStack, buffers, packedLight);
  }

  /**
   * Polar angles are measured from the breach normal, and the rings run out to the far pole at π.
   */
  private static void renderBreachedShell(VertexConsumer out, Matrix4f pose, Matrix3f normalMatrix,
      Vec3 breachNormal, float radius, int light) {
    DomainGeometry.Basis basis = DomainGeometry.basis(breachNormal);
    double start = DomainGeometry.APERTURE_POLAR_ANGLE;
    for (int ring = 0; ring < LATITUDE_SEGMENTS; ring++) {
      double polar0 = start + (Math.PI - start) * ring / LATITUDE_SEGMENTS;
      double polar1 = start + (Math.PI - start) * (ring + 1) / LATITUDE_SEGMENTS;
      for (int segment = 0; segment < LONGITUDE_SEGMENTS; segment++) {
        double angle0 = 2 * Math.PI * segment / LONGITUDE_SEGMENTS, angle1 = 2 * Math.PI * (segment + 1) / LONGITUDE_SEGMENTS;
        // Segments whose mid-angle has a non-negative sine begin at the aperture angle, which
        // leaves a gap. The rest begin at polar 0, so only half of the cap around the breach
        // normal is open.
        double segmentStart = Math.sin((angle0 + angle1) * .5) >= 0 ? start : 0;
        polar0 = segmentStart + (Math.PI - segmentStart) * ring / LATITUDE_SEGMENTS;
        polar1 = segmentStart + (Math.PI - segmentStart) * (ring + 1) / LATITUDE_SEGMENTS;
        orientedVertex(out, pose, normalMatrix, basis, polar0, angle0, radius, 0, 0, light);
        orientedVertex(out, pose, normalMatrix, basis, polar0, angle1, radius, 1, 0, light);
        orientedVertex(out, pose, normalMatrix, basis, polar1, angle1, radius, 1, 1, light);
        orientedVertex(out, pose, normalMatrix, basis, polar1, angle0, radius, 0, 1, light);
      }
    }
  }

  private static void orientedVertex(VertexConsumer out, Matrix4f pose, Matrix3f normalMatrix,
      DomainGeometry.Basis basis, double polar, double angle, float radius, float u, float v, int light) {
    // cos(polar) goes with basis.normal(), and sin(polar) times the cos and sin of angle goes with
    // width() and height(), so polar 0 points along the breach normal. The same direction also
    // serves as the vertex normal.
    double radial = Math.sin(polar);
    Vec3 direction = basis.normal().m_82490_(Math.cos(polar))
        .m_82549_(basis.width().m_82490_(radial * Math.cos(angle))).m_82549_(basis.height().m_82490_(radial * Math.sin(angle)));
    float nx = (float) direction.f_82479_, ny = (float) direction.f_82480_, nz = (float) direction.f_82481_;
    out.m_252986_(pose, nx * radius, ny * radius, nz * radius).m_6122_(3, 3, 5, 255).m_7421_(u, v)
        .m_86008_(OverlayTexture.f_118083_).m_85969_(light).m_252939_(normalMatrix, nx, ny, nz).m_5752_();
  }

  private static void vertex(VertexConsumer out, Matrix4f pose, Matrix3f normal,
      double phi, double theta, float radius, float u, float v, int light) {
    float cosPhi = (float) Math.cos(phi);
    // phi runs from -π/2 at the bottom to π/2 at the top, so y is sin(phi) and the unit direction
    // doubles as the normal.
    float nx = cosPhi * (float) Math.cos(theta), ny = (float) Math.sin(phi), nz = cosPhi * (float) Math.sin(theta);
    out.m_252986_(pose, nx * radius, ny * radius, nz * radius)
        .m_6122_(3, 3, 5, 255).m_7421_(u, v).m_86008_(OverlayTexture.f_118083_).m_85969_(light)
        .m_252939_(normal, nx, ny, nz).m_5752_();
  }

  private static float cellThreshold(int lat, int lon) {
    // A deterministic integer hash, so each cell keeps the same threshold every frame and the
    // reveal order stays stable.
    int hash = lat * 73428767 ^ lon * 912931;
    hash ^= hash >>> 13;
    float noise = (hash & 1023) / 1023F;
    // This term is near 0 for the middle rings and about 0.98 for the outermost rings, so the
    // poles appear later on average, while noise adds up to 0.58.
    float latitude = Math.abs((lat + 0.5F) / LATITUDE_SEGMENTS - 0.5F) * 2;
    return 0.04F + 0.58F * noise + 0.25F * latitude;
  }

  /**
   * Smoothstep 3v² − 2v³ on the clamped input; 0.5 maps to 0.5.
   */
  private static float smooth(float v) { v = clamp(v); return v * v * (3 - 2 * v); }
  private static float clamp(float v) { return Math.max(0, Math.min(1, v)); }

  @Override public ResourceLocation m_5478_(DomainShellEntity shell) { return TEXTURE; }
}
