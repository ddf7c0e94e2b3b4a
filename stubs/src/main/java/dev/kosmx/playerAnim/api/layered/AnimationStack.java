// Stand-in for the host (playerAnimator): only what the mod calls.
package dev.kosmx.playerAnim.api.layered;

import dev.kosmx.playerAnim.api.TransformType;
import dev.kosmx.playerAnim.core.util.Vec3f;
import java.util.ArrayList;
import java.util.Comparator;
import java.util.List;
import java.util.Map;

public class AnimationStack implements IAnimation {
    private final List<Map.Entry<Integer, IAnimation>> layers = new ArrayList<>();

    public void addAnimLayer(int priority, IAnimation layer) {
        layers.add(Map.entry(priority, layer));
        layers.sort(Comparator.comparingInt(Map.Entry::getKey));
    }

    public boolean removeLayer(IAnimation layer) { return layers.removeIf(e -> e.getValue() == layer); }

    @Override
    public void tick() { for (Map.Entry<Integer, IAnimation> e : layers) if (e.getValue().isActive()) e.getValue().tick(); }

    @Override
    public boolean isActive() { return layers.stream().anyMatch(e -> e.getValue().isActive()); }

    @Override
    public void setupAnim(float tickDelta) { for (Map.Entry<Integer, IAnimation> e : layers) if (e.getValue().isActive()) e.getValue().setupAnim(tickDelta); }

    @Override
    public Vec3f get3DTransform(String modelName, TransformType type, float tickDelta, Vec3f value0) {
        // Unlike playerAnimator, ignores FirstPersonMode.isFirstPersonPass(), which there limits
        // the loop to layers whose first-person mode is enabled.
        for (Map.Entry<Integer, IAnimation> e : layers) if (e.getValue().isActive()) value0 = e.getValue().get3DTransform(modelName, type, tickDelta, value0);
        return value0;
    }
}
