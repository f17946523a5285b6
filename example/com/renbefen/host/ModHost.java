package com.renbefen.host;

import com.google.gson.JsonElement;
import com.google.gson.JsonObject;
import com.google.gson.JsonParser;
import com.mojang.blaze3d.vertex.PoseStack;
import com.mojang.brigadier.CommandDispatcher;
import com.mojang.brigadier.arguments.IntegerArgumentType;
import com.mojang.brigadier.exceptions.CommandSyntaxException;
import com.mojang.serialization.JsonOps;
import com.mojang.serialization.MapCodec;
import com.renbefen.mc.RenbefenMod;
import com.renbefen.mc.client.RenbefenClient;

import io.netty.buffer.Unpooled;
import it.unimi.dsi.fastutil.objects.ObjectArrayList;

import java.io.BufferedReader;
import java.io.IOException;
import java.io.InputStreamReader;
import java.io.Reader;
import java.lang.reflect.Method;
import java.lang.reflect.Modifier;
import java.net.URISyntaxException;
import java.util.Arrays;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Path;
import java.util.ArrayList;
import java.util.Comparator;
import java.util.HashMap;
import java.util.IdentityHashMap;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Locale;
import java.util.Map;
import java.util.concurrent.BlockingQueue;
import java.util.concurrent.CompletableFuture;
import java.util.concurrent.LinkedBlockingQueue;
import java.util.concurrent.TimeUnit;
import java.util.concurrent.locks.LockSupport;
import java.util.function.BiConsumer;
import java.util.function.Consumer;
import java.util.stream.Collectors;
import java.util.stream.Stream;

import net.minecraft.client.Camera;
import net.minecraft.client.KeyMapping;
import net.minecraft.client.Minecraft;
import net.minecraft.client.gui.GuiGraphicsExtractor;
import net.minecraft.client.gui.components.AbstractWidget;
import net.minecraft.client.gui.components.EditBox;
import net.minecraft.client.gui.screens.Screen;
import net.minecraft.client.gui.screens.inventory.AbstractContainerScreen;
import net.minecraft.client.gui.screens.inventory.MerchantScreen;
import net.minecraft.client.input.CharacterEvent;
import net.minecraft.client.input.KeyEvent;
import net.minecraft.client.input.MouseButtonEvent;
import net.minecraft.client.multiplayer.ClientLevel;
import net.minecraft.client.multiplayer.ClientPacketListener;
import net.minecraft.client.player.ClientInput;
import net.minecraft.client.renderer.entity.EntityRenderer;
import net.minecraft.client.renderer.entity.EntityRendererProvider;
import net.minecraft.client.renderer.entity.state.EntityRenderState;
import net.minecraft.client.renderer.fog.FogData;
import net.minecraft.client.renderer.state.level.CameraRenderState;
import net.minecraft.commands.CommandSourceStack;
import net.minecraft.commands.Commands;
import net.minecraft.commands.arguments.EntityArgument;
import net.minecraft.core.BlockPos;
import net.minecraft.core.Direction;
import net.minecraft.core.Holder;
import net.minecraft.core.Registry;
import net.minecraft.core.component.DataComponents;
import net.minecraft.core.registries.BuiltInRegistries;
import net.minecraft.core.registries.Registries;
import net.minecraft.locale.Language;
import net.minecraft.network.RegistryFriendlyByteBuf;
import net.minecraft.network.chat.ClickEvent;
import net.minecraft.network.chat.Component;
import net.minecraft.network.codec.StreamCodec;
import net.minecraft.network.protocol.common.custom.CustomPacketPayload;
import net.minecraft.network.protocol.game.ClientboundOpenScreenPacket;
import net.minecraft.resources.Identifier;
import net.minecraft.resources.RegistryDataLoader;
import net.minecraft.resources.RegistryOps;
import net.minecraft.resources.ResourceKey;
import net.minecraft.server.Bootstrap;
import net.minecraft.server.MinecraftServer;
import net.minecraft.server.level.ServerBossEvent;
import net.minecraft.server.level.ServerLevel;
import net.minecraft.server.level.ServerPlayer;
import net.minecraft.server.network.ServerGamePacketListenerImpl;
import net.minecraft.server.packs.resources.ResourceManager;
import net.minecraft.stats.Stats;
import net.minecraft.world.Container;
import net.minecraft.world.InteractionHand;
import net.minecraft.world.InteractionResult;
import net.minecraft.world.damagesource.DamageSource;
import net.minecraft.world.entity.Entity;
import net.minecraft.world.entity.EntityType;
import net.minecraft.world.entity.EquipmentSlotGroup;
import net.minecraft.world.entity.ExperienceOrb;
import net.minecraft.world.entity.LivingEntity;
import net.minecraft.world.entity.EquipmentSlot;
import net.minecraft.world.entity.InsideBlockEffectApplier;
import net.minecraft.world.entity.Mob;
import net.minecraft.world.entity.ai.attributes.Attributes;
import net.minecraft.world.entity.item.ItemEntity;
import net.minecraft.world.entity.player.Player;
import net.minecraft.world.inventory.MerchantMenu;
import net.minecraft.world.item.CreativeModeTab;
import net.minecraft.world.item.Item;
import net.minecraft.world.item.ItemStack;
import net.minecraft.world.item.TooltipFlag;
import net.minecraft.world.item.component.ItemLore;
import net.minecraft.world.item.component.LodestoneTracker;
import net.minecraft.world.item.component.TooltipDisplay;
import net.minecraft.world.item.component.ItemAttributeModifiers;
import net.minecraft.world.item.context.UseOnContext;
import net.minecraft.world.item.crafting.CraftingInput;
import net.minecraft.world.item.crafting.CraftingRecipe;
import net.minecraft.world.item.crafting.RecipeSerializer;
import net.minecraft.world.item.crafting.ShapelessRecipe;
import net.minecraft.world.item.enchantment.Enchantment;
import net.minecraft.world.item.enchantment.Enchantments;
import net.minecraft.world.level.Level;
import net.minecraft.world.level.biome.Biome;
import net.minecraft.world.level.biome.BiomeSource;
import net.minecraft.world.level.biome.Climate;
import net.minecraft.world.level.block.Block;
import net.minecraft.world.level.block.Blocks;
import net.minecraft.world.level.block.LiquidBlock;
import net.minecraft.world.level.block.entity.RandomizableContainerBlockEntity;
import net.minecraft.world.level.block.state.BlockState;
import net.minecraft.world.level.chunk.ChunkGenerator;
import net.minecraft.world.level.gamerules.GameRules;
import net.minecraft.world.level.levelgen.Heightmap;
import net.minecraft.world.level.levelgen.NoiseBasedChunkGenerator;
import net.minecraft.world.level.levelgen.RandomState;
import net.minecraft.world.level.material.FogType;
import net.minecraft.world.level.portal.TeleportTransition;
import net.minecraft.world.level.storage.loot.LootContext;
import net.minecraft.world.level.storage.loot.LootTable;
import net.minecraft.world.level.storage.loot.functions.LootItemFunction;
import net.minecraft.world.level.storage.loot.parameters.LootContextParam;
import net.minecraft.world.level.storage.loot.parameters.LootContextParams;
import net.minecraft.world.level.saveddata.maps.MapId;
import net.minecraft.world.level.saveddata.maps.MapItemSavedData;
import net.minecraft.world.phys.AABB;
import net.minecraft.world.phys.BlockHitResult;
import net.minecraft.world.phys.EntityHitResult;
import net.minecraft.world.phys.HitResult;
import net.minecraft.world.phys.Vec3;
import net.neoforged.bus.api.BusBuilder;
import net.neoforged.bus.api.Event;
import net.neoforged.bus.api.EventPriority;
import net.neoforged.bus.api.IEventBus;
import net.neoforged.bus.api.SubscribeEvent;
import net.neoforged.fml.ModContainer;
import net.neoforged.fml.common.EventBusSubscriber;
import net.neoforged.fml.config.ModConfig;
import net.neoforged.fml.event.IModBusEvent;
import net.neoforged.fml.event.config.ModConfigEvent;
import net.neoforged.neoforge.client.event.CalculatePlayerTurnEvent;
import net.neoforged.neoforge.client.event.ClientPlayerNetworkEvent;
import net.neoforged.neoforge.client.event.ClientTickEvent;
import net.neoforged.neoforge.client.event.EntityRenderersEvent;
import net.neoforged.neoforge.client.event.InputEvent;
import net.neoforged.neoforge.client.event.MovementInputUpdateEvent;
import net.neoforged.neoforge.client.event.RegisterFluidModelsEvent;
import net.neoforged.neoforge.client.event.RegisterGuiLayersEvent;
import net.neoforged.neoforge.client.event.RegisterKeyMappingsEvent;
import net.neoforged.neoforge.client.event.ScreenEvent;
import net.neoforged.neoforge.client.event.ViewportEvent;
import net.neoforged.neoforge.client.extensions.common.IClientFluidTypeExtensions;
import net.neoforged.neoforge.client.extensions.common.RegisterClientExtensionsEvent;
import net.neoforged.neoforge.client.gui.IConfigScreenFactory;
import net.neoforged.neoforge.client.network.ClientPacketDistributor;
import net.neoforged.neoforge.client.network.event.RegisterClientPayloadHandlersEvent;
import net.neoforged.neoforge.client.renderstate.RegisterRenderStateModifiersEvent;
import net.neoforged.neoforge.common.ModConfigSpec;
import net.neoforged.neoforge.common.NeoForge;
import net.neoforged.neoforge.common.loot.IGlobalLootModifier;
import net.neoforged.neoforge.event.AddServerReloadListenersEvent;
import net.neoforged.neoforge.event.RegisterCommandsEvent;
import net.neoforged.neoforge.event.StatAwardEvent;
import net.neoforged.neoforge.event.entity.EntityAttributeCreationEvent;
import net.neoforged.neoforge.event.entity.RegisterSpawnPlacementsEvent;
import net.neoforged.neoforge.event.entity.living.LivingDeathEvent;
import net.neoforged.neoforge.event.entity.living.LivingDropsEvent;
import net.neoforged.neoforge.event.entity.player.AttackEntityEvent;
import net.neoforged.neoforge.event.entity.player.ItemTooltipEvent;
import net.neoforged.neoforge.event.entity.player.PlayerEvent;
import net.neoforged.neoforge.event.entity.player.PlayerInteractEvent;
import net.neoforged.neoforge.event.entity.player.PlayerDestroyItemEvent;
import net.neoforged.neoforge.event.level.block.BreakBlockEvent;
import net.neoforged.neoforge.event.server.ServerStartedEvent;
import net.neoforged.neoforge.event.server.ServerStoppingEvent;
import net.neoforged.neoforge.event.tick.EntityTickEvent;
import net.neoforged.neoforge.event.tick.LevelTickEvent;
import net.neoforged.neoforge.event.tick.PlayerTickEvent;
import net.neoforged.neoforge.event.tick.ServerTickEvent;
import net.neoforged.neoforge.fluids.BaseFlowingFluid;
import net.neoforged.neoforge.network.PacketDistributor;
import net.neoforged.neoforge.network.event.RegisterPayloadHandlersEvent;
import net.neoforged.neoforge.network.handling.IPayloadContext;
import net.neoforged.neoforge.registries.NeoForgeRegistries;
import net.neoforged.neoforge.registries.RegisterEvent;

