// Stand-in for the host (GeckoLib): only what the mod calls.
package software.bernie.geckolib.event;

import com.mojang.blaze3d.vertex.PoseStack;
import net.minecraft.client.renderer.MultiBufferSource;
import net.minecraftforge.eventbus.api.Cancelable;
import net.minecraftforge.eventbus.api.Event;
import software.bernie.geckolib.renderer.GeoEntityRenderer;

public interface GeoRenderEvent {
    abstract class Entity extends Event implements GeoRenderEvent {
        private final GeoEntityRenderer<?> renderer;
        private final net.minecraft.world.entity.Entity entity;
        private final PoseStack poseStack;
        private final MultiBufferSource bufferSource;
        private final float partialTick;
        private final int packedLight;

        protected Entity(GeoEntityRenderer<?> renderer, net.minecraft.world.entity.Entity entity, PoseStack poseStack, MultiBufferSource bufferSource, float partialTick, int packedLight) {
            this.renderer = renderer;
            this.entity = entity;
            this.poseStack = poseStack;
            this.bufferSource = bufferSource;
            this.partialTick = partialTick;
            this.packedLight = packedLight;
        }

        public GeoEntityRenderer<?> getRenderer() { return renderer; }
        public net.minecraft.world.entity.Entity getEntity() { return entity; }
        public PoseStack getPoseStack() { return poseStack; }
        public MultiBufferSource getBufferSource() { return bufferSource; }
        public float getPartialTick() { return partialTick; }
        public int getPackedLight() { return packedLight; }

        @Cancelable
        public static class Pre extends Entity {
            public Pre(GeoEntityRenderer<?> renderer, net.minecraft.world.entity.Entity entity, PoseStack poseStack, MultiBufferSource bufferSource, float partialTick, int packedLight) {
                super(renderer, entity, poseStack, bufferSource, partialTick, packedLight);
            }
        }

        public static class Post extends Entity {
            public Post(GeoEntityRenderer<?> renderer, net.minecraft.world.entity.Entity entity, PoseStack poseStack, MultiBufferSource bufferSource, float partialTick, int packedLight) {
                super(renderer, entity, poseStack, bufferSource, partialTick, packedLight);
            }
        }
    }
}
