// Stand-in for the host (Minecraft): only what the mod calls.
package net.minecraft.server;

import java.io.IOException;
import java.io.UncheckedIOException;
import java.nio.file.Files;
import java.util.ArrayList;
import java.util.Comparator;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.concurrent.CompletableFuture;
import java.util.concurrent.Executor;
import java.util.function.Supplier;
import net.minecraft.commands.CommandSource;
import net.minecraft.commands.CommandSourceStack;
import net.minecraft.commands.Commands;
import net.minecraft.core.RegistryAccess;
import net.minecraft.core.registries.Registries;
import net.minecraft.network.chat.Component;
import net.minecraft.resources.ResourceKey;
import net.minecraft.resources.ResourceLocation;
import net.minecraft.server.level.ServerLevel;
import net.minecraft.server.packs.resources.ResourceManager;
import net.minecraft.server.players.PlayerList;
import net.minecraft.world.level.GameRules;
import net.minecraft.world.level.Level;
import net.minecraft.world.level.biome.Biome;
import net.minecraft.world.level.biome.BiomeSource;
import net.minecraft.world.level.dimension.LevelStem;
import net.minecraft.world.level.levelgen.NoiseBasedChunkGenerator;
import net.minecraft.world.level.levelgen.NoiseGeneratorSettings;
import net.minecraft.world.level.storage.LevelResource;
import net.minecraft.world.level.storage.LevelStorageSource;
import net.minecraft.world.level.storage.PlayerDataStorage;
import net.minecraft.world.level.storage.ServerLevelData;
import net.minecraft.world.level.storage.WorldData;
import net.minecraft.world.phys.Vec2;
import net.minecraft.world.phys.Vec3;
import net.minecraftforge.server.ServerLifecycleHooks;
import com.obsadex.jujutsuslop.mixin.ProgressionServerAccess;

public class MinecraftServer implements CommandSource, Executor, AutoCloseable, ProgressionServerAccess {
    private final Map<ResourceKey<Level>, ServerLevel> levels = new LinkedHashMap<>();
    private final GameRules gameRules = new GameRules();
    private final RegistryAccess registryAccess = RegistryAccess.EMPTY;
    private final ServerAdvancementManager advancements = new ServerAdvancementManager();
    private final ResourceManager resourceManager = new ResourceManager();
    private final ServerLevelData levelData = new ServerLevelData() {};
    private final WorldData worldData = new WorldData() {
        @Override public GameRules m_5470_() { return gameRules; }
        @Override public ServerLevelData m_5996_() { return levelData; }
    };
    private final PlayerList playerList;
    private final Commands commands;
    private final ServerScoreboard scoreboard = new ServerScoreboard(this);
    public final List<Component> messages = new ArrayList<>();
    private final LevelStorageSource.LevelStorageAccess storageSource;
    private final Executor executor = net.minecraft.Util.m_183991_();
    private final PlayerDataStorage playerDataStorage = new PlayerDataStorage();
    private int tickCount;
    private boolean running = true;

