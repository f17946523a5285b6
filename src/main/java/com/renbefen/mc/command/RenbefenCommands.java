/*
 * Registers the /renbefen command tree, plus a top-level /planeswalk, whenever NeoForge fires its
 * command registration event. Most handlers resolve the calling player, look up a format, deck,
 * set or boss in RenbefenData, hand the work to a service class, and report back with
 * translatable chat messages. A handler returns 1 or a count on success and 0 on a soft failure
 * sent through sendFailure; an unknown format or a missing duel is thrown as a
 * CommandSyntaxException instead. Planeswalking runs through dimensionId, planeswalkRefusal, a
 * compleation check, a safe-surface search, the teleport and giveMap, in that order.
 */
package com.renbefen.mc.command;

import com.mojang.brigadier.CommandDispatcher;
import com.mojang.brigadier.arguments.IntegerArgumentType;
import com.mojang.brigadier.arguments.StringArgumentType;
import com.mojang.brigadier.context.CommandContext;
import com.mojang.brigadier.exceptions.CommandSyntaxException;
import com.mojang.brigadier.exceptions.SimpleCommandExceptionType;
import com.mojang.brigadier.suggestion.SuggestionProvider;
import com.renbefen.mc.RenbefenConfig;
import com.renbefen.mc.api.MTGBridge;
import com.renbefen.mc.core.booster.BoosterPool;
import com.renbefen.mc.core.deck.DeckValidator;
import com.renbefen.mc.core.duel.TableSession;
import com.renbefen.mc.core.deck.FreeImports;
import com.renbefen.mc.core.format.GameFormat;
import com.renbefen.mc.core.npc.Bracket;
import com.renbefen.mc.core.npc.NpcDeck;
import com.renbefen.mc.data.RenbefenData;
import com.renbefen.mc.deck.Deckboxes;
import com.renbefen.mc.deck.MoxfieldImporter;
import com.renbefen.mc.duel.DuelEngines;
import com.renbefen.mc.duel.DuelManager;
import com.renbefen.mc.duel.PlaymatImages;
import com.renbefen.mc.duel.PromptService;
import com.renbefen.mc.progress.Compleations;
import com.renbefen.mc.progress.Progressions;
import com.renbefen.mc.progress.SparkEvents;
import com.renbefen.mc.registry.ModAttachments;
import com.renbefen.mc.registry.ModRegistries;
import com.renbefen.mc.world.NpcFormatSettings;

import java.util.ArrayList;
import java.util.List;
import java.util.Map;
import java.util.Optional;
import java.util.Set;
import java.util.stream.Collectors;
import java.util.stream.Stream;

import net.minecraft.ChatFormatting;
import net.minecraft.advancements.AdvancementHolder;
import net.minecraft.commands.CommandSourceStack;
import net.minecraft.commands.Commands;
import net.minecraft.commands.SharedSuggestionProvider;
import net.minecraft.commands.arguments.EntityArgument;
import net.minecraft.core.registries.Registries;
import net.minecraft.network.chat.Component;
import net.minecraft.resources.Identifier;
import net.minecraft.resources.ResourceKey;
import net.minecraft.world.entity.EntitySpawnReason;
import net.minecraft.world.level.Level;
import net.minecraft.world.level.levelgen.Heightmap;
import net.minecraft.world.level.levelgen.structure.templatesystem.StructureTemplate;
import net.neoforged.bus.api.SubscribeEvent;
import net.neoforged.fml.common.EventBusSubscriber;
import net.neoforged.neoforge.event.RegisterCommandsEvent;

/**
 * The /renbefen command tree, plus the top-level /planeswalk.
 */
@EventBusSubscriber(modid = "renbefen")
public final class RenbefenCommands {

    /**
     * Thrown wherever a format argument does not resolve through RenbefenData.formats().get.
     * Brigadier turns it into a red error showing the translated text, so the handler never
     * reaches its return statement.
     */
    private static final SimpleCommandExceptionType UNKNOWN_FORMAT =
            new SimpleCommandExceptionType(Component.translatable("renbefen.command.unknown_format"));
    /**
     * Thrown by duelStatus, concede and declare when DuelManager reports no active duel for the
     * caller.
     */
    private static final SimpleCommandExceptionType NOT_IN_DUEL =
            new SimpleCommandExceptionType(Component.translatable("renbefen.command.not_in_duel"));

    /**
     * Offers every format id the data knows. It does not filter by NPC enablement, so disabled
     * formats are suggested too, including for the enable command.
     */
    private static final SuggestionProvider<CommandSourceStack> FORMATS = (c, b) ->
            SharedSuggestionProvider.suggest(RenbefenData.formats().ids(), b);
    /**
     * Offers booster set codes as they are stored. boosterGive resolves the typed code through
     * RenbefenData.boosters().find, which uses the same set list.
     */
    private static final SuggestionProvider<CommandSourceStack> SETS = (c, b) ->
            SharedSuggestionProvider.suggest(
                    RenbefenData.boosters().sets().stream().map(BoosterPool.BoosterSet::code), b);
    /**
     * Offers the keys of the engine map. "engine use" passes the chosen id to DuelEngines.select,
     * which reports whether it matched.
     */
    private static final SuggestionProvider<CommandSourceStack> ENGINES = (c, b) ->
            SharedSuggestionProvider.suggest(DuelEngines.all().keySet(), b);
    /** The planes that can be walked to: these Renbefen planes and the Overworld. */
    public static final Set<Identifier> OPEN_PLANES = Stream.of(
                    "innistrad", "ixalan", "kamigawa_old", "eldraine", "renbefen", "new_phyrexia",
                    "rabiah", "lorwyn", "shadowmoor", "tarkir", "theros", "bloomburrow", "segovia",
                    "ikoria", "muraganda", "pyrulea", "mirrodin", "karsus", "serras_realm",
                    "blind_eternities")
            .map(p -> Identifier.fromNamespaceAndPath("renbefen", p)).collect(
                    Collectors.collectingAndThen(Collectors.toSet(), s -> {
                        // The Overworld is added in the finisher because it lives in the minecraft
                        // namespace, while every other entry was mapped into the renbefen
                        // namespace.
                        s.add(Identifier.withDefaultNamespace("overworld"));
                        // Set.copyOf returns an unmodifiable set, so callers of this public field
                        // cannot add or remove planes at runtime.
                        return Set.copyOf(s);
                    }));
    /**
     * Builds the suggestions from the levels the server has actually loaded, so a plane listed in
     * OPEN_PLANES that has no loaded level is never offered.
     */
    private static final SuggestionProvider<CommandSourceStack> DIMENSIONS = (c, b) -> {
        List<String> names = new ArrayList<>();
        // The player is null when the command comes from the console or a command block. The
        // refusal filter is then skipped, and every loaded open plane is offered.
        net.minecraft.server.level.ServerPlayer player = c.getSource().getPlayer();
        c.getSource().getServer().getAllLevels().forEach(level -> {
            Identifier id = level.dimension().identifier();
            // A level outside OPEN_PLANES, such as the Nether, is never suggested, even though
            // planeswalk would parse its id.
            if (!OPEN_PLANES.contains(id)) return; // not an open plane
            // Don't suggest what can't be walked.
            if (player != null && planeswalkRefusal(player, id).isPresent()) return;
            // Renbefen planes are shown by bare path ("ixalan") and anything else by full id
            // ("minecraft:overworld"). dimensionId maps both forms back to the same Identifier.
            names.add(id.getNamespace().equals("renbefen") ? id.getPath() : id.toString());
        });
        return SharedSuggestionProvider.suggest(names, b);
    };

    /** The reason a walk to `id` is refused, or nothing if it's open. */
    public static java.util.Optional<Component> planeswalkRefusal(
            net.minecraft.server.level.ServerPlayer player, Identifier id) {
        // The checks run in a fixed order: closed plane, then dormant spark, then progression. The
        // first refusal found is returned, so a closed plane never reports a spark problem.
        if (!OPEN_PLANES.contains(id)) {
            return java.util.Optional.of(Component.translatable("renbefen.planeswalk.closed",
                    planeName(id)));
        }
        // The Overworld and Renbefen itself need no spark.
        boolean home = id.getNamespace().equals("minecraft") || id.getPath().equals("renbefen");
        // All four conditions must hold for the spark to block: the plane is not home, the config
        // asks for a spark, Progressions does not treat the player as free, and the spark is not
        // ignited.
        if (!home && RenbefenConfig.PLANESWALK_NEEDS_SPARK.get() && !Progressions.free(player)
                && !SparkEvents.get(player).ignited()) {
            com.renbefen.mc.core.progress.Spark spark = SparkEvents.get(player);
            // Shows the wins still needed out of 3. With 1 win the message reads 2 of 3. The max
            // keeps a player with 4 wins but an unignited spark from seeing a negative count.
            return java.util.Optional.of(Component.translatable("renbefen.planeswalk.no_spark",
                    Math.max(0, 3 - spark.wins()), 3));
        }
        // Renbefen planes also answer to the progression.
        if (id.getNamespace().equals("renbefen")) {
            // For renbefen-namespace planes the progression gives the final answer, the home
            // plane included. The Overworld falls through to empty and is open once the earlier
            // checks pass.
            return Progressions.refusal(player, id.getPath());
        }
        return java.util.Optional.empty();
    }

    /**
     * Holds only static members, so the class is never instantiated.
     */
    private RenbefenCommands() {}

    @SubscribeEvent
    static void onRegister(RegisterCommandsEvent event) {
        // NeoForge calls this through the EventBusSubscriber annotation; it only forwards the
        // event's dispatcher to register.
        register(event.getDispatcher());
    }

