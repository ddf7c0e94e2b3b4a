// Stand-in for the host (Minecraft): only what the mod calls; rendering does nothing.
package net.minecraft.client.renderer.entity;

import net.minecraft.client.Minecraft;
import net.minecraft.client.gui.Font;
import net.minecraft.client.model.geom.EntityModelSet;
import net.minecraft.client.model.geom.ModelLayerLocation;
import net.minecraft.client.model.geom.ModelPart;
import net.minecraft.client.renderer.ItemInHandRenderer;
import net.minecraft.client.renderer.block.BlockRenderDispatcher;
import net.minecraft.server.packs.resources.ResourceManager;
import net.minecraft.world.entity.Entity;

@FunctionalInterface
public interface EntityRendererProvider<T extends Entity> {
    EntityRenderer<T> m_174009_(Context context);

    class Context {
        private final EntityRenderDispatcher dispatcher;
        private final ItemRenderer itemRenderer;
        private final BlockRenderDispatcher blockRenderDispatcher;
        private final ItemInHandRenderer itemInHandRenderer;
        private final ResourceManager resourceManager;
        private final EntityModelSet modelSet;
        private final Font font;
        public Context(EntityRenderDispatcher d, ItemRenderer i, BlockRenderDispatcher b, ItemInHandRenderer h, ResourceManager r, EntityModelSet m, Font f) {
            dispatcher = d; itemRenderer = i; blockRenderDispatcher = b; itemInHandRenderer = h; resourceManager = r; modelSet = m; font = f;
        }
        public static Context create() { Minecraft mc = Minecraft.m_91087_(); return new Context(mc.m_91290_(), mc.m_91291_(), mc.m_91289_(), mc.f_91063_.f_109055_, mc.m_91098_(), mc.m_167973_(), mc.f_91062_); }
        public EntityRenderDispatcher m_174022_() { return dispatcher; }
        public ItemRenderer m_174025_() { return itemRenderer; }
        public BlockRenderDispatcher m_234597_() { return blockRenderDispatcher; }
        public ItemInHandRenderer m_234598_() { return itemInHandRenderer; }
        public ResourceManager m_174026_() { return resourceManager; }
        public EntityModelSet m_174027_() { return modelSet; }
        public ModelPart m_174023_(ModelLayerLocation loc) { return modelSet.m_171103_(loc); }
        public ModelPart bakeLayer(ModelLayerLocation loc) { return m_174023_(loc); }
        public Font m_174028_() { return font; }
    }
}
