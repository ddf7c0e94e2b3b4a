// Stand-in for the host (Blaze3D): only what the mod calls; GL state calls do nothing, matrices and shader colour are kept.
package com.mojang.blaze3d.platform;

import org.joml.Matrix4f;

public class Lighting {
    public static void m_84931_() { }
    public static void setupFor3DItems() { }
    public static void m_84930_() { }
    public static void setupForFlatItems() { }
    public static void m_166384_() { }
    public static void setupForEntityInInventory() { }
    public static void m_252756_(Matrix4f m) { }
    public static void m_252995_(Matrix4f m) { }
}
