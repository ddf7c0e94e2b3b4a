// Stand-in for the host (GeckoLib): only what the mod calls.
package software.bernie.geckolib.core.animation;

public record Animation(String name, double length) {
}
