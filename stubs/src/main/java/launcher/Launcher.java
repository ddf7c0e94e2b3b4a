// Stand-in for the host (Forge's loader and the game): finds and starts the mods, then reads console lines.
package launcher;

import net.minecraft.client.KeyMapping;
import net.minecraft.client.Minecraft;
import net.minecraft.client.gui.GuiGraphics;
import net.minecraft.client.gui.components.AbstractWidget;
import net.minecraft.client.gui.screens.Screen;
import net.minecraft.client.multiplayer.ClientLevel;
import net.minecraft.client.player.LocalPlayer;
import com.mojang.authlib.GameProfile;
import net.minecraft.core.Registry;
import net.minecraft.core.registries.Registries;
import net.minecraft.resources.ResourceKey;
import net.minecraft.resources.ResourceLocation;
import net.minecraft.network.chat.Component;
import net.minecraft.server.MinecraftServer;
import net.minecraft.server.level.ServerLevel;
import net.minecraft.server.level.ServerPlayer;
import net.minecraft.world.level.Level;
import net.minecraftforge.api.distmarker.Dist;
import net.minecraftforge.client.event.*;
import net.minecraftforge.common.MinecraftForge;
import net.minecraftforge.event.RegisterCommandsEvent;
import net.minecraftforge.event.TickEvent;
import net.minecraftforge.event.entity.player.PlayerEvent;
import net.minecraftforge.event.server.ServerStartedEvent;
import net.minecraftforge.event.server.ServerStartingEvent;
import net.minecraftforge.eventbus.api.IEventBus;
import net.minecraftforge.fml.common.Mod;
import net.minecraftforge.fml.event.lifecycle.FMLClientSetupEvent;
import net.minecraftforge.fml.event.lifecycle.FMLCommonSetupEvent;
import net.minecraftforge.fml.javafmlmod.FMLJavaModLoadingContext;
import net.minecraftforge.registries.RegisterEvent;
import net.minecraftforge.registries.ForgeRegistries;
import net.minecraftforge.event.entity.player.PlayerInteractEvent;
import net.minecraft.world.InteractionHand;
import net.minecraft.world.InteractionResult;
import net.minecraft.world.entity.Entity;
import net.minecraft.world.entity.LivingEntity;
import net.minecraft.world.item.ItemStack;
import net.minecraft.world.phys.Vec3;
import net.minecraftforge.server.ServerLifecycleHooks;

import java.io.BufferedReader;
import java.io.InputStreamReader;
import java.io.File;
import java.net.URL;
import java.nio.file.*;
import java.util.*;
import java.util.stream.Stream;

public final class Launcher {
    public static final String PLAYER = "Dev";
    public final MinecraftServer server;
    public final ServerPlayer player;
    public final Minecraft mc;
    /** The HUD overlays the mods registered, drawn in order by the `hud` line. */
    public final RegisterGuiOverlaysEvent overlays = new RegisterGuiOverlaysEvent();
    private Screen lastScreen;
    private long openedAt;
    private final Map<List<Component>, Integer> seen = new IdentityHashMap<>();