    /**
     * Each branch is attached to the root literal, and the root is registered once at the end. The
     * separate /planeswalk literal is registered on its own, and both point at the same handler.
     */
    public static void register(CommandDispatcher<CommandSourceStack> d) {
        var root = Commands.literal("renbefen");

        // Anyone may list formats and NPC formats. enable, disable, only and reset require
        // gamemaster permission, and each ends by printing the resulting enabled list through
        // npcList.
        root.then(Commands.literal("formats")
                .then(Commands.literal("list").executes(RenbefenCommands::formatsList))
                .then(Commands.literal("npc")
                        .executes(RenbefenCommands::npcList)
                        .then(Commands.literal("list").executes(RenbefenCommands::npcList))
                        .then(Commands.literal("enable")
                                .requires(Commands.hasPermission(Commands.LEVEL_GAMEMASTERS))
                                .then(Commands.argument("format", StringArgumentType.word()).suggests(FORMATS)
                                        .executes(c -> npcToggle(c, true))))
                        .then(Commands.literal("disable")
                                .requires(Commands.hasPermission(Commands.LEVEL_GAMEMASTERS))
                                .then(Commands.argument("format", StringArgumentType.word()).suggests(FORMATS)
                                        .executes(c -> npcToggle(c, false))))
                        .then(Commands.literal("only")
                                .requires(Commands.hasPermission(Commands.LEVEL_GAMEMASTERS))
                                .then(Commands.argument("formats", StringArgumentType.greedyString())
                                        .suggests(FORMATS).executes(RenbefenCommands::npcOnly)))
                        .then(Commands.literal("reset")
                                .requires(Commands.hasPermission(Commands.LEVEL_GAMEMASTERS))
                                .executes(RenbefenCommands::npcReset))));

        // A bare "deck" runs deckList. random and freeimports reset need permission because they
        // act on another player. For import, Brigadier prefers a matching literal, so a first word
        // of "free" or "partial" picks that mode; otherwise the whole greedy text is the url and
        // the mode is COMPLETE.
        root.then(Commands.literal("deck")
                .executes(RenbefenCommands::deckList)
                .then(Commands.literal("list").executes(RenbefenCommands::deckList))
                .then(Commands.literal("validate").then(Commands.argument("format",
                        StringArgumentType.word()).suggests(FORMATS).executes(RenbefenCommands::deckValidate)))
                .then(Commands.literal("random")
                        .requires(Commands.hasPermission(Commands.LEVEL_GAMEMASTERS))
                        .executes(c -> deckRandom(c, null, null))
                        .then(Commands.argument("format", StringArgumentType.word()).suggests(FORMATS)
                                .executes(c -> deckRandom(c, StringArgumentType.getString(c, "format"), null))
                                .then(Commands.argument("player", EntityArgument.player())
                                        .executes(c -> deckRandom(c, StringArgumentType.getString(c, "format"),
                                                EntityArgument.getPlayer(c, "player"))))))
                .then(Commands.literal("freeimports").executes(RenbefenCommands::freeImportsLeft)
                        .then(Commands.literal("reset")
                                .requires(Commands.hasPermission(Commands.LEVEL_GAMEMASTERS))
                                .then(Commands.argument("player", EntityArgument.player())
                                        .executes(RenbefenCommands::freeImportsReset))))
                .then(Commands.literal("import")
                        .then(Commands.literal("free").then(Commands.argument("url", StringArgumentType.greedyString())
                                .executes(c -> deckImport(c, MoxfieldImporter.Mode.FREE))))
                        .then(Commands.literal("partial").then(Commands.argument("url", StringArgumentType.greedyString())
                                .executes(c -> deckImport(c, MoxfieldImporter.Mode.PARTIAL))))
                        .then(Commands.argument("url", StringArgumentType.greedyString())
                                .executes(c -> deckImport(c, MoxfieldImporter.Mode.COMPLETE)))));

        // "booster give <set>" gives one pack. The optional count is bounded by the parser to 1
        // through 64 before boosterGive runs.
        root.then(Commands.literal("booster")
                .then(Commands.literal("odds").executes(RenbefenCommands::boosterOdds))
                .then(Commands.literal("give")
                        .requires(Commands.hasPermission(Commands.LEVEL_GAMEMASTERS))
                        .then(Commands.argument("set", StringArgumentType.word()).suggests(SETS)
                                .executes(c -> boosterGive(c, 1))
                                .then(Commands.argument("count", IntegerArgumentType.integer(1, 64))
                                        .executes(c -> boosterGive(c, IntegerArgumentType.getInteger(c, "count")))))));

        // The whole npc branch needs gamemaster permission. Boss suggestions drop everything up to
        // the first colon, so "ns:name" is offered as "name". An id with no colon stays whole,
        // because indexOf returns -1 and substring(0) keeps the full string. Spawn defaults to
        // bracket 1 with no format, and the parser limits the bracket to 1 through 5.
        root.then(Commands.literal("npc")
                .requires(Commands.hasPermission(Commands.LEVEL_GAMEMASTERS))
                .then(Commands.literal("boss").then(Commands.argument("id", StringArgumentType.word())
                        .suggests((c, b) -> SharedSuggestionProvider.suggest(
                                RenbefenData.bosses().stream().map(x ->
                                        x.id().substring(x.id().indexOf(':') + 1)), b))
                        .executes(RenbefenCommands::npcBoss)))
                .then(Commands.literal("rift").executes(c -> {
                    CommandSourceStack src = c.getSource();
                    // Rifts.openAt is given the block containing the caller's position and the
                    // level's random. An empty result is reported as a bad spot; on success this
                    // handler sends no message of its own.
                    java.util.Optional<com.renbefen.mc.world.Rifts.Rift> rift =
                            com.renbefen.mc.world.Rifts.openAt(src.getLevel(),
                                    net.minecraft.core.BlockPos.containing(src.getPosition()),
                                    src.getLevel().getRandom());
                    // Returning 0 after sendFailure marks a soft failure without throwing, unlike
                    // the format errors.
                    if (rift.isEmpty()) {
                        src.sendFailure(Component.translatable("renbefen.rift.bad_spot"));
                        return 0;
                    }
                    return 1;
                }))
                .then(Commands.literal("lair").executes(c -> {
                    // Places one of the Zendikar lair templates three blocks below the caller.
                    CommandSourceStack src = c.getSource();
                    net.minecraft.core.BlockPos here =
                            net.minecraft.core.BlockPos.containing(src.getPosition());
                    // nextInt(6) yields 0 to 5, so the +1 picks one of lair_1 to lair_6 with equal
                    // chance.
                    java.util.Optional<StructureTemplate> template = src.getLevel()
                            .getStructureManager()
                            .get(Identifier.fromNamespaceAndPath("renbefen",
                                    "zendikar/lair_" + (1 + src.getLevel().getRandom().nextInt(6))));
                    // An empty Optional means the structure manager had no template under that id.
                    // The bad_spot message is used for that case as well.
                    if (template.isEmpty()) {
                        src.sendFailure(Component.translatable("renbefen.lair.bad_spot"));
                        return 0;
                    }
                    // Pivot and position are both three blocks below the caller's block.
                    // setIgnoreEntities(false) keeps any entities stored in the template. Flag 2
                    // is Minecraft's client-update flag, so block changes are sent to clients
                    // without neighbour updates.
                    template.get().placeInWorld(src.getLevel(), here.below(3), here.below(3),
                            new net.minecraft.world.level.levelgen.structure.templatesystem.StructurePlaceSettings()
                                    .setIgnoreEntities(false), src.getLevel().getRandom(), 2);
                    // The true argument also broadcasts the success to operators, as admin actions
                    // here do.
                    src.sendSuccess(() -> Component.translatable("renbefen.lair.built"), true);
                    return 1;
                }))
                .then(Commands.literal("spawn")
                        .executes(c -> npcSpawn(c, 1, null))
                        .then(Commands.argument("bracket", IntegerArgumentType.integer(1, 5))
                                .executes(c -> npcSpawn(c, IntegerArgumentType.getInteger(c, "bracket"), null))
                                .then(Commands.argument("format", StringArgumentType.word()).suggests(FORMATS)
                                        .executes(c -> npcSpawn(c, IntegerArgumentType.getInteger(c, "bracket"),
                                                StringArgumentType.getString(c, "format")))))));

        // Bare "table" opens a table with a null format, and "table <format>" is a shortcut for
        // "table create <format>". "watch" with no arguments watches the world's format with
        // brackets 1 against 5. "watch pod" takes 2 to 4 players, and "deck <n>" at least 1.
        root.then(Commands.literal("duel")
                .then(Commands.literal("status").executes(RenbefenCommands::duelStatus))
                .then(Commands.literal("challenge")
                        .then(Commands.argument("player", EntityArgument.player())
                                .executes(c -> pvpInvite(c, null, false))
                                .then(Commands.argument("format", StringArgumentType.word()).suggests(FORMATS)
                                        .executes(c -> pvpInvite(c, StringArgumentType.getString(c, "format"), false))
                                        .then(Commands.literal("ante")
                                                .executes(c -> pvpInvite(c,
                                                        StringArgumentType.getString(c, "format"), true))))))
                .then(Commands.literal("table").executes(c ->
                                DuelManager.openTable(c.getSource().getPlayerOrException(), null) ? 1 : 0)
                        .then(Commands.literal("create").then(
                                Commands.argument("format", StringArgumentType.word()).suggests(FORMATS)
                                        .executes(c -> tableCreate(c, StringArgumentType.getString(c, "format")))))
                        .then(Commands.literal("join").then(
                                Commands.argument("host", EntityArgument.player())
                                        .executes(RenbefenCommands::tableJoin)))
                        .then(Commands.literal("leave").executes(RenbefenCommands::tableLeave))
                        .then(Commands.literal("start").executes(c ->
                                DuelManager.startCommanderTable(c.getSource().getPlayerOrException(),
                                        DuelEngines.current()) ? 1 : 0)
                                .then(Commands.literal("mages").executes(c ->
                                        DuelManager.startCommanderTable(c.getSource().getPlayerOrException(),
                                                DuelEngines.current(), true) ? 1 : 0)))
                        .then(Commands.argument("format", StringArgumentType.word()).suggests(FORMATS)
                                .executes(c -> tableCreate(c, StringArgumentType.getString(c, "format")))))
                // the sender's name is not used: both forms accept the same way
                .then(Commands.literal("accept").executes(c ->
                                DuelManager.accept(c.getSource().getPlayerOrException(),
                                        DuelEngines.current()) ? 1 : 0)
                        .then(Commands.argument("from", StringArgumentType.word())
                                .executes(c -> DuelManager.accept(c.getSource().getPlayerOrException(),
                                        DuelEngines.current()) ? 1 : 0)))
                .then(Commands.literal("decline").executes(c ->
                        DuelManager.decline(c.getSource().getPlayerOrException()) ? 1 : 0))
                .then(Commands.literal("mage")
                        // answers a wandering mage, named by its UUID
                        .then(Commands.argument("mage", net.minecraft.commands.arguments.UuidArgument.uuid())
                                .executes(c -> answerMage(c, false))
                                .then(Commands.literal("decline").executes(c -> answerMage(c, true)))))
                .then(Commands.literal("deck").then(Commands.argument("n", IntegerArgumentType.integer(1))
                        .executes(c -> com.renbefen.mc.duel.DeckChoice.choose(
                                c.getSource().getPlayerOrException(),
                                IntegerArgumentType.getInteger(c, "n")) ? 1 : 0)))
                // reopens a pending prompt
                .then(Commands.literal("act").executes(c -> {
                    // reopen returns false when the player has no pending prompt, which is
                    // reported as nothing to answer.
                    if (!PromptService.reopen(c.getSource().getPlayerOrException())) {
                        c.getSource().sendFailure(Component.translatable("renbefen.prompt.nothing_to_answer"));
                        return 0;
                    }
                    return 1;
                }))
                .then(Commands.literal("watch")
                        .executes(c -> duelWatch(c, null, 1, 5))
                        .then(Commands.literal("pod")
                                .then(Commands.argument("format", StringArgumentType.word()).suggests(FORMATS)
                                        .then(Commands.argument("players", IntegerArgumentType.integer(2,
                                                TableSession.POD_SEATS))
                                                .executes(c -> duelWatchPod(c,
                                                        StringArgumentType.getString(c, "format"),
                                                        IntegerArgumentType.getInteger(c, "players"))))))
                        .then(Commands.argument("format", StringArgumentType.word()).suggests(FORMATS)
                                .executes(c -> duelWatch(c, StringArgumentType.getString(c, "format"), 1, 5))
                                .then(Commands.argument("bracketA", IntegerArgumentType.integer(1, 5))
                                        .then(Commands.argument("bracketB", IntegerArgumentType.integer(1, 5))
                                                .executes(c -> duelWatch(c,
                                                        StringArgumentType.getString(c, "format"),
                                                        IntegerArgumentType.getInteger(c, "bracketA"),
                                                        IntegerArgumentType.getInteger(c, "bracketB")))))))
                .then(Commands.literal("concede").executes(c -> {
                    // Conceding outside a duel throws, so the player sees the not-in-duel error
                    // instead of a silent 0.
                    if (!DuelManager.concede(c.getSource().getPlayerOrException()))
                        throw NOT_IN_DUEL.create();
                    return 1;
                }))
                // win declares seat 0 the winner, lose seat 1
                .then(Commands.literal("win").executes(c -> declare(c, 0)))
                .then(Commands.literal("lose").executes(c -> declare(c, 1))));

        // Shows the caller's spark status, colour affinities and blessing; see spark below.
        root.then(Commands.literal("spark").executes(RenbefenCommands::spark));
        // The image source is a greedy string, so paths or text with spaces reach
        // PlaymatImages.set whole. Suggestions list the server's image files plus the word
        // "clear".
        root.then(Commands.literal("playmat")
                .then(Commands.literal("image")
                        .then(Commands.argument("source", StringArgumentType.greedyString())
                                .suggests((c, b) -> {
                                    // The file list is read from the server each time suggestions
                                    // are requested.
                                    for (String f : PlaymatImages.list(c.getSource().getServer())) {
                                        b.suggest(f);
                                    }
                                    b.suggest("clear");
                                    return b.buildFuture();
                                })
                                .executes(c -> {
                                    // Like the other Optional<Component> services used here, an
                                    // empty result means success, and a present result is the
                                    // reason for refusal.
                                    java.util.Optional<Component> why = PlaymatImages.set(
                                            c.getSource().getPlayerOrException(),
                                            StringArgumentType.getString(c, "source"));
                                    why.ifPresent(w -> c.getSource().sendFailure(w));
                                    // Gives 1 on success and 0 after the refusal was shown.
                                    return why.isEmpty() ? 1 : 0;
                                })))
                // lists the playmat image files and the folder they are read from
                .then(Commands.literal("images").executes(c -> {
                    net.minecraft.server.MinecraftServer server = c.getSource().getServer();
                    java.util.List<String> files = PlaymatImages.list(server);
                    // The folder is made absolute and normalized so the message shows the full
                    // location, even when the folder was configured relative to the server.
                    String where = PlaymatImages.folder(server).toAbsolutePath().normalize().toString();
                    c.getSource().sendSuccess(() -> files.isEmpty()
                                    ? Component.translatable("renbefen.playmat.images_none", where)
                                    : Component.translatable("renbefen.playmat.images",
                                            String.join(", ", files), where),
                            false);
                    // The result is the number of files, so a successful run with no images still
                    // returns 0.
                    return files.size();
                })));
        // join and leave just relay the Tournaments result, using the same convention of an empty
        // reason meaning success.
        root.then(Commands.literal("tournament")
                .then(Commands.literal("join").executes(c -> {
                    java.util.Optional<Component> why = com.renbefen.mc.duel.Tournaments.join(
                            c.getSource().getPlayerOrException());
                    why.ifPresent(w -> c.getSource().sendFailure(w));
                    return why.isEmpty() ? 1 : 0;
                }))
                .then(Commands.literal("leave").executes(c -> {
                    java.util.Optional<Component> why = com.renbefen.mc.duel.Tournaments.leave(
                            c.getSource().getPlayerOrException());
                    why.ifPresent(w -> c.getSource().sendFailure(w));
                    return why.isEmpty() ? 1 : 0;
                })));
        // Only gamemasters can start an event. The id is suggested from EventOverrides.IDS, and
        // the calling player is passed along with it.
        root.then(Commands.literal("event")
                .requires(Commands.hasPermission(Commands.LEVEL_GAMEMASTERS))
                .then(Commands.literal("start")
                        .then(Commands.argument("id", StringArgumentType.word())
                                .suggests((c, b) -> SharedSuggestionProvider.suggest(
                                        com.renbefen.mc.world.planes.EventOverrides.IDS, b))
                                .executes(c -> {
                                    java.util.Optional<Component> why =
                                            com.renbefen.mc.world.planes.EventOverrides.start(
                                                    c.getSource().getPlayerOrException(),
                                                    StringArgumentType.getString(c, "id"));
                                    why.ifPresent(w -> c.getSource().sendFailure(w));
                                    return why.isEmpty() ? 1 : 0;
                                }))));
        root.then(Commands.literal("sandstorm")
                .executes(c -> {
                    // The Rabiah level's clock is preferred, so the status matches the plane where
                    // the storm schedule applies, whichever dimension the caller is in.
                    net.minecraft.server.level.ServerLevel rabiah =
                            c.getSource().getServer().getLevel(
                                    com.renbefen.mc.world.PlaneGuard.RABIAH);
                    // If that level is not loaded, the caller's own level time is used as a
                    // fallback.
                    long time = rabiah != null ? rabiah.getGameTime()
                            : c.getSource().getLevel().getGameTime();
                    if (com.renbefen.mc.core.world.Sandstorm.blowing(time)) {
                        c.getSource().sendSuccess(() -> Component.translatable(
                                "renbefen.sandstorm.status_blowing").withStyle(
                                net.minecraft.ChatFormatting.GOLD), false);
                    } else {
                        // Converts ticks to whole minutes rounding up, at 1200 ticks per minute
                        // (20 ticks a second times 60). 1 tick gives 1 minute, 1200 gives 1, and
                        // 1201 gives 2.
                        long minutes = (com.renbefen.mc.core.world.Sandstorm.untilNext(time) + 1199L) / 1200L;
                        c.getSource().sendSuccess(() -> Component.translatable(
                                "renbefen.sandstorm.status_next", minutes).withStyle(
                                net.minecraft.ChatFormatting.YELLOW), false);
                    }
                    return 1;
                })
                .then(Commands.literal("lost")
                        .then(Commands.literal("bed").executes(c -> {
                            // Stores the caller's preference with false meaning the bed; the
                            // random subcommand stores true.
                            com.renbefen.mc.world.planes.Sandstorms.preferRandom(
                                    c.getSource().getPlayerOrException(), false);
                            c.getSource().sendSuccess(() -> Component.translatable(
                                    "renbefen.sandstorm.prefer_bed"), false);
                            return 1;
                        }))
                        .then(Commands.literal("random").executes(c -> {
                            com.renbefen.mc.world.planes.Sandstorms.preferRandom(
                                    c.getSource().getPlayerOrException(), true);
                            c.getSource().sendSuccess(() -> Component.translatable(
                                    "renbefen.sandstorm.prefer_random"), false);
                            return 1;
                        }))));
        // Each described line goes out as a separate message, and the result is the line count.
        root.then(Commands.literal("standing").executes(c -> {
            java.util.List<Component> lines = com.renbefen.mc.progress.TribeStandings.describe(
                    c.getSource().getPlayerOrException());
            lines.forEach(l -> c.getSource().sendSuccess(() -> l, false));
            return lines.size();
        }));
        // A bare "missions" lists the descriptions. active, summon, map and drop each relay a
        // Missions refusal, empty meaning success.
        root.then(Commands.literal("missions")
                .executes(c -> {
                    java.util.List<Component> lines = com.renbefen.mc.progress.Missions.describe(
                            c.getSource().getPlayerOrException());
                    lines.forEach(l -> c.getSource().sendSuccess(() -> l, false));
                    return lines.size();
                })
                .then(Commands.literal("active")
                        .then(Commands.argument("id", StringArgumentType.word())
                                .executes(c -> {
                                    java.util.Optional<Component> why =
                                            com.renbefen.mc.progress.Missions.activate(
                                                    c.getSource().getPlayerOrException(),
                                                    StringArgumentType.getString(c, "id"));
                                    why.ifPresent(w -> c.getSource().sendFailure(w));
                                    return why.isEmpty() ? 1 : 0;
                                })))
                .then(Commands.literal("summon").executes(c -> {
                    java.util.Optional<Component> why = com.renbefen.mc.progress.Missions.summonCapstone(
                            c.getSource().getPlayerOrException());
                    why.ifPresent(w -> c.getSource().sendFailure(w));
                    return why.isEmpty() ? 1 : 0;
                }))
                .then(Commands.literal("map").executes(c -> {
                    java.util.Optional<Component> why = com.renbefen.mc.progress.Missions.mapCapstone(
                            c.getSource().getPlayerOrException());
                    why.ifPresent(w -> c.getSource().sendFailure(w));
                    return why.isEmpty() ? 1 : 0;
                }))
                .then(Commands.literal("drop").executes(c -> {
                    java.util.Optional<Component> why = com.renbefen.mc.progress.Missions.dropRadiant(
                            c.getSource().getPlayerOrException());
                    why.ifPresent(w -> c.getSource().sendFailure(w));
                    return why.isEmpty() ? 1 : 0;
                })));
        // Mode suggestions are lowercase enum names, and progressionMode uppercases the input back
        // before valueOf. freetravel acts on the caller only, even though it needs permission.
        root.then(Commands.literal("progression")
                .executes(c -> {
                    java.util.List<Component> lines = Progressions.describe(
                            c.getSource().getPlayerOrException());
                    lines.forEach(l -> c.getSource().sendSuccess(() -> l, false));
                    return lines.size();
                })
                // operator: set the progression mode
                .then(Commands.literal("mode")
                        .requires(Commands.hasPermission(Commands.LEVEL_GAMEMASTERS))
                        .then(Commands.argument("mode", StringArgumentType.word())
                                .suggests((c, b) -> SharedSuggestionProvider.suggest(
                                        java.util.Arrays.stream(
                                                        com.renbefen.mc.core.progress.Progression.Mode.values())
                                                .map(m -> m.name().toLowerCase(java.util.Locale.ROOT)), b))
                                .executes(RenbefenCommands::progressionMode)))
                // operator: toggle free travel for the calling player
                .then(Commands.literal("freetravel")
                        .requires(Commands.hasPermission(Commands.LEVEL_GAMEMASTERS))
                        .then(Commands.literal("on").executes(c -> freeTravel(c, true)))
                        .then(Commands.literal("off").executes(c -> freeTravel(c, false)))));

        // A bare "compleation" shows the caller's status. "set" is limited by the parser to 0
        // through 100 and applies to the caller.
        root.then(Commands.literal("compleation")
                .executes(RenbefenCommands::compleation)
                .then(Commands.literal("set")
                        .requires(Commands.hasPermission(Commands.LEVEL_GAMEMASTERS))
                        .then(Commands.argument("percent", IntegerArgumentType.integer(0, 100))
                                .executes(c -> compleationSet(c, IntegerArgumentType.getInteger(c, "percent"))))));

        // Reports the capital of the dimension the caller is standing in.
        root.then(Commands.literal("capital").executes(RenbefenCommands::capital));

        // Both this subcommand and the top-level literal below share the DIMENSIONS suggestions
        // and the planeswalk handler, so they behave the same.
        root.then(Commands.literal("planeswalk")
                .then(Commands.argument("dimension", StringArgumentType.greedyString()).suggests(DIMENSIONS)
                        .executes(RenbefenCommands::planeswalk)));
        // also available as a top-level /planeswalk
        d.register(Commands.literal("planeswalk")
                .then(Commands.argument("dimension", StringArgumentType.greedyString()).suggests(DIMENSIONS)
                        .executes(RenbefenCommands::planeswalk)));

        // Anyone can list engines, but switching the active engine needs gamemaster permission.
        root.then(Commands.literal("engine")
                .then(Commands.literal("list").executes(RenbefenCommands::engineList))
                .then(Commands.literal("use")
                        .requires(Commands.hasPermission(Commands.LEVEL_GAMEMASTERS))
                        .then(Commands.argument("id", StringArgumentType.word()).suggests(ENGINES)
                                .executes(c -> {
                                    String id = StringArgumentType.getString(c, "id");
                                    // select reports whether the id matched a registered engine.
                                    // The chosen translation key then reports either success or an
                                    // unknown id.
                                    boolean ok = DuelEngines.select(id);
                                    // Both outcomes go through sendSuccess with broadcast on, and
                                    // only the return value (1 or 0) separates them.
                                    c.getSource().sendSuccess(() -> Component.translatable(ok
                                            ? "renbefen.engine.selected" : "renbefen.engine.unknown", id), true);
                                    return ok ? 1 : 0;
                                }))));

        // The root goes in last, after every branch has been attached to the builder.
        d.register(root);
    }

