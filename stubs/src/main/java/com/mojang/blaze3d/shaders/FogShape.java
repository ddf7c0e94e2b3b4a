// Stand-in for the host (Blaze3D): only what the mod calls; rendering does nothing.
package com.mojang.blaze3d.shaders;

public enum FogShape {
    SPHERE, CYLINDER
}
