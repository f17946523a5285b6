/* Plain stand-in for Minecraft's MinecraftServer: only the members this mod calls. It keeps its levels, players, tick count and directory, the tasks handed to execute until the server thread runs them, and whether it runs: halt stops it, and the host's console ends. */
package net.minecraft.server;

import java.nio.file.Path;
import java.util.LinkedHashMap;
import java.util.Map;
import java.util.Queue;
import java.util.concurrent.ConcurrentLinkedQueue;
import net.minecraft.core.RegistryAccess;
import net.minecraft.core.registries.Registries;
import net.minecraft.resources.Identifier;
import net.minecraft.resources.ResourceKey;
import net.minecraft.server.level.ServerLevel;
import net.minecraft.server.packs.resources.ResourceManager;
import net.minecraft.server.players.PlayerList;
import net.minecraft.world.level.Level;
import net.minecraft.world.level.levelgen.structure.templatesystem.StructureTemplateManager;
import net.minecraft.world.level.storage.LevelResource;

public class MinecraftServer {
    private static final ResourceKey<Level> OVERWORLD = ResourceKey.create(Registries.DIMENSION, Identifier.withDefaultNamespace("overworld"));
    private final Path serverDirectory;
    private final Map<ResourceKey<Level>, ServerLevel> levels = new LinkedHashMap<>();
    private final PlayerList playerList = new PlayerList();
    private final RegistryAccess registryAccess = new RegistryAccess();
    private final ResourceManager resourceManager = new ResourceManager("data");
    private final ServerAdvancementManager advancements = new ServerAdvancementManager();
    private final ServerTickRateManager tickRateManager = new ServerTickRateManager();
    private final StructureTemplateManager structureManager = new StructureTemplateManager();
    private final Queue<Runnable> tasks = new ConcurrentLinkedQueue<>();
    private int tickCount;
    private volatile boolean running = true;

    public MinecraftServer(Path serverDirectory) { this.serverDirectory = serverDirectory; }

    /** Adds a level under its dimension key (the host creates the levels at start). */
    public void addLevel(ServerLevel level) { levels.put(level.dimension(), level); }
    /** Counts one server tick. */
    public void tickServer() { tickCount++; }

    public Iterable<ServerLevel> getAllLevels() { return levels.values(); }
    public ServerLevel getLevel(ResourceKey<Level> key) { return levels.get(key); }
    public ServerLevel overworld() { return levels.get(OVERWORLD); }
    public PlayerList getPlayerList() { return playerList; }
    public RegistryAccess registryAccess() { return registryAccess; }
    public ResourceManager getResourceManager() { return resourceManager; }
    public ServerAdvancementManager getAdvancements() { return advancements; }
    public ServerTickRateManager tickRateManager() { return tickRateManager; }
    public StructureTemplateManager getStructureManager() { return structureManager; }
    public int getTickCount() { return tickCount; }
    public Path getServerDirectory() { return serverDirectory; }
    public Path getWorldPath(LevelResource resource) { return serverDirectory.resolve("world").resolve(resource.id()).normalize(); }

    /** Queues the task for the server thread, which runs it after the work in hand. */
    public void execute(Runnable task) { tasks.add(task); }
    /** Runs the queued tasks, and those they queue, on the calling thread: the host calls it from the server thread. */
    public void runAllTasks() { for (Runnable task; (task = tasks.poll()) != null; ) task.run(); }
    public boolean saveEverything(boolean suppressLogs, boolean flush, boolean force) { return true; }
    /** Stops the server: it runs no more, and the host that runs it ends. */
    public void halt(boolean waitForShutdown) { running = false; }
    public boolean isRunning() { return running; }
}
