package com.obsadex.jujutsuslop.client;

/** Whether an Oculus/Iris shader pack is in use; without Oculus installed none ever is. */
public final class OculusCompat {
    /**
     * Always false, so callers take their no-shader path.
     */
    public static boolean isShadersActive() { return false; }

    public static boolean isRenderingShadowPass() { return false; }

    private OculusCompat() {}
}