    // -------------------------------------------------------------- formats & NPC decks

    private static int formatsList(CommandContext<CommandSourceStack> c) {
        // Lists every format with a marker for whether NPCs may use it. The enabled set comes from
        // the world's NPC format settings.
        Set<String> enabled = NpcFormatSettings.get(c.getSource().getServer())
                .policy().enabled();
        for (GameFormat f : RenbefenData.formats().all()) {
            // Adds up the sizes of every list in the format's inner deck map; lists of 3 and 4
            // decks give 7. A format with no entry counts 0 through the empty Map.of default.
            int decks = RenbefenData.allDecks().getOrDefault(f.id(), Map.of()).values()
                    .stream().mapToInt(java.util.List::size).sum();
            // Enabled formats get a filled dot in green, the rest a hollow dot in gray.
            boolean on = enabled.contains(f.id());
            c.getSource().sendSuccess(() -> Component
                    .literal((on ? "● " : "○ ") + f.id())
                    .withStyle(on ? ChatFormatting.GREEN : ChatFormatting.GRAY)
                    .append(Component.literal("  " + f.name() + " · " + decks + " NPC decks")
                            .withStyle(ChatFormatting.DARK_GRAY)), false);
        }
        // Returns the number of known formats, not the number enabled.
        return RenbefenData.formats().all().size();
    }