import org.joml.Vector4f;

/**
 * Does the host's part, once per JVM (the mod's registries are static), on the stand-ins: loads
 * the mtgcard replacement, constructs the mod's two sides with a mod bus and container, hands each
 * {@code @EventBusSubscriber} class to its bus, fires the registration, config and client setup
 * events, and starts the server: the overworld and a level for each dimension the mod's data
 * declares, the data packs read from the mod's own folder, the reload listeners, the commands and
 * the started event. Then players join, type commands, use things and let time pass, and payloads
 * cross between the two sides through their stream codecs. {@link #main} reads those host actions
 * from a console and prints what the player is shown; the tests use the same class.
 */
public final class ModHost {

    public final IEventBus modBus = BusBuilder.builder().build();
    public final ModContainer container = new ModContainer(RenbefenMod.MOD_ID);
    public final MinecraftServer server;
    public final CommandDispatcher<CommandSourceStack> commands = new CommandDispatcher<>();
    private final RegisterPayloadHandlersEvent payloads = new RegisterPayloadHandlersEvent();
    public final RegisterClientPayloadHandlersEvent clientPayloads = new RegisterClientPayloadHandlersEvent();
    public final RegisterGuiLayersEvent layers = new RegisterGuiLayersEvent();
    public final EntityRenderersEvent.RegisterRenderers renderers = new EntityRenderersEvent.RegisterRenderers();
    public final RegisterKeyMappingsEvent keys = new RegisterKeyMappingsEvent();
    public final RegisterClientExtensionsEvent fluidLooks = new RegisterClientExtensionsEvent();
    public final RegisterRenderStateModifiersEvent stateModifiers = new RegisterRenderStateModifiersEvent();
    private final Map<EntityType<?>, EntityRenderer<?, ?>> entityRenderers = Minecraft.getInstance().getEntityRenderDispatcher().renderers;
    /** What the last frame drew, a line each (see {@link #render}). */
    public List<String> frame = List.of();
    /** Where the pointer is: at the last click or hover. */
    private int mouseX, mouseY;
    private int players;
    /** How many of the client's player's packets the client has read. */
    private int packets;
    /** How many payloads each way the network has carried so far. */
    private int toClient, toServer;
    /** The data packs' loot tables and global loot modifiers, and their crafting recipes by id, read at start. */
    private final Map<Identifier, LootTable> lootTables = new HashMap<>();
    private final List<IGlobalLootModifier> lootModifiers = new ArrayList<>();
    private final Map<Identifier, CraftingRecipe> recipes = new LinkedHashMap<>();
    /** What reached each player's inventory since the console last showed it. */
    private final Map<ServerPlayer, List<String>> took = new IdentityHashMap<>();

    private static ModHost host;
    /** The world's seed. */
    private static final long SEED = 0L;

    /** The started mod, started on first use. */
    public static synchronized ModHost get() {
        if (host == null) host = new ModHost();
        return host;
    }

    private ModHost() {
        try {
            server = new MinecraftServer(Files.createTempDirectory("renbefen-server"));
        } catch (IOException e) {
            throw new IllegalStateException(e);
        }
        // The mod's folder is its pack: its classes and its own data and assets.
        ResourceManager.PACKS.add(modRoot());
        // Then the game's own data that the mod's code and data name and the host's jobs read (the loot of the monsters its
        // spawn eggs hatch), as the stand-in holds it.
        ResourceManager.PACKS.add(Path.of("stubs/minecraft-data"));
        // The web services the mod calls: the local replacement in stubs/localweb, on a free port of this
        // machine, answering from its files and the engine's card data; each address setting points at it.
        String web = "http://127.0.0.1:" + localweb.LocalWeb.start(0, Path.of("stubs/localweb/files"),
                Path.of(System.getProperty("renbefen.forgeRes", "stubs/forge-res"))).getAddress().getPort();
        for (String service : List.of("moxfieldApi", "scryfallApi", "scryfallImages", "githubApi", "githubRaw"))
            System.setProperty("renbefen." + service, web);
        System.setProperty("renbefen.mtgjson", web + "/api/v5/");
        // The game's own registrations come first, then the mtgcard mod the card layer sits on, with its own.
        Bootstrap.bootStrap();
        try {
            Class.forName("com.spider.mtgcard.item.ModItems");
        } catch (ClassNotFoundException e) {
            throw new IllegalStateException(e);
        }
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
        modBus.post(payloads);
        for (ModConfig c : container.getConfigs()) modBus.post(new ModConfigEvent.Loading(c));
        // The client sets up: its payload handlers, HUD layers, renderers, keys, fluid looks and render state modifiers.
        for (Event e : List.of(clientPayloads, layers, renderers, keys,
                new RegisterFluidModelsEvent(), fluidLooks, stateModifiers)) modBus.post(e);
        // The server starts: its levels, the data packs, the commands, then the started event.
        levels();
        AddServerReloadListenersEvent reload = new AddServerReloadListenersEvent();
        NeoForge.EVENT_BUS.post(reload);
        reload.getListeners().values().forEach(l -> l.reload(server.getResourceManager()));
        lootAndRecipes();
        NeoForge.EVENT_BUS.post(new RegisterCommandsEvent(commands));
        gameCommands();
        // The client's level follows its player into another one.
        NeoForge.EVENT_BUS.addListener(EventPriority.HIGHEST, false, PlayerEvent.PlayerChangedDimensionEvent.class, e -> {
            if (e.getEntity() == Minecraft.getInstance().player) Minecraft.getInstance().level = new ClientLevel(server.getLevel(e.getTo()));
        });
        NeoForge.EVENT_BUS.post(new ServerStartedEvent(server));
    }

    /**
     * The overworld (the game's own, on a plain floor: its generation is the game's data) and a
     * level for each dimension the data packs declare, with the generator its file gives and the
     * random state of its noise settings and seed; the world generation data is read first.
     */
    private void levels() {
        RegistryDataLoader.load(server.getResourceManager(), server.registryAccess());
        server.addLevel(new ServerLevel(server, ResourceKey.create(Registries.DIMENSION, Identifier.withDefaultNamespace("overworld")), SEED, new ChunkGenerator(overworldBiomes(), Blocks.STONE.defaultBlockState()), null));
        RegistryOps<JsonElement> ops = RegistryOps.create(JsonOps.INSTANCE, server.registryAccess());
        server.getResourceManager().listResources("dimension", id -> id.getPath().endsWith(".json")).forEach((file, resource) -> {
            String path = file.getPath();
            Identifier id = Identifier.fromNamespaceAndPath(file.getNamespace(), path.substring("dimension/".length(), path.length() - 5));
            try (Reader in = resource.openAsReader()) {
                ChunkGenerator generator = ChunkGenerator.CODEC.parse(ops, JsonParser.parseReader(in).getAsJsonObject().get("generator")).getOrThrow();
                RandomState random = generator instanceof NoiseBasedChunkGenerator noise ? RandomState.create(noise.generatorSettings().value(), SEED) : null;
                server.addLevel(new ServerLevel(server, ResourceKey.create(Registries.DIMENSION, id), SEED, generator, random));
            } catch (IOException e) {
                throw new IllegalStateException(e);
            }
        });
    }

    /** The game's own operator commands the mod's jobs need: /kill [player] and /xp add <player> <amount> [points|levels]. */
    private void gameCommands() {
        commands.register(Commands.literal("kill").requires(Commands.hasPermission(Commands.LEVEL_GAMEMASTERS))
                .executes(c -> kill(c.getSource(), c.getSource().getPlayerOrException()))
                .then(Commands.argument("target", EntityArgument.player()).executes(c -> kill(c.getSource(), EntityArgument.getPlayer(c, "target")))));
        commands.register(Commands.literal("xp").requires(Commands.hasPermission(Commands.LEVEL_GAMEMASTERS)).then(Commands.literal("add")
                .then(Commands.argument("target", EntityArgument.player()).then(Commands.argument("amount", IntegerArgumentType.integer(-1_000_000))
                        .executes(c -> xp(c, false)).then(Commands.literal("points").executes(c -> xp(c, false)))
                        .then(Commands.literal("levels").executes(c -> xp(c, true)))))));
    }

    private static int xp(com.mojang.brigadier.context.CommandContext<CommandSourceStack> c, boolean levels) throws CommandSyntaxException {
        ServerPlayer p = EntityArgument.getPlayer(c, "target");
        int n = IntegerArgumentType.getInteger(c, "amount");
        if (levels) p.giveExperienceLevels(n);
        else p.giveExperiencePoints(n);
        c.getSource().sendSuccess(() -> Component.literal("Gave " + n + " experience " + (levels ? "levels" : "points") + " to " + p.getName().getString()), true);
        return 1;
    }

    private int kill(CommandSourceStack source, ServerPlayer p) {
        p.setHealth(0);
        die(p, p.damageSources().genericKill());
        source.sendSuccess(() -> Component.literal("Killed " + p.getName().getString()), true);
        return 1;
    }

    /** The game's own biomes that the mod's code and data name, laid out on the overworld after the first in this order, in bands 32 blocks wide westward from x 0 (swamp from x -1 to -32); the first, plains, elsewhere. */
    private static final List<String> OVERWORLD_BIOMES = List.of("plains", "swamp", "badlands", "desert", "forest", "jungle", "dark_forest",
            "taiga", "savanna", "savanna_plateau", "snowy_plains", "ocean", "river", "deep_dark", "basalt_deltas");

