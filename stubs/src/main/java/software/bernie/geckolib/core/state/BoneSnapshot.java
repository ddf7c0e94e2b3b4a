// Stand-in for the host (GeckoLib): only what the mod calls.
package software.bernie.geckolib.core.state;

public class BoneSnapshot {
    /**
     * Fixed at defaults here; GeckoLib's snapshots copy a bone's values.
     */
    private float offsetX, offsetY, offsetZ, rotX, rotY, rotZ, scaleX = 1, scaleY = 1, scaleZ = 1;

    public float getOffsetX() { return offsetX; }
    public float getOffsetY() { return offsetY; }
    public float getOffsetZ() { return offsetZ; }
    public float getRotX() { return rotX; }
    public float getRotY() { return rotY; }
    public float getRotZ() { return rotZ; }
    public float getScaleX() { return scaleX; }
    public float getScaleY() { return scaleY; }
    public float getScaleZ() { return scaleZ; }
}