    /**
     * Prints the enabled NPC format ids joined with commas in the set's iteration order, and
     * returns how many there are. The toggle, only and reset handlers end here so the operator
     * sees the new state.
     */
    private static int npcList(CommandContext<CommandSourceStack> c) {
        Set<String> enabled = NpcFormatSettings.get(c.getSource().getServer()).policy().enabled();
        c.getSource().sendSuccess(() -> Component.translatable(
                "renbefen.formats.npc_list", String.join(", ", enabled)), false);
        return enabled.size();
    }

    /**
     * Reads the named string argument and resolves it to a GameFormat, throwing UNKNOWN_FORMAT
     * when no format matches.
     */
    private static GameFormat format(CommandContext<CommandSourceStack> c, String arg)
            throws CommandSyntaxException {
        return RenbefenData.formats().get(StringArgumentType.getString(c, arg))
                .orElseThrow(UNKNOWN_FORMAT::create);
    }

    /**
     * The format is resolved before edit runs, so an unknown id throws and leaves the settings
     * untouched. The canonical f.id() is stored rather than the raw text.
     */
    private static int npcToggle(CommandContext<CommandSourceStack> c, boolean enable)
            throws CommandSyntaxException {
        GameFormat f = format(c, "format");
        NpcFormatSettings.get(c.getSource().getServer()).edit(p -> {
            if (enable) p.enable(f.id()); else p.disable(f.id());
        });
        return npcList(c);
    }

    /**
     * Splits on any run of commas or whitespace, so "standard, modern legacy" gives three ids.
     * Every id is resolved before edit, so a single unknown name aborts the whole command with no
     * change.
     */
    private static int npcOnly(CommandContext<CommandSourceStack> c) throws CommandSyntaxException {
        java.util.List<String> ids = new java.util.ArrayList<>();
        // A leading separator makes split return an empty first piece, and the isBlank check drops
        // it. Duplicate names are not removed before p.only receives the list.
        for (String raw : StringArgumentType.getString(c, "formats").split("[,\\s]+")) {
            if (!raw.isBlank()) ids.add(RenbefenData.formats().get(raw)
                    .orElseThrow(UNKNOWN_FORMAT::create).id());
        }
        NpcFormatSettings.get(c.getSource().getServer()).edit(p -> p.only(ids));
        return npcList(c);
    }

    /**
     * Restores the policy's default through reset, then shows the result.
     */
    private static int npcReset(CommandContext<CommandSourceStack> c) {
        NpcFormatSettings.get(c.getSource().getServer()).edit(p -> p.reset());
        return npcList(c);
    }

    // -------------------------------------------------------------- decks & imports

    private static int deckList(CommandContext<CommandSourceStack> c) throws CommandSyntaxException {
        // The caller must be a player; getPlayerOrException throws for the console.
        net.minecraft.server.level.ServerPlayer p = c.getSource().getPlayerOrException();
        // Only decks the player carries are listed. With none, a gold notice is sent as a success,
        // not a failure, and the result is 0.
        java.util.List<Deckboxes.Deck> decks = Deckboxes.carried(p);
        if (decks.isEmpty()) {
            c.getSource().sendSuccess(() -> Component.translatable(
                    "renbefen.deck.none_carried").withStyle(ChatFormatting.GOLD), false);
            return 0;
        }
        for (Deckboxes.Deck d : decks) {
            com.renbefen.mc.core.deck.DeckList list = d.toDeckList();
            // Each deck is validated against every known format, and the ids that pass are joined.
            // The work grows with decks times formats.
            String legal = RenbefenData.formats().all().stream()
                    .filter(f -> DeckValidator.validate(list, f).legal())
                    .map(GameFormat::id).collect(Collectors.joining(", "));
            c.getSource().sendSuccess(() -> Component.translatable("renbefen.deck.line",
                    d.name(), list.commanderCount(), list.mainCount(), list.sideCount(),
                    legal.isEmpty() ? "—" : legal).withStyle(ChatFormatting.AQUA), false);
        }
        return decks.size();
    }

