// Stand-in for the host (GeckoLib): only what the mod calls.
package software.bernie.geckolib.cache.object;

import software.bernie.geckolib.core.state.BoneSnapshot;

public class GeoBone {
    private final GeoBone parent;
    private final String name;
    private final float pivotX, pivotY, pivotZ;
    private final BoneSnapshot initialSnapshot = new BoneSnapshot();
    private boolean hidden;

    public GeoBone(GeoBone parent, String name, float pivotX, float pivotY, float pivotZ) {
        this.parent = parent;
        this.name = name;
        this.pivotX = pivotX;
        this.pivotY = pivotY;
        this.pivotZ = pivotZ;
    }

    public String getName() { return name; }
    public GeoBone getParent() { return parent; }
    public float getPivotX() { return pivotX; }
    public float getPivotY() { return pivotY; }
    public float getPivotZ() { return pivotZ; }
    public boolean isHidden() { return hidden; }
    public void setHidden(boolean hidden) { this.hidden = hidden; }
    /**
     * Always a default snapshot here; GeckoLib's holds the bone's own pose, saved by
     * saveInitialSnapshot.
     */
    public BoneSnapshot getInitialSnapshot() { return initialSnapshot; }
}