    private Launcher() throws Exception {
        List<Class<?>> classes = scan();
        IEventBus modBus = FMLJavaModLoadingContext.get().getModEventBus();
        Set<String> modIds = new HashSet<>();
        List<Class<?>> mods = new ArrayList<>();
        for (Class<?> c : classes) if (c.isAnnotationPresent(Mod.class)) { mods.add(c); modIds.add(c.getAnnotation(Mod.class).value()); }
        mods.sort(Comparator.comparing(c -> c.getName().startsWith("net.mcreator") ? 0 : 1));
        for (Class<?> m : mods) m.getConstructor().newInstance();
        for (Class<?> c : classes) {
            Mod.EventBusSubscriber s = c.getAnnotation(Mod.EventBusSubscriber.class);
            if (s == null || !(s.modid().isEmpty() || modIds.contains(s.modid())) || !Arrays.asList(s.value()).contains(Dist.CLIENT)) continue;
            (s.bus() == Mod.EventBusSubscriber.Bus.MOD ? modBus : MinecraftForge.EVENT_BUS).register(c);
        }
        for (var key : List.<ResourceKey<? extends Registry<?>>>of(Registries.BLOCK, Registries.ITEM, Registries.ENTITY_TYPE,
                Registries.MOB_EFFECT, Registries.SOUND_EVENT, Registries.PARTICLE_TYPE, Registries.MENU, Registries.ATTRIBUTE))
            modBus.post(new RegisterEvent(key));
        var attributes = new HashMap<net.minecraft.world.entity.EntityType<? extends net.minecraft.world.entity.LivingEntity>, net.minecraft.world.entity.ai.attributes.AttributeSupplier>();
        modBus.post(new net.minecraftforge.event.entity.EntityAttributeCreationEvent(attributes));
        net.minecraft.world.entity.ai.attributes.DefaultAttributes.m_22297_(null);
        net.minecraft.world.entity.ai.attributes.DefaultAttributes.f_22294_.putAll(attributes);
        modBus.post(new FMLCommonSetupEvent());
        modBus.post(new FMLClientSetupEvent());
        modBus.post(new RegisterKeyMappingsEvent());
        EntityRenderersEvent.RegisterRenderers renderers = new EntityRenderersEvent.RegisterRenderers();
        modBus.post(renderers);
        var context = net.minecraft.client.renderer.entity.EntityRendererProvider.Context.create();
        Map<net.minecraft.world.entity.EntityType<?>, net.minecraft.client.renderer.entity.EntityRenderer<?>> built = new HashMap<>();
        renderers.renderers.forEach((type, provider) -> built.put(type, provider.m_174009_(context)));
        modBus.post(new EntityRenderersEvent.AddLayers(built, new HashMap<>(), context));
        modBus.post(new RegisterParticleProvidersEvent());
        modBus.post(new RegisterShadersEvent(Minecraft.getInstance().m_91098_()));
        modBus.post(overlays);

        server = new MinecraftServer();
        for (ResourceKey<Level> key : datapackDimensions()) if (server.getLevel(key) == null) server.createLevel(key);
        MinecraftForge.EVENT_BUS.post(new ServerStartingEvent(server));
        MinecraftForge.EVENT_BUS.post(new RegisterCommandsEvent(server.getCommands().getDispatcher()));
        MinecraftForge.EVENT_BUS.post(new ServerStartedEvent(server));
        GameProfile profile = new GameProfile(UUID.nameUUIDFromBytes(("OfflinePlayer:" + PLAYER).getBytes()), PLAYER);
        player = new ServerPlayer(server, server.overworld(), profile);
        player.m_6027_(0.5, 64, 0.5);
        server.getPlayerList().op(profile);
        server.getPlayerList().placeNewPlayer(player);
        player.setPermissionLevel(4);
        mc = Minecraft.getInstance();
        ClientLevel clientLevel = new ClientLevel();
        mc.setLevel(clientLevel);
        LocalPlayer local = new LocalPlayer(mc, clientLevel, profile);
        local.m_6027_(0.5, 64, 0.5);
        clientLevel.m_7967_(local);
        mc.setPlayer(local);
        mc.singleplayerServer = server;
        MinecraftForge.EVENT_BUS.post(new PlayerEvent.PlayerLoggedInEvent(player));
        tick(1);
    }

    /** The class path's folders that hold the given path, as the loader's scan finds them. */
    private static List<Path> roots(String path) throws Exception {
        List<Path> out = new ArrayList<>();
        for (URL url : Collections.list(Launcher.class.getClassLoader().getResources(path)))
            if (url.getProtocol().equals("file")) out.add(Paths.get(url.toURI()));
        return out;
    }