    /**
     * Validates one deck against one format and prints each problem as a red bullet. Returns 1
     * when legal and 0 when not. A missing deck throws a none_carried error instead.
     */
    private static int deckValidate(CommandContext<CommandSourceStack> c) throws CommandSyntaxException {
        net.minecraft.server.level.ServerPlayer p = c.getSource().getPlayerOrException();
        GameFormat f = format(c, "format");
        // the deck in your hands if you're holding one, else the first you carry
        Deckboxes.Deck d = Deckboxes.held(p).or(() -> Deckboxes.carried(p).stream().findFirst())
                .orElseThrow(() -> new SimpleCommandExceptionType(
                        Component.translatable("renbefen.deck.none_carried")).create());
        // The deck is converted with toDeckList before validation, the same conversion deckList
        // uses.
        DeckValidator.Result r = DeckValidator.validate(d.toDeckList(), f);
        if (r.legal()) {
            c.getSource().sendSuccess(() -> Component.translatable(
                    "renbefen.deck.legal_named", d.name(), f.name())
                    .withStyle(ChatFormatting.GREEN), false);
        } else {
            c.getSource().sendSuccess(() -> Component.translatable(
                    "renbefen.deck.illegal_named", d.name(), f.name(), r.problems().size())
                    .withStyle(ChatFormatting.GOLD), false);
            r.problems().forEach(pr -> c.getSource().sendSuccess(
                    () -> Component.literal(" • " + pr).withStyle(ChatFormatting.RED), false));
        }
        return r.legal() ? 1 : 0;
    }

    /** Gives a starter deck to the target, or to the caller; the format defaults to the world's. */
    private static int deckRandom(CommandContext<CommandSourceStack> c, String formatArg,
                                  net.minecraft.server.level.ServerPlayer target)
            throws CommandSyntaxException {
        // A null target means the caller, who must then be a player. From the console the player
        // argument is required, or getPlayerOrException throws.
        net.minecraft.server.level.ServerPlayer p = target != null
                ? target : c.getSource().getPlayerOrException();
        // Without a format argument, the world's starter format id is used unresolved. An explicit
        // argument is resolved and replaced with its canonical id.
        String formatId = formatArg == null
                ? com.renbefen.mc.deck.StarterDecks.worldFormat(c.getSource().getServer())
                : RenbefenData.formats().get(formatArg).orElseThrow(UNKNOWN_FORMAT::create).id();
        // The fetching notice is broadcast before StarterDecks.give is called.
        c.getSource().sendSuccess(() -> Component.translatable(
                "renbefen.starter.fetching", formatId, p.getName()), true);
        // The translation key is passed to give for the message it sends. This handler returns 1
        // whatever give does.
        com.renbefen.mc.deck.StarterDecks.give(p, formatId, "renbefen.starter.given");
        return 1;
    }

    /**
     * Reports how many free imports the caller has left out of the configured limit. The used
     * count lives in a player attachment.
     */
    private static int freeImportsLeft(CommandContext<CommandSourceStack> c) throws CommandSyntaxException {
        net.minecraft.server.level.ServerPlayer p = c.getSource().getPlayerOrException();
        int limit = RenbefenConfig.FREE_DECK_IMPORTS.get();
        int used = p.getData(ModAttachments.FREE_IMPORTS_USED.get());
        // FreeImports.remaining signals unlimited with a negative number, which is why left < 0 is
        // checked twice below.
        int left = FreeImports.remaining(used, limit);
        // A player with infinite materials also gets the unlimited message, but the returned
        // number still comes from left.
        c.getSource().sendSuccess(() -> Component.translatable(
                p.hasInfiniteMaterials() || left < 0 ? "renbefen.import.free_unlimited"
                        : "renbefen.import.free_left", left), false);
        // Unlimited maps to Integer.MAX_VALUE so the command result stays non-negative.
        return left < 0 ? Integer.MAX_VALUE : left;
    }

    /**
     * Gamemasters clear the used count for the named player by setting it to 0, which restores the
     * full configured allowance.
     */
    private static int freeImportsReset(CommandContext<CommandSourceStack> c) throws CommandSyntaxException {
        net.minecraft.server.level.ServerPlayer target = EntityArgument.getPlayer(c, "player");
        target.setData(ModAttachments.FREE_IMPORTS_USED.get(), 0);
        c.getSource().sendSuccess(() -> Component.translatable(
                "renbefen.import.free_reset", target.getDisplayName()), true);
        return 1;
    }

    /**
     * Returns 1 once importAsync returns, so the result never reflects whether the import
     * succeeded. The url is the greedy argument, and the mode comes from the literal that matched.
     */
    private static int deckImport(CommandContext<CommandSourceStack> c, MoxfieldImporter.Mode mode)
            throws CommandSyntaxException {
        MoxfieldImporter.importAsync(c.getSource().getPlayerOrException(),
                StringArgumentType.getString(c, "url"), mode);
        return 1;
    }

    // -------------------------------------------------------------- boosters

    private static int boosterOdds(CommandContext<CommandSourceStack> c) {
        // The percentage shown for each set is pool.chance(s) times 100.
        BoosterPool pool = RenbefenData.boosters();
        for (BoosterPool.BoosterSet s : pool.sets()) {
            // Formats with three decimals in Locale.ROOT so the decimal mark is always a dot; a
            // chance of 0.0125 prints "1.250%".
            String pct = String.format(java.util.Locale.ROOT, "%.3f%%", pool.chance(s) * 100);
            c.getSource().sendSuccess(() -> Component.literal(s.code().toUpperCase(java.util.Locale.ROOT) + "  "
                    + s.name() + "  " + pct + "  " + s.tier().name().toLowerCase(java.util.Locale.ROOT))
                    .withStyle(ChatFormatting.GRAY), false);
        }
        return pool.sets().size();
    }

    /**
     * Gives count packs of the named set, dropping any that don't fit, and returns count.
     */
    private static int boosterGive(CommandContext<CommandSourceStack> c, int count)
            throws CommandSyntaxException {
        net.minecraft.server.level.ServerPlayer p = c.getSource().getPlayerOrException();
        String code = StringArgumentType.getString(c, "set");
        // An unknown code throws an error that quotes the code as typed.
        BoosterPool.BoosterSet set = RenbefenData.boosters().find(code).orElseThrow(() ->
                new SimpleCommandExceptionType(Component.translatable(
                        "renbefen.command.unknown_set", code)).create());
        // Each pack is a separate ItemStack from MTGBridge.makeBooster, so every iteration asks
        // the bridge again.
        for (int i = 0; i < count; i++) {
            net.minecraft.world.item.ItemStack pack = MTGBridge.makeBooster(set);
            // When the inventory is full the pack is dropped at the player instead of being lost.
            if (!p.getInventory().add(pack)) p.drop(pack, false);
        }
        c.getSource().sendSuccess(() -> Component.translatable("renbefen.booster.given",
                count, set.name()), true);
        return count;
    }

    // -------------------------------------------------------------- progression

    /** Sets the progression mode and saves the config. */
    private static int progressionMode(CommandContext<CommandSourceStack> c) {
        // Uppercased in Locale.ROOT so a lowercase suggestion matches the enum constant whatever
        // the server locale.
        String name = StringArgumentType.getString(c, "mode").toUpperCase(java.util.Locale.ROOT);
        com.renbefen.mc.core.progress.Progression.Mode mode;
        try {
            // valueOf throws IllegalArgumentException for a name with no constant. The handler
            // reports that with the name lowercased and returns 0.
            mode = com.renbefen.mc.core.progress.Progression.Mode.valueOf(name);
        } catch (IllegalArgumentException e) {
            c.getSource().sendFailure(Component.translatable("renbefen.progression.unknown_mode",
                    name.toLowerCase(java.util.Locale.ROOT)));
            return 0;
        }
        // Sets the live config value first, then saves the spec so the mode is written to the
        // config file.
        com.renbefen.mc.RenbefenConfig.PROGRESSION.set(mode);
        com.renbefen.mc.RenbefenConfig.SPEC.save();
        // The lowercase constant name builds the nested translation key for the mode's display
        // name.
        String key = mode.name().toLowerCase(java.util.Locale.ROOT);
        c.getSource().sendSuccess(() -> Component.translatable(
                "renbefen.progression.mode_set",
                Component.translatable("renbefen.progression.mode." + key)), true);
        return 1;
    }

    /** Turns free travel on or off for the calling player by clearing or setting its waiver. */
    private static int freeTravel(CommandContext<CommandSourceStack> c, boolean on)
            throws CommandSyntaxException {
        net.minecraft.server.level.ServerPlayer player = c.getSource().getPlayerOrException();
        // The attachment stores a waiver, so the value is inverted: turning free travel on clears
        // the waiver and turning it off sets it.
        player.setData(ModAttachments.FREE_TRAVEL_WAIVED, !on);
        c.getSource().sendSuccess(() -> Component.translatable(on
                ? "renbefen.progression.freetravel_on"
                : "renbefen.progression.freetravel_off"), false);
        return 1;
    }

