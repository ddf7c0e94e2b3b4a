/*
 * Loads a triangle mesh from a JSON resource into per-material parts and draws it as an item in
 * two passes. reload parses the file into Part records and swaps them in only if the whole file
 * validates, so parts holds the last mesh that loaded fully or stays empty. A client reload
 * listener on the mod bus drives reload through the shared singleton, and the render method also
 * loads once on its own if no reload has run yet. Rendering first draws every part with its own
 * surface, then redraws eye parts with the EYES type, nudged outward along their normals.
 */
package com.obsadex.jujutsuslop.client.yuki;

import com.google.gson.JsonArray;
import com.google.gson.JsonElement;
import com.google.gson.JsonObject;
import com.google.gson.JsonParser;
import com.mojang.blaze3d.vertex.PoseStack;
import com.mojang.blaze3d.vertex.VertexConsumer;
import com.mojang.logging.LogUtils;

import java.io.BufferedReader;
import java.util.ArrayList;
import java.util.List;

import net.minecraft.client.Minecraft;
import net.minecraft.client.renderer.BlockEntityWithoutLevelRenderer;
import net.minecraft.client.renderer.MultiBufferSource;
import net.minecraft.client.renderer.RenderType;
import net.minecraft.client.renderer.texture.OverlayTexture;
import net.minecraft.resources.ResourceLocation;
import net.minecraft.server.packs.resources.ResourceManager;
import net.minecraft.server.packs.resources.ResourceManagerReloadListener;
import net.minecraft.world.item.ItemDisplayContext;
import net.minecraft.world.item.ItemStack;
import net.minecraftforge.api.distmarker.Dist;
import net.minecraftforge.client.event.RegisterClientReloadListenersEvent;
import net.minecraftforge.eventbus.api.SubscribeEvent;
import net.minecraftforge.fml.common.Mod;

/**
 * Item renderer for Garuda, drawn from a JSON triangle mesh with body, wing and emissive eye surfaces.
 */
@Mod.EventBusSubscriber(modid = "jujutsuslop", value = Dist.CLIENT, bus = Mod.EventBusSubscriber.Bus.MOD)
public final class GarudaRenderer extends BlockEntityWithoutLevelRenderer {
    private static final ResourceLocation MODEL = new ResourceLocation("jujutsuslop", "models/item/garuda.mesh.json");
    private static final RenderType BODY = RenderType.m_110458_(texture("garuda_weapon"));
    private static final RenderType WINGS = RenderType.m_110458_(texture("garuda_wings"));
    private static final RenderType EYES = RenderType.m_110488_(texture("garuda_eyes_emissive"));
    /**
     * Created lazily by instance(); the reload listener and item rendering both go through this
     * one object, so they share parts and loaded.
     */
    private static GarudaRenderer instance;

    /**
     * Replaced as a whole and never mutated; an immutable copy is assigned only after the file
     * parsed without error.
     */
    private List<Part> parts = List.of();
    /**
     * Set at the end of every reload call, successful or not, so the lazy load in the render
     * method runs at most once per instance.
     */
    private boolean loaded;

    /**
     * vertices packs 24 floats per triangle, 8 per corner; surface is the first-pass type and eyes
     * marks parts drawn a second time.
     */
    private record Part(float[] vertices, RenderType surface, boolean eyes) {}

    private GarudaRenderer() {
        super(Minecraft.m_91087_().m_167982_(), Minecraft.m_91087_().m_167973_());
    }

    public static GarudaRenderer instance() {
        if (instance == null) instance = new GarudaRenderer();
        return instance;
    }

    private static ResourceLocation texture(String name) {
        return new ResourceLocation("jujutsuslop", "textures/item/" + name + ".png");
    }

    @SubscribeEvent
    public static void registerReload(final RegisterClientReloadListenersEvent event) {
        // The cast selects the listener interface whose single method receives the manager, so
        // each client resource reload re-reads the mesh.
        event.registerReloadListener((ResourceManagerReloadListener) manager -> instance().reload(manager));
    }

