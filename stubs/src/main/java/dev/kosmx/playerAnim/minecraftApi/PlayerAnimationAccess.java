// Stand-in for the host (playerAnimator): only what the mod calls.
package dev.kosmx.playerAnim.minecraftApi;

import dev.kosmx.playerAnim.api.layered.AnimationStack;
import dev.kosmx.playerAnim.api.layered.IAnimation;
import java.util.HashMap;
import java.util.Map;
import java.util.WeakHashMap;
import net.minecraft.client.player.AbstractClientPlayer;
import net.minecraft.resources.ResourceLocation;

public final class PlayerAnimationAccess {
    private static final Map<AbstractClientPlayer, PlayerAssociatedAnimationData> DATA = new WeakHashMap<>();

    private PlayerAnimationAccess() {}

    public static AnimationStack getPlayerAnimLayer(AbstractClientPlayer player) { return getPlayerAssociatedData(player).stack; }

    public static PlayerAssociatedAnimationData getPlayerAssociatedData(AbstractClientPlayer player) {
        // Builds the data on first request and keys it weakly by player. playerAnimator keeps it
        // on the player itself, made with the player.
        return DATA.computeIfAbsent(player, PlayerAssociatedAnimationData::new);
    }

    public static class PlayerAssociatedAnimationData {
        private final AnimationStack stack = new AnimationStack();
        private final Map<ResourceLocation, IAnimation> data = new HashMap<>();

        PlayerAssociatedAnimationData(AbstractClientPlayer player) {
            for (PlayerAnimationFactory.FactoryHolder.Entry e : PlayerAnimationFactory.ANIMATION_DATA_FACTORY.factories) {
                IAnimation animation = e.factory().invoke(player);
                if (animation == null) continue;
                data.put(e.id(), animation);
                stack.addAnimLayer(e.priority(), animation);
            }
        }

        public IAnimation get(ResourceLocation id) { return data.get(id); }

        public IAnimation set(ResourceLocation id, IAnimation animation) { return animation == null ? data.remove(id) : data.put(id, animation); }
    }
}