    /**
     * Parses the destination, runs every refusal check, loads the target level, finds a landing
     * block and teleports. It reports the result and hands out the plane's map on a first visit.
     */
    private static int planeswalk(CommandContext<CommandSourceStack> c) throws CommandSyntaxException {
        net.minecraft.server.level.ServerPlayer player = c.getSource().getPlayerOrException();
        String name = StringArgumentType.getString(c, "dimension");
        // The lowercased copy is only for parsing; messages quote name exactly as the player typed
        // it.
        String lowerName = name.toLowerCase(java.util.Locale.ROOT);
        java.util.Optional<Identifier> parsedId = dimensionId(lowerName);
        // Empty when Identifier.tryParse rejects the text, for example because it contains a
        // space.
        if (parsedId.isEmpty()) {
            c.getSource().sendFailure(Component.translatable("renbefen.planeswalk.unknown", name));
            return 0;
        }
        Identifier id = parsedId.get();
        // The level is looked up first, so a plane the server doesn't have gets the same unknown
        // message as an unparseable name, not a closed one.
        ResourceKey<Level> key = ResourceKey.create(Registries.DIMENSION, id);
        net.minecraft.server.level.ServerLevel destination =
                c.getSource().getServer().getLevel(key);
        if (destination == null) {
            // no dimension loaded under this id
            c.getSource().sendFailure(Component.translatable("renbefen.planeswalk.unknown", name));
            return 0;
        }
        // closed planes, a dormant spark and the progression can refuse the walk
        java.util.Optional<Component> refused = planeswalkRefusal(player, id);
        if (refused.isPresent()) {
            c.getSource().sendFailure(refused.get());
            return 0;
        }
        // New Phyrexia also checks compleation, except for creative and spectator players.
        if (id.equals(Identifier.fromNamespaceAndPath("renbefen", "new_phyrexia"))
                && !player.isCreative() && !player.isSpectator()) {
            // Creative and spectator players skip only this compleation check; the spark and
            // progression refusals above still apply to them.
            java.util.Optional<Component> compleated = Compleations.refusal(player);
            if (compleated.isPresent()) {
                c.getSource().sendFailure(compleated.get());
                return 0;
            }
        }
        // Walking to the level the player is already in is refused, so no teleport or map check
        // happens.
        if (destination == player.level()) {
            c.getSource().sendFailure(Component.translatable("renbefen.planeswalk.already_there"));
            return 0;
        }
        // The arrival point comes from planes/<plane>.json, or 0,0.
        int[] arrival = arrival(c.getSource().getServer(), id);
        // Ixalan uses the Orazca feature's arrival point instead.
        net.minecraft.core.BlockPos safe = id.equals(
                Identifier.fromNamespaceAndPath("renbefen", "ixalan"))
                ? com.renbefen.mc.world.IxalanOrazcaFeature.arrivalPoint(destination)
                : findSafeSurface(destination, arrival[0], arrival[1]);
        // Null means the search found no standing room near the arrival point, or, for Ixalan,
        // arrivalPoint returned none.
        if (safe == null) {
            // no safe surface found near the arrival point
            c.getSource().sendFailure(Component.translatable("renbefen.planeswalk.no_safe_spawn",
                    planeName(destination.dimension().identifier())));
            return 0;
        }
        // atBottomCenterOf puts the player at the horizontal centre of the found block with their
        // feet on its floor.
        net.minecraft.world.phys.Vec3 position = net.minecraft.world.phys.Vec3.atBottomCenterOf(safe);
        // Velocity is zeroed and the current yaw and pitch are kept. DO_NOTHING skips any
        // post-teleport effect.
        player.teleport(new net.minecraft.world.level.portal.TeleportTransition(destination, position,
                net.minecraft.world.phys.Vec3.ZERO, player.getYRot(), player.getXRot(),
                net.minecraft.world.level.portal.TeleportTransition.DO_NOTHING));
        c.getSource().sendSuccess(() -> Component.translatable("renbefen.planeswalk.arrived",
                planeName(destination.dimension().identifier())), false);
        // the first visit to a plane hands over its planar map
        giveMap(player, id);
        // The map is given only after the teleport and the arrival message.
        return 1;
    }

    /** Keeps New Phyrexia sealed until the player owns enough cards, unless they have slain the Ender Dragon. */
    public static Optional<Component> newPhyrexiaSeal(net.minecraft.server.level.ServerPlayer player) {
        // A configured need of 0 or less turns the seal off entirely. Killing the Ender Dragon
        // also skips the card count.
        int need = RenbefenConfig.NEW_PHYREXIA_CARDS.get();
        if (need > 0 && !slewTheDragon(player)) {
            int owned = Deckboxes.cardsOwned(player);
            // With a need of 500 and 320 cards owned, the refusal quotes both numbers; at 500 or
            // more it is empty.
            return owned >= need ? Optional.empty()
                    : Optional.of(Component.translatable("renbefen.planeswalk.phyrexia_sealed",
                            need, owned));
        }
        return Optional.empty();
    }

    /**
     * Looks up the vanilla end/kill_dragon advancement on the server; if the server has no such
     * advancement, the answer is false.
     */
    static boolean slewTheDragon(net.minecraft.server.level.ServerPlayer player) {
        AdvancementHolder dragon = player.level().getServer().getAdvancements()
                .get(Identifier.withDefaultNamespace("end/kill_dragon"));
        // getOrStartProgress returns the player's progress for the advancement, and isDone is true
        // once every criterion is met.
        return dragon != null && player.getAdvancements().getOrStartProgress(dragon).isDone();
    }

    /** The arrival point a plane declares in planes/<plane>.json (`arrival`, else `spawn`),
     *  or 0,0 when the file or the entry is missing or unreadable. */
    public static int[] arrival(net.minecraft.server.MinecraftServer server, Identifier dimension) {
        // The file sits in the dimension's own namespace, so renbefen:ixalan reads
        // renbefen:planes/ixalan.json.
        Identifier file = Identifier.fromNamespaceAndPath(dimension.getNamespace(),
                "planes/" + dimension.getPath() + ".json");
        // Returning null from the lambda leaves the Optional empty, so a parse error, a missing
        // key and a missing file all end at the 0,0 default. Only a thrown exception logs a
        // warning.
        return server.getResourceManager().getResource(file).map(r -> {
            try (var reader = r.openAsReader()) {
                com.google.gson.JsonObject o = com.google.gson.JsonParser.parseReader(reader)
                        .getAsJsonObject();
                // arrival takes priority over spawn when both keys are present.
                var a = o.has("arrival") ? o.getAsJsonArray("arrival")
                        : o.has("spawn") ? o.getAsJsonArray("spawn") : null;
                // Only the first two elements are read, as x and z; the height comes later from
                // the surface search.
                return a == null ? null : new int[]{a.get(0).getAsInt(), a.get(1).getAsInt()};
            } catch (Exception e) {
                // Logs the file and the exception text so a malformed plane file shows up in the
                // server log.
                com.renbefen.mc.RenbefenMod.LOGGER.warn("Couldn't read {}: {}", file, e.toString());
                return null;
            }
        }).orElse(new int[]{0, 0});
    }

    /**
     * Reads a capital entry from the caller's current dimension file and reports its name and x,
     * z. With no file, no entry or a read error, it sends capital.none and returns 0.
     */
    private static int capital(CommandContext<CommandSourceStack> c) {
        Identifier dim = c.getSource().getLevel().dimension().identifier();
        Identifier file = Identifier.fromNamespaceAndPath(dim.getNamespace(),
                "planes/" + dim.getPath() + ".json");
        java.util.Optional<com.google.gson.JsonObject> found = c.getSource().getServer()
                .getResourceManager().getResource(file).flatMap(r -> {
                    try (var reader = r.openAsReader()) {
                        com.google.gson.JsonObject o = com.google.gson.JsonParser
                                .parseReader(reader).getAsJsonObject();
                        return o.has("capital") ? java.util.Optional.of(o.getAsJsonObject("capital"))
                                : java.util.Optional.<com.google.gson.JsonObject>empty();
                    } catch (Exception e) {
                        return java.util.Optional.empty();
                    }
                });
        if (found.isEmpty()) {
            c.getSource().sendFailure(Component.translatable("renbefen.capital.none"));
            return 0;
        }
        // The capital object is expected to hold an "at" array of x then z and a "name" string.
        var at = found.get().getAsJsonArray("at");
        int x = at.get(0).getAsInt(), z = at.get(1).getAsInt();
        String name = found.get().get("name").getAsString();
        // Capitalizes the first character and turns underscores into spaces, so "high_city" shows
        // as "High city"; later words keep their lowercase.
        c.getSource().sendSuccess(() -> Component.translatable("renbefen.capital.at",
                Character.toUpperCase(name.charAt(0)) + name.substring(1).replace('_', ' '), x, z), false);
        return 1;
    }

    /**
     * Renbefen planes get a translation key from their path. Any dimension whose path is
     * "overworld" gets the literal "the Overworld", and everything else shows its full id.
     */
    static Component planeName(Identifier dimension) {
        if (dimension.getNamespace().equals("renbefen")) {
            return Component.translatable("renbefen.plane." + dimension.getPath());
        }
        return Component.literal(dimension.getPath().equals("overworld")
                ? "the Overworld" : dimension.toString());
    }

    /** Gives a Renbefen plane's planar map the first time the player arrives there. */
    public static void giveMap(net.minecraft.server.level.ServerPlayer player, Identifier dimension) {
        // Only renbefen-namespace dimensions can have planar maps, so other dimensions return at
        // once.
        if (!dimension.getNamespace().equals("renbefen")) return;
        // PLANAR_MAPS is keyed by the plane's path, and a missing key means the plane has no map
        // item.
        var map = com.renbefen.mc.registry.ModItems.PLANAR_MAPS.get(dimension.getPath());
        if (map == null) return; // no map for this plane
        // FirstTimes.first is consulted with a per-plane key, so each plane's map is tracked on
        // its own.
        if (!com.renbefen.mc.progress.FirstTimes.first(player,
                "renbefen_map_" + dimension.getPath())) return; // already given once
        net.minecraft.world.item.ItemStack stack = new net.minecraft.world.item.ItemStack(map.get());
        // A full inventory drops the map at the player instead of discarding it.
        if (!player.getInventory().add(stack)) player.drop(stack, false);
        player.sendSystemMessage(Component.translatable("renbefen.planar_map.given",
                planeName(dimension)));
    }

    /** "ixalan", "overworld", "renbefen:ixalan", or any tryParse-able id → a dimension id. */
    static java.util.Optional<Identifier> dimensionId(String name) {
        String lowerName = name.toLowerCase(java.util.Locale.ROOT);
        // A bare "overworld" becomes minecraft:overworld and any other bare name goes into the
        // renbefen namespace. "ixalan" becomes renbefen:ixalan, while "the_nether" needs its
        // "minecraft:" prefix to leave the renbefen namespace.
        String qualifiedName = lowerName.indexOf(':') >= 0
                ? lowerName
                : (lowerName.equals("overworld") ? "minecraft:" : "renbefen:") + lowerName;
        // tryParse returns null for characters an Identifier cannot hold, which ofNullable turns
        // into an empty result.
        return java.util.Optional.ofNullable(Identifier.tryParse(qualifiedName));
    }