    public MinecraftServer() {
        Bootstrap.m_135870_();
        // The world's folder lasts as long as the game: the stand-in keeps the world itself in memory.
        try { storageSource = new LevelStorageSource().new LevelStorageAccess(Files.createTempDirectory("jslop-world")); } catch (IOException e) { throw new UncheckedIOException(e); }
        Runtime.getRuntime().addShutdownHook(new Thread(() -> { try (var files = Files.walk(storageSource.root())) { files.sorted(Comparator.reverseOrder()).forEach(p -> p.toFile().delete()); } catch (IOException ignored) {} }));
        // The world's dimension registry holds the overworld's stem, as the host's world presets give it.
        var biomes = registryAccess.m_175515_(Registries.f_256952_);
        var noises = registryAccess.m_175515_(Registries.f_256932_);
        var generator = new NoiseBasedChunkGenerator(new BiomeSource(biomes.m_263177_(biomes.register(new ResourceLocation("plains"), new Biome()))),
                noises.m_263177_(noises.register(NoiseGeneratorSettings.f_64432_.m_135782_(), new NoiseGeneratorSettings(63))));
        registryAccess.m_175515_(Registries.f_256862_).register(Level.f_46428_.m_135782_(), new LevelStem(generator));
        ServerLifecycleHooks.setCurrentServer(this);
        playerList = new PlayerList(this);
        commands = new Commands(Commands.CommandSelection.INTEGRATED);
        createLevel(Level.f_46428_);
    }
    public ServerLevel createLevel(ResourceKey<Level> key) { ServerLevel level = new ServerLevel(this, key); levels.put(key, level); return level; }
    public void tickServer() {
        tickCount++;
        for (ServerLevel level : new ArrayList<>(levels.values())) level.m_8793_(() -> true);
    }
    public void m_5705_(java.util.function.BooleanSupplier hasTime) { tickServer(); }
    public ServerLevel m_129880_(ResourceKey<Level> key) { return levels.get(key); }
    public ServerLevel getLevel(ResourceKey<Level> key) { return m_129880_(key); }
    public ServerLevel m_129783_() { return levels.get(Level.f_46428_); }
    public ServerLevel overworld() { return m_129783_(); }
    public Iterable<ServerLevel> m_129785_() { return new ArrayList<>(levels.values()); }
    public Iterable<ServerLevel> getAllLevels() { return m_129785_(); }
    public Set<ResourceKey<Level>> m_129784_() { return levels.keySet(); }
    public Set<ResourceKey<Level>> levelKeys() { return m_129784_(); }
    public Map<ResourceKey<Level>, ServerLevel> forgeGetWorldMap() { return levels; }
    /**
     * Empty here, since level lists are copied afresh on each call, so there is no cached array to
     * mark stale as in Forge.
     */
    public void markWorldsDirty() {}
    public PlayerList m_6846_() { return playerList; }
    public PlayerList getPlayerList() { return playerList; }
    public Commands m_129892_() { return commands; }
    public Commands getCommands() { return commands; }
    public ServerAdvancementManager m_129889_() { return advancements; }
    public ServerAdvancementManager getAdvancements() { return advancements; }
    public ServerScoreboard m_129896_() { return scoreboard; }
    public ServerScoreboard getScoreboard() { return scoreboard; }
    public GameRules m_129900_() { return gameRules; }
    public GameRules getGameRules() { return gameRules; }
    public WorldData m_129910_() { return worldData; }
    public WorldData getWorldData() { return worldData; }
    public RegistryAccess m_206579_() { return registryAccess; }
    public RegistryAccess registryAccess() { return registryAccess; }
    public ResourceManager m_177941_() { return resourceManager; }
    public ResourceManager getResourceManager() { return resourceManager; }
    public int m_129921_() { return tickCount; }
    public int getTickCount() { return tickCount; }
    public int m_18696_() { return 0; }
    public float m_129903_() { return 50.0F; }
    public boolean m_129918_() { return true; }
    public boolean isRunning() { return running; }
    public boolean m_6982_() { return false; }
    public boolean isDedicatedServer() { return m_6982_(); }
    public boolean m_129792_() { return true; }
    public boolean isSingleplayer() { return true; }
    public int m_7022_() { return 4; }
    public int getOperatorUserPermissionLevel() { return m_7022_(); }
    public java.io.File m_129843_() { return new java.io.File("."); }
    public java.nio.file.Path m_129843_(LevelResource r) { return storageSource.root().resolve(r.m_78187_()); }
    // Mixin makes the target of the mod's accessor implement it at load; the stand-in plays that part.
    @Override public LevelStorageSource.LevelStorageAccess jslop$storage() { return storageSource; }
    @Override public Executor jslop$executor() { return executor; }
    @Override public PlayerDataStorage jslop$playerStorage() { return playerDataStorage; }
    public CommandSourceStack m_129893_() {
        ServerLevel o = m_129783_();
        // The source sits at the block origin, where the real server uses the overworld's shared
        // spawn point.
        return new CommandSourceStack(this, o == null ? Vec3.f_82478_ : Vec3.m_82528_(net.minecraft.core.BlockPos.f_121853_), Vec2.f_82462_, o, 4, "Server", Component.m_237113_("Server"), this, null);
    }
    public CommandSourceStack createCommandSourceStack() { return m_129893_(); }
    /**
     * Runs the task at once on the caller's thread; the real server queues tasks sent from other
     * threads and runs them in its tick loop, so code that relies on that delay sees none here.
     */
    @Override public void execute(Runnable task) { task.run(); }
    public void m_18707_(Runnable task) { task.run(); }
    public void m_18709_(Runnable task) { task.run(); }
    public void m_6937_(TickTask task) { task.run(); }
    public void tell(TickTask task) { m_6937_(task); }
    /**
     * The future is already complete when returned, since the task has run; the real one completes
     * later on the server thread.
     */
    public CompletableFuture<Void> m_18691_(Runnable task) { task.run(); return CompletableFuture.completedFuture(null); }
    public <V> CompletableFuture<V> m_18689_(Supplier<V> task) { return CompletableFuture.completedFuture(task.get()); }
    public CompletableFuture<Void> submit(Runnable task) { return m_18691_(task); }
    public boolean m_18695_() { return true; }
    /**
     * Only clears running; wait is ignored, and nothing is saved or stopped, unlike the real halt.
     */
    public void m_7570_(boolean wait) { running = false; }
    public void halt(boolean wait) { m_7570_(wait); }
    @Override public void close() { running = false; ServerLifecycleHooks.setCurrentServer(null); }
    /**
     * Messages pile up in messages for reading back; the real server writes them to its log.
     */
    @Override public void m_213846_(Component message) { messages.add(message); }
    @Override public boolean m_6999_() { return true; }
    @Override public boolean m_7028_() { return true; }
    @Override public boolean m_6102_() { return false; }
}
