// Stand-in for the host (Minecraft): only what the mod calls.
package net.minecraft.client;

import com.mojang.blaze3d.pipeline.RenderTarget;
import com.mojang.blaze3d.pipeline.TextureTarget;
import com.mojang.blaze3d.platform.Window;
import net.minecraft.client.color.block.BlockColors;
import net.minecraft.client.gui.Font;
import net.minecraft.client.gui.Gui;
import net.minecraft.client.gui.screens.Screen;
import net.minecraft.client.multiplayer.ClientLevel;
import net.minecraft.client.multiplayer.ClientPacketListener;
import net.minecraft.client.multiplayer.ServerData;
import net.minecraft.client.particle.ParticleEngine;
import net.minecraft.client.player.LocalPlayer;
import net.minecraft.client.renderer.GameRenderer;
import net.minecraft.client.renderer.LevelRenderer;
import net.minecraft.client.renderer.RenderBuffers;
import net.minecraft.client.renderer.block.BlockRenderDispatcher;
import net.minecraft.client.renderer.entity.EntityRenderDispatcher;
import net.minecraft.client.renderer.entity.ItemRenderer;
import net.minecraft.client.renderer.texture.TextureManager;
import net.minecraft.client.resources.SkinManager;
import net.minecraft.client.resources.model.ModelManager;
import net.minecraft.client.sounds.SoundManager;
import net.minecraft.server.MinecraftServer;
import net.minecraft.server.packs.resources.ResourceManager;
import net.minecraft.world.entity.Entity;
import net.minecraft.world.phys.HitResult;

import java.util.concurrent.Executor;

public class Minecraft implements Executor {
    public static final boolean f_91002_ = false;
    public static final boolean ON_OSX = false;
    private static Minecraft instance;

    /**
     * Each game field has two aliases, which are separate fields here, unlike the game's single
     * field. A write reaches the other alias only through setPlayer, setLevel or syncFields.
     */
    public LocalPlayer f_91074_, player;
    public ClientLevel f_91073_, level;
    public Screen f_91080_, screen;
    public Options f_91066_, options;
    public Font f_91062_, font;
    public Gui f_91065_, gui;
    public GameRenderer f_91063_, gameRenderer;
    public LevelRenderer f_91060_, levelRenderer;
    public ParticleEngine f_91061_, particleEngine;
    public MouseHandler f_91067_, mouseHandler;
    public Entity f_91075_, cameraEntity, f_91076_, crosshairPickEntity;
    public HitResult f_91077_, hitResult;
    public MinecraftServer singleplayerServer;
    public ServerData currentServer;
    public ClientPacketListener connection = new ClientPacketListener();
    public boolean paused;
    public float partialTick;
    private final Window window = new Window(480, 270, 2);
    private final RenderTarget mainTarget = new TextureTarget(960, 540, true, false);
    private final SoundManager soundManager = new SoundManager();
    private final TextureManager textureManager = new TextureManager();
    private final EntityRenderDispatcher entityRenderDispatcher = new EntityRenderDispatcher();
    private final ItemRenderer itemRenderer = new ItemRenderer();
    private final BlockRenderDispatcher blockRenderer = new BlockRenderDispatcher();
    private final RenderBuffers renderBuffers = new RenderBuffers();
    private final ModelManager modelManager = new ModelManager();
    private final BlockColors blockColors = new BlockColors();
    private final SkinManager skinManager = new SkinManager();
    private final GameNarrator narrator = new GameNarrator();
    private final net.minecraft.client.renderer.blockentity.BlockEntityRenderDispatcher blockEntityRenderDispatcher = new net.minecraft.client.renderer.blockentity.BlockEntityRenderDispatcher();
    private final net.minecraft.client.model.geom.EntityModelSet entityModels = new net.minecraft.client.model.geom.EntityModelSet();

    public Minecraft() {
        instance = this;
        options = f_91066_ = new Options();
        font = f_91062_ = new Font();
        gui = f_91065_ = new Gui(this);
        gameRenderer = f_91063_ = new GameRenderer(this);
        levelRenderer = f_91060_ = new LevelRenderer();
        particleEngine = f_91061_ = new ParticleEngine();
        mouseHandler = f_91067_ = new MouseHandler();
    }

    /**
     * Builds a new instance when none exists. The game returns the instance made at startup.
     */
    public static Minecraft m_91087_() { return instance == null ? new Minecraft() : instance; }
    public static Minecraft getInstance() { return m_91087_(); }