    /**
     * A passable block-position near (x, z) on a solid floor, searching outward in square rings
     * up to 64 blocks, or null if there is none. The world can be generating under us, hence the
     * chunk warm-up.
     */
    public static net.minecraft.core.BlockPos findSafeSurface(
            net.minecraft.server.level.ServerLevel level, int centerX, int centerZ) {
        // Pyrulea levels skip the ring search and take their floor from PyruleaGravity.floorNear.
        if (com.renbefen.mc.world.planes.PyruleaGravity.inPyrulea(level)) {
            return com.renbefen.mc.world.planes.PyruleaGravity.floorNear(level, centerX, centerZ);
        }
        // Radius 0 checks the centre column alone. Each later ring checks the 8 times radius
        // columns on its border, up to 129 by 129 columns at radius 64.
        for (int radius = 0; radius <= 64; radius++) {
            for (int x = -radius; x <= radius; x++) {
                for (int z = -radius; z <= radius; z++) {
                    // Interior cells were already checked in smaller rings, so only cells whose
                    // Chebyshev distance equals the radius are tested. Within a ring, x then z
                    // ascend, so the corner at (-r, -r) is tried first.
                    if (Math.max(Math.abs(x), Math.abs(z)) != radius) continue;
                    int worldX = centerX + x, worldZ = centerZ + z;
                    // Fetching the chunk forces it to load or generate before the heightmap is
                    // read, so the height reflects real terrain.
                    level.getChunk(Math.floorDiv(worldX, 16), Math.floorDiv(worldZ, 16));
                    // MOTION_BLOCKING gives the first y above the highest block that blocks motion
                    // or holds fluid, which makes it the candidate feet position.
                    int y = level.getHeight(Heightmap.Types.MOTION_BLOCKING, worldX, worldZ);
                    net.minecraft.core.BlockPos feet =
                            new net.minecraft.core.BlockPos(worldX, y, worldZ);
                    // A spot is accepted when the block below has a collision shape and the feet
                    // and head blocks are air with no fluid in either.
                    if (!level.getBlockState(feet.below()).getCollisionShape(level, feet.below()).isEmpty()
                            && level.getBlockState(feet).isAir()
                            && level.getBlockState(feet.above()).isAir()
                            && level.getFluidState(feet).isEmpty()
                            && level.getFluidState(feet.above()).isEmpty()) {
                        return feet;
                    }
                }
            }
        }
        // Null after all 65 rings is what planeswalk reports as no safe spawn.
        return null;
    }

    // -------------------------------------------------------------- NPC & boss decks

    private static int npcSpawn(CommandContext<CommandSourceStack> c, int bracket, String formatArg)
            throws CommandSyntaxException {
        // The format is resolved before the entity is created, so an unknown format throws without
        // making a mage.
        String formatId = null;
        if (formatArg != null) {
            formatId = RenbefenData.formats().get(formatArg)
                    .orElseThrow(UNKNOWN_FORMAT::create).id();
        }
        net.minecraft.server.level.ServerLevel level = c.getSource().getLevel();
        com.renbefen.mc.entity.WanderingMage mage =
                ModRegistries.WANDERING_MAGE.get().create(level, EntitySpawnReason.COMMAND);
        // The entity type's create can give null, and this path returns 0 without a message.
        if (mage == null) return 0;
        mage.snapTo(c.getSource().getPosition());
        // A java.util.Random seeded from the level's random is passed to assign. If no deck fits
        // the bracket and format, the mage was never added and is simply dropped.
        if (!mage.assign(Bracket.of(bracket), formatId, new java.util.Random(level.getRandom().nextLong()))) {
            c.getSource().sendFailure(Component.translatable("renbefen.npc.no_deck",
                    bracket, formatId == null ? "enabled NPC formats" : formatId));
            return 0;
        }
        // Added to the world only after a deck is assigned, so a deckless mage never appears.
        level.addFreshEntity(mage);
        c.getSource().sendSuccess(() -> Component.translatable("renbefen.npc.spawned",
                mage.getName(), mage.deck().map(d -> d.name()).orElse("?")), true);
        return 1;
    }

    /** Spawns a wandering mage carrying the deck of the boss with the given id. */
    private static int npcBoss(CommandContext<CommandSourceStack> c) throws CommandSyntaxException {
        // The id is used as typed, usually the colon-stripped name offered by the suggestions.
        String id = StringArgumentType.getString(c, "id");
        com.renbefen.mc.core.npc.BossDef boss = RenbefenData.boss(id).orElseThrow(() ->
                new SimpleCommandExceptionType(Component.translatable("renbefen.boss.unknown", id)).create());
        net.minecraft.server.level.ServerLevel level = c.getSource().getLevel();
        com.renbefen.mc.entity.WanderingMage mage =
                ModRegistries.WANDERING_MAGE.get().create(level, EntitySpawnReason.COMMAND);
        // Same creation and placement steps as npcSpawn, with assignBoss in place of a bracket and
        // format.
        if (mage == null) return 0;
        mage.snapTo(c.getSource().getPosition());
        if (!mage.assignBoss(boss, new java.util.Random(level.getRandom().nextLong()))) {
            c.getSource().sendFailure(Component.translatable("renbefen.boss.no_deck", boss.name()));
            return 0;
        }
        // The mage is added only after the boss deck is assigned, and the spawn message shows its
        // deck name, or "?" if deck() is empty.
        level.addFreshEntity(mage);
        c.getSource().sendSuccess(() -> Component.translatable("renbefen.npc.spawned",
                mage.getName(), mage.deck().map(d -> d.name()).orElse("?")), true);
        return 1;
    }

    // -------------------------------------------------------------- duels

    private static int duelStatus(CommandContext<CommandSourceStack> c) throws CommandSyntaxException {
        // Reports the caller's current duel; it throws NOT_IN_DUEL when there is none.
        net.minecraft.server.level.ServerPlayer p = c.getSource().getPlayerOrException();
        DuelManager.ActiveDuel duel = DuelManager.duelOf(p).orElseThrow(NOT_IN_DUEL::create);
        // A non-null npcDeck marks a duel against an NPC, reported with its deck and bracket.
        // Otherwise it is a table game, reported by its seat count.
        if (duel.npcDeck != null) {
            c.getSource().sendSuccess(() -> Component.translatable(
                    "renbefen.duel.status", duel.format.name(), duel.npcDeck.name(),
                    duel.npcDeck.bracket().level, duel.engine.id()), false);
        } else {
            c.getSource().sendSuccess(() -> Component.translatable(
                    "renbefen.duel.table_status", duel.format.name(), duel.seatCount(),
                    duel.engine.id()), false);
        }
        return 1;
    }

    /**
     * Invites the named player. With no format the world's starter format is looked up, and with
     * ante the flag goes to DuelManager.invite unchanged.
     */
    private static int pvpInvite(CommandContext<CommandSourceStack> c, String formatArg, boolean ante)
            throws CommandSyntaxException {
        net.minecraft.server.level.ServerPlayer from = c.getSource().getPlayerOrException();
        net.minecraft.server.level.ServerPlayer to = EntityArgument.getPlayer(c, "player");
        GameFormat f = formatArg == null
                ? RenbefenData.formats().get(com.renbefen.mc.deck.StarterDecks
                        .worldFormat(c.getSource().getServer())).orElseThrow()
                : RenbefenData.formats().get(formatArg).orElseThrow(UNKNOWN_FORMAT::create);
        return DuelManager.invite(from, to, f, ante) ? 1 : 0;
    }

    /**
     * Resolves the format, throwing UNKNOWN_FORMAT if it is unknown, then opens a table for the
     * caller; returns 1 or 0 from openTable.
     */
    private static int tableCreate(CommandContext<CommandSourceStack> c, String formatArg)
            throws CommandSyntaxException {
        GameFormat f = RenbefenData.formats().get(formatArg).orElseThrow(UNKNOWN_FORMAT::create);
        return DuelManager.openTable(c.getSource().getPlayerOrException(), f) ? 1 : 0;
    }

    /**
     * Answers a mage's challenge named by UUID, either accepting it by starting a duel or waving
     * the mage off.
     */
    private static int answerMage(CommandContext<CommandSourceStack> c, boolean decline)
            throws CommandSyntaxException {
        net.minecraft.server.level.ServerPlayer p = c.getSource().getPlayerOrException();
        java.util.UUID id = net.minecraft.commands.arguments.UuidArgument.getUuid(c, "mage");
        // The entity must be in the player's level, be a WanderingMage and be within 40 blocks,
        // since 1600 is 40 squared. At 41 blocks the squared distance is 1681, which is reported
        // as the mage being gone.
        if (!(p.level().getEntity(id) instanceof com.renbefen.mc.entity.WanderingMage mage)
                || mage.distanceToSqr(p) > 1600) {
            c.getSource().sendFailure(Component.translatable("renbefen.mage.gone"));
            return 0;
        }
        // Declining tells the mage through wavedOff, sends a gray confirmation and counts as
        // success.
        if (decline) {
            mage.wavedOff(p);
            p.sendSystemMessage(Component.translatable("renbefen.mage.waved_off",
                    mage.getDisplayName()).withStyle(ChatFormatting.GRAY));
            return 1;
        }
        return DuelManager.challenge(p, mage) ? 1 : 0;
    }

    /**
     * Seats the caller at the named host's table; the result is whatever DuelManager.sit reports.
     */
    private static int tableJoin(CommandContext<CommandSourceStack> c) throws CommandSyntaxException {
        net.minecraft.server.level.ServerPlayer p = c.getSource().getPlayerOrException();
        net.minecraft.server.level.ServerPlayer host = EntityArgument.getPlayer(c, "host");
        return DuelManager.sit(p, host) ? 1 : 0;
    }