    /** The dimensions the data packs on the class path define (data/<ns>/dimension/<name>.json). */
    private static List<ResourceKey<Level>> datapackDimensions() throws Exception {
        List<ResourceKey<Level>> out = new ArrayList<>();
        for (Path data : roots("data")) {
            try (Stream<Path> files = Files.walk(data)) {
                for (Path p : (Iterable<Path>) files::iterator) {
                    Path rel = data.relativize(p);
                    if (rel.getNameCount() == 3 && rel.getName(1).toString().equals("dimension") && p.toString().endsWith(".json")) {
                        String name = rel.getName(2).toString();
                        out.add(ResourceKey.m_135785_(Registries.f_256858_, new ResourceLocation(rel.getName(0).toString(), name.substring(0, name.length() - 5))));
                    }
                }
            }
        }
        return out;
    }

    /** Every class of the mods (the base mod's and this one's), as Forge's scan finds them. */
    private static List<Class<?>> scan() throws Exception {
        List<Class<?>> out = new ArrayList<>();
        for (String pkg : List.of("net/mcreator/jujutsucraft", "com/obsadex/jujutsuslop")) {
            for (Path dir : roots(pkg)) {
                Path root = dir;
                for (int i = 0; i < pkg.split("/").length; i++) root = root.getParent();
                try (Stream<Path> files = Files.walk(dir)) {
                    for (Path p : (Iterable<Path>) files.filter(f -> f.toString().endsWith(".class"))::iterator) {
                        String name = root.relativize(p).toString().replace(File.separatorChar, '.');
                        out.add(Class.forName(name.substring(0, name.length() - 6), false, Launcher.class.getClassLoader()));
                    }
                }
            }
        }
        return out;
    }

    private static Launcher instance;

    /** Loads the mods and starts the game once per process; later calls return the running game. */
    public static synchronized Launcher boot() {
        if (instance == null) {
            try { instance = new Launcher(); } catch (Exception e) { throw new IllegalStateException("mod failed to load", e); }
        }
        return instance;
    }

    public void tick(int n) {
        for (int i = 0; i < n; i++) {
            MinecraftForge.EVENT_BUS.post(new TickEvent.ServerTickEvent(TickEvent.Phase.START, () -> true, server));
            for (ServerLevel level : server.getAllLevels()) MinecraftForge.EVENT_BUS.post(new TickEvent.LevelTickEvent(TickEvent.Phase.START, level));
            server.tickServer();
            for (ServerLevel level : server.getAllLevels()) MinecraftForge.EVENT_BUS.post(new TickEvent.LevelTickEvent(TickEvent.Phase.END, level));
            for (ServerPlayer p : server.getPlayerList().getPlayers()) {
                MinecraftForge.EVENT_BUS.post(new TickEvent.PlayerTickEvent(TickEvent.Phase.START, p));
                MinecraftForge.EVENT_BUS.post(new TickEvent.PlayerTickEvent(TickEvent.Phase.END, p));
            }
            MinecraftForge.EVENT_BUS.post(new TickEvent.ServerTickEvent(TickEvent.Phase.END, () -> true, server));
            // The client follows the player into another dimension, as the host's respawn packet does.
            if (mc.player != null && mc.level != null && !mc.level.m_46472_().equals(player.m_9236_().m_46472_())) {
                ClientLevel next = new ClientLevel(player.m_9236_().m_46472_());
                mc.level.removeEntityInternal(mc.player);
                mc.setLevel(next);
                next.m_7967_(mc.player);
            }
            // The client level's clock follows the server's, as the host's time packets keep it.
            if (mc.level != null) mc.level.setGameTime(player.m_9236_().m_46467_());
            MinecraftForge.EVENT_BUS.post(new TickEvent.ClientTickEvent(TickEvent.Phase.START));
            if (mc.player != null) { mc.player.tickCount++; mc.player.f_19797_++; }
            if (mc.screen != null) mc.screen.m_86600_();
            MinecraftForge.EVENT_BUS.post(new TickEvent.ClientTickEvent(TickEvent.Phase.END));
        }
    }

