// Stand-in for the host (Mojang math): only what the mod calls.
package com.mojang.math;

import org.joml.Quaternionf;
import org.joml.Vector3f;

@FunctionalInterface
public interface Axis {
    Axis f_252495_ = r -> new Quaternionf().rotationX(-r), XN = f_252495_;
    Axis f_252529_ = r -> new Quaternionf().rotationX(r), XP = f_252529_;
    Axis f_252392_ = r -> new Quaternionf().rotationY(-r), YN = f_252392_;
    Axis f_252436_ = r -> new Quaternionf().rotationY(r), YP = f_252436_;
    Axis f_252393_ = r -> new Quaternionf().rotationZ(-r), ZN = f_252393_;
    Axis f_252403_ = r -> new Quaternionf().rotationZ(r), ZP = f_252403_;
    Quaternionf m_252961_(float radians);
    default Quaternionf rotation(float radians) { return m_252961_(radians); }
    default Quaternionf m_252977_(float degrees) { return m_252961_((float) Math.toRadians(degrees)); }
    default Quaternionf rotationDegrees(float degrees) { return m_252977_(degrees); }
    static Axis m_253057_(Vector3f axis) { return r -> new Quaternionf().rotationAxis(r, axis); }
    static Axis of(Vector3f axis) { return m_253057_(axis); }
}
