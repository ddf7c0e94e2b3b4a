// Stand-in for the host (Forge's loader and the game): finds and starts the mods, then reads console lines.
package launcher;

import com.mojang.blaze3d.platform.InputConstants;
import net.minecraft.client.KeyMapping;
import net.minecraft.client.Minecraft;
import net.minecraft.client.gui.GuiGraphics;
import net.minecraft.client.gui.components.AbstractWidget;
import net.minecraft.client.gui.screens.Screen;
import net.minecraft.client.multiplayer.ClientLevel;
import net.minecraft.client.multiplayer.ClientPacketListener;
import net.minecraft.client.multiplayer.PlayerInfo;
import net.minecraft.client.player.LocalPlayer;
import net.minecraft.client.player.RemotePlayer;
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
    /** The console's player (Dev); it follows Dev's new server player on respawn. */
    public ServerPlayer player;
    public final Minecraft mc;
    /** The HUD overlays the mods registered, drawn in order by the `hud` line. */
    public final RegisterGuiOverlaysEvent overlays = new RegisterGuiOverlaysEvent();
    /** When each screen was first seen open. */
    private final Map<Screen, Long> openedAt = new WeakHashMap<>();
    /** The clients of the other logged-in players; one client runs at a time in this process (Dev's, or the one an `as` line runs on). */
    private record Client(LocalPlayer player, ClientLevel level, Screen screen, ClientPacketListener connection) { }
    private final Map<UUID, Client> clients = new HashMap<>();
    /** When the next tick may start: a tick lasts 50 ms of real time, as in the game loop. */
    private long nextTick = System.nanoTime();
    /** Where the mouse is, in scaled screen coordinates. */
    private double mouseX, mouseY;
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
        mc = Minecraft.getInstance();
        mc.setLevel(new ClientLevel());
        mc.singleplayerServer = server;
        // The server sends the respawn packet right after the clone, before the respawn event: the client's half of a respawn.
        MinecraftForge.EVENT_BUS.addListener(net.minecraftforge.eventbus.api.EventPriority.LOWEST, false, PlayerEvent.Clone.class, e -> {
            if (e.getEntity() instanceof ServerPlayer fresh && mc.player != null && fresh.m_20148_().equals(mc.player.m_20148_())) clientRespawn(fresh);
        });
        player = join(PLAYER);
        tick(1);
    }

    /** An operator player logs in: placed in the overworld, their client joins (its local player, the players of its level, and every client's player list hears of them), then the login event. */
    private ServerPlayer join(String name) {
        GameProfile profile = new GameProfile(UUID.nameUUIDFromBytes(("OfflinePlayer:" + name).getBytes()), name);
        ServerPlayer p = new ServerPlayer(server, server.overworld(), profile);
        p.m_6027_(0.5, 64, 0.5);
        server.getPlayerList().op(profile);
        server.getPlayerList().placeNewPlayer(p);
        p.setPermissionLevel(4);
        Client running = mc.player == null ? null : swap(new Client(null, new ClientLevel(), null, new ClientPacketListener()));
        LocalPlayer local = new LocalPlayer(mc, mc.level, profile);
        local.m_20234_(p.m_19879_()); // the login packet gives the client's player the server player's id
        local.m_6027_(0.5, 64, 0.5);
        mc.level.m_7967_(local);
        mc.setPlayer(local);
        List<ClientPacketListener> lists = new ArrayList<>(List.of(mc.connection));
        for (Client c : clients.values()) lists.add(c.connection());
        if (running != null) lists.add(running.connection());
        for (ClientPacketListener c : lists) for (ServerPlayer o : server.getPlayerList().getPlayers()) c.players.putIfAbsent(o.m_20148_(), new PlayerInfo(o.m_36316_(), false));
        track();
        // The login event runs while the new player's client is the running one, so what it sends them lands there.
        MinecraftForge.EVENT_BUS.post(new PlayerEvent.PlayerLoggedInEvent(p));
        if (running != null) clients.put(p.m_20148_(), swap(running));
        return p;
    }

    /** Puts a client in place as the running one and returns the one that was. */
    private Client swap(Client c) {
        Client was = new Client(mc.player, mc.level, mc.screen, mc.connection);
        mc.setLevel(c.level());
        mc.setPlayer(c.player());
        mc.screen = mc.f_91080_ = c.screen();
        mc.connection = c.connection();
        return was;
    }

    /** The host's entity tracking for players: the running client's level holds a remote player for each other player in its dimension, where they stand, and none for the others. */
    private void track() {
        if (mc.level == null || mc.player == null) return;
        Map<UUID, ServerPlayer> there = new HashMap<>();
        for (ServerPlayer o : server.getPlayerList().getPlayers())
            if (!o.m_20148_().equals(mc.player.m_20148_()) && o.m_9236_().m_46472_().equals(mc.level.m_46472_())) there.put(o.m_20148_(), o);
        for (Entity e : mc.level.getAllEntities()) if (e instanceof RemotePlayer r && there.get(r.m_20148_()) == null) mc.level.m_104627_(r.m_19879_(), Entity.RemovalReason.DISCARDED);
        for (ServerPlayer o : there.values()) {
            Entity e = mc.level.getEntity(o.m_20148_());
            if (e == null) { e = new RemotePlayer(mc.level, o.m_36316_()); e.m_20234_(o.m_19879_()); mc.level.m_104739_(o.m_19879_(), e); }
            e.m_7678_(o.m_20185_(), o.m_20186_(), o.m_20189_(), o.m_146908_(), o.m_146909_());
        }
    }

    /** The client's half of a respawn (the host's respawn packet): a new local player for the same profile, with the old one's id, in the new player's level. */
    private void clientRespawn(ServerPlayer fresh) {
        LocalPlayer old = mc.player;
        ClientLevel level = mc.level.m_46472_().equals(fresh.m_9236_().m_46472_()) ? mc.level : new ClientLevel(fresh.m_9236_().m_46472_());
        mc.level.removeEntityInternal(old);
        LocalPlayer next = new LocalPlayer(mc, level, old.m_36316_());
        next.m_20234_(old.m_19879_());
        mc.setLevel(level);
        mc.setPlayer(next);
        MinecraftForge.EVENT_BUS.post(new ClientPlayerNetworkEvent.Clone(old, next));
        level.m_7967_(next);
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
            // Each tick lasts 50 ms of real time, so the clocks that screens and HUDs read advance 50 ms a tick.
            long now = System.nanoTime();
            if (nextTick > now) java.util.concurrent.locks.LockSupport.parkNanos(nextTick - now);
            // A late tick restarts the schedule from now. On short delays, the game's server loop
            // instead catches up by running the missed ticks back to back.
            nextTick = Math.max(now, nextTick) + 50_000_000L;
            MinecraftForge.EVENT_BUS.post(new TickEvent.ServerTickEvent(TickEvent.Phase.START, () -> true, server));
            for (ServerLevel level : server.getAllLevels()) MinecraftForge.EVENT_BUS.post(new TickEvent.LevelTickEvent(TickEvent.Phase.START, level));
            server.tickServer();
            for (ServerLevel level : server.getAllLevels()) MinecraftForge.EVENT_BUS.post(new TickEvent.LevelTickEvent(TickEvent.Phase.END, level));
            for (ServerPlayer p : server.getPlayerList().getPlayers()) {
                MinecraftForge.EVENT_BUS.post(new TickEvent.PlayerTickEvent(TickEvent.Phase.START, p));
                MinecraftForge.EVENT_BUS.post(new TickEvent.PlayerTickEvent(TickEvent.Phase.END, p));
            }
            MinecraftForge.EVENT_BUS.post(new TickEvent.ServerTickEvent(TickEvent.Phase.END, () -> true, server));
            // The client follows its player into another dimension and place, as the host's respawn and teleport packets do.
            ServerPlayer own = mc.player == null ? null : server.getPlayerList().m_11259_(mc.player.m_20148_());
            if (own != null && mc.level != null && !mc.level.m_46472_().equals(own.m_9236_().m_46472_())) {
                ClientLevel next = new ClientLevel(own.m_9236_().m_46472_());
                mc.level.removeEntityInternal(mc.player);
                mc.setLevel(next);
                next.m_7967_(mc.player);
            }
            if (own != null) mc.player.follow(own);
            track();
            // The client level's clock follows the server's, as the host's time packets keep it.
            if (mc.level != null && own != null) mc.level.setGameTime(own.m_9236_().m_46467_());
            MinecraftForge.EVENT_BUS.post(new TickEvent.ClientTickEvent(TickEvent.Phase.START));
            // The client ticks its own player, as its level ticks its entities.
            if (mc.player != null) {
                MinecraftForge.EVENT_BUS.post(new TickEvent.PlayerTickEvent(TickEvent.Phase.START, mc.player));
                mc.player.m_8119_();
                MinecraftForge.EVENT_BUS.post(new TickEvent.PlayerTickEvent(TickEvent.Phase.END, mc.player));
            }
            if (mc.screen != null) mc.screen.m_86600_();
            MinecraftForge.EVENT_BUS.post(new TickEvent.ClientTickEvent(TickEvent.Phase.END));
        }
    }

    /** Runs one console line and returns what it printed, with the messages the players got meanwhile. */
    public String run(String line) {
        StringBuilder out = new StringBuilder();
        try {
            out.append(act(line.trim()));
        } catch (Exception e) {
            out.append("error: ").append(e).append('\n');
        }
        // A list, not a set: a client's player equals its server player (same entity id), yet each has its own messages.
        List<net.minecraft.world.entity.player.Player> players = new ArrayList<>(List.of(player));
        players.addAll(server.getPlayerList().getPlayers());
        if (mc.player != null) players.add(mc.player);
        for (Client c : clients.values()) players.add(c.player());
        for (var p : players) {
            String to = p.m_20148_().equals(player.m_20148_()) ? "message: " : "message to " + p.m_36316_().getName() + ": ";
            for (List<Component> list : List.of(p.messages, p.actionBarMessages)) {
                int from = seen.getOrDefault(list, 0);
                for (Component c : list.subList(Math.min(from, list.size()), list.size())) out.append(to).append(c.getString()).append('\n');
                seen.put(list, list.size());
            }
        }
        return out.toString();
    }

    private String act(String line) throws Exception {
        StringBuilder out = new StringBuilder();
        String[] w = line.split("\\s+", 2);
        String arg = w.length > 1 ? w[1] : "";
        String[] a = arg.split("\\s+");
        if (line.startsWith("/")) {
            int result = server.getCommands().performPrefixedCommand(player.m_20203_(), line);
            out.append("result ").append(result).append('\n');
            tick(1);
        } else if (w[0].equals("press") || w[0].equals("release")) {
            KeyMapping k = KeyMapping.byName(arg);
            InputConstants.Key key = k != null ? k.getKey() : keyNamed(arg);
            if (k == null && key.m_84873_() == -1) return "no key mapping or key " + arg + "\n";
            if (k != null && k.m_90862_()) return arg + " has no key: bind it first (bind " + arg + " KEY)\n";
            boolean down = w[0].equals("press");
            if (key.m_84868_() == InputConstants.Type.MOUSE) mouseButton(key.m_84873_(), down, k); else key(key.m_84873_(), down, k);
            tick(1);
        } else if (w[0].equals("bind")) {
            // The Controls screen: the mapping gets the key, then the key table is rebuilt.
            KeyMapping k = KeyMapping.byName(a[0]);
            if (k == null) return "no key mapping " + a[0] + "\n";
            InputConstants.Key key = keyNamed(a.length > 1 ? a[1] : "");
            if (key.m_84873_() == -1) return "no key " + (a.length > 1 ? a[1] : "") + "\n";
            k.m_90848_(key);
            KeyMapping.m_90854_();
            out.append(a[0]).append(" bound to ").append(key.m_84875_().getString()).append('\n');
        } else if (w[0].equals("type")) {
            // The characters go to the open screen, as the host's character callback sends them.
            Screen s = mc.screen;
            if (s == null) return "no screen\n";
            // Characters go straight to the screen. The game's keyboard handler posts Forge's
            // ScreenEvent.CharacterTyped pre and post events around them; this does not.
            for (char c : arg.toCharArray()) s.m_5534_(c, modifiers());
            tick(1);
        } else if (w[0].equals("screen")) {
            Screen s = mc.screen;
            if (s == null) return "no screen\n";
            // A player looks at a screen once its opening animation (under a second) has played.
            long wait = openedAt.getOrDefault(s, 0L) + 1_000_000_000L - System.nanoTime();
            if (wait > 0) Thread.sleep(wait / 1_000_000L + 1);
            out.append("screen ").append(s.getClass().getSimpleName()).append('\n');
            GuiGraphics g = draw();
            // Each with the point where it shows, for `click X Y` and `drag`.
            for (GuiGraphics.DrawnText t : g.texts) out.append("  text: ").append(t.text()).append(" @ ").append(Math.round((t.left() + t.right()) / 2)).append(',').append(Math.round(t.middle())).append('\n');
            for (AbstractWidget b : buttons(s)) { double[] c = centre(b); out.append("  button: [").append(b.m_6035_().getString()).append("] @ ").append(Math.round(c[0])).append(',').append(Math.round(c[1])).append('\n'); }
        } else if (w[0].equals("hud")) {
            for (String text : hud().strings()) out.append("  text: ").append(text).append('\n');
        } else if (w[0].equals("click")) {
            if (a.length == 2 && a[0].matches("-?[\\d.]+") && a[1].matches("-?[\\d.]+")) moveMouse(Double.parseDouble(a[0]), Double.parseDouble(a[1]), -1);
            else {
                Screen s = mc.screen;
                if (s == null) return "no screen\n";
                // A widget with that label, or else the drawn text: the player clicks the centre of where it was drawn.
                GuiGraphics g = draw();
                double[] at = null;
                for (AbstractWidget b : buttons(s)) if (at == null && b.m_6035_().getString().trim().equalsIgnoreCase(arg)) at = centre(b);
                for (AbstractWidget b : buttons(s)) if (at == null && b.m_6035_().getString().toLowerCase(Locale.ROOT).contains(arg.toLowerCase(Locale.ROOT))) at = centre(b);
                List<Spot> read = read(g);
                for (Spot t : read) if (at == null && t.text().trim().equalsIgnoreCase(arg)) at = new double[] { t.x(), t.y() };
                for (Spot t : read) if (at == null && t.text().toLowerCase(Locale.ROOT).contains(arg.toLowerCase(Locale.ROOT))) at = new double[] { t.x(), t.y() };
                if (at == null) return "no button or text " + arg + "\n";
                moveMouse(at[0], at[1], -1);
            }
            draw();
            mouseButton(0, true, null);
            mouseButton(0, false, null);
            tick(1);
        } else if (w[0].equals("drag")) {
            moveMouse(Double.parseDouble(a[0]), Double.parseDouble(a[1]), -1);
            draw();
            mouseButton(0, true, null);
            moveMouse(Double.parseDouble(a[2]), Double.parseDouble(a[3]), 0);
            draw();
            mouseButton(0, false, null);
            tick(1);
        } else if (w[0].equals("scroll")) {
            int n = Integer.parseInt(arg);
            for (int i = 0; i < Math.abs(n); i++) scroll(Math.signum(n));
            tick(1);
        } else if (w[0].equals("use")) {
            out.append(use(arg)).append('\n');
            tick(1);
        } else if (w[0].equals("walk")) {
            out.append(walk(Double.parseDouble(a[0]), Double.parseDouble(a[1]))).append('\n');
        } else if (w[0].equals("attack")) {
            out.append(attack(arg)).append('\n');
            tick(1);
        } else if (w[0].equals("respawn")) {
            // The death screen's Respawn button: the server respawns a dead player only; the client's half runs with the clone (see the constructor), and the screen closes.
            if (player.m_21223_() > 0) return "not dead\n";
            ServerPlayer fresh = server.getPlayerList().m_11236_(player, false);
            if (mc.player != null && fresh.m_20148_().equals(mc.player.m_20148_())) mc.player.m_6027_(fresh.m_20185_(), fresh.m_20186_(), fresh.m_20189_());
            player = fresh;
            mc.m_91152_(null);
            out.append("respawned in ").append(fresh.m_9236_().m_46472_().m_135782_()).append('\n');
            tick(1);
        } else if (w[0].equals("travel")) {
            ServerLevel to = server.getLevel(ResourceKey.m_135785_(Registries.f_256858_, new ResourceLocation(a[0])));
            if (to == null) return "no dimension " + a[0] + "\n";
            double x = Double.parseDouble(a[1]), y = Double.parseDouble(a[2]), z = Double.parseDouble(a[3]);
            // Within the player's own level, the host's teleport; to another, its cross-level teleport with a teleporter that places the player at X Y Z.
            if (to == player.m_9236_()) player.m_8999_(to, x, y, z, player.m_146908_(), player.m_146909_());
            Entity moved = to == player.m_9236_() ? player : player.changeDimension(to, new net.minecraftforge.common.util.ITeleporter() {
                @Override public Entity placeEntity(Entity e, ServerLevel from, ServerLevel dest, float yaw, java.util.function.Function<Boolean, Entity> reposition) {
                    e.m_6021_(x, y, z);
                    return reposition.apply(false);
                }
            });
            out.append(moved == null ? "travel refused" : "travel " + player.m_9236_().m_46472_().m_135782_() + " " + player.m_20185_() + " " + player.m_20186_() + " " + player.m_20189_()).append('\n');
            tick(1);
        } else if (w[0].equals("login")) {
            if (server.getPlayerList().m_11255_(arg) != null) return arg + " is already logged in\n";
            join(arg);
            out.append(arg).append(" logged in\n");
            tick(1);
        } else if (w[0].equals("as")) {
            // A console line as another logged-in player: their commands and acts on the server, and their own client runs it.
            String[] rest = arg.split("\\s+", 2);
            ServerPlayer as = server.getPlayerList().m_11255_(rest[0]), me = player;
            if (as == null) return "no player " + rest[0] + "\n";
            Client theirs = clients.remove(as.m_20148_()), running = theirs == null ? null : swap(theirs);
            player = as;
            try { out.append(act(rest.length > 1 ? rest[1] : "")); }
            finally { if (as != me) player = me; if (running != null) clients.put(as.m_20148_(), swap(running)); }
        } else if (w[0].equals("tick")) {
            tick(arg.isEmpty() ? 1 : Integer.parseInt(arg));
        } else if (!line.isEmpty()) {
            return "unknown: " + line + " (try " + LINES + ")\n";
        }
        if (mc.screen != null) openedAt.putIfAbsent(mc.screen, System.nanoTime());
        return out.toString();
    }

    private static final String LINES = "/command, press KEY, release KEY, type TEXT, screen, hud, click LABEL, click X Y, drag X1 Y1 X2 Y2, scroll N, "
            + "use [on ENTITY | on block X Y Z], attack [ENTITY], walk X Z, bind MAPPING KEY, respawn, travel DIMENSION X Y Z, login NAME, as NAME LINE, tick N, quit";

    /** The modifier bits of the keys held down, as GLFW reports them with each input. */
    private static int modifiers() {
        return (Screen.m_96638_() ? 1 : 0) | (Screen.m_96637_() ? 2 : 0) | (Screen.m_96639_() ? 4 : 0);
    }

    /** A keyboard key by its name (`escape`, `left.shift`, `f5`, a letter or digit), among every key GLFW names. */
    private static InputConstants.Key keyNamed(String name) {
        for (int code = 32; code <= 348; code++) InputConstants.Type.KEYSYM.m_84895_(code);
        return InputConstants.m_84851_("key.keyboard." + name.toLowerCase(Locale.ROOT));
    }

    /** Blocks a tick at the game's walking speed (4.317 blocks a second). */
    private static final double WALK = 0.2159;

    /** The client's player walks over the ground to X Z, one step a tick facing its way, with both sides ticking (the client's move packets move the server player), until it gets there, a step brings it no nearer, it dies or it leaves the level. */
    private String walk(double x, double z) {
        LocalPlayer me = mc.player;
        ClientLevel level = mc.level;
        for (double dx = x - me.m_20185_(), dz = z - me.m_20189_(), d, last = Double.MAX_VALUE; (d = Math.sqrt(dx * dx + dz * dz)) > 1.0E-6 && d < last && me == mc.player && mc.level == level && player.m_6084_();
                last = d, dx = x - me.m_20185_(), dz = z - me.m_20189_()) {
            double step = Math.min(WALK, d);
            me.m_146922_((float) Math.toDegrees(Math.atan2(-dx, dz)));
            me.m_6478_(net.minecraft.world.entity.MoverType.SELF, new Vec3(dx / d * step, 0, dz / d * step));
            tick(1);
        }
        return String.format(Locale.ROOT, "walk at %.2f %.2f %.2f", player.m_20185_(), player.m_20186_(), player.m_20189_());
    }

    /** A key goes down or up, as the host's keyboard handler takes it: to the open screen, else to the key mappings; then Forge's key event unless the screen used it. */
    private void key(int code, boolean down, KeyMapping named) {
        int mods = modifiers();
        if (down) InputConstants.holdKey(code); else InputConstants.releaseKey(code);
        Screen s = mc.screen;
        // Releases reach the screen without Forge's ScreenEvent.KeyReleased pre and post events,
        // which the game's keyboard handler posts around keyReleased.
        if (s != null && (down ? MinecraftForge.EVENT_BUS.post(new ScreenEvent.KeyPressed.Pre(s, code, 0, mods)) || s.m_7933_(code, 0, mods)
                || MinecraftForge.EVENT_BUS.post(new ScreenEvent.KeyPressed.Post(s, code, 0, mods)) : s.m_7920_(code, 0, mods))) return;
        InputConstants.Key key = InputConstants.Type.KEYSYM.m_84895_(code);
        if (!down) { if (named != null) named.release(); else KeyMapping.m_90837_(key, false); }
        else if (mc.screen == null) { if (named != null) named.press(); else { KeyMapping.m_90835_(key); KeyMapping.m_90837_(key, true); } }
        MinecraftForge.EVENT_BUS.post(new InputEvent.Key(code, 0, down ? 1 : 0, mods));
    }

    /** A mouse button goes down or up at the mouse, as the host's mouse handler takes it: Forge's pre event, the open screen, else the key mappings; then the post event. */
    private void mouseButton(int button, boolean down, KeyMapping named) {
        int mods = modifiers();
        if (down) InputConstants.holdMouseButton(button); else InputConstants.releaseMouseButton(button);
        if (MinecraftForge.EVENT_BUS.post(new InputEvent.MouseButton.Pre(button, down ? 1 : 0, mods))) return;
        Screen s = mc.screen;
        // The screen gets clicks without Forge's ScreenEvent.MouseButtonPressed and
        // MouseButtonReleased pre and post events, which the game's mouse handler posts around
        // them.
        boolean used = s != null && (down ? s.m_6375_(mouseX, mouseY, button) : s.m_6348_(mouseX, mouseY, button));
        if (!used && mc.screen == null) {
            InputConstants.Key key = InputConstants.Type.MOUSE.m_84895_(button);
            if (!down) { if (named != null) named.release(); else KeyMapping.m_90837_(key, false); }
            else if (named != null) named.press(); else { KeyMapping.m_90835_(key); KeyMapping.m_90837_(key, true); }
        }
        MinecraftForge.EVENT_BUS.post(new InputEvent.MouseButton.Post(button, down ? 1 : 0, mods));
    }

    /** The mouse moves to scaled screen coordinates: the open screen hears the move, and the drag while a button is held. */
    private void moveMouse(double x, double y, int held) {
        double dx = x - mouseX, dy = y - mouseY, scale = mc.m_91268_().m_85449_();
        mouseX = x; mouseY = y;
        mc.mouseHandler.x = x * scale; mc.mouseHandler.y = y * scale;
        Screen s = mc.screen;
        if (s == null) return;
        s.m_94757_(x, y);
        // Drags skip Forge's ScreenEvent.MouseDragged pre and post events, which the game posts
        // around the screen's mouseDragged.
        if (held >= 0) s.m_7979_(x, y, held, dx, dy);
    }

    /** One notch of the wheel at the mouse: to the open screen, else Forge's scroll event and then the hotbar. */
    private void scroll(double delta) {
        // Screen scrolls skip Forge's ScreenEvent.MouseScrolled pre and post events, which the
        // game posts around the screen's mouseScrolled.
        if (mc.screen != null) { mc.screen.m_6050_(mouseX, mouseY, delta); return; }
        if (MinecraftForge.EVENT_BUS.post(new InputEvent.MouseScrollingEvent(delta, InputConstants.isButtonHeld(0), InputConstants.isButtonHeld(2), InputConstants.isButtonHeld(1), mc.mouseHandler.x, mc.mouseHandler.y))) return;
        if (mc.player == null) return;
        int slot = Math.floorMod(mc.player.m_150109_().f_35977_ - (int) delta, 9);
        mc.player.m_150109_().f_35977_ = slot;
        ServerPlayer own = server.getPlayerList().m_11259_(mc.player.m_20148_());
        if (own != null) own.m_150109_().f_35977_ = slot;
    }

    /** A frame with the mouse where it is: the open screen with Forge's render events around it, or else the HUD. Returns what the screen drew. */
    private GuiGraphics draw() {
        Screen s = mc.screen;
        if (s == null) return hud();
        GuiGraphics g = new GuiGraphics(mc);
        if (!MinecraftForge.EVENT_BUS.post(new ScreenEvent.Render.Pre(s, g, (int) mouseX, (int) mouseY, 0f))) s.m_88315_(g, (int) mouseX, (int) mouseY, 0f);
        MinecraftForge.EVENT_BUS.post(new ScreenEvent.Render.Post(s, g, (int) mouseX, (int) mouseY, 0f));
        return g;
    }

    /** The in-game HUD: the pre-render event (it may cancel the HUD), every registered overlay, then the post-render event. */
    private GuiGraphics hud() {
        GuiGraphics g = new GuiGraphics(mc);
        var win = mc.m_91268_();
        if (MinecraftForge.EVENT_BUS.post(new RenderGuiEvent.Pre(win, g, 0f))) return g;
        // Each overlay draws without Forge's RenderGuiOverlayEvent pre and post events, which the
        // game's ForgeGui posts around every overlay.
        for (ResourceLocation id : overlays.getOrderedOverlays())
            overlays.getOverlays().get(id).render(new net.minecraftforge.client.gui.overlay.ForgeGui(mc), g, 0f, win.m_85445_(), win.m_85446_());
        MinecraftForge.EVENT_BUS.post(new RenderGuiEvent.Post(win, g, 0f));
        return g;
    }

    /** A text the player reads on the screen, and its centre. */
    private record Spot(String text, double x, double y) { }

    /** Each drawn text, and each word drawn glyph by glyph (single characters side by side on one line), with their centres on the screen. */
    private static List<Spot> read(GuiGraphics g) {
        List<Spot> out = new ArrayList<>();
        List<GuiGraphics.DrawnText> run = new ArrayList<>();
        for (GuiGraphics.DrawnText t : g.texts) {
            GuiGraphics.DrawnText last = run.isEmpty() ? null : run.get(run.size() - 1);
            if (t.text().length() != 1 || last == null || Math.abs(t.middle() - last.middle()) > 1 || t.left() < last.right() - 1 || t.left() - last.right() > last.right() - last.left()) {
                if (run.size() > 1) out.add(word(run));
                run.clear();
            }
            out.add(new Spot(t.text(), (t.left() + t.right()) / 2, t.middle()));
            if (t.text().length() == 1) run.add(t);
        }
        if (run.size() > 1) out.add(word(run));
        return out;
    }

    private static Spot word(List<GuiGraphics.DrawnText> glyphs) {
        StringBuilder b = new StringBuilder();
        for (GuiGraphics.DrawnText t : glyphs) b.append(t.text());
        return new Spot(b.toString(), (glyphs.get(0).left() + glyphs.get(glyphs.size() - 1).right()) / 2, glyphs.get(0).middle());
    }

    /** Where a widget's centre was drawn (screens may draw their widgets scaled), or its own centre if it was not drawn. */
    private static double[] centre(AbstractWidget b) {
        if (!Float.isNaN(b.shownX)) return new double[] { b.shownX, b.shownY };
        return new double[] { b.m_252754_() + b.m_5711_() / 2.0, b.m_252907_() + b.m_93694_() / 2.0 };
    }

    /** The player attacks the nearest entity (of a type): the client's attack key (Forge's interaction event may cancel it), then the server's attack. */
    private String attack(String arg) {
        Entity target = nearest(arg.isEmpty() ? null : new ResourceLocation(arg));
        if (target == null) return "no entity " + arg;
        boolean own = mc.player != null && player.m_20148_().equals(mc.player.m_20148_());
        if (own && MinecraftForge.EVENT_BUS.post(new InputEvent.InteractionKeyMappingTriggered(0, mc.options.keyAttack, InteractionHand.MAIN_HAND))) return "attack cancelled";
        player.m_5706_(target);
        return "attack " + ForgeRegistries.ENTITY_TYPES.getKey(target.m_6095_()) + (target instanceof LivingEntity l ? " health " + l.m_21223_() : "");
    }

    /** The nearest other entity alive, of a type (any living one when no type is given). */
    private Entity nearest(ResourceLocation id) {
        Entity target = null;
        for (Entity e : player.m_284548_().getAllEntities())
            if (e != player && e.m_6084_() && (id == null ? e instanceof LivingEntity : id.equals(ForgeRegistries.ENTITY_TYPES.getKey(e.m_6095_())))
                    && (target == null || player.m_20280_(e) < player.m_20280_(target))) target = e;
        return target;
    }

    /** Right-click with the main hand, as the game does: the client's use key (Forge's interaction event may cancel it) and its use, then the server's; in the air ("use"), on the nearest entity of a type ("use on <id>"), or on the top of a block ("use on block X Y Z"). */
    private String use(String arg) {
        Entity target = null;
        if (arg.startsWith("on ") && !arg.startsWith("on block ")) {
            ResourceLocation id = new ResourceLocation(arg.substring(3).trim());
            if ((target = nearest(id)) == null) return "no entity " + id;
        }
        boolean own = mc.player != null && player.m_20148_().equals(mc.player.m_20148_());
        if (own && MinecraftForge.EVENT_BUS.post(new InputEvent.InteractionKeyMappingTriggered(1, mc.options.keyUse, InteractionHand.MAIN_HAND))) return "use cancelled";
        // The client's copy of the target: its level holds the players; any other entity it sees as the server has it.
        Entity seen = target == null || mc.level.m_6815_(target.m_19879_()) == null ? target : mc.level.m_6815_(target.m_19879_());
        String client = own ? " (client " + use(mc.player, arg, seen) + ")" : "";
        return "use " + use(player, arg, target) + client;
    }

    /** One side's use of the held item, with the interaction events Forge posts on that side. */
    private static InteractionResult use(net.minecraft.world.entity.player.Player player, String arg, Entity target) {
        InteractionHand hand = InteractionHand.MAIN_HAND;
        ItemStack stack = player.m_21120_(hand);
        if (arg.startsWith("on block ")) {
            String[] c = arg.substring(9).trim().split("\\s+");
            net.minecraft.core.BlockPos pos = new net.minecraft.core.BlockPos(Integer.parseInt(c[0]), Integer.parseInt(c[1]), Integer.parseInt(c[2]));
            net.minecraft.world.phys.BlockHitResult hit = new net.minecraft.world.phys.BlockHitResult(new Vec3(pos.m_123341_() + 0.5, pos.m_123342_() + 1, pos.m_123343_() + 0.5), net.minecraft.core.Direction.UP, pos, false);
            PlayerInteractEvent.RightClickBlock at = new PlayerInteractEvent.RightClickBlock(player, hand, pos, hit);
            if (MinecraftForge.EVENT_BUS.post(at)) return at.getCancellationResult();
            // The game first lets the clicked block's own use act, unless the player sneaks. This
            // goes straight from the event to the item.
            return stack.m_41720_().m_6225_(new net.minecraft.world.item.context.UseOnContext(player, hand, hit));
        }
        if (target != null) {
            PlayerInteractEvent.EntityInteractSpecific at = new PlayerInteractEvent.EntityInteractSpecific(player, hand, target, Vec3.ZERO);
            if (MinecraftForge.EVENT_BUS.post(at)) return at.getCancellationResult();
            PlayerInteractEvent.EntityInteract on = new PlayerInteractEvent.EntityInteract(player, hand, target);
            if (MinecraftForge.EVENT_BUS.post(on)) return on.getCancellationResult();
            // The game runs the target's own interact before the item's; here only the item acts
            // on the target.
            return target instanceof LivingEntity living ? stack.m_41720_().m_6880_(stack, player, living, hand) : InteractionResult.PASS;
        }
        PlayerInteractEvent.RightClickItem click = new PlayerInteractEvent.RightClickItem(player, hand);
        if (MinecraftForge.EVENT_BUS.post(click)) return click.getCancellationResult();
        return stack.m_41720_().m_7203_(player.m_9236_(), player, hand).m_19089_();
    }

    private static List<AbstractWidget> buttons(Screen s) {
        List<AbstractWidget> out = new ArrayList<>();
        for (Object o : s.m_6702_()) if (o instanceof AbstractWidget a && a.f_93624_) out.add(a);
        return out;
    }

    public static void main(String[] args) throws Exception {
        Launcher l = boot();
        System.out.println("Loaded. Commands: " + LINES);
        BufferedReader in = new BufferedReader(new InputStreamReader(System.in));
        for (String line; (line = in.readLine()) != null && !line.trim().equals("quit"); ) {
            System.out.print("> " + line + "\n" + l.run(line));
            System.out.flush();
        }
        System.exit(0);
    }
}