    public void reload(ResourceManager resources) {
        // Any failure in this block, such as a missing file, a missing JSON key or a wrong value
        // type, is caught below and leaves parts unchanged.
        try (BufferedReader reader = resources.m_215593_(MODEL).m_215508_()) {
            JsonObject root = JsonParser.parseReader(reader).getAsJsonObject();
            if (root.get("format").getAsInt() != 1) {
                throw new IllegalArgumentException("Unsupported Garuda mesh");
            }
            // This local list shadows the boolean field of the same name; the assignment after the
            // try block targets the field.
            List<Part> loaded = new ArrayList<>();
            for (JsonElement element : root.getAsJsonArray("meshes")) {
                JsonObject mesh = element.getAsJsonObject();
                JsonArray values = mesh.getAsJsonArray("vertices");
                // Each triangle takes exactly 24 values, so 48 values give two triangles while 50
                // or 0 are rejected.
                if (values.isEmpty() || values.size() % 24 != 0) {
                    throw new IllegalArgumentException("Incomplete Garuda triangle");
                }
                float[] vertices = new float[values.size()];
                for (int i = 0; i < vertices.length; i++) {
                    vertices[i] = values.get(i).getAsFloat();
                    if (!Float.isFinite(vertices[i])) {
                        throw new IllegalArgumentException("Nonfinite Garuda vertex");
                    }
                }
                String material = mesh.get("material").getAsString();
                RenderType surface = switch (material) {
                    // Eye meshes use the body texture in the first pass; the eyes flag carries
                    // them into the second pass.
                    case "body", "eyes" -> BODY;
                    case "wings" -> WINGS;
                    default -> throw new IllegalArgumentException("Unknown Garuda material " + material);
                };
                loaded.add(new Part(vertices, surface, material.equals("eyes")));
            }
            if (loaded.isEmpty()) {
                throw new IllegalArgumentException("Empty Garuda model");
            }
            parts = List.copyOf(loaded);
            LogUtils.getLogger().info("Loaded Garuda: {} material batches, isolated emissive pupils", parts.size());
        } catch (Exception error) {
            LogUtils.getLogger().error("Could not load Garuda; retaining last valid mesh", error);
        }
        // Runs after a failure too, so a broken first load leaves parts empty and the item draws
        // nothing until the next resource reload.
        loaded = true;
    }

    @Override
    public void m_108829_(final ItemStack stack, final ItemDisplayContext context,
                          final PoseStack pose, final MultiBufferSource buffers,
                          final int light, final int overlay) {
        // Only the first render without a prior reload gets here; later frames reuse parts.
        if (!loaded) reload(Minecraft.m_91087_().m_91098_());
        // The complete wing/body triangle skins are drawn before the pupils.
        for (Part part : parts) {
            draw(part.vertices, pose.m_85850_(), buffers.m_6299_(part.surface), light, overlay, 0f);
        }
        // Eye parts are drawn again at full brightness, pushed slightly out along their normals.
        for (Part part : parts) {
            if (part.eyes) {
                // Each corner moves 0.00012 along its normal, e.g. z 0.5 with normal (0,0,1)
                // becomes 0.50012, so the second copy sits just over the first.
                draw(part.vertices, pose.m_85850_(), buffers.m_6299_(EYES),
                        15728880, OverlayTexture.f_118083_,
                        0.00012f);
            }
        }
    }

    private static void draw(float[] vertices, PoseStack.Pose pose, VertexConsumer consumer,
                             int light, int overlay, float normalOffset) {
        // Each triangle is sent as four corners; Math.min maps corners 0,1,2,3 to vertex slots
        // 0,1,2,2, so the last vertex repeats. For base 24, corner 3 reads offset 24 + 16 = 40.
        for (int base = 0; base < vertices.length; base += 24) {
            for (int corner = 0; corner < 4; corner++) {
                int offset = base + Math.min(corner, 2) * 8;
                // Slots 0-2 plus normalOffset times slots 5-7 give the coordinates, slots 3-4 the
                // texture pair and slots 5-7 the normal; light and overlay come from the caller.
                consumer.m_252986_(pose.m_252922_(),
                                vertices[offset] + vertices[offset + 5] * normalOffset,
                                vertices[offset + 1] + vertices[offset + 6] * normalOffset,
                                vertices[offset + 2] + vertices[offset + 7] * normalOffset)
                        .m_6122_(255, 255, 255, 255)
                        .m_7421_(vertices[offset + 3], vertices[offset + 4])
                        .m_86008_(overlay)
                        .m_85969_(light)
                        .m_252939_(pose.m_252943_(), vertices[offset + 5], vertices[offset + 6], vertices[offset + 7])
                        .m_5752_();
            }
        }
    }

}
