// Stand-in for the host (Minecraft): only what the mod calls; rendering does nothing.
package net.minecraft.client.renderer;

import com.mojang.blaze3d.vertex.DefaultVertexFormat;
import net.minecraft.client.Camera;
import net.minecraft.client.Minecraft;

public class GameRenderer {
    /**
     * These shaders are built when the class loads, so every getter below returns a non-null
     * instance; in Minecraft these static getters return shaders loaded from resources, which are
     * null until resources have loaded.
     */
    private static final ShaderInstance POSITION = new ShaderInstance("position", DefaultVertexFormat.f_85814_);
    private static final ShaderInstance POSITION_COLOR = new ShaderInstance("position_color", DefaultVertexFormat.f_85815_);
    private static final ShaderInstance POSITION_TEX = new ShaderInstance("position_tex", DefaultVertexFormat.f_85817_);
    private static final ShaderInstance POSITION_TEX_COLOR = new ShaderInstance("position_tex_color", DefaultVertexFormat.f_85819_);
    private static final ShaderInstance POSITION_COLOR_TEX = new ShaderInstance("position_color_tex", DefaultVertexFormat.f_85818_);
    private static final ShaderInstance PARTICLE = new ShaderInstance("particle", DefaultVertexFormat.f_85813_);
    private static final ShaderInstance ENTITY = new ShaderInstance("rendertype_entity_translucent_emissive", DefaultVertexFormat.f_85812_);
    private static final ShaderInstance LIGHTNING = new ShaderInstance("rendertype_lightning", DefaultVertexFormat.f_85815_);
    private final Minecraft minecraft;
    private final Camera mainCamera = new Camera();
    public final ItemInHandRenderer f_109055_ = new ItemInHandRenderer();
    public final LightTexture f_109074_ = new LightTexture();

    public GameRenderer(Minecraft mc) { this.minecraft = mc; }
    public Camera m_109153_() { return mainCamera; }
    public Camera getMainCamera() { return mainCamera; }
    public LightTexture m_109154_() { return f_109074_; }
    public float m_109131_(float partialTick) { return 1.0F; }
    /**
     * Draws nothing here, while Minecraft renders the whole world in this call.
     */
    public void renderLevel(float partialTick, long nanos, com.mojang.blaze3d.vertex.PoseStack pose) { }
    public static ShaderInstance m_172808_() { return POSITION; }
    public static ShaderInstance m_172811_() { return POSITION_COLOR; }
    public static ShaderInstance m_172817_() { return POSITION_TEX; }
    public static ShaderInstance m_172820_() { return POSITION_TEX_COLOR; }
    public static ShaderInstance m_172814_() { return POSITION_COLOR_TEX; }
    public static ShaderInstance m_172829_() { return PARTICLE; }
    public static ShaderInstance m_172753_() { return LIGHTNING; }
    public static ShaderInstance m_172700_() { return ENTITY; }
    public static ShaderInstance m_234223_() { return ENTITY; }
    public static ShaderInstance getPositionColorShader() { return POSITION_COLOR; }
    public static ShaderInstance getPositionTexShader() { return POSITION_TEX; }
    public static ShaderInstance getPositionTexColorShader() { return POSITION_TEX_COLOR; }
}
