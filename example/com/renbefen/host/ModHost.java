package com.renbefen.host;

import com.mojang.brigadier.CommandDispatcher;
import com.mojang.brigadier.exceptions.CommandSyntaxException;
import com.renbefen.mc.RenbefenMod;
import com.renbefen.mc.client.RenbefenClient;

import java.lang.reflect.Method;
import java.lang.reflect.Modifier;
import java.net.URISyntaxException;
import java.nio.file.Files;
import java.nio.file.Path;
import java.util.ArrayList;
import java.util.List;
import java.util.function.Consumer;
import java.util.stream.Stream;

import net.minecraft.commands.CommandSourceStack;
import net.minecraft.core.Registry;
import net.minecraft.core.registries.Registries;
import net.minecraft.resources.Identifier;
import net.minecraft.resources.ResourceKey;
import net.minecraft.server.MinecraftServer;
import net.minecraft.server.level.ServerLevel;
import net.minecraft.server.level.ServerPlayer;
import net.minecraft.server.packs.resources.ResourceManager;
import net.minecraft.world.level.Level;
import net.neoforged.bus.api.BusBuilder;
import net.neoforged.bus.api.Event;
import net.neoforged.bus.api.IEventBus;
import net.neoforged.bus.api.SubscribeEvent;
import net.neoforged.fml.ModContainer;
import net.neoforged.fml.common.EventBusSubscriber;
import net.neoforged.fml.config.ModConfig;
import net.neoforged.fml.event.IModBusEvent;
import net.neoforged.fml.event.config.ModConfigEvent;
import net.neoforged.neoforge.common.NeoForge;
import net.neoforged.neoforge.event.AddServerReloadListenersEvent;
import net.neoforged.neoforge.event.RegisterCommandsEvent;
import net.neoforged.neoforge.event.entity.EntityAttributeCreationEvent;
import net.neoforged.neoforge.event.entity.RegisterSpawnPlacementsEvent;
import net.neoforged.neoforge.event.entity.player.PlayerEvent;
import net.neoforged.neoforge.event.server.ServerStartedEvent;
import net.neoforged.neoforge.network.event.RegisterPayloadHandlersEvent;
import net.neoforged.neoforge.registries.NeoForgeRegistries;
import net.neoforged.neoforge.registries.RegisterEvent;

/**
 * Does the host's part for the tests, once per JVM (the mod's registries are static): constructs
 * the mod on the stand-ins with a mod bus and container, registers its event subscribers, fires
 * the registration, config and server-start events in the host's order, loads the test data
 * packs, registers the commands, and lets a test join players and type commands.
 */
public final class ModHost {

    public final IEventBus modBus = BusBuilder.builder().build();
    public final ModContainer container = new ModContainer(RenbefenMod.MOD_ID);
    public final MinecraftServer server;
    public final CommandDispatcher<CommandSourceStack> commands = new CommandDispatcher<>();
    private int players;

    private static ModHost host;

    /** The started mod, started on first use. */
    public static synchronized ModHost get() {
        if (host == null) host = new ModHost();
        return host;
    }

    private ModHost() {
        try {
            server = new MinecraftServer(Files.createTempDirectory("renbefen-server"));
        } catch (java.io.IOException e) {
            throw new IllegalStateException(e);
        }
        // The web services the mod calls: the local replacement in stubs/localweb, on a free port of this
        // machine, answering from its files and the engine's card data; each address setting points at it.
        String web = "http://127.0.0.1:" + localweb.LocalWeb.start(0, Path.of("stubs/localweb/files"),
                Path.of(System.getProperty("renbefen.forgeRes", "stubs/forge-res"))).getAddress().getPort();
        for (String service : List.of("moxfieldApi", "scryfallApi", "scryfallImages", "githubApi", "githubRaw"))
            System.setProperty("renbefen." + service, web);
        System.setProperty("renbefen.mtgjson", web + "/api/v5/");
        // The mtgcard mod the card layer sits on is loaded first, with its own registrations.
        try {
            Class.forName("com.spider.mtgcard.item.ModItems");
        } catch (ClassNotFoundException e) {
            throw new IllegalStateException(e);
        }
        ResourceManager.PACKS.add(modRoot());
        server.addLevel(new ServerLevel(server, ResourceKey.create(Registries.DIMENSION, Identifier.withDefaultNamespace("overworld"))));
        new RenbefenMod(modBus, container);
        new RenbefenClient(modBus, container);
        subscribers();
        // Registration: what others refer to first.
        List<ResourceKey<? extends Registry<?>>> order = new ArrayList<>(List.of(
                Registries.SOUND_EVENT, Registries.DATA_COMPONENT_TYPE, Registries.MOB_EFFECT,
                NeoForgeRegistries.Keys.FLUID_TYPES, Registries.FLUID, Registries.BLOCK,
                Registries.ENTITY_TYPE, Registries.ITEM));
        for (var f : Registries.class.getFields()) {
            if (f.getType() == ResourceKey.class && !order.contains(value(f))) order.add(value(f));
        }
        for (var f : NeoForgeRegistries.Keys.class.getFields()) if (!order.contains(value(f))) order.add(value(f));
        for (var key : order) modBus.post(new RegisterEvent(server.registryAccess().lookupOrThrow(key)));
        modBus.post(new EntityAttributeCreationEvent());
        modBus.post(new RegisterSpawnPlacementsEvent());
        modBus.post(new RegisterPayloadHandlersEvent());
        for (ModConfig c : container.getConfigs()) modBus.post(new ModConfigEvent.Loading(c));
        // The server starts: data packs, commands, then the started event.
        AddServerReloadListenersEvent reload = new AddServerReloadListenersEvent();
        NeoForge.EVENT_BUS.post(reload);
        reload.getListeners().values().forEach(l -> l.reload(server.getResourceManager()));
        NeoForge.EVENT_BUS.post(new RegisterCommandsEvent(commands));
        NeoForge.EVENT_BUS.post(new ServerStartedEvent(server));
    }