    /** Runs one console line and returns what it printed. */
    public String run(String line) {
        StringBuilder out = new StringBuilder();
        line = line.trim();
        String[] w = line.split("\\s+", 2);
        String arg = w.length > 1 ? w[1] : "";
        try {
            if (line.startsWith("/")) {
                int result = server.getCommands().performPrefixedCommand(player.m_20203_(), line);
                out.append("result ").append(result).append('\n');
                tick(1);
            } else if (w[0].equals("press") || w[0].equals("release")) {
                KeyMapping k = KeyMapping.byName(arg);
                if (k == null) return "no key mapping " + arg + "\n";
                boolean down = w[0].equals("press");
                if (down) k.press(); else k.release();
                int code = k.getKey().m_84873_();
                // The key is held down (or let go) as GLFW's key query sees it.
                if (down) com.mojang.blaze3d.platform.InputConstants.holdKey(code); else com.mojang.blaze3d.platform.InputConstants.releaseKey(code);
                MinecraftForge.EVENT_BUS.post(new InputEvent.Key(code, 0, down ? 1 : 0, 0));
                tick(1);
            } else if (w[0].equals("screen")) {
                Screen s = mc.screen;
                if (s == null) return "no screen\n";
                // A player looks at a screen once its opening animation (under a second) has played.
                long wait = openedAt + 1_000_000_000L - System.nanoTime();
                if (wait > 0) Thread.sleep(wait / 1_000_000L + 1);
                out.append("screen ").append(s.getClass().getSimpleName()).append('\n');
                GuiGraphics g = new GuiGraphics(mc);
                s.m_88315_(g, 0, 0, 0f);
                for (String text : g.strings()) out.append("  text: ").append(text).append('\n');
                for (AbstractWidget b : buttons(s)) out.append("  button: [").append(b.m_6035_().getString()).append("]\n");
            } else if (w[0].equals("hud")) {
                // The in-game HUD: every registered overlay, then the post-render event.
                GuiGraphics g = new GuiGraphics(mc);
                var win = mc.m_91268_();
                for (ResourceLocation id : overlays.getOrderedOverlays())
                    overlays.getOverlays().get(id).render(new net.minecraftforge.client.gui.overlay.ForgeGui(mc), g, 0f, win.m_85445_(), win.m_85446_());
                MinecraftForge.EVENT_BUS.post(new RenderGuiEvent.Post(win, g, 0f));
                for (String text : g.strings()) out.append("  text: ").append(text).append('\n');
            } else if (w[0].equals("click")) {
                Screen s = mc.screen;
                if (s == null) return "no screen\n";
                AbstractWidget hit = null;
                for (AbstractWidget b : buttons(s)) if (b.m_6035_().getString().trim().equalsIgnoreCase(arg)) { hit = b; break; }
                if (hit == null) for (AbstractWidget b : buttons(s)) if (b.m_6035_().getString().toLowerCase().contains(arg.toLowerCase())) { hit = b; break; }
                if (hit == null) return "no button " + arg + "\n";
                double x = hit.m_252754_() + hit.m_5711_() / 2.0, y = hit.m_252907_() + hit.m_93694_() / 2.0;
                // A player clicks where the button was drawn (screens may draw their widgets scaled).
                if (!Float.isNaN(hit.shownX)) { x = hit.shownX; y = hit.shownY; }
                s.m_6375_(x, y, 0);
                s.m_6348_(x, y, 0);
                tick(1);
            } else if (w[0].equals("use")) {
                out.append(use(arg)).append('\n');
                tick(1);
            } else if (w[0].equals("tick")) {
                tick(arg.isEmpty() ? 1 : Integer.parseInt(arg));
            } else if (!line.isEmpty()) {
                return "unknown: " + line + " (try /command, press KEY, release KEY, screen, hud, click LABEL, use [on ENTITY | on block X Y Z], tick N, quit)\n";
            }
        } catch (Exception e) {
            out.append("error: ").append(e).append('\n');
        }
        if (mc.screen != lastScreen) { lastScreen = mc.screen; openedAt = System.nanoTime(); }
        for (List<Component> list : mc.player == null ? List.of(player.messages, player.actionBarMessages)
                : List.of(player.messages, player.actionBarMessages, mc.player.messages, mc.player.actionBarMessages)) {
            int from = seen.getOrDefault(list, 0);
            for (Component c : list.subList(Math.min(from, list.size()), list.size())) out.append("message: ").append(c.getString()).append('\n');
            seen.put(list, list.size());
        }
        return out.toString();
    }