    public void setPlayer(LocalPlayer p) { player = f_91074_ = p; cameraEntity = f_91075_ = p; }
    public void setLevel(ClientLevel l) { level = f_91073_ = l; }
    /**
     * A non-null readable alias wins over the SRG one. The camera entity aliases are never synced,
     * and m_91288_ reads only f_91075_.
     */
    public void syncFields() {
        if (f_91074_ != player) { if (player == null) player = f_91074_; else f_91074_ = player; }
        if (f_91073_ != level) { if (level == null) level = f_91073_; else f_91073_ = level; }
    }

    /**
     * A null screen stays null. The game opens the title screen when no level is loaded and the
     * death screen when the player is dead.
     */
    public void m_91152_(Screen next) {
        Screen old = f_91080_;
        if (next != null) {
            var opening = new net.minecraftforge.client.event.ScreenEvent.Opening(old, next);
            if (net.minecraftforge.common.MinecraftForge.EVENT_BUS.post(opening)) return;
            next = opening.getNewScreen();
        }
        if (old != null && old != next) old.m_7861_();
        screen = f_91080_ = next;
        if (next != null) { mouseHandler.m_91602_(); KeyMapping.releaseAll(); next.m_6575_(this, window.m_85445_(), window.m_85446_()); }
        else mouseHandler.m_91601_();
    }
    public void setScreen(Screen next) { m_91152_(next); }

    public Window m_91268_() { return window; }
    public Window getWindow() { return window; }
    public RenderTarget m_91385_() { return mainTarget; }
    public RenderTarget getMainRenderTarget() { return mainTarget; }
    public boolean m_91104_() { return paused; }
    public boolean isPaused() { return paused; }
    public float m_91296_() { return partialTick; }
    public float getFrameTime() { return partialTick; }
    public float getPartialTick() { return partialTick; }
    /**
     * Fixed at 1, where the game reports the real frame delta.
     */
    public float m_91297_() { return 1.0F; }
    public float getDeltaFrameTime() { return 1.0F; }
    public boolean m_91302_() { return true; }
    public boolean isWindowActive() { return true; }
    public SoundManager m_91106_() { return soundManager; }
    public SoundManager getSoundManager() { return soundManager; }
    public TextureManager m_91097_() { return textureManager; }
    public TextureManager getTextureManager() { return textureManager; }
    private final ResourceManager resourceManager = new ResourceManager("assets");
    public ResourceManager m_91098_() { return resourceManager; }
    public ResourceManager getResourceManager() { return resourceManager; }
    public EntityRenderDispatcher m_91290_() { return entityRenderDispatcher; }
    public EntityRenderDispatcher getEntityRenderDispatcher() { return entityRenderDispatcher; }
    public ItemRenderer m_91291_() { return itemRenderer; }
    public ItemRenderer getItemRenderer() { return itemRenderer; }
    public BlockRenderDispatcher m_91289_() { return blockRenderer; }
    public RenderBuffers m_91269_() { return renderBuffers; }
    public RenderBuffers renderBuffers() { return renderBuffers; }
    public ModelManager m_91304_() { return modelManager; }
    public BlockColors m_91298_() { return blockColors; }
    public SkinManager m_91109_() { return skinManager; }
    public GameNarrator m_240477_() { return narrator; }
    public net.minecraft.client.renderer.blockentity.BlockEntityRenderDispatcher m_167982_() { return blockEntityRenderDispatcher; }
    public net.minecraft.client.model.geom.EntityModelSet m_167973_() { return entityModels; }
    public ClientPacketListener m_91403_() { return f_91074_ == null ? null : connection; }
    public ClientPacketListener getConnection() { return m_91403_(); }
    public boolean m_91090_() { return singleplayerServer != null; }
    public boolean hasSingleplayerServer() { return m_91090_(); }
    public MinecraftServer m_91092_() { return singleplayerServer; }
    public MinecraftServer getSingleplayerServer() { return singleplayerServer; }
    public ServerData m_91089_() { return currentServer; }
    public Entity m_91288_() { return f_91075_; }
    public Entity getCameraEntity() { return f_91075_; }

    /**
     * Each of these runs the task at once on the calling thread. The game queues work sent from
     * another thread for the main thread.
     */
    public void m_6937_(Runnable r) { r.run(); }
    public void tell(Runnable r) { r.run(); }
    @Override public void execute(Runnable r) { r.run(); }
}
