// Stand-in for the host (GeckoLib): only what the mod calls.
package software.bernie.geckolib.core.animatable;

public interface GeoAnimatable {
    /**
     * This is always 0 in this stub, so animation time never advances, while GeckoLib's GeoEntity
     * returns the entity's tick count.
     */
    default double getTick(Object object) { return 0; }
}
