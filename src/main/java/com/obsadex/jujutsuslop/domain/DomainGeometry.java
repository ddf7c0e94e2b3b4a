package com.obsadex.jujutsuslop.domain;

import net.minecraft.world.phys.Vec3;

/** Spherical geometry for domain shells. */
public final class DomainGeometry {
  /**
   * Aperture values must stay below SHELL_RADIUS, or the square root and asin below yield NaN.
   */
  public static final double SHELL_RADIUS = 22.15;
  public static final double APERTURE_RADIUS = 5.25;
  public static final int APERTURE_SEGMENTS = 96;
  // Distance from the shell center to the plane of the aperture ring on the shell sphere.
  public static final double APERTURE_PLANE_DISTANCE = Math.sqrt(SHELL_RADIUS * SHELL_RADIUS
    - APERTURE_RADIUS * APERTURE_RADIUS);
  // Polar angle of the aperture rim as seen from the shell center.
  public static final double APERTURE_POLAR_ANGLE = Math.asin(APERTURE_RADIUS / SHELL_RADIUS);
  public static final int SHELL_RINGS = 48;

  private DomainGeometry() {}

  public record Basis(Vec3 normal, Vec3 width, Vec3 height) {}

  /**
   * Builds an orthonormal frame around the normal, switching helper axis near vertical so the
   * cross product never nears zero.
   */
  public static Basis basis(Vec3 normal) {
    var n = normal.m_82541_();
    var helper = Math.abs(n.f_82480_) < 0.90 ? new Vec3(0, 1, 0) : new Vec3(1, 0, 0);
    var width = helper.m_82537_(n).m_82541_();
    // Height is normal × width, so it is already perpendicular to both; normalizing only removes
    // rounding drift.
    var height = n.m_82537_(width).m_82541_();
    return new Basis(n, width, height);
  }
}