    /** Right-click with the main hand, as the server handles it: on air ("use"), on the nearest entity of a type ("use on <id>"), or on the top of a block ("use on block X Y Z"). */
    private String use(String arg) {
        InteractionHand hand = InteractionHand.MAIN_HAND;
        ItemStack stack = player.m_21120_(hand);
        if (arg.startsWith("on block ")) {
            String[] c = arg.substring(9).trim().split("\\s+");
            net.minecraft.core.BlockPos pos = new net.minecraft.core.BlockPos(Integer.parseInt(c[0]), Integer.parseInt(c[1]), Integer.parseInt(c[2]));
            net.minecraft.world.phys.BlockHitResult hit = new net.minecraft.world.phys.BlockHitResult(new Vec3(pos.m_123341_() + 0.5, pos.m_123342_() + 1, pos.m_123343_() + 0.5), net.minecraft.core.Direction.UP, pos, false);
            PlayerInteractEvent.RightClickBlock at = new PlayerInteractEvent.RightClickBlock(player, hand, pos, hit);
            if (MinecraftForge.EVENT_BUS.post(at)) return "use " + at.getCancellationResult();
            return "use " + stack.m_41720_().m_6225_(new net.minecraft.world.item.context.UseOnContext(player, hand, hit));
        }
        if (arg.startsWith("on ")) {
            ResourceLocation id = new ResourceLocation(arg.substring(3).trim());
            Entity target = null;
            for (Entity e : player.m_284548_().getAllEntities())
                if (e != player && !e.m_213877_() && id.equals(ForgeRegistries.ENTITY_TYPES.getKey(e.m_6095_())) && (target == null || player.m_20280_(e) < player.m_20280_(target))) target = e;
            if (target == null) return "no entity " + id;
            PlayerInteractEvent.EntityInteractSpecific at = new PlayerInteractEvent.EntityInteractSpecific(player, hand, target, Vec3.ZERO);
            if (MinecraftForge.EVENT_BUS.post(at)) return "use " + at.getCancellationResult();
            PlayerInteractEvent.EntityInteract on = new PlayerInteractEvent.EntityInteract(player, hand, target);
            if (MinecraftForge.EVENT_BUS.post(on)) return "use " + on.getCancellationResult();
            return "use " + (target instanceof LivingEntity living ? stack.m_41720_().m_6880_(stack, player, living, hand) : InteractionResult.PASS);
        }
        PlayerInteractEvent.RightClickItem click = new PlayerInteractEvent.RightClickItem(player, hand);
        if (MinecraftForge.EVENT_BUS.post(click)) return "use " + click.getCancellationResult();
        return "use " + stack.m_41720_().m_7203_(player.m_9236_(), player, hand).m_19089_();
    }

    private static List<AbstractWidget> buttons(Screen s) {
        List<AbstractWidget> out = new ArrayList<>();
        for (Object o : s.m_6702_()) if (o instanceof AbstractWidget a && a.f_93624_) out.add(a);
        return out;
    }

    public static void main(String[] args) throws Exception {
        Launcher l = boot();
        System.out.println("Loaded. Commands: /command, press KEY, release KEY, screen, hud, click LABEL, use [on ENTITY | on block X Y Z], tick N, quit");
        BufferedReader in = new BufferedReader(new InputStreamReader(System.in));
        for (String line; (line = in.readLine()) != null && !line.trim().equals("quit"); ) {
            System.out.print("> " + line + "\n" + l.run(line));
            System.out.flush();
        }
        System.exit(0);
    }
}