    /**
     * Removes the caller from their commander table through DuelManager, returning 1 or 0 from its
     * result.
     */
    private static int tableLeave(CommandContext<CommandSourceStack> c) throws CommandSyntaxException {
        return DuelManager.leaveCommanderTable(c.getSource().getPlayerOrException()) ? 1 : 0;
    }

    /**
     * Starts a two-deck NPC game for the caller to watch, brackets a and b. With no format it uses
     * the world's starter format.
     */
    private static int duelWatch(CommandContext<CommandSourceStack> c, String formatArg, int a, int b)
            throws CommandSyntaxException {
        net.minecraft.server.level.ServerPlayer p = c.getSource().getPlayerOrException();
        GameFormat f = formatArg == null
                ? RenbefenData.formats().get(com.renbefen.mc.deck.StarterDecks
                        .worldFormat(c.getSource().getServer())).orElseThrow()
                : RenbefenData.formats().get(formatArg).orElseThrow(UNKNOWN_FORMAT::create);
        // A fresh unseeded Random is made on each call, and both picks draw from it.
        java.util.Random rng = new java.util.Random();
        java.util.Optional<NpcDeck> deckA = RenbefenData.pickDeck(f.id(), Bracket.of(a), rng);
        java.util.Optional<NpcDeck> deckB = RenbefenData.pickDeck(f.id(), Bracket.of(b), rng);
        // If either bracket has no deck the whole watch is refused. The message names both
        // brackets, for example "1/5".
        if (deckA.isEmpty() || deckB.isEmpty()) {
            c.getSource().sendFailure(Component.translatable("renbefen.npc.no_deck",
                    a + "/" + b, f.id()));
            return 0;
        }
        return DuelManager.watch(p, f, deckA.get(), deckB.get(),
                RenbefenConfig.AI_DELAY_MS.get()) ? 1 : 0;
    }

    /**
     * Watches a game of several NPC decks in one format, drawn from every bracket of that format.
     */
    private static int duelWatchPod(CommandContext<CommandSourceStack> c, String formatArg, int players)
            throws CommandSyntaxException {
        net.minecraft.server.level.ServerPlayer viewer = c.getSource().getPlayerOrException();
        GameFormat f = RenbefenData.formats().get(formatArg).orElseThrow(UNKNOWN_FORMAT::create);
        // Flattens every deck list of the format into one pool, ignoring brackets.
        java.util.List<NpcDeck> pool = RenbefenData.allDecks().getOrDefault(f.id(), Map.of())
                .values().stream().flatMap(java.util.Collection::stream).toList();
        if (pool.isEmpty()) {
            c.getSource().sendFailure(Component.translatable("renbefen.npc.no_deck",
                    players, f.id()));
            return 0;
        }
        java.util.Random rng = new java.util.Random();
        java.util.List<NpcDeck> decks = new java.util.ArrayList<>(players);
        // Decks are drawn with replacement, so the same deck can fill several seats; 4 players
        // from a pool of 2 always repeat.
        for (int i = 0; i < players; i++) decks.add(pool.get(rng.nextInt(pool.size())));
        return DuelManager.watch(viewer, f, decks, RenbefenConfig.AI_DELAY_MS.get()) ? 1 : 0;
    }

    /**
     * Declares seat 0 or seat 1 the winner of the caller's current duel through
     * DuelManager.declareWinner.
     */
    private static int declare(CommandContext<CommandSourceStack> c, int seat) throws CommandSyntaxException {
        net.minecraft.server.level.ServerPlayer p = c.getSource().getPlayerOrException();
        // The duel check comes first, so a player outside a duel gets the thrown error rather than
        // the unsupported message.
        if (DuelManager.duelOf(p).isEmpty()) throw NOT_IN_DUEL.create();
        // false from declareWinner means the running duel does not accept a declared winner, which
        // is reported softly.
        if (!DuelManager.declareWinner(p, seat)) {
            c.getSource().sendFailure(Component.translatable("renbefen.duel.declare_unsupported"));
            return 0;
        }
        return 1;
    }

    // -------------------------------------------------------------- spark & blessings

    private static int spark(CommandContext<CommandSourceStack> c) throws CommandSyntaxException {
        // Reads the caller's spark once and reuses it for the status, the bars and the blessing.
        net.minecraft.server.level.ServerPlayer p = c.getSource().getPlayerOrException();
        com.renbefen.mc.core.progress.Spark s = SparkEvents.get(p);
        // The key ends in ignited or dormant. The message gets the wins and the wins still needed
        // out of 3, floored at 0.
        c.getSource().sendSuccess(() -> Component.translatable("renbefen.spark.status_"
                + (s.ignited() ? "ignited" : "dormant"), s.wins(), Math.max(0, 3 - s.wins()))
                .withStyle(ChatFormatting.LIGHT_PURPLE), false);
        for (com.renbefen.mc.core.progress.Spark.Color color
                : com.renbefen.mc.core.progress.Spark.Color.values()) {
            int a = s.affinity(color);
            // Draws a 20-cell bar with one filled cell per 2 affinity, capped at 20. Affinity 13
            // gives 6 filled and 14 dots; affinity 50 gives 20 filled and none.
            String bar = "█".repeat(Math.min(20, a / 2)) + "·".repeat(Math.max(0, 20 - Math.min(20, a / 2)));
            // %-6s left-aligns the colour name in six characters so the bars line up in chat.
            c.getSource().sendSuccess(() -> Component.literal(String.format(java.util.Locale.ROOT,
                    "%-6s %s %d", color.display, bar, a)).withStyle(ChatFormatting.GRAY), false);
        }
        // A blessing prints its display text and a translated description; with none, a gray
        // notice is shown.
        s.blessing().ifPresentOrElse(b -> c.getSource().sendSuccess(() -> Component.translatable(
                "renbefen.spark.blessing", b.display,
                Component.translatable("renbefen.spark.blessing." + b.name().toLowerCase(java.util.Locale.ROOT)))
                        .withStyle(ChatFormatting.AQUA), false),
                () -> c.getSource().sendSuccess(() -> Component.translatable("renbefen.spark.no_blessing")
                        .withStyle(ChatFormatting.GRAY), false));
        // The result is the win count.
        return s.wins();
    }

    // -------------------------------------------------------------- compleation

    private static int compleation(CommandContext<CommandSourceStack> c) throws CommandSyntaxException {
        // Shows the caller's compleation percent, whether they are freed, the penalties reached so
        // far and any New Phyrexia refusal; returns the percent.
        net.minecraft.server.level.ServerPlayer p = c.getSource().getPlayerOrException();
        com.renbefen.mc.core.progress.Compleation now = Compleations.get(p);
        c.getSource().sendSuccess(() -> Component.translatable("renbefen.compleation.status",
                now.percent() + "%").withStyle(ChatFormatting.DARK_PURPLE), false);
        if (Compleations.freed(p)) {
            c.getSource().sendSuccess(() -> Component.translatable(
                    "renbefen.compleation.freed").withStyle(ChatFormatting.GREEN), false);
        }
        com.renbefen.mc.core.progress.Compleation.Step[] steps =
                com.renbefen.mc.core.progress.Compleation.Step.values();
        // At the NONE step a single no-penalty line is sent in place of the list.
        if (now.step() == com.renbefen.mc.core.progress.Compleation.Step.NONE) {
            c.getSource().sendSuccess(() -> Component.translatable(
                    "renbefen.compleation.penalty.none").withStyle(ChatFormatting.GRAY), false);
        }
        // Starts at ordinal 1, skipping the first constant, and stops before the last constant.
        // With five Step constants and the last one current, lines for ordinals 1 to 3 are shown.
        for (int i = 1; i <= now.step().ordinal() && i < steps.length - 1; i++) {
            com.renbefen.mc.core.progress.Compleation.Step s = steps[i];
            c.getSource().sendSuccess(() -> Component.translatable(
                            "renbefen.compleation.penalty." + s.id)
                    .withStyle(ChatFormatting.GRAY), false);
        }
        // the refusal New Phyrexia would give, if any
        Compleations.refusal(p).ifPresent(r -> c.getSource().sendSuccess(
                () -> r.copy().withStyle(ChatFormatting.RED), false));
        // The New Phyrexia refusal, if any, is shown as a copy in red. copy() keeps the returned
        // component from being restyled, since withStyle alters the component it is called on.
        return now.percent();
    }

    /** Sets the caller's compleation; it stays compleated only if it was and the new value is 50% or more. */
    private static int compleationSet(CommandContext<CommandSourceStack> c, int percent)
            throws CommandSyntaxException {
        net.minecraft.server.level.ServerPlayer p = c.getSource().getPlayerOrException();
        com.renbefen.mc.core.progress.Compleation was = Compleations.get(p);
        // The percent is stored as a fraction, so 75 becomes 0.75. A compleated player set to 60
        // stays compleated but one set to 40 does not, and a player who was not compleated stays
        // that way at any value.
        Compleations.set(p, new com.renbefen.mc.core.progress.Compleation(
                percent / 100.0, was.compleated() && percent >= 50));
        c.getSource().sendSuccess(() -> Component.translatable(
                "renbefen.compleation.set", p.getDisplayName(), percent + "%"), true);
        // Returns the new percent as the command result.
        return percent;
    }

    // -------------------------------------------------------------- engines

    private static int engineList(CommandContext<CommandSourceStack> c) {
        // The current engine's id is read once so each listed engine can be compared with it.
        String current = DuelEngines.current().id();
        DuelEngines.all().forEach((id, e) -> {
            com.renbefen.mc.core.duel.DuelEngine.Availability a = e.availability();
            // The current engine is marked with a triangle. Unavailable engines show their reason
            // and are grayed, while available ones are green.
            c.getSource().sendSuccess(() -> Component.literal((id.equals(current) ? "▶ " : "  ")
                    + id + (a.ok() ? "" : "  (unavailable: " + a.reason() + ")"))
                    .withStyle(a.ok() ? ChatFormatting.GREEN : ChatFormatting.GRAY), false);
        });
        // Returns the number of registered engines, whether or not they are available.
        return DuelEngines.all().size();
    }
}