    @SuppressWarnings("unchecked")
    private static ResourceKey<? extends Registry<?>> value(java.lang.reflect.Field f) {
        try {
            return (ResourceKey<? extends Registry<?>>) f.get(null);
        } catch (IllegalAccessException e) {
            throw new IllegalStateException(e);
        }
    }

    /** The level of a dimension, made when first asked for. */
    public ServerLevel level(ResourceKey<Level> key) {
        ServerLevel level = server.getLevel(key);
        if (level == null) server.addLevel(level = new ServerLevel(server, key));
        return level;
    }

    /** A new player in the overworld, logged in. */
    public ServerPlayer join() {
        ServerPlayer p = new ServerPlayer(server.overworld(), "Player" + ++players);
        server.getPlayerList().placeNewPlayer(p);
        server.overworld().addFreshEntity(p);
        NeoForge.EVENT_BUS.post(new PlayerEvent.PlayerLoggedInEvent(p));
        return p;
    }

    /** Types a command as the player (an operator when {@code op}); returns the command's result. */
    public int type(ServerPlayer p, boolean op, String line) throws CommandSyntaxException {
        return commands.execute(line, new CommandSourceStack(server, p.level(), p, p.position(), op ? 2 : 0));
    }

    /** Hands the @SubscribeEvent methods of every @EventBusSubscriber class to its bus, as the loader does. */
    private void subscribers() {
        try {
            Path root = modRoot();
            try (Stream<Path> files = Files.walk(root)) {
                for (Path f : files.filter(p -> p.toString().endsWith(".class")).toList()) {
                    String name = root.relativize(f).toString().replace('/', '.').replaceAll("\\.class$", "");
                    if (!name.startsWith("com.renbefen.mc")) continue;
                    Class<?> c = Class.forName(name, false, ModHost.class.getClassLoader());
                    if (c.isAnnotationPresent(EventBusSubscriber.class)) subscribe(c);
                }
            }
        } catch (java.io.IOException | ClassNotFoundException e) {
            throw new IllegalStateException(e);
        }
    }

    /** The folder the mod was loaded from: its classes and its own resources. */
    private static Path modRoot() {
        try {
            return Path.of(RenbefenMod.class.getProtectionDomain().getCodeSource().getLocation().toURI());
        } catch (URISyntaxException e) {
            throw new IllegalStateException(e);
        }
    }

    @SuppressWarnings("unchecked")
    private void subscribe(Class<?> c) {
        for (Method m : c.getDeclaredMethods()) {
            SubscribeEvent s = m.getAnnotation(SubscribeEvent.class);
            if (s == null || !Modifier.isStatic(m.getModifiers()) || m.getParameterCount() != 1) continue;
            Class<Event> type = (Class<Event>) m.getParameterTypes()[0];
            m.setAccessible(true);
            Consumer<Event> call = e -> {
                try {
                    m.invoke(null, e);
                } catch (ReflectiveOperationException x) {
                    throw new IllegalStateException(x.getCause() != null ? x.getCause() : x);
                }
            };
            (IModBusEvent.class.isAssignableFrom(type) ? modBus : NeoForge.EVENT_BUS)
                    .addListener(s.priority(), s.receiveCanceled(), type, call);
        }
    }
}