    private BiomeSource overworldBiomes() {
        Registry<Biome> registry = server.registryAccess().lookupOrThrow(Registries.BIOME);
        List<Holder<Biome>> biomes = OVERWORLD_BIOMES.stream().<Holder<Biome>>map(b -> registry.getOrThrow(ResourceKey.create(Registries.BIOME, Identifier.withDefaultNamespace(b)))).toList();
        return new BiomeSource() {
            @Override public Holder<Biome> getNoiseBiome(int x, int y, int z, Climate.Sampler sampler) {
                int band = -Math.floorDiv(x, 8);        // x in quarter blocks: 8 to a band
                return biomes.get(band > 0 && band < biomes.size() ? band : 0);
            }

            @Override public java.util.Set<Holder<Biome>> possibleBiomes() { return java.util.Set.copyOf(biomes); }
        };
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

    /** A new player in the overworld, logged in from a client elsewhere (one that has not got the mod). */
    public ServerPlayer join() {
        return login(new ServerPlayer(server.overworld(), "Player" + ++players));
    }

    private ServerPlayer login(ServerPlayer p) {
        // Each player stands on the overworld's ground, a few blocks east of the one before.
        p.snapTo(Vec3.atBottomCenterOf(ground(server.overworld(), 4 * (players - 1), 0)));
        server.getPlayerList().placeNewPlayer(p);
        server.overworld().addFreshEntity(p);
        NeoForge.EVENT_BUS.post(new PlayerEvent.PlayerLoggedInEvent(p));
        server.runAllTasks();
        return p;
    }

    /** Where one stands at (x, z): on the top block of the column that is no fluid, once its chunk is generated. */
    private static BlockPos ground(ServerLevel level, int x, int z) {
        level.getChunk(x >> 4, z >> 4);
        return level.getHeightmapPos(Heightmap.Types.OCEAN_FLOOR, new BlockPos(x, 0, z));
    }

    /** A new player logged in from this machine's client: both sides have the mod's channels. */
    public ServerPlayer play() {
        Minecraft mc = Minecraft.getInstance();
        ServerPlayer p = new ServerPlayer(server.overworld(), "Player" + ++players);
        p.connection = new ServerGamePacketListenerImpl(clientPayloads.handlers.keySet().stream()
                .map(CustomPacketPayload.Type::id).collect(Collectors.toSet()));
        connect(new ClientPacketListener(payloads.types()));
        mc.player = p;
        mc.level = new ClientLevel(p.level());
        packets = 0;
        toClient = PacketDistributor.sentTo(p).size();
        toServer = ClientPacketDistributor.sent().size();
        login(p);
        NeoForge.EVENT_BUS.post(new ClientPlayerNetworkEvent.LoggingIn());
        flush();
        return p;
    }

    /** The client as it stands on the title screen: no screen, player, level or connection. */
    public static Minecraft fresh() {
        Minecraft mc = Minecraft.getInstance();
        mc.gui.setScreen(null);
        mc.player = null;
        mc.level = null;
        mc.hitResult = null;
        connect((ClientPacketListener) null);
        return mc;
    }

    /** Joins the client to a server that offers these channels. */
    public static void connect(CustomPacketPayload.Type<?>... channels) {
        connect(new ClientPacketListener(java.util.Set.of(channels)));
    }

    private static void connect(ClientPacketListener connection) {
        try {
            var f = Minecraft.class.getDeclaredField("connection");
            f.setAccessible(true);
            f.set(Minecraft.getInstance(), connection);
        } catch (ReflectiveOperationException e) {
            throw new IllegalStateException(e);
        }
    }

    /** Types a command as the player (an operator when {@code op}); returns the command's result. The tasks it hands the server thread run after it. */
    public int type(ServerPlayer p, boolean op, String line) throws CommandSyntaxException {
        try {
            return commands.execute(line, new CommandSourceStack(server, p.level(), p, p.position(), op ? 2 : 0));
        } finally {
            server.runAllTasks();
        }
    }

    /**
     * Lets time pass: each tick the levels, their entities and players, the server and the client tick. An entity ticks only
     * within the simulation distance of a player of its level, as Minecraft ticks entities only in the chunks its players
     * keep loaded: a level no player is in ticks none.
     */
    public void tick(int ticks) {
        for (int i = 0; i < ticks; i++) {
            server.tickServer();
            for (ServerLevel level : server.getAllLevels()) {
                level.tick(() -> true);
                for (Entity e : level.entitiesForRendering()) {
                    if (e.isRemoved() || e.level() != level || level.players().stream().noneMatch(p -> simulates(p, e))) continue;
                    NeoForge.EVENT_BUS.post(new EntityTickEvent.Pre(e));
                    e.tick();
                    if (!(e instanceof Player)) e.setOnGround(resting(e));
                    if (e instanceof Player p) {
                        NeoForge.EVENT_BUS.post(new PlayerTickEvent.Pre(p));
                        move(p);
                        p.getInventory().tick();
                        // It touches the entities it walks into.
                        for (Entity touched : level.getEntities(p, p.getBoundingBox().inflate(1, 0.5, 1))) if (!touched.isRemoved()) touched.playerTouch(p);
                        NeoForge.EVENT_BUS.post(new PlayerTickEvent.Post(p));
                    }
                    if (e instanceof LivingEntity living && !living.isRemoved() && living.isDeadOrDying())
                        die(living, living.getLastDamageSource() != null ? living.getLastDamageSource() : living.damageSources().genericKill());
                    if (!e.isRemoved()) inside(e);
                    NeoForge.EVENT_BUS.post(new EntityTickEvent.Post(e));
                }
                NeoForge.EVENT_BUS.post(new LevelTickEvent.Post(level));
            }
            NeoForge.EVENT_BUS.post(new ServerTickEvent.Post(server));
            // The client: its level follows its player; its screen and the client tick; then a frame.
            clientLevel();
            if (Minecraft.getInstance().gui.screen() != null) Minecraft.getInstance().gui.screen().tick();
            if (Minecraft.getInstance().player != null) NeoForge.EVENT_BUS.post(new ClientTickEvent.Post());
            server.runAllTasks();
            flush();
            render();
        }
    }

    /** Minecraft's default simulation distance, in chunks. */
    private static final int SIMULATION_DISTANCE = 10;

    private static boolean simulates(Player p, Entity e) {
        return Math.max(Math.abs((p.getBlockX() >> 4) - (e.getBlockX() >> 4)), Math.abs((p.getBlockZ() >> 4) - (e.getBlockZ() >> 4))) <= SIMULATION_DISTANCE;
    }

    /** Whether the entity rests on a block with collision. */
    private static boolean resting(Entity e) {
        AABB box = e.getBoundingBox();
        return !e.level().noCollision(e, new AABB(box.minX, box.minY - 1.0E-3, box.minZ, box.maxX, box.minY, box.maxZ));
    }

    /**
     * A player's move in a tick, as Minecraft's travel does it plainly: by its velocity, each axis stopped at the face of a
     * block with collision; it is on the ground while it rests on such a block. Then its gravity attribute pulls it (not
     * while it flies) and drag slows it: in the air, more on the ground, most in water.
     */
    private static void move(Player p) {
        Vec3 v = p.getDeltaMovement();
        AABB box = p.getBoundingBox();
        double dy = clip(p, box, Direction.Axis.Y, v.y);
        double dx = clip(p, box = box.move(0, dy, 0), Direction.Axis.X, v.x);
        double dz = clip(p, box.move(dx, 0, 0), Direction.Axis.Z, v.z);
        // Landed on a block, the feet stand on its face, not a rounding below it.
        double y = dy != v.y && Math.abs(p.getY() + dy - Math.rint(p.getY() + dy)) < 1.0E-9 ? Math.rint(p.getY() + dy) : p.getY() + dy;
        if (dx != 0 || dy != 0 || dz != 0) p.setPos(p.getX() + dx, y, p.getZ() + dz);
        p.setOnGround(resting(p));
        double gravity = p.isNoGravity() || p.getAbilities().flying ? 0 : p.getAttributeValue(Attributes.GRAVITY);
        double drag = p.isInWater() ? 0.8 : p.onGround() ? 0.546 : 0.91;
        p.setDeltaMovement(dx == v.x ? v.x * drag : 0, ((dy == v.y ? v.y : 0) - gravity) * (p.isInWater() ? 0.8 : 0.98), dz == v.z ? v.z * drag : 0);
    }

    /** How far the box moves along the axis, up to d, before it meets a block with collision (blocks collide as whole cubes). */
    private static double clip(Entity e, AABB box, Direction.Axis axis, double d) {
        for (double done = 0; ; ) {
            double step = Math.clamp(d - done, -0.5, 0.5);
            if (Math.abs(step) < 1.0E-7) return d;
            double to = done + step;
            AABB next = box.move(axis == Direction.Axis.X ? to : 0, axis == Direction.Axis.Y ? to : 0, axis == Direction.Axis.Z ? to : 0);
            if (!e.level().noCollision(e, next)) {
                // The box's face, moved to the face of the block it met (not back past where it was).
                double face = step < 0 ? (axis == Direction.Axis.X ? box.minX : axis == Direction.Axis.Y ? box.minY : box.minZ)
                        : (axis == Direction.Axis.X ? box.maxX : axis == Direction.Axis.Y ? box.maxY : box.maxZ);
                return step < 0 ? Math.min(done, Math.floor(face + to) + 1 - face) : Math.max(done, Math.ceil(face + to) - 1 - face);
            }
            done = to;
        }
    }

    /** Tells each block the entity's box is in that the entity is inside it, as an entity's move does each tick. */
    private static void inside(Entity e) {
        AABB box = e.getBoundingBox().deflate(1.0E-7, 1.0E-7, 1.0E-7);
        for (BlockPos pos : BlockPos.betweenClosed(BlockPos.containing(box.minX, box.minY, box.minZ), BlockPos.containing(box.maxX, box.maxY, box.maxZ)))
            e.level().getBlockState(pos).entityInside(e.level(), pos.immutable(), e, INSIDE);
    }

    private static final InsideBlockEffectApplier INSIDE = new InsideBlockEffectApplier() { };

    /**
     * Uses the held item, as a right click in the air does: first on this machine's client when the player is
     * its own (the use key's input event, then the item's use on the client's level), then on the server.
     */
    public InteractionResult use(ServerPlayer p) {
        if (useKey(p, BlockHitResult.miss(p.getEyePosition(), Direction.UP, p.blockPosition()))) return InteractionResult.SUCCESS;
        if (p == Minecraft.getInstance().player) p.getMainHandItem().getItem().use(clientLevel(), clientCopy(p), InteractionHand.MAIN_HAND);
        var event = NeoForge.EVENT_BUS.post(new PlayerInteractEvent.RightClickItem(p, InteractionHand.MAIN_HAND));
        if (event.isCanceled()) return event.getCancellationResult();
        return p.getMainHandItem().getItem().use(p.level(), p, InteractionHand.MAIN_HAND);
    }

    /**
     * Uses the block at a position on the face the player sees from where they stand: with the held item first, then
     * with the empty hand; what the block passes on, the held item does there (a block item places its block).
     */
    public InteractionResult use(ServerPlayer p, BlockPos pos) {
        Vec3 eye = p.getEyePosition().subtract(Vec3.atCenterOf(pos));
        Direction face = Direction.getApproximateNearest((int) Math.round(eye.x * 64), (int) Math.round(eye.y * 64), (int) Math.round(eye.z * 64));
        BlockHitResult hit = new BlockHitResult(Vec3.atCenterOf(pos).add(face.getStepX() / 2.0, face.getStepY() / 2.0, face.getStepZ() / 2.0), face, pos, false);
        if (useKey(p, hit)) return InteractionResult.SUCCESS;
        var event = NeoForge.EVENT_BUS.post(new PlayerInteractEvent.RightClickBlock(p, InteractionHand.MAIN_HAND, pos));
        if (event.isCanceled()) return InteractionResult.FAIL;
        BlockState state = p.level().getBlockState(pos);
        InteractionResult result = state.useItemOn(p.getMainHandItem(), p.level(), p, InteractionHand.MAIN_HAND, hit);
        if (result == InteractionResult.TRY_WITH_EMPTY_HAND) result = state.useWithoutItem(p.level(), p, hit);
        if (result != InteractionResult.PASS) return result;
        if (p.level().getBlockEntity(pos) instanceof RandomizableContainerBlockEntity chest) return open(p, chest);
        return p.getMainHandItem().getItem().useOn(new UseOnContext(p, InteractionHand.MAIN_HAND, hit));
    }

    /**
     * Walks the player to (x, z) at a walking pace (slower sneaking), a step a tick, as time passes: it steps up onto a block at
     * most one high; where the ground ahead is lower it walks on at its own height and falls as its gravity pulls it. Stops
     * there, where a block with collision stands in the way higher than that, or on leaving the level.
     */
    public void walk(ServerPlayer p, double x, double z) {
        ServerLevel level = p.level();
        for (double d; p.level() == level && !p.isRemoved() && (d = Math.hypot(x - p.getX(), z - p.getZ())) > 1.0E-3; ) {
            double step = Math.min(d, (p.isShiftKeyDown() ? 0.065 : 0.216) * speedFactor(p));
            double sx = (x - p.getX()) / d * step, sz = (z - p.getZ()) / d * step;
            AABB box = p.getBoundingBox();
            int up = level.noCollision(p, box.move(sx, 0, sz)) ? 0
                    : level.noCollision(p, box.move(0, 1, 0)) && level.noCollision(p, box.move(sx, 1, sz)) ? 1 : -1;
            if (up < 0) return;
            p.setPos(p.getX() + sx, p.getY() + up, p.getZ() + sz);
            tick(1);
        }
    }

    /** The speed factor of the block the entity stands in, else of the one under its feet (tar slows), as Minecraft reads it. */
    private static float speedFactor(Entity e) {
        float in = e.level().getBlockState(e.blockPosition()).getBlock().getSpeedFactor();
        return in != 1 ? in : e.level().getBlockState(BlockPos.containing(e.getX(), e.getY() - 0.5, e.getZ())).getBlock().getSpeedFactor();
    }

    /**
     * Puts the player on the ground of a level at (x, z), as the operator's teleport into another dimension does; the change
     * of level is posted as a planeswalk's is.
     */
    public void tp(ServerPlayer p, ServerLevel to, int x, int z) {
        tp(p, to, x, ground(to, x, z).getY(), z);
    }

    /**
     * Puts the player into a level at (x, y, z), as the operator's teleport does; from there it falls as time passes, to the
     * ground beneath (in New Phyrexia, in the sphere of that height) or, where its gravity is reversed, to the ceiling.
     */
    public void tp(ServerPlayer p, ServerLevel to, int x, int y, int z) {
        p.teleport(new TeleportTransition(to, Vec3.atBottomCenterOf(new BlockPos(x, y, z)), Vec3.ZERO, p.getYRot(), p.getXRot(), TeleportTransition.DO_NOTHING));
    }

    /** Interacts with the nearest other entity within eight blocks; PASS when there is none. */
    public InteractionResult interact(ServerPlayer p) {
        Entity target = null;
        for (Entity e : p.level().entitiesForRendering()) {
            if (e != p && !e.isRemoved() && e.distanceTo(p) <= 8
                    && (target == null || e.distanceTo(p) < target.distanceTo(p))) target = e;
        }
        if (target == null) return InteractionResult.PASS;
        if (useKey(p, new EntityHitResult(target))) return InteractionResult.SUCCESS;
        if (NeoForge.EVENT_BUS.post(new PlayerInteractEvent.EntityInteract(p, InteractionHand.MAIN_HAND, target)).isCanceled())
            return InteractionResult.FAIL;
        return target.interact(p, InteractionHand.MAIN_HAND);
    }

    /** Reads the data packs' loot tables, global loot modifiers and recipes, each part through the codec registered for its type. */
    private void lootAndRecipes() {
        Registry<MapCodec<? extends LootItemFunction>> functions = server.registryAccess().lookupOrThrow(Registries.LOOT_FUNCTION_TYPE);
        json("loot_table").forEach((id, json) -> lootTables.put(id, LootTable.read(json, functions)));
        Registry<MapCodec<? extends IGlobalLootModifier>> modifiers = server.registryAccess().lookupOrThrow(NeoForgeRegistries.Keys.GLOBAL_LOOT_MODIFIER_SERIALIZERS);
        Map<Identifier, JsonObject> files = json("loot_modifiers");
        for (JsonElement name : files.get(Identifier.fromNamespaceAndPath("neoforge", "global_loot_modifiers")).getAsJsonArray("entries")) {
            JsonObject file = files.get(Identifier.parse(name.getAsString()));
            lootModifiers.add(modifiers.getValue(Identifier.parse(file.get("type").getAsString())).codec().parse(JsonOps.INSTANCE, file).getOrThrow());
        }
        // The game's own enchantment that the card-drop modifier reads.
        Registry<Enchantment> enchantments = server.registryAccess().lookupOrThrow(Registries.ENCHANTMENT);
        if (enchantments.get(Enchantments.LOOTING).isEmpty()) Registry.register(enchantments, Enchantments.LOOTING, new Enchantment());
        Registry<RecipeSerializer<?>> serializers = server.registryAccess().lookupOrThrow(Registries.RECIPE_SERIALIZER);
        Registry.register(serializers, Identifier.withDefaultNamespace("crafting_shapeless"), ShapelessRecipe.SERIALIZER);
        json("recipe").forEach((id, json) -> recipes.put(id, (CraftingRecipe) serializers.getValue(Identifier.parse(json.get("type").getAsString()))
                .codec().codec().parse(JsonOps.INSTANCE, json).getOrThrow()));
    }

    /** The data packs' JSON files under a folder, by id. */
    private Map<Identifier, JsonObject> json(String folder) {
        Map<Identifier, JsonObject> out = new HashMap<>();
        server.getResourceManager().listResources(folder, id -> id.getPath().endsWith(".json")).forEach((file, resource) -> {
            try (Reader in = resource.openAsReader()) {
                String path = file.getPath();
                out.put(Identifier.fromNamespaceAndPath(file.getNamespace(), path.substring(folder.length() + 1, path.length() - 5)),
                        JsonParser.parseReader(in).getAsJsonObject());
            } catch (IOException e) {
                throw new IllegalStateException(e);
            }
        });
        return out;
    }

    /** Rolls a loot table (an unknown one gives nothing), then passes the loot through every global loot modifier, as NeoForge does. */
    private ObjectArrayList<ItemStack> loot(Identifier table, ServerLevel level, Map<LootContextParam<?>, Object> params) {
        LootContext context = new LootContext(level, params, table, 0, level.getRandom());
        ObjectArrayList<ItemStack> loot = lootTables.containsKey(table) ? lootTables.get(table).getRandomItems(context) : new ObjectArrayList<>();
        for (IGlobalLootModifier modifier : lootModifiers) loot = modifier.apply(loot, context);
        return loot;
    }

    /** What drops reaches the player: into the inventory, or at their feet when it is full. */
    private void give(ServerPlayer p, List<ItemStack> drops) {
        for (ItemStack s : drops) {
            if (s.isEmpty()) continue;
            took.computeIfAbsent(p, q -> new ArrayList<>()).add(s.getCount() + " " + s.getHoverName().getString());
            if (!p.getInventory().add(s)) p.drop(s, false);
        }
    }

    /**
     * Hits the nearest mob within eight blocks as Minecraft does with the held weapon: the player's attack damage with the
     * weapon's main-hand modifiers, then the weapon's postHurtEnemy, then it wears a point of durability and breaks at its
     * last (the broken-item stat awarded, then the destroy event). Returns the mob, or null when there is none; a mob killed
     * dies (see {@link #die}).
     */
    public Mob attack(ServerPlayer p) {
        Mob target = null;
        for (Entity e : p.level().entitiesForRendering()) {
            if (e instanceof Mob m && m.isAlive() && m.distanceTo(p) <= 8 && (target == null || m.distanceTo(p) < target.distanceTo(p))) target = m;
        }
        // The player swings once the first half of the mob's cooldown after its last hurt has run: time passes until then.
        for (int wait = target == null ? 0 : target.invulnerableTime - 10; wait > 0 && target.isAlive(); wait--) tick(1);
        if (target == null || NeoForge.EVENT_BUS.post(new AttackEntityEvent(p, target)).isCanceled()) return target;
        DamageSource source = p.damageSources().playerAttack(p);
        ItemStack weapon = p.getMainHandItem();
        double damage = p.getAttributeValue(Attributes.ATTACK_DAMAGE);
        for (var m : weapon.getOrDefault(DataComponents.ATTRIBUTE_MODIFIERS, ItemAttributeModifiers.EMPTY).modifiers())
            if (m.attribute() == Attributes.ATTACK_DAMAGE && m.slot() == EquipmentSlotGroup.MAINHAND) damage += m.modifier().amount();
        if (!target.hurtServer(p.level(), source, (float) damage)) return target;
        weapon.getItem().postHurtEnemy(weapon, target, p);
        if (weapon.isDamageableItem() && !p.hasInfiniteMaterials() && weapon.getDamageValue() + 1 >= weapon.getMaxDamage()) {
            ItemStack broken = weapon.copy();
            weapon.shrink(1);
            NeoForge.EVENT_BUS.post(new StatAwardEvent(p, Stats.ITEM_BROKEN.get(broken.getItem()), 1));
            NeoForge.EVENT_BUS.post(new PlayerDestroyItemEvent(p, broken, InteractionHand.MAIN_HAND));
        } else if (weapon.isDamageableItem() && !p.hasInfiniteMaterials()) weapon.setDamageValue(weapon.getDamageValue() + 1);
        if (target.isDeadOrDying()) die(target, source);
        return target;
    }

    /**
     * A living entity whose health is gone dies as in Minecraft: its death event, then what it drops (a mob its loot table's
     * drops through the global loot modifiers; a player all it carries, unless the keepInventory rule holds) and the drops
     * event. A mob is removed: a player who killed it picks up its drops and its experience, else they lie where it died. A
     * player's drops lie there with an orb of its experience, and it respawns on the overworld's ground at the world's spawn
     * (full health, no effects, its experience gone unless kept, only the attachments copied on death), posting PlayerRespawnEvent.
     */
    public void die(LivingEntity dead, DamageSource source) {
        NeoForge.EVENT_BUS.post(new LivingDeathEvent(dead, source));
        ServerLevel level = (ServerLevel) dead.level();
        ServerPlayer killer = source.getEntity() instanceof ServerPlayer k ? k : null;
        List<ItemStack> items = new ArrayList<>();
        boolean keep = level.getGameRules().get(GameRules.KEEP_INVENTORY);
        if (dead instanceof ServerPlayer p) {
            for (int i = 0; i < p.getInventory().getContainerSize() && !keep; i++) {
                items.add(p.getInventory().getItem(i));
                p.getInventory().setItem(i, ItemStack.EMPTY);
            }
        } else {
            Map<LootContextParam<?>, Object> params = new HashMap<>(Map.of(LootContextParams.THIS_ENTITY, dead, LootContextParams.ORIGIN, dead.position()));
            if (killer != null) params.putAll(Map.of(LootContextParams.ATTACKING_ENTITY, killer, LootContextParams.LAST_DAMAGE_PLAYER, killer));
            items.addAll(loot(entityLoot(dead), level, params));
        }
        List<ItemEntity> drops = new ArrayList<>();
        for (ItemStack s : items) if (!s.isEmpty()) drops.add(new ItemEntity(level, dead.getX(), dead.getY(), dead.getZ(), s));
        NeoForge.EVENT_BUS.post(new LivingDropsEvent(dead, drops));
        if (dead instanceof ServerPlayer p) {
            drops.forEach(level::addFreshEntity);
            if (!keep && p.experienceLevel > 0) level.addFreshEntity(new ExperienceOrb(level, p.getX(), p.getY(), p.getZ(), Math.min(p.experienceLevel * 7, 100)));
            if (!keep) {
                p.experienceLevel = p.totalExperience = 0;
                p.experienceProgress = 0;
            }
            p.setHealth(p.getMaxHealth());
            p.getActiveEffects().clear();
            p.keepAttachmentsCopiedOnDeath();
            p.teleport(new TeleportTransition(server.overworld(), Vec3.atBottomCenterOf(ground(server.overworld(), 0, 0)), Vec3.ZERO, 0, 0, TeleportTransition.DO_NOTHING));
            NeoForge.EVENT_BUS.post(new PlayerEvent.PlayerRespawnEvent(p, false));
            return;
        }
        dead.remove(Entity.RemovalReason.KILLED);
        if (killer == null) drops.forEach(level::addFreshEntity);
        else give(killer, drops.stream().map(ItemEntity::getItem).toList());
        if (killer != null && dead instanceof Mob mob) killer.giveExperiencePoints(mob.getExperienceReward(level, killer));
    }

    private static Identifier entityLoot(Entity e) {
        Identifier type = BuiltInRegistries.ENTITY_TYPE.getKey(e.getType());
        return Identifier.fromNamespaceAndPath(type.getNamespace(), "entities/" + type.getPath());
    }

    /**
     * Breaks the block at a position as a player does, in Minecraft's mining time, which passes first: the held item's speed on
     * it (the stand-in's items mine at the hand's), a fifth of it off the ground, then the speed {@code PlayerEvent.BreakSpeed}
     * leaves, against the block's hardness (a thirtieth of it a tick, a hundredth where it needs the right tool to drop). Returns
     * the ticks it took; -1 at once when there is no block, it is a fluid or can't be broken, and when the break event is
     * cancelled. A container's contents (its loot table's first) and the block's loot table's drops, through the global loot
     * modifiers, reach the player.
     */
    public int breakBlock(ServerPlayer p, BlockPos pos) {
        BlockState state = p.level().getBlockState(pos);
        float hardness = state.getDestroySpeed(p.level(), pos);
        if (state.isAir() || hardness < 0 || state.getBlock() instanceof LiquidBlock) return -1;
        float speed = NeoForge.EVENT_BUS.post(new PlayerEvent.BreakSpeed(p, p.onGround() ? 1 : 0.2F)).getNewSpeed();
        float time = hardness * (state.requiresCorrectToolForDrops() ? 100 : 30) / speed;
        int ticks = time <= 1 ? 0 : (int) Math.ceil(time);
        tick(ticks);
        state = p.level().getBlockState(pos);
        if (state.isAir() || NeoForge.EVENT_BUS.post(new BreakBlockEvent(p, pos, state)).isCanceled()) return -1;
        List<ItemStack> drops = new ArrayList<>();
        if (p.level().getBlockEntity(pos) instanceof Container container) drops.addAll(empty(p, container));
        p.level().setBlock(pos, Blocks.AIR.defaultBlockState(), Block.UPDATE_ALL);
        Identifier block = BuiltInRegistries.BLOCK.getKey(state.getBlock());
        drops.addAll(loot(Identifier.fromNamespaceAndPath(block.getNamespace(), "blocks/" + block.getPath()), p.level(),
                Map.of(LootContextParams.ORIGIN, Vec3.atCenterOf(pos), LootContextParams.THIS_ENTITY, p)));
        give(p, drops);
        return ticks;
    }

    /** Opens a container's menu as a player does, filled first from its loot table. */
    private InteractionResult open(ServerPlayer p, RandomizableContainerBlockEntity chest) {
        fill(p, chest);
        p.openMenu(chest);
        return InteractionResult.SUCCESS;
    }

    /** A container's contents, taken out of it, once filled. */
    private List<ItemStack> empty(ServerPlayer p, Container container) {
        fill(p, container);
        List<ItemStack> out = new ArrayList<>();
        for (int i = 0; i < container.getContainerSize(); i++) {
            if (container.getItem(i).isEmpty()) continue;
            out.add(container.getItem(i));
            container.setItem(i, ItemStack.EMPTY);
        }
        return out;
    }

    /** A container with a loot table is filled from it, as Minecraft does when it is opened or broken. */
    private void fill(ServerPlayer p, Container container) {
        if (container instanceof RandomizableContainerBlockEntity chest && chest.getLootTable() != null) {
            ObjectArrayList<ItemStack> loot = loot(chest.getLootTable().identifier(), p.level(),
                    Map.of(LootContextParams.ORIGIN, Vec3.atCenterOf(chest.getBlockPos()), LootContextParams.THIS_ENTITY, p));
            chest.setLootTable(null, 0);
            for (int i = 0; i < chest.getContainerSize() && !loot.isEmpty(); i++) if (chest.getItem(i).isEmpty()) chest.setItem(i, loot.removeFirst());
        }
    }

    /**
     * Crafts as the crafting table does, from one item of each of these inventory slots laid in its grid: the recipe that
     * matches makes the result with its own assemble, the items are used and what the recipe leaves comes back. Returns
     * the result, or empty (the items back in their slots) when no recipe matches.
     */
    public ItemStack craft(ServerPlayer p, int... slots) {
        var items = p.getInventory().getNonEquipmentItems();
        List<ItemStack> grid = new ArrayList<>();
        for (int slot : slots) grid.add(items.get(slot).split(1));
        while (grid.size() < 9) grid.add(ItemStack.EMPTY);
        CraftingInput input = CraftingInput.of(3, 3, grid);
        for (CraftingRecipe recipe : recipes.values()) {
            ItemStack result = recipe.matches(input, p.level()) ? recipe.assemble(input) : ItemStack.EMPTY;
            if (result.isEmpty()) continue;
            NeoForge.EVENT_BUS.post(new PlayerEvent.ItemCraftedEvent(p, result));
            List<ItemStack> out = new ArrayList<>(List.of(result.copy()));
            out.addAll(recipe.getRemainingItems(input));
            give(p, out);
            return result;
        }
        for (int i = 0; i < slots.length; i++) {
            if (items.get(slots[i]).isEmpty()) items.set(slots[i], grid.get(i));
            else items.get(slots[i]).grow(grid.get(i).getCount());
        }
        return ItemStack.EMPTY;
    }

    /** The use key pressed on this machine's client, aimed at the hit, when the player is its own; true when the mod's client code took the use. */
    private static boolean useKey(ServerPlayer p, HitResult hit) {
        Minecraft mc = Minecraft.getInstance();
        if (p != mc.player) return false;
        mc.hitResult = hit;
        return NeoForge.EVENT_BUS.post(new InputEvent.InteractionKeyMappingTriggered(true, InteractionHand.MAIN_HAND)).isCanceled();
    }

    /** The client's copy of its player, in the client's level: its place and a copy of its held item, so the client's side of a use leaves the server's player alone. */
    private static Player clientCopy(ServerPlayer p) {
        Player copy = new Player(clientLevel(), p.getName().getString()) {};
        copy.setPos(p.getX(), p.getY(), p.getZ());
        copy.getInventory().setSelectedSlot(p.getInventory().getSelectedSlot());
        copy.setItemSlot(EquipmentSlot.MAINHAND, p.getMainHandItem().copy());
        return copy;
    }

    /** The client's level: a copy of the level its player is in, made anew when the player has moved to another. */
    private static ClientLevel clientLevel() {
        Minecraft mc = Minecraft.getInstance();
        if (mc.player != null && (mc.level == null || !mc.level.dimension().equals(mc.player.level().dimension())))
            mc.level = new ClientLevel(mc.player.level());
        return mc.level;
    }

    /**
     * Renders a frame as the client does, for its player: the camera's angles, the turn and movement input,
     * the fog (inside one of the mod's fluids, with that fluid's looks), the entities within 64 blocks through
     * their registered renderers, the boss bars and HUD layers, then the open screen and its widgets. No picture
     * is made: {@link #frame} keeps what each part drew.
     */
    public void render() {
        Minecraft mc = Minecraft.getInstance();
        ClientLevel level = clientLevel();
        if (!(mc.player instanceof ServerPlayer player) || level == null) return;
        List<String> out = new ArrayList<>();
        Camera camera = mc.gameRenderer.mainCamera();
        camera.setPosition(player.getEyePosition());
        NeoForge.EVENT_BUS.post(new ViewportEvent.ComputeCameraAngles(0));
        NeoForge.EVENT_BUS.post(new CalculatePlayerTurnEvent(0.5));
        NeoForge.EVENT_BUS.post(new MovementInputUpdateEvent(new ClientInput()));
        // The fog: the colour of the biome the camera is in, or inside one of the mod's fluids its looks; then the mod's listeners.
        int sky = level.getBiome(BlockPos.containing(camera.position())).value().getFogColor();
        Vector4f colour = new Vector4f((sky >> 16 & 255) / 255f, (sky >> 8 & 255) / 255f, (sky & 255) / 255f, 1f);
        FogData fog = new FogData();
        fog.environmentalEnd = fog.renderDistanceEnd = 192;
        FogType type = FogType.ATMOSPHERIC;
        if (level.getFluidState(BlockPos.containing(camera.position())).getType() instanceof BaseFlowingFluid fluid
                && fluidLooks.fluidTypes.get(fluid.getFluidType()) instanceof IClientFluidTypeExtensions looks) {
            looks.modifyFogColor(camera, 0, level, 12, 0, colour);
            looks.modifyFogRender(camera, null, 192, 0, fog);
            type = FogType.WATER;
        }
        var tint = NeoForge.EVENT_BUS.post(new ViewportEvent.ComputeFogColor(colour.x, colour.y, colour.z));
        NeoForge.EVENT_BUS.post(new ViewportEvent.RenderFog(type, fog));
        out.add(String.format(Locale.ROOT, "fog %.2f %.2f %.2f to %.1f blocks", tint.getRed(), tint.getGreen(), tint.getBlue(), fog.environmentalEnd));
        for (Entity e : level.entitiesForRendering()) {
            var provider = renderers.renderers.get(e.getType());
            if (e == player || provider == null || e.distanceTo(player) > 64) continue;
            out.add(String.format(Locale.ROOT, "entity %s at %.1f %.1f %.1f", BuiltInRegistries.ENTITY_TYPE.getKey(e.getType()), e.getX(), e.getY(), e.getZ()));
            entity(entityRenderers.computeIfAbsent(e.getType(), t -> provider.create(new EntityRendererProvider.Context())), e, out);
        }
        for (ServerBossEvent bar : ServerBossEvent.shownTo(player))
            out.add(String.format(Locale.ROOT, "boss bar \"%s\" %.0f%% %s", bar.getName().getString(), bar.getProgress() * 100, bar.getColor()));
        int width = mc.getWindow().getGuiScaledWidth(), height = mc.getWindow().getGuiScaledHeight();
        GuiGraphicsExtractor hud = new GuiGraphicsExtractor(width, height);
        layers.layers.values().forEach(layer -> layer.render(hud, null));
        out.addAll(hud.drawn);
        Screen screen = mc.gui.screen();
        if (screen != null) {
            out.add("screen " + screen.getTitle().getString());
            GuiGraphicsExtractor g = new GuiGraphicsExtractor(width, height);
            screen.extractBackground(g, mouseX, mouseY, 0);
            screen.extractRenderState(g, mouseX, mouseY, 0);
            g.drawn.forEach(line -> out.add("  " + line));
            if (screen instanceof AbstractContainerScreen<?> menu) {
                // A menu's slots, a row a line from the first slot's place (18 apart; a slot apart from the next, a line of its own), with what
                // each holds; what is carried; the slot under the pointer.
                var slots = menu.getMenu().slots;
                for (int i = 0, j; i < slots.size(); i = j) {
                    List<String> row = new ArrayList<>();
                    for (j = i; j < slots.size() && slots.get(j).y == slots.get(i).y && slots.get(j).x == slots.get(i).x + 18 * (j - i); j++)
                        row.add(slots.get(j).hasItem() ? slots.get(j).getItem().getCount() + " " + slots.get(j).getItem().getHoverName().getString() : "-");
                    out.add("  " + (j - 1 == i ? "slot " + i : "slots " + i + "-" + (j - 1)) + " at " + (menu.getGuiLeft() + slots.get(i).x) + "," + (menu.getGuiTop() + slots.get(i).y) + ": " + String.join(", ", row));
                }
                ItemStack carried = menu.getMenu().getCarried();
                if (!carried.isEmpty()) out.add("  carried " + carried.getCount() + " " + carried.getHoverName().getString());
                if (menu.getHoveredSlot() != null) out.add("  pointer over slot " + slots.indexOf(menu.getHoveredSlot()));
            }
            for (var child : screen.children()) {
                if (child instanceof AbstractWidget widget && widget.visible) out.add("  " + (widget instanceof EditBox box
                        ? "box \"" + box.getValue() : "button \"" + widget.getMessage().getString()) + "\" at "
                        + widget.getX() + "," + widget.getY() + " " + widget.getWidth() + "x" + widget.getHeight());
            }
        }
        frame = out;
    }

    /** One entity through its renderer: its state extracted and modified, then what it hands in to draw. */
    @SuppressWarnings("unchecked")
    private <E extends Entity, S extends EntityRenderState> void entity(EntityRenderer<E, S> renderer, Entity e, List<String> out) {
        S state = renderer.createRenderState();
        renderer.extractRenderState((E) e, state, 0);
        for (var modifier : stateModifiers.modifiers) if (modifier.getKey().isInstance(renderer)) modifier.getValue().accept(e, state);
        renderer.submit(state, new PoseStack(), (pose, type, geometry) -> out.add("  " + type.name() + " " + type.texture()), new CameraRenderState());
    }

    /**
     * Selects a hotbar slot (0-8) and says what is held, as the console shows it: its count and name, the further lines of its
     * tooltip, where a compass with a lodestone target points (a Phyrexian compass's is the way down), or that it spins, and
     * what a map shows: the blocks it covers and where what is drawn on it lies (an errand's ring, around its spot).
     */
    public List<String> hold(ServerPlayer p, int slot) {
        p.getInventory().setSelectedSlot(Math.clamp(slot, 0, 8));
        ItemStack held = p.getMainHandItem();
        List<String> out = new ArrayList<>(List.of("holding " + held.getCount() + " " + held.getHoverName().getString()));
        if (held.isEmpty()) return out;
        tooltip(p, held).stream().skip(1).forEach(l -> out.add("  " + l.getString()));
        LodestoneTracker needle = held.get(DataComponents.LODESTONE_TRACKER);
        if (needle != null) out.add(needle.target().map(t -> "points at " + t.pos().getX() + " " + t.pos().getY() + " " + t.pos().getZ()
                + " in " + t.dimension().identifier()).orElse("points nowhere: its needle spins"));
        MapId map = held.get(DataComponents.MAP_ID);
        if (map != null && p.level().getMapData(map) instanceof MapItemSavedData shown) {
            int per = 1 << shown.scale, x = 0, z = 0, drawn = 0;
            for (int i = 0; i < shown.colors.length; i++) if (shown.colors[i] != 0) { x += i % 128; z += i / 128; drawn++; }
            out.add("a map of " + (shown.centerX - 64 * per) + " " + (shown.centerZ - 64 * per) + " to " + (shown.centerX + 64 * per) + " "
                    + (shown.centerZ + 64 * per) + (drawn == 0 ? "" : ", drawn on around " + (shown.centerX + (x / drawn - 64) * per)
                    + " " + (shown.centerZ + (z / drawn - 64) * per)));
        }
        return out;
    }

    /** The item's tooltip as the client shows it: its name, its own lines and its lore's, then those ItemTooltipEvent's listeners add. */
    public static List<Component> tooltip(Player p, ItemStack stack) {
        List<Component> lines = new ArrayList<>(List.of(stack.getHoverName()));
        stack.getItem().appendHoverText(stack, new Item.TooltipContext() {}, new TooltipDisplay(), lines::add, new TooltipFlag() {});
        if (stack.get(DataComponents.LORE) instanceof ItemLore lore) lines.addAll(lore.lines());
        NeoForge.EVENT_BUS.post(new ItemTooltipEvent(stack, p, lines));
        return lines;
    }

    /** Clicks at a position of the open screen (button 0 is the left one); the pointer stays there. False when nothing took the click. */
    public boolean click(int x, int y, int button) {
        Screen open = Minecraft.getInstance().gui.screen();
        mouseX = x;
        mouseY = y;
        return open != null && open.mouseClicked(new MouseButtonEvent(x, y, button), false);
    }

    /** Moves the pointer to a position of the open screen: the next frame finds what it is over. */
    public void hover(int x, int y) {
        mouseX = x;
        mouseY = y;
    }

    /** Types text into the open screen, a character at a time. */
    public static void typeText(String text) {
        Screen open = Minecraft.getInstance().gui.screen();
        if (open != null) text.codePoints().forEach(c -> open.charTyped(new CharacterEvent(c, 0)));
    }

    /** Opens the config screen the mod registered, over the open screen. */
    public void openConfig() {
        Minecraft mc = Minecraft.getInstance();
        container.getCustomExtension(IConfigScreenFactory.class).ifPresent(f -> mc.gui.setScreen(f.createScreen(container, mc.gui.screen())));
    }

    /** Sets a value of the mod's configs by its name, as an edit of its config file does; NeoForge then reloads that config. */
    @SuppressWarnings("unchecked")
    public void config(String name, String text) {
        for (ModConfig c : container.getConfigs()) {
            var value = (ModConfigSpec.ConfigValue<Object>) c.getSpec().getValues().get(name);
            if (value == null) continue;
            value.set(switch (value.get()) {
                case Boolean b -> Boolean.valueOf(text);
                case Integer i -> Integer.valueOf(text);
                case Long l -> Long.valueOf(text);
                case Double d -> Double.valueOf(text);
                case Enum<?> e -> Arrays.stream(e.getDeclaringClass().getEnumConstants())
                        .filter(k -> k.name().equalsIgnoreCase(text)).findFirst().orElseThrow();
                case List<?> l -> List.of(text.split(","));
                default -> text;
            });
            modBus.post(new ModConfigEvent.Reloading(c));
            return;
        }
        throw new IllegalArgumentException("no config value " + name);
    }

    /** Carries what each side has sent to the other since the last call, until neither sends more. */
    public void flush() {
        Minecraft mc = Minecraft.getInstance();
        if (!(mc.player instanceof ServerPlayer p)) return;
        // A menu the server opened for the client's player opens its screen there (a trader's its merchant screen); one it closed closes it.
        for (var sent = p.connection.sent(); packets < sent.size(); packets++)
            if (sent.get(packets) instanceof ClientboundOpenScreenPacket open && open.getContainerId() == p.containerMenu.containerId)
                mc.gui.setScreen(p.containerMenu instanceof MerchantMenu trader ? new MerchantScreen(trader, p.getInventory(), open.getTitle())
                        : new AbstractContainerScreen<>(p.containerMenu, p.getInventory(), open.getTitle()) {});
        if (mc.gui.screen() instanceof AbstractContainerScreen<?> open && open.getMenu() != p.containerMenu && open.getMenu() != p.inventoryMenu)
            mc.gui.setScreen(null);
        boolean moved = true;
        while (moved) {
            List<CustomPacketPayload> out = PacketDistributor.sentTo(p), in = ClientPacketDistributor.sent();
            moved = toClient < out.size() || toServer < in.size();
            while (toClient < out.size()) deliver(out.get(toClient++));
            while (toServer < in.size()) {
                CustomPacketPayload payload = wire(in.get(toServer++));
                if (payload != null) payloads.handleOnServer(payload, context(p));
            }
        }
    }

    /** Hands a payload from the server, through its stream codec, to its client handler. */
    @SuppressWarnings("unchecked")
    public <T extends CustomPacketPayload> void deliver(T payload) {
        var handler = (BiConsumer<T, IPayloadContext>) clientPayloads.handlers.get(payload.type());
        T copy = wire(payload);
        if (handler != null && copy != null) handler.accept(copy, context(Minecraft.getInstance().player));
    }

    /** The payload as the other side reads it: encoded by its registered codec, then decoded; null if unregistered. */
    @SuppressWarnings("unchecked")
    private <T extends CustomPacketPayload> T wire(T payload) {
        var codec = (StreamCodec<RegistryFriendlyByteBuf, T>) payloads.codec(payload.type());
        if (codec == null) return null;
        RegistryFriendlyByteBuf buf = new RegistryFriendlyByteBuf(Unpooled.buffer());
        codec.encode(buf, payload);
        return codec.decode(buf);
    }

    private static IPayloadContext context(Player player) {
        return new IPayloadContext() {
            @Override public Player player() { return player; }

            @Override public CompletableFuture<Void> enqueueWork(Runnable task) {
                task.run();
                return CompletableFuture.completedFuture(null);
            }
        };
    }

    /** Hands the @SubscribeEvent methods of every @EventBusSubscriber class to its bus, as the loader does. */
    private void subscribers() {
        try {
            Path root = modRoot();
            try (Stream<Path> files = Files.walk(root)) {
                for (Path f : files.filter(p -> p.toString().endsWith(".class")).toList()) {
                    String name = root.relativize(f).toString().replace(root.getFileSystem().getSeparator(), ".").replaceAll("\\.class$", "");
                    if (!name.startsWith("com.renbefen.mc")) continue;
                    Class<?> c = Class.forName(name, false, ModHost.class.getClassLoader());
                    if (c.isAnnotationPresent(EventBusSubscriber.class)) subscribe(c);
                }
            }
        } catch (IOException | ClassNotFoundException e) {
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

    // ------------------------------------------------------------------------------ the console

    /** What the console has shown of each player so far: chat and action-bar lines, the open menu. */
    private final Map<ServerPlayer, int[]> shown = new IdentityHashMap<>();
    private final Map<ServerPlayer, String> effects = new IdentityHashMap<>();
    private final Map<ServerPlayer, Integer> experience = new IdentityHashMap<>();
    private Screen screen;

    /**
     * The console: a player logs in on this machine's client, then each line is one host action
     * (see the README): a command, time passing, choosing the held item, using it or a block, interacting with
     * an entity, a key on the open screen, a second player, or quit. After each, what the players
     * were shown is printed, translated through the mod's language file as the client renders it.
     */
    public static void main(String[] args) throws IOException {
        try (Reader lang = Files.newBufferedReader(modRoot().resolve("assets/renbefen/lang/en_us.json"), StandardCharsets.UTF_8)) {
            Map<String, String> lines = new HashMap<>();
            JsonObject json = JsonParser.parseReader(lang).getAsJsonObject();
            json.keySet().forEach(k -> lines.put(k, json.get(k).getAsString()));
            Language.inject(new Language(lines) {
                // The game's own names of its items, blocks, mobs, effects and containers and its GUI words (and the mtgcard mod's) come from language files that are not here: the id's words.
                private static boolean game(String key) {
                    return key.matches("(item|block|entity|effect)\\.(minecraft|mtgcard)\\.[a-z_]+|(gui|container)\\.[a-z_]+");
                }

                @Override public boolean has(String key) { return super.has(key) || game(key); }

                @Override public String getOrDefault(String key) {
                    return super.has(key) || !game(key) ? super.getOrDefault(key) : key.substring(key.lastIndexOf('.') + 1).replace('_', ' ');
                }
            });
        }
        ModHost host = get();
        ServerPlayer me = host.play();
        // The world is this player's own, with cheats on: they are its operator.
        host.server.getPlayerList().op(me);
        System.out.println("Logged in as " + me.getName().getString() + ". Type /commands, wait <ticks>, take [item] [count], hold <slot>, use, use <x> <y> <z>, walk <x> <z>, tp <dimension> [x [y] z], sneak, near, interact, attack [hits], break <x> <y> <z>, craft <slot>..., key <key>, click <x> <y>, hover <x> <y>, type <text>, frame, config [name value], join, as <player> <action>, quit.");
        host.show();
        BlockingQueue<String> input = new LinkedBlockingQueue<>();
        Thread reader = new Thread(() -> {
            try (BufferedReader in = new BufferedReader(new InputStreamReader(System.in, StandardCharsets.UTF_8))) {
                for (String line; (line = in.readLine()) != null; ) input.add(line);
            } catch (IOException ignored) {
                // The console closed: nothing more to read.
            }
            input.add("quit");
        }, "console");
        reader.setDaemon(true);
        reader.start();
        // Until quit, or until the server halts (the mod's pregeneration halts it when its chunks are made).
        while (host.server.isRunning()) {
            String line;
            try {
                line = input.poll(100, TimeUnit.MILLISECONDS);
            } catch (InterruptedException e) {
                break;
            }
            if (line != null && !line.isBlank()) {
                if (line.strip().equals("quit")) break;
                System.out.println("> " + line.strip());
                host.act(me, line.strip());
            }
            // Duels run on threads of their own: what they hand the server thread runs here, also while the
            // console waits for a line, and what it sends is carried, drawn and shown as it comes.
            host.server.runAllTasks();
            host.flush();
            host.render();
            host.show();
        }
        // The server stops: what runs on it is told first.
        NeoForge.EVENT_BUS.post(new ServerStoppingEvent(host.server));
        System.exit(0);
    }

    /** One console line, acted as the player. */
    private void act(ServerPlayer p, String line) {
        String[] w = line.split("\\s+");
        try {
            switch (w[0]) {
                case "wait" -> {
                    // Twenty ticks a second, as the game's clock runs: what other threads do meanwhile keeps pace; a halted server ticks no more.
                    for (int i = w.length > 1 ? Integer.parseInt(w[1]) : 20; i > 0 && server.isRunning(); i--) {
                        long next = System.nanoTime() + 50_000_000L;
                        tick(1);
                        LockSupport.parkNanos(next - System.nanoTime());
                    }
                }
                case "use" -> System.out.println("  " + (w.length == 4
                        ? use(p, new BlockPos(Integer.parseInt(w[1]), Integer.parseInt(w[2]), Integer.parseInt(w[3])))
                        : use(p)));
                case "interact" -> System.out.println("  " + interact(p));
                case "attack" -> {
                    Mob hit = attack(p);
                    for (int i = w.length > 1 ? Integer.parseInt(w[1]) : 1; i > 1 && hit != null && hit.isAlive(); i--) hit = attack(p);
                    System.out.println("  " + (hit == null ? "no mob within 8 blocks" : hit.getName().getString()
                            + (hit.isAlive() ? " has " + hit.getHealth() + " health" : " was killed")));
                }
                case "break" -> {
                    int ticks = breakBlock(p, new BlockPos(Integer.parseInt(w[1]), Integer.parseInt(w[2]), Integer.parseInt(w[3])));
                    System.out.println("  " + (ticks < 0 ? "not broken" : "broken after " + ticks + " ticks"));
                }
                case "craft" -> {
                    if (craft(p, java.util.Arrays.stream(w, 1, w.length).mapToInt(Integer::parseInt).toArray()).isEmpty()) System.out.println("  no recipe matches");
                }
                case "hold" -> hold(p, Integer.parseInt(w[1])).forEach(l -> System.out.println("  " + l));
                case "key" -> key(w[1]);
                case "take" -> take(p, w);
                case "walk" -> {
                    walk(p, Double.parseDouble(w[1]), Double.parseDouble(w[2]));
                    System.out.println("  at " + where(p));
                }
                case "sneak" -> {
                    p.setShiftKeyDown(!p.isShiftKeyDown());
                    System.out.println(p.isShiftKeyDown() ? "  sneaking" : "  standing up");
                }
                case "tp" -> {
                    ServerLevel to = server.getLevel(ResourceKey.create(Registries.DIMENSION, Identifier.parse(w[1])));
                    if (to == null) System.out.println("  no level " + w[1]);
                    else {
                        if (w.length > 4) tp(p, to, Integer.parseInt(w[2]), Integer.parseInt(w[3]), Integer.parseInt(w[4]));
                        else tp(p, to, w.length > 3 ? Integer.parseInt(w[2]) : p.getBlockX(), w.length > 3 ? Integer.parseInt(w[3]) : p.getBlockZ());
                        System.out.println("  at " + where(p) + " in " + p.level().dimension().identifier());
                    }
                }
                case "near" -> {
                    System.out.println("  you: " + where(p) + " in " + p.level().dimension().identifier() + ", biome "
                            + p.level().getBiome(p.blockPosition()).unwrapKey().map(k -> k.identifier().toString()).orElse("none")
                            + ", on " + BuiltInRegistries.BLOCK.getKey(p.level().getBlockState(p.blockPosition().below()).getBlock()));
                    p.level().getEntities(p, p.getBoundingBox().inflate(32)).stream().sorted(Comparator.comparingDouble(p::distanceTo))
                            .forEach(e -> System.out.println("  " + e.getName().getString() + ": " + where(e)));
                    // And the containers in the chunks around, by block.
                    for (int cx = (p.getBlockX() >> 4) - 1; cx <= (p.getBlockX() >> 4) + 1; cx++)
                        for (int cz = (p.getBlockZ() >> 4) - 1; cz <= (p.getBlockZ() >> 4) + 1; cz++)
                            p.level().getChunk(cx, cz).getBlockEntities().forEach((at, be) -> {
                                if (be instanceof Container) System.out.println("  " + BuiltInRegistries.BLOCK.getKey(be.getBlockState().getBlock())
                                        + ": " + at.getX() + " " + at.getY() + " " + at.getZ());
                            });
                }
                case "click" -> {
                    if (!click(Integer.parseInt(w[1]), Integer.parseInt(w[2]), w.length > 3 ? Integer.parseInt(w[3]) : 0)) System.out.println("  nothing took the click");
                }
                case "hover" -> hover(Integer.parseInt(w[1]), Integer.parseInt(w[2]));
                case "type" -> typeText(line.substring(4).strip());
                case "frame" -> frame.forEach(l -> System.out.println("  " + l));
                case "config" -> {
                    if (w.length < 3) openConfig();
                    else {
                        config(w[1], w[2]);
                        System.out.println("  " + w[1] + " = " + w[2]);
                    }
                }
                case "join" -> System.out.println("  " + join().getName().getString() + " logged in");
                case "as" -> server.getPlayerList().getPlayers().stream().filter(q -> q.getName().getString().equals(w[1]))
                        .findFirst().ifPresentOrElse(q -> act(q, line.substring(line.indexOf(w[1]) + w[1].length()).strip()),
                                () -> System.out.println("  no player " + w[1]));
                default -> {
                    if (!line.startsWith("/")) {
                        System.out.println("  unknown: " + w[0]);
                        return;
                    }
                    try {
                        type(p, server.getPlayerList().isOp(p), line.substring(1));
                    } catch (CommandSyntaxException e) {
                        p.sendSystemMessage(Component.literal(e.getMessage()));
                    }
                }
            }
            // The client draws a frame once what the line sent has been carried.
            flush();
            render();
        } catch (RuntimeException e) {
            System.out.println("  " + e);
        }
    }

    private static String where(Entity e) {
        return String.format(java.util.Locale.ROOT, "%.1f %.1f %.1f", e.getX(), e.getY(), e.getZ());
    }

    /** Lists the mod's creative tabs by number, or takes an item from them (a vanilla item by id otherwise) into the player's hand. */
    private void take(ServerPlayer p, String[] w) {
        if (w.length == 1) {
            List<ItemStack> tabs = tabs();
            for (int i = 0; i < tabs.size(); i++)
                System.out.println("  " + i + " " + tabs.get(i).getHoverName().getString() + " (" + BuiltInRegistries.ITEM.getKey(tabs.get(i).getItem()) + ")");
            return;
        }
        int slot = take(p, w[1], w.length > 2 ? Integer.parseInt(w[2]) : 1);
        System.out.println(slot < 0 ? "  no " + w[1] + " taken" : "  holding " + p.getMainHandItem().getCount() + " " + p.getMainHandItem().getHoverName().getString() + " (slot " + slot + ")");
    }

    /** What the mod's creative tabs hold, in order, as the creative screen builds them. */
    private List<ItemStack> tabs() {
        List<ItemStack> tabs = new ArrayList<>();
        for (CreativeModeTab tab : server.registryAccess().lookupOrThrow(Registries.CREATIVE_MODE_TAB)) {
            tab.buildContents(new CreativeModeTab.ItemDisplayParameters(server.registryAccess()));
            tabs.addAll(tab.getDisplayItems());
        }
        return tabs;
    }

    /**
     * Takes an item as a creative player takes it from a tab into a hotbar slot and holds it, {@code count} of it up to a
     * stack: by its number in the mod's tabs or its id there, else a vanilla item by id. The slot is the selected one when
     * empty, else the first empty one, else the selected one with what it held moved into the inventory; returns it, -1
     * when there is no such item or no room.
     */
    public int take(ServerPlayer p, String item, int count) {
        List<ItemStack> tabs = tabs();
        Identifier id = Identifier.tryParse(item);
        Item vanilla = id == null || !id.getNamespace().equals("minecraft") ? null : BuiltInRegistries.ITEM.getValue(id);
        ItemStack stack = item.matches("\\d+") ? tabs.get(Integer.parseInt(item)).copy() : tabs.stream()
                .filter(s -> List.of(BuiltInRegistries.ITEM.getKey(s.getItem()).toString(), BuiltInRegistries.ITEM.getKey(s.getItem()).getPath()).contains(item))
                .findFirst().map(ItemStack::copy).orElse(vanilla == null ? ItemStack.EMPTY : new ItemStack(vanilla));
        if (stack.isEmpty()) return -1;
        stack.setCount(Math.clamp(count, 1, stack.getMaxStackSize()));
        List<ItemStack> items = p.getInventory().getNonEquipmentItems();
        int slot = items.get(p.getInventory().getSelectedSlot()).isEmpty() ? p.getInventory().getSelectedSlot() : -1;
        for (int i = 0; i < 9 && slot < 0; i++) if (items.get(i).isEmpty()) slot = i;
        if (slot < 0) {
            // A full hotbar: what the selected slot holds moves up into a free slot of the inventory, if there is one.
            slot = p.getInventory().getSelectedSlot();
            int free = 9;
            while (free < items.size() && !items.get(free).isEmpty()) free++;
            if (free == items.size()) return -1;
            items.set(free, items.get(slot));
        }
        items.set(slot, stack);
        p.getInventory().setSelectedSlot(slot);
        return slot;
    }

    /**
     * Presses a key (a GLFW key code, a letter or digit, or space, enter, escape, tab): on the open screen,
     * after ScreenEvent.KeyPressed.Pre; with no screen open, E opens the inventory screen, and other keys go to
     * the key mappings bound to them, which the game handles on the tick that follows.
     */
    public void key(String name) {
        Screen open = Minecraft.getInstance().gui.screen();
        int code = switch (name.toLowerCase()) {
            case "space" -> 32;
            case "enter" -> 257;
            case "escape" -> 256;
            case "tab" -> 258;
            default -> name.length() == 1 ? Character.toUpperCase(name.charAt(0)) : Integer.parseInt(name);
        };
        KeyEvent event = new KeyEvent(code, 0, 0);
        if (open != null) {
            if (!NeoForge.EVENT_BUS.post(new ScreenEvent.KeyPressed.Pre(open, event)).isCanceled()) open.keyPressed(event);
            return;
        }
        // The game's own inventory key opens the player's inventory screen.
        if (code == 'E' && Minecraft.getInstance().player != null) {
            Player p = Minecraft.getInstance().player;
            Minecraft.getInstance().gui.setScreen(new AbstractContainerScreen<>(p.inventoryMenu, p.getInventory(), Component.translatable("container.inventory")) {});
            return;
        }
        List<KeyMapping> bound = keys.mappings.stream().filter(m -> m.matches(event)).toList();
        if (bound.isEmpty()) System.out.println("  no key mapping is bound to " + name);
        bound.forEach(KeyMapping::click);
        tick(1);
    }

    /** Prints what each player was shown since the last call, and the screen or menu that opened. */
    private void show() {
        Minecraft mc = Minecraft.getInstance();
        for (ServerPlayer p : server.getPlayerList().getPlayers()) {
            int[] at = shown.computeIfAbsent(p, q -> new int[3]);
            String who = p == mc.player ? "" : "<" + p.getName().getString() + "> ";
            at[0] = print(who + "[chat] ", p.systemMessages(), at[0]);
            at[1] = print(who + "[action bar] ", p.overlayMessages(), at[1]);
            List<String> taken = took.remove(p);
            if (taken != null) taken.forEach(s -> System.out.println(who + "[took] " + s));
            var sent = p.connection.sent();
            for (; at[2] < sent.size(); at[2]++) {
                if (sent.get(at[2]) instanceof ClientboundOpenScreenPacket open && p != mc.player)
                    System.out.println(who + "[menu] " + open.getTitle().getString());
            }
            String now = p.getActiveEffects().stream().map(e -> BuiltInRegistries.MOB_EFFECT.getKey(e.getEffect().value()).getPath()).sorted().collect(Collectors.joining(", "));
            if (!now.equals(effects.getOrDefault(p, ""))) System.out.println(who + "[effects] " + (now.isEmpty() ? "none" : now));
            effects.put(p, now);
            if (experience.put(p, p.experienceLevel) instanceof Integer was ? was != p.experienceLevel : p.experienceLevel > 0)
                System.out.println(who + "[experience] level " + p.experienceLevel);
        }
        if (mc.gui.screen() != screen) {
            screen = mc.gui.screen();
            System.out.println(screen == null ? "[screen closed]" : "[screen] " + screen.getTitle().getString());
        }
    }

    private static int print(String prefix, List<Component> messages, int from) {
        for (int i = from; i < messages.size(); i++) {
            Component c = messages.get(i);
            StringBuilder clicks = new StringBuilder();
            Stream.concat(Stream.of(c), c.getSiblings().stream()).forEach(s -> {
                if (s.getStyle().clickEvent() instanceof ClickEvent.RunCommand run) clicks.append(" [click: ").append(run.command()).append(']');
            });
            System.out.println(prefix + c.getString() + clicks);
        }
        return messages.size();
    }
}
