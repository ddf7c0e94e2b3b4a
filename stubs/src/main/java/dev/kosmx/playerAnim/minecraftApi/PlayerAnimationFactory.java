// Stand-in for the host (playerAnimator): only what the mod calls.
package dev.kosmx.playerAnim.minecraftApi;

import dev.kosmx.playerAnim.api.layered.IAnimation;
import java.util.ArrayList;
import java.util.List;
import java.util.function.Function;
import net.minecraft.client.player.AbstractClientPlayer;
import net.minecraft.resources.ResourceLocation;

public interface PlayerAnimationFactory {
    FactoryHolder ANIMATION_DATA_FACTORY = new FactoryHolder();

    IAnimation invoke(AbstractClientPlayer player);

    class FactoryHolder {
        final List<Entry> factories = new ArrayList<>();

        public void registerFactory(ResourceLocation id, int priority, PlayerAnimationFactory factory) { factories.add(new Entry(id, priority, factory)); }

        record Entry(ResourceLocation id, int priority, PlayerAnimationFactory factory) {
        }
    }
}
