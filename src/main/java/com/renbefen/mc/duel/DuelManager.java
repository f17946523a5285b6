/*
 * Runs every card game the mod hosts on the server, from lobby and invitation through the arena
 * match to settlement. Lobbies and invitations are checked first; a start then validates every
 * seat's deck, allocates an arena, records a return spot and teleports each human through enter,
 * and hands an engine Setup to begin. Engine callbacks reach the server thread through Listener,
 * which feeds the chat log, HUDs and TableRenderer. finish runs once per game: it removes the game
 * from ACTIVE, settles rewards by Kind, releases the arena and sends everyone back. Static maps
 * keyed by player UUID hold all shared state, and the server tick drives sessions and renderers.
 */
package com.renbefen.mc.duel;

import com.renbefen.mc.PlayerPrefs;
import com.renbefen.mc.RenbefenConfig;
import com.renbefen.mc.RenbefenMod;
import com.renbefen.mc.api.MTGBridge;
import com.renbefen.mc.core.deck.CardInfo;
import com.renbefen.mc.core.deck.DeckList;
import com.renbefen.mc.core.deck.DeckValidator;
import com.renbefen.mc.core.deck.NameMatch;
import com.renbefen.mc.core.duel.CardNumbers;
import com.renbefen.mc.core.duel.DuelEngine;
import com.renbefen.mc.core.duel.DuelLog;
import com.renbefen.mc.core.duel.DuelSession;
import com.renbefen.mc.core.duel.Prompt;
import com.renbefen.mc.core.duel.TableSession;
import com.renbefen.mc.core.duel.TabletopEngine;
import com.renbefen.mc.core.format.GameFormat;
import com.renbefen.mc.core.npc.Bracket;
import com.renbefen.mc.core.npc.NpcDeck;
import com.renbefen.mc.data.RenbefenData;
import com.renbefen.mc.deck.Deckboxes;
import com.renbefen.mc.entity.WanderingMage;
import com.renbefen.mc.net.DuelPayloads;
import com.renbefen.mc.net.RenbefenNetwork;
import com.renbefen.mc.progress.BossProgress;
import com.renbefen.mc.progress.Compleations;
import com.renbefen.mc.progress.FirstTimes;
import com.renbefen.mc.progress.MissionTrackers;
import com.renbefen.mc.progress.TribeStandings;
import com.renbefen.mc.registry.ModRegistries;
import com.renbefen.mc.world.LairRewards;
import com.renbefen.mc.world.PlaneGuard;
import com.renbefen.mc.world.Rifts;
import com.renbefen.mc.world.planes.Caravans;
import com.renbefen.mc.world.planes.Dragonstorms;
import com.renbefen.mc.world.planes.Thieves;

import java.util.ArrayList;
import java.util.Collection;
import java.util.Comparator;
import java.util.HashMap;
import java.util.HashSet;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Locale;
import java.util.Map;
import java.util.Optional;
import java.util.Random;
import java.util.Set;
import java.util.UUID;
import java.util.concurrent.CompletableFuture;
import java.util.concurrent.ConcurrentHashMap;
import java.util.concurrent.atomic.AtomicIntegerArray;
import java.util.concurrent.atomic.AtomicLong;

import net.minecraft.ChatFormatting;
import net.minecraft.core.BlockPos;
import net.minecraft.core.Holder;
import net.minecraft.network.chat.ClickEvent;
import net.minecraft.network.chat.Component;
import net.minecraft.network.chat.Style;
import net.minecraft.network.protocol.game.ClientboundSoundPacket;
import net.minecraft.resources.ResourceKey;
import net.minecraft.server.MinecraftServer;
import net.minecraft.server.level.ServerLevel;
import net.minecraft.server.level.ServerPlayer;
import net.minecraft.sounds.SoundEvent;
import net.minecraft.sounds.SoundEvents;
import net.minecraft.sounds.SoundSource;
import net.minecraft.world.entity.Entity;
import net.minecraft.world.item.ItemStack;
import net.minecraft.world.level.Level;
import net.minecraft.world.level.block.entity.BlockEntity;
import net.minecraft.world.level.block.entity.vault.VaultBlockEntity;
import net.minecraft.world.level.portal.TeleportTransition;
import net.minecraft.world.phys.Vec3;
import net.neoforged.bus.api.SubscribeEvent;
import net.neoforged.fml.common.EventBusSubscriber;
import net.neoforged.neoforge.event.entity.living.LivingHealEvent;
import net.neoforged.neoforge.event.entity.player.PlayerEvent;
import net.neoforged.neoforge.event.server.ServerStoppingEvent;
import net.neoforged.neoforge.event.tick.PlayerTickEvent;
import net.neoforged.neoforge.event.tick.ServerTickEvent;
import net.neoforged.neoforge.network.PacketDistributor;

import org.jspecify.annotations.Nullable;

/**
 * Starts, runs and settles games: duels against wandering mages,
 * player-versus-player invitations, Commander pods and watched AI games.
 * Engine events are turned into table, HUD and chat updates; when a game
 * ends, rewards are settled, the arena is cleared and everyone is sent back.
 */
@EventBusSubscriber(modid = "renbefen")
public final class DuelManager {

	/** What kind of game this is. */
	public enum Kind { NPC, PVP, COMMANDER_POD, WATCH }

	/** A spot to put a player back where they came from. */
	public record Snapshot(ResourceKey<Level> dimension, Vec3 pos, float yRot,
			float xRot) {}

	/**
	 * A pending player-versus-player challenge, stored in INVITES under the target's UUID.
	 * expiresAt is a wall-clock time in milliseconds; accept rejects an expired invite and the
	 * server tick sweeps it away.
	 */
	private record Invite(UUID challenger, String format, boolean ante,
			long expiresAt) {}

	/** The seat of the player who started the duel. */
	public static final int PLAYER_SEAT = 0;
	/** The opponent's seat in a one-on-one duel. */
	public static final int NPC_SEAT = 1;

	/**
	 * One running game: its seats, arena, engine and table state.
	 */
	public static final class ActiveDuel {
		/**
		 * Chooses how finish settles the game and which chat messages and overlay hints players
		 * see.
		 */
		public final Kind kind;
		/**
		 * The player who started the game: the challenger in PvP, the host of a pod, the viewer of
		 * a watched game. finish sends NPC rewards and items rescued from the arena to this
		 * player.
		 */
		public final UUID player;

		/**
		 * One slot per seat, in seat order. An AI seat (the mage in an NPC duel, the mage seats in
		 * a pod, every seat in a watched game) holds null. Its length sets the sizes of seatDecks
		 * and battlefieldEntries.
		 */
		final @Nullable UUID[] seatPlayers;
		/**
		 * Every human taking part, spectators included, mapped to where they stood before the
		 * teleport. Its key set is the game's audience: finish removes these keys from ACTIVE,
		 * begin makes a HUD for each, the tick keeps each in the arena and the Listener chats to
		 * each. Insertion order is entry order.
		 */
		final Map<UUID, Snapshot> returns = new LinkedHashMap<>();
		public final @Nullable UUID mage;
		/**
		 * Where the mage stood before it was moved in. finish reads its dimension to find the lair
		 * chest's level and to send the mage home.
		 */
		final @Nullable Snapshot mageReturn;
		/** The mage entity returned by the teleport into the arena. */
		@Nullable Entity movedMage;

		/**
		 * Set only for NPC duels and watched games; finish reads its bracket level when it fills
		 * lair rewards.
		 */
		public final @Nullable NpcDeck npcDeck;
		public final GameFormat format;
		public final DuelArena arena;
		public final DuelEngine engine;
		final @Nullable UUID[] deckboxIds;
		final String[] deckboxNames;
		public final boolean ante;
		final String[] seatNames;
		/**
		 * Per seat, a lower-cased card name mapped to a single-count stack, used to draw cards on
		 * the table. Seat 0's map also collects the cards stackFor has to build.
		 */
		final Map<String, ItemStack>[] cardStacks;
		/**
		 * Filled by begin from the Setup's seats, so it stays all null until begin runs.
		 */
		final DeckList[] seatDecks;

		/** How many permanents each seat has put onto the battlefield. */
		private final AtomicIntegerArray battlefieldEntries;

		/**
		 * Created by begin only for a rules engine. It stays null under the tabletop engine, so
		 * every use checks for null first.
		 */
		@Nullable TableRenderer renderer;

		/** The mage in the arena, falling back to the moved entity. */
		@Nullable Entity mageIn(ServerLevel arena) {
			// Looks the mage up by UUID in the arena level first. The entity saved from the
			// teleport is used only when that lookup finds nothing and the saved entity has not
			// been removed.
			Entity e = mage == null ? null : arena.getEntity(mage);
			return e == null && movedMage != null && !movedMage.isRemoved()
					? movedMage : e;
		}

		/** Numbers the cards shown in prompts. */
		final CardNumbers numbers = new CardNumbers();
		/**
		 * One HUD per entry in returns, keyed by player. It stays empty under the tabletop engine.
		 */
		final Map<UUID, DuelHud> huds = new HashMap<>();
		/**
		 * Assigned only once engine.start returns in begin. Until then it is null, which is why
		 * the tick, concede and declareWinner all check it.
		 */
		DuelSession session;
		/**
		 * Plain-text match log that the Listener appends to on the server thread. finish hands it
		 * to MatchBooks for PvP and pod games.
		 */
		final List<String> log = new ArrayList<>();

		ActiveDuel(Kind kind, UUID player, @Nullable UUID[] seatPlayers,
				@Nullable UUID mage, @Nullable Snapshot mageReturn,
				@Nullable NpcDeck npcDeck, GameFormat format, DuelArena arena,
				DuelEngine engine, @Nullable UUID[] deckboxIds,
				String[] deckboxNames, boolean ante, String[] seatNames,
				Map<String, ItemStack>[] cardStacks) {
			this.kind = kind;
			this.player = player;
			this.seatPlayers = seatPlayers;
			this.mage = mage;
			this.mageReturn = mageReturn;
			this.npcDeck = npcDeck;
			this.format = format;
			this.arena = arena;
			this.engine = engine;
			this.deckboxIds = deckboxIds;
			this.deckboxNames = deckboxNames;
			this.ante = ante;
			this.seatNames = seatNames;
			this.cardStacks = cardStacks;
			// Every per-seat array passed in must have one entry per seat; seatCount reads
			// seatNames, while these two arrays are sized from seatPlayers.
			this.seatDecks = new DeckList[seatPlayers.length];
			// An atomic array because Listener.moved counts entries on the engine's calling
			// thread, without first hopping to the server thread.
			this.battlefieldEntries =
					new AtomicIntegerArray(seatPlayers.length);
		}

		/** The live match behind the board. */
		public DuelSession session() { return session; }

		/** True for a watched AI-only game. */
		public boolean watching() { return kind == Kind.WATCH; }

		/** Number of seats at the table. */
		public int seatCount() { return seatNames.length; }

		/** Whether every seat has put a permanent onto the battlefield. */
		public boolean everySeatHasPlayedPermanent() {
			// For a four-seat pod where seat 3 still has a count of zero, this returns false no
			// matter how many permanents the other seats have played.
			for (int i = 0; i < seatCount(); i++)
				if (battlefieldEntries.get(i) == 0) return false;
			return true;
		}

		/** Counts a permanent entering the battlefield for {@code seat}. */
		private void recordBattlefieldEntry(int seat) {
			// A seat index outside the table, such as -1, is ignored instead of throwing.
			if (seat < 0 || seat >= seatCount()) return;
			battlefieldEntries.incrementAndGet(seat);
		}

		/** True unless the tabletop engine is running the game. */
		public boolean rulesEngine() { return !(engine instanceof TabletopEngine); }

		/** How many cards the renderer shows on the battlefield. */
		public int shownOnTable() {
			return renderer == null ? 0 : renderer.shownOnBattlefield();
		}

		/** The seat taken by this player, or -1 for a spectator. */
		public int seatOf(UUID playerId) {
			// A linear scan. Null AI slots never match, so a watching viewer, whose game has no
			// human seats, always gets -1.
			for (int i = 0; i < seatPlayers.length; i++)
				if (playerId.equals(seatPlayers[i])) return i;
			return -1;
		}

		/** A seat's deckbox, or null for an NPC without one. */
		@Nullable UUID deckboxId(int seat) { return deckboxIds[seat]; }

		/**
		 * Seat 0's deck as begin recorded it; null until begin has run.
		 */
		DeckList playerDeck() { return seatDecks[PLAYER_SEAT]; }

		/**
		 * A token, built as a card: by its art id, by its printing, or by
		 * name alone. A token with no known art id is looked up in the
		 * background and restacked on the table once the lookup finishes.
		 */
		ItemStack tokenStack(DuelEngine.CardRef ref) {
			// A printing counts only when both the set code and the collector number are
			// non-blank.
			boolean hasPrinting = !ref.set().isBlank()
					&& !ref.collectorNumber().isBlank();
			// A non-null id means the token already has known art; TokenArt.source picks the
			// ART_ID route for it.
			String sid = TokenArt.idFor(ref);
			// Art lookups are off when the TOKEN_ART config reads "none", in any letter case.
			boolean artOff = RenbefenConfig.TOKEN_ART.get()
					.equalsIgnoreCase("none");
			// Only names ending in " Token" are looked up.
			if (sid == null && !artOff
					&& ref.name().endsWith(" Token")) {
				// The renderer is read into a local before the background lookup starts. When the
				// lookup finishes, the restack is posted to the server thread through that
				// renderer's server; with no renderer at that point, nothing is restacked.
				TableRenderer r = renderer;
				TokenArt.lookUp(ref, () -> {
					if (r != null)
						r.server().execute(() -> r.restack(ref.name()));
					});
			}
			// For example, a type line of "Creature — Goblin" becomes "Token Creature — Goblin",
			// and a blank type line becomes just "Token".
			String type = ref.typeLine().isBlank()
					? "Token" : "Token " + ref.typeLine();
			// All three branches build the card with rarity "token" and the ref's colors. Only
			// ART_ID passes the art id, only PRINTING passes the set and collector number, and
			// NAME relies on the name alone.
			return switch (TokenArt.source(ref.name(), hasPrinting,
					sid != null, artOff)) {
				case ART_ID -> MTGBridge.buildCard(new CardInfo(ref.name(), "",
						"", type, ref.colors(), Map.of(), 0, "token", sid));
				case PRINTING -> MTGBridge.buildCard(new CardInfo(ref.name(),
						ref.set(), ref.collectorNumber(), type, ref.colors(),
						Map.of(), 0, "token"));
				case NAME -> MTGBridge.buildCard(new CardInfo(ref.name(),
						"", "", type, ref.colors(), Map.of(), 0, "token"));
			};
		}

		/** A seat's life as shown on the table, or Integer.MIN_VALUE with no renderer. */
		public int life(int seat) {
			// Integer.MIN_VALUE marks that no life is known because no table is rendered, so
			// callers must test for it before doing arithmetic.
			return renderer == null ? Integer.MIN_VALUE : renderer.lifeOf(seat);
		}

		/** The arena's center block. */
		public BlockPos arenaCenter() { return arena.center(); }

		/** The arena this game is played in. */
		public DuelArena arena() { return arena; }

		/** The item a card is shown as on the table. */
		public ItemStack tableStack(DuelEngine.CardRef ref) {
			// Shares stackFor's lookup order and caching.
			return stackFor(ref);
		}

		/**
		 * What a card looks like: a token is built, anything else is taken
		 * from the seats' decks by name, or built and cached if no deck has it.
		 */
		ItemStack stackFor(DuelEngine.CardRef ref) {
			// Tokens are rebuilt on every call and never cached in cardStacks.
			if (ref.token()) return tokenStack(ref);
			String key = ref.name().toLowerCase(Locale.ROOT);
			// Seats are searched in order and the first match wins. When two decks hold a card of
			// the same name, the lower seat's stack is shown for both.
			for (Map<String, ItemStack> m : cardStacks) {
				ItemStack s = NameMatch.find(m, ref.name());
				if (s != null) return s;
			}
			// The fallback card carries only name, set and collector number, with no colors. It is
			// stored under the lower-cased name in seat 0's map.
			ItemStack built = MTGBridge.buildCard(new CardInfo(ref.name(),
					ref.set(), ref.collectorNumber(),
					ref.token() ? "Token" : "", Set.of(), Map.of(), 0,
					ref.token() ? "token" : "common"));
			cardStacks[PLAYER_SEAT].put(key, built);
			return built;
		}

		/**
		 * Where a seat stands and faces; spectators use the arena's
		 * spectator spot.
		 */
		Vec3 standPos(UUID who) {
			// seatOf returns -1 for anyone without a seat, so viewers are placed at the arena's
			// spectator spot.
			int seat = seatOf(who);
			return seat < 0 ? arena.spectatorPos() : arena.standPos(seat);
		}

		/**
		 * Mirrors standPos: a seated player faces their seat's direction, anyone else the
		 * spectator facing.
		 */
		float facing(UUID who) {
			int seat = seatOf(who);
			return seat < 0 ? arena.spectatorFacing() : arena.facing(seat);
		}
	}

	/**
	 * Maps every human in a game, seated or watching, to the same ActiveDuel. A game with two
	 * humans appears twice among the values, which is why the loops over it copy the values into a
	 * HashSet.
	 */
	private static final Map<UUID, ActiveDuel> ACTIVE = new ConcurrentHashMap<>();
	/**
	 * Keyed by target, so a target holds at most one pending invite and a newer challenge replaces
	 * the older one.
	 */
	private static final Map<UUID, Invite> INVITES = new ConcurrentHashMap<>();
	/** Filling multiplayer tables, keyed by host. */
	private static final Map<UUID, CommanderLobby> COMMANDER_LOBBIES = new ConcurrentHashMap<>();
	/** Which table each seated player is waiting at (player -> host). */
	private static final Map<UUID, UUID> LOBBY_OF = new ConcurrentHashMap<>();

	/**
	 * Both the table size and the limit the lobby code checks against.
	 */
	public static final int POD_SEATS = 4;

	/** One filling four-seat pod. */
	private static final class CommanderLobby {
		/**
		 * Shared by every lobby. Each lobby takes the next value, so a higher number means a newer
		 * lobby.
		 */
		private static final AtomicLong OPENED = new AtomicLong();

		final UUID host;
		final String format;
		/**
		 * The host comes first, then players in the order they joined. Every read or write is done
		 * while synchronized on the lobby.
		 */
		final List<UUID> players = new ArrayList<>();
		/** Creation order, for listing open lobbies. */
		final long opened = OPENED.incrementAndGet();

		CommanderLobby(UUID host, String format) {
			this.host = host;
			this.format = format;
			this.players.add(host);
		}
	}

	/** Test hook: forces token art lookups on or off. */
	public static void tokenArtOnlineForTest(boolean on) {
		TokenArt.forceOnline = on;
	}

	private DuelManager() {}

	/** Whether this entity stands inside any active arena right now. */
	public static boolean inAnyArena(Entity e) {
		// Only entities in the arena dimension can count; the per-arena position check runs only
		// after that.
		if (!(e.level() instanceof ServerLevel server)) return false;
		if (e.level() != DuelArena.level(server.getServer())) return false;
		for (ActiveDuel d : ACTIVE.values())
			if (d.arena.contains(e.position())) return true;
		return false;
	}

	/** The mage of every active duel. */
	public static List<UUID> duelingMages() {
		List<UUID> out = new ArrayList<>();
		for (ActiveDuel d : ACTIVE.values())
			if (d.mage != null) out.add(d.mage);
		return out;
	}

	/** The game this player is in right now. */
	public static java.util.Optional<ActiveDuel> duelOf(ServerPlayer player) {
		return java.util.Optional.ofNullable(ACTIVE.get(player.getUUID()));
	}

	/** Starts a four-player Commander lobby. */
	public static boolean createCommanderTable(ServerPlayer host,
			GameFormat format) {
		// A player who is already in a game or seated at any lobby, including their own, is turned
		// away.
		if (ACTIVE.containsKey(host.getUUID())
				|| LOBBY_OF.containsKey(host.getUUID())) {
			tell(host, Component.translatable("renbefen.pod.already_seated")
					.withStyle(ChatFormatting.RED));
			return false;
		}
		// Only formats with a command zone can host a pod.
		if (format.commandZone().isEmpty()) {
			tell(host, Component.translatable("renbefen.pod.commander_only")
					.withStyle(ChatFormatting.RED));
			return false;
		}
		// Checked without a retry callback, so a deck choice the player makes afterwards does not
		// reopen the table.
		if (legalDeck(host, format, Component.literal("your Commander table"))
				.isEmpty()) return false;
		CommanderLobby lobby = new CommanderLobby(host.getUUID(), format.id());
		// The host's LOBBY_OF entry points to itself; openTable and sitAtAltar use this to
		// recognise a player's own table.
		COMMANDER_LOBBIES.put(host.getUUID(), lobby);
		LOBBY_OF.put(host.getUUID(), host.getUUID());
		tell(host, Component.translatable("renbefen.pod.created", format.name())
				.withStyle(ChatFormatting.AQUA));
		return true;
	}

	/** Takes a seat at another player's Commander lobby if this player's
	 * deck is legal for its format. */
	public static boolean joinCommanderTable(ServerPlayer player,
			ServerPlayer host) {
		// The lobby is looked up by host and the player's free state is checked before any lock is
		// taken.
		CommanderLobby lobby = COMMANDER_LOBBIES.get(host.getUUID());
		if (lobby == null || ACTIVE.containsKey(player.getUUID())
				|| LOBBY_OF.containsKey(player.getUUID())) {
			tell(player, Component.translatable("renbefen.pod.unavailable")
					.withStyle(ChatFormatting.RED));
			return false;
		}
		// The deck check runs outside the lobby lock because it can send messages or open a deck
		// choice.
		GameFormat format = RenbefenData.formats().get(lobby.format).orElse(null);
		if (format == null
				|| legalDeck(player, format, host.getName()).isEmpty())
			return false;
		synchronized (lobby) {
			// Re-checked under the lock: the lobby might have been cancelled or pruned while the
			// deck was being checked, or the player might already hold a seat.
			if (COMMANDER_LOBBIES.get(lobby.host) != lobby
					|| lobby.players.contains(player.getUUID())) return false;
			if (lobby.players.size() >= POD_SEATS) {
				tell(player, Component.translatable("renbefen.pod.full", POD_SEATS)
						.withStyle(ChatFormatting.RED));
				return false;
			}
			lobby.players.add(player.getUUID());
		}
		// Recorded only after the seat has been taken under the lock.
		LOBBY_OF.put(player.getUUID(), lobby.host);
		return true;
	}

	/**
	 * Shows the player's own table again, joins the oldest open table, or
	 * opens a new one and invites everyone online.
	 */
	public static boolean openTable(ServerPlayer p, @Nullable GameFormat format) {
		MinecraftServer server = p.level().getServer();
		// A player already seated somewhere only gets their table's seat list again, and only
		// while that lobby still exists, its format still resolves and its host is online.
		UUID seated = LOBBY_OF.get(p.getUUID());
		if (seated != null) {
			CommanderLobby lobby = COMMANDER_LOBBIES.get(seated);
			GameFormat f = lobby == null ? null
					: RenbefenData.formats().get(lobby.format).orElse(null);
			if (lobby != null && f != null && prune(server, lobby)) {
				seatsMessage(server, lobby, f);
				return true;
			}
			LOBBY_OF.remove(p.getUUID()); // our table went away under us
		}
		// Checked after the seated case, so a player already at a table never reaches this
		// message.
		if (ACTIVE.containsKey(p.getUUID())) {
			tell(p, Component.translatable("renbefen.pod.already_seated")
					.withStyle(ChatFormatting.RED));
			return false;
		}
		if (format == null) {
			// With no format given, the player sits at the oldest open lobby whose host is online,
			// and sit's result is returned as it stands. A new table is opened only when no such
			// lobby exists.
			for (CommanderLobby open : openLobbies(server)) {
				ServerPlayer host = server.getPlayerList().getPlayer(open.host);
				if (host != null) return sit(p, host);
			}
			format = defaultTableFormat().orElse(null);
			if (format == null) {
				tell(p, Component.translatable("renbefen.pod.commander_only")
						.withStyle(ChatFormatting.RED));
				return false;
			}
		}
		// createCommanderTable repeats the busy and deck checks and says why it failed, so its
		// failure simply ends this call.
		if (!createCommanderTable(p, format)) return false;
		CommanderLobby lobby = COMMANDER_LOBBIES.get(p.getUUID());
		// Every online player is invited; invite itself skips the host and anyone already seated
		// or dueling.
		invite(p, format, "renbefen.pod.open", server.getPlayerList().getPlayers());
		seatsMessage(server, lobby, format);
		return true;
	}

	/** Open, unfilled lobbies, oldest first. */
	static List<CommanderLobby> openLobbies(MinecraftServer server) {
		List<CommanderLobby> out = new ArrayList<>();
		// Iterates over a copy because prune can remove lobbies from the map during the loop.
		for (CommanderLobby l : List.copyOf(COMMANDER_LOBBIES.values())) {
			if (!prune(server, l)) continue;
			synchronized (l) {
				if (l.players.size() < POD_SEATS) out.add(l);
			}
		}
		// Lobbies are ordered by their opened counter, oldest first; openTable depends on this
		// order.
		out.sort(Comparator.comparingLong(lobby -> lobby.opened));
		return out;
	}

	/** The "commander" format if it has a command zone, else the first format that does. */
	static Optional<GameFormat> defaultTableFormat() {
		// The format with id "commander" is preferred only if it really has a command zone.
		// Otherwise the first format in RenbefenData's own order that has one is used.
		var commander = RenbefenData.formats().get("commander")
				.filter(f -> f.commandZone().isPresent());
		if (commander.isPresent()) return commander;
		return RenbefenData.formats().all().stream()
				.filter(f -> f.commandZone().isPresent()).findFirst();
	}

	/** Invites the given players who are free to this host's table. */
	private static void invite(ServerPlayer host, GameFormat format, String key,
			Collection<ServerPlayer> whom) {
		// The clickable part runs the join command with the host's name, so a click makes the
		// clicker sit at this host's table.
		Component open = Component.translatable(key, host.getName(),
						format.name(), POD_SEATS)
				.withStyle(ChatFormatting.GOLD).append(Component.literal("  "))
				.append(Component.translatable("renbefen.altar.take_seat")
						.withStyle(Style.EMPTY.withColor(ChatFormatting.GREEN)
								.withUnderlined(true)
								.withClickEvent(new ClickEvent.RunCommand(
										"/renbefen duel table join " + host.getName().getString()))));
		// Iterates over a copy of the collection. The host, anyone seated at a lobby and anyone in
		// a game get no message.
		for (ServerPlayer p : List.copyOf(whom)) {
			if (p == host || LOBBY_OF.containsKey(p.getUUID())
					|| ACTIVE.containsKey(p.getUUID())) continue;
			tell(p, open);
		}
	}

	/** Takes a seat, starting play if this fills the table. */
	public static boolean sit(ServerPlayer player, ServerPlayer host) {
		// joinCommanderTable has already checked the deck, capacity and free state and given its
		// own feedback.
		if (!joinCommanderTable(player, host)) return false;
		CommanderLobby lobby = COMMANDER_LOBBIES.get(host.getUUID());
		GameFormat format = lobby == null ? null
				: RenbefenData.formats().get(lobby.format).orElse(null);
		if (lobby != null && format != null) {
			boolean full;
			// Fullness is read under the lobby lock; with POD_SEATS at four, the fourth player to
			// sit starts the game.
			synchronized (lobby) { full = lobby.players.size() >= POD_SEATS; }
			if (full) {
				// Removes whichever altar entry points at this host, so that altar can open a
				// fresh table afterwards.
				ALTAR_TABLES.values().remove(lobby.host);
				// A full table needs no mages, so the game starts with mages off on the engine
				// currently selected.
				startCommanderTable(host, DuelEngines.current(), false);
			} else seatsMessage(host.level().getServer(), lobby, format);
			return true;
		}
		return true;
	}

	/**
	 * Leaves a lobby; a host leaving cancels it for everyone seated.
	 */
	public static boolean leaveCommanderTable(ServerPlayer player) {
		// The player's LOBBY_OF entry is removed before anything else, so a failed lookup still
		// leaves them unseated.
		UUID hostId = LOBBY_OF.remove(player.getUUID());
		CommanderLobby lobby = hostId == null ? null
				: COMMANDER_LOBBIES.get(hostId);
		if (lobby == null) {
			tell(player, Component.translatable("renbefen.pod.not_seated")
					.withStyle(ChatFormatting.RED));
			return false;
		}
		synchronized (lobby) {
			if (player.getUUID().equals(lobby.host)) {
				// The two-argument removes only delete entries that still point at this lobby, so
				// a newer lobby under the same key is left alone.
				COMMANDER_LOBBIES.remove(lobby.host, lobby);
				for (UUID id : lobby.players)
					LOBBY_OF.remove(id, lobby.host);
				for (UUID id : lobby.players) {
					ServerPlayer member = player.level().getServer()
							.getPlayerList().getPlayer(id);
					if (member != null && !member.getUUID().equals(player.getUUID()))
						tell(member, Component.translatable(
								"renbefen.pod.cancelled")
								.withStyle(ChatFormatting.YELLOW));
				}
			} else {
				// A non-host only gives up their seat; the host is told how many players remain.
				lobby.players.remove(player.getUUID());
				ServerPlayer host = player.level().getServer().getPlayerList()
						.getPlayer(lobby.host);
				if (host != null)
					tell(host, Component.translatable("renbefen.pod.left",
							player.getName(), lobby.players.size())
							.withStyle(ChatFormatting.GRAY));
			}
		}
		tell(player, Component.translatable("renbefen.pod.left_self")
				.withStyle(ChatFormatting.GRAY));
		return true;
	}

	/** One open lobby per altar (altar key -> host). */
	private static final Map<String, UUID> ALTAR_TABLES =
			new ConcurrentHashMap<>();

	/** Drops a dead lobby and the leftovers of anyone gone or dueling. */
	private static boolean prune(MinecraftServer server, CommanderLobby lobby) {
		synchronized (lobby) {
			// An offline host kills the whole lobby. False tells callers the lobby is gone.
			if (server.getPlayerList().getPlayer(lobby.host) == null) {
				COMMANDER_LOBBIES.remove(lobby.host, lobby);
				for (UUID id : lobby.players)
					LOBBY_OF.remove(id, lobby.host);
				return false;
			}
			// Drops members who went offline or have started another game, and clears their
			// LOBBY_OF entries along with them.
			lobby.players.removeIf(playerId -> {
				boolean gone = server.getPlayerList().getPlayer(playerId) == null
						|| ACTIVE.containsKey(playerId);
				if (gone) LOBBY_OF.remove(playerId, lobby.host);
				return gone;
			});
			return true;
		}
	}

	/**
	 * An altar's shared table: the first player opens it and invites those
	 * nearby, others take a seat, and the host using it again starts the game.
	 */
	public static void sitAtAltar(ServerPlayer player, GameFormat format,
			String altar, int range) {
		MinecraftServer server = player.level().getServer();
		// The altar's lobby is kept only while prune says it is alive; otherwise the stale altar
		// entry is removed before anything else happens.
		UUID hostId = ALTAR_TABLES.get(altar);
		CommanderLobby lobby = hostId == null ? null : COMMANDER_LOBBIES.get(hostId);
		if (lobby != null && !prune(server, lobby)) lobby = null;
		if (lobby == null) ALTAR_TABLES.remove(altar);

		UUID seated = LOBBY_OF.get(player.getUUID());
		if (seated != null) {
			if (lobby != null && seated.equals(lobby.host)
					&& player.getUUID().equals(lobby.host)) {
				// The seat count is read under the lock. For example, a host alone has n = 1, so
				// mages fill the other three seats; with two or more humans the table starts with
				// humans only.
				int n;
				synchronized (lobby) { n = lobby.players.size(); }
				ALTAR_TABLES.remove(altar);
				// A lone host fills the table with mages.
				if (!startCommanderTable(player,
						DuelEngines.current(), n < 2)) ALTAR_TABLES.put(altar, lobby.host);
			} else if (lobby != null && seated.equals(lobby.host))
				seatsMessage(server, lobby, format);
			else
				tell(player, Component.translatable("renbefen.pod.already_seated")
						.withStyle(ChatFormatting.RED));
			return;
		}
		if (lobby == null) {
			// The first player to use a free altar opens a table here and becomes its host.
			if (!createCommanderTable(player, format)) return;
			ALTAR_TABLES.put(altar, player.getUUID());
			lobby = COMMANDER_LOBBIES.get(player.getUUID());
			invite(player, format, "renbefen.altar.table_open",
					player.level().getEntitiesOfClass(ServerPlayer.class,
							player.getBoundingBox().inflate(range)));
			seatsMessage(server, lobby, format);
			return;
		}
		ServerPlayer host = server.getPlayerList().getPlayer(lobby.host);
		if (host != null) sit(player, host);
	}

	private static void seatsMessage(MinecraftServer server, CommanderLobby lobby,
			GameFormat format) {
		List<UUID> members;
		// Members are copied under the lock, and the messages are sent outside it.
		synchronized (lobby) { members = List.copyOf(lobby.players); }
		List<String> names = new ArrayList<>();
		for (UUID id : members) {
			ServerPlayer m = server.getPlayerList().getPlayer(id);
			if (m != null) names.add(m.getName().getString());
		}
		for (UUID id : members) {
			ServerPlayer m = server.getPlayerList().getPlayer(id);
			if (m == null) continue;
			Component msg = Component.translatable(
					"renbefen.altar.seats", members.size(), POD_SEATS,
					String.join(", ", names), format.name())
					.withStyle(ChatFormatting.AQUA);
			// The host sees a button to start as soon as two players are seated. With fewer than
			// four, the host also sees a button to fill the empty seats with mages; for example,
			// three seated shows one mage seat.
			if (id.equals(lobby.host) && members.size() >= 2)
				msg = msg.copy().append(Component.literal("  "))
						.append(Component.translatable("renbefen.altar.deal_in")
								.withStyle(Style.EMPTY.withColor(ChatFormatting.GREEN)
										.withUnderlined(true)
										.withClickEvent(new ClickEvent.RunCommand(
												"/renbefen duel table start"))));
			if (id.equals(lobby.host) && members.size() < POD_SEATS)
				msg = msg.copy().append(Component.literal("  "))
						.append(Component.translatable("renbefen.pod.deal_in_mages",
										POD_SEATS - members.size())
								.withStyle(Style.EMPTY.withColor(ChatFormatting.LIGHT_PURPLE)
										.withUnderlined(true)
										.withClickEvent(new ClickEvent.RunCommand(
												"/renbefen duel table start mages"))));
			// Every member, the host included, gets a leave button.
			msg = msg.copy().append(Component.literal("  "))
					.append(Component.translatable("renbefen.altar.leave")
							.withStyle(Style.EMPTY.withColor(ChatFormatting.RED)
									.withUnderlined(true)
									.withClickEvent(new ClickEvent.RunCommand(
											"/renbefen duel table leave"))));
			tell(m, msg);
		}
	}

	/**
	 * Starts a lobby with its human players only.
	 *
	 * @return false (and says why) if the game can't start yet.
	 */
	public static boolean startCommanderTable(ServerPlayer host,
			DuelEngine engine) {
		// Passing false means humans only, so fewer than two players are refused.
		return startCommanderTable(host, engine, false);
	}

	/**
	 * Starts a lobby. {@code mages} fills the remaining seats up to four
	 * with AI mages; false plays with the humans only, who must be at
	 * least two.
	 *
	 * @return false (and says why) if the game can't start yet.
	 */
	public static boolean startCommanderTable(ServerPlayer host,
			DuelEngine engine, boolean mages) {
		CommanderLobby lobby = COMMANDER_LOBBIES.get(host.getUUID());
		// Only a player who owns a lobby can start one.
		if (lobby == null || !lobby.host.equals(host.getUUID())) {
			tell(host, Component.translatable("renbefen.pod.host_only")
					.withStyle(ChatFormatting.RED));
			return false;
		}
		List<UUID> members;
		synchronized (lobby) { members = List.copyOf(lobby.players); }
		// With mages on, a host alone can start.
		if (members.size() < 2 && !mages) {
			tell(host, Component.translatable("renbefen.pod.need_players")
					.withStyle(ChatFormatting.RED));
			return false;
		}
		// Pods need a rules engine; the tabletop engine can't run them.
		if (engine instanceof TabletopEngine) {
			tell(host, Component.translatable("renbefen.pod.engine_required")
					.withStyle(ChatFormatting.RED));
			return false;
		}
		GameFormat format = RenbefenData.formats().get(lobby.format).orElse(null);
		if (format == null || format.commandZone().isEmpty()) {
			tell(host, Component.translatable("renbefen.pod.commander_only")
					.withStyle(ChatFormatting.RED));
			return false;
		}
		if (!engineReady(host, engine)) return false;

		// Everyone is checked before anyone is moved.
		List<ServerPlayer> players = new ArrayList<>(members.size());
		List<Deckboxes.Deck> decks = new ArrayList<>(members.size());
		for (UUID id : members) {
			ServerPlayer member = host.level().getServer().getPlayerList().getPlayer(id);
			if (member == null || ACTIVE.containsKey(id)) {
				tell(host, Component.translatable("renbefen.pod.member_unavailable")
						.withStyle(ChatFormatting.RED));
				return false;
			}
			Optional<Deckboxes.Deck> deck = legalDeck(member, format, host.getName());
			if (deck.isEmpty()) return false;
			players.add(member);
			decks.add(deck.get());
		}

		// Pick decks for the mage seats, if asked for.
		Random rng = new Random(host.getRandom().nextLong());
		List<NpcDeck> mageDecks = new ArrayList<>();
		// The configured difficulty turns Bracket.of(3) into the bracket of the decks asked for.
		Bracket wanted =
				RenbefenConfig.DIFFICULTY.get().deck(
						Bracket.of(3));
		// The loop runs only when mages is on. For example, two humans give i = 2 and i = 3, so
		// two mage decks are picked. A single missing deck aborts the whole start.
		for (int i = players.size(); mages && i < POD_SEATS; i++) {
			Optional<NpcDeck> d = RenbefenData.pickDeck(format.id(), wanted, rng);
			if (d.isEmpty()) {
				tell(host, Component.translatable("renbefen.pod.no_mages",
					format.name()).withStyle(ChatFormatting.RED));
				return false;
			}
			mageDecks.add(d.get());
		}
		int seats = players.size() + mageDecks.size();

		ServerLevel level = DuelArena.level(host.level().getServer());
		// The arena is sized to the full table and themed from the host's dimension, with no deck
		// colors.
		DuelArena arena = DuelArena.allocate(level, seats,
				DuelArena.Theme.of(host.level().dimension().identifier(),
						Set.of(), new Random(host.getRandom().nextLong())));

		UUID[] seatPlayers = new UUID[seats];
		UUID[] deckboxIds = new UUID[seats];
		String[] names = new String[seats];
		String[] deckboxNames = new String[seats];
		@SuppressWarnings("unchecked") Map<String, ItemStack>[] cardStacks = new Map[seats];
		List<DuelEngine.Seat> engineSeats = new ArrayList<>(seats);
		List<TableSession.Seat> tableSeats = new ArrayList<>(seats);
		// Humans take the first seats in lobby order, so the host sits at seat 0, which is
		// PLAYER_SEAT.
		for (int i = 0; i < players.size(); i++) {
			ServerPlayer player = players.get(i);
			Deckboxes.Deck deck = decks.get(i);
			seatPlayers[i] = player.getUUID();
			names[i] = player.getName().getString();
			deckboxNames[i] = deck.name();
			// This can write the deckbox first if it has no id yet.
			deckboxIds[i] = ensureId(host.level().getServer(), deck);
			cardStacks[i] = stacksOf(deck);
			engineSeats.add(new DuelEngine.Seat(names[i], DuelEngine.SeatKind.HUMAN,
					deck.toDeckList(), java.util.Optional.empty()));
			tableSeats.add(new TableSession.Seat(names[i], TableSession.Role.HUMAN,
					deck.toDeckList(), java.util.Optional.empty()));
		}
		// Mage seats follow the humans; their seatPlayers and deckboxIds slots stay null.
		for (int m = 0; m < mageDecks.size(); m++) {
			int i = players.size() + m;
			NpcDeck d = mageDecks.get(m);
			// Names are only compared against the seats before this one, which is enough to keep
			// every seat name unique.
			names[i] = mageSeatName(d, rng, java.util.Arrays.asList(names).subList(0, i));
			deckboxNames[i] = "";
			cardStacks[i] = byName(build(everyCard(d.deck())));
			engineSeats.add(new DuelEngine.Seat(names[i], DuelEngine.SeatKind.AI,
					d.deck(), java.util.Optional.of(
							RenbefenConfig.DIFFICULTY.get().pilot(d.bracket().skill))));
			tableSeats.add(new TableSession.Seat(names[i], TableSession.Role.AI,
					d.deck(), java.util.Optional.empty()));
		}
		// The table must be a valid pod.
		if (!new TableSession(format, TableSession.Mode.COMMANDER_POD,
				tableSeats).valid()) {
			arena.release(level);
			tell(host, Component.translatable("renbefen.pod.invalid")
					.withStyle(ChatFormatting.RED));
			return false;
		}
		// A pod has no single mage, no NPC deck and no ante.
		ActiveDuel duel = new ActiveDuel(Kind.COMMANDER_POD, host.getUUID(),
				seatPlayers, null, null, null, format, arena, engine,
				deckboxIds, deckboxNames, false, names, cardStacks);

		// Seat the players, then close the lobby and begin.
		for (ServerPlayer player : players) {
			INVITES.remove(player.getUUID());
			enter(duel, player, level);
			tell(player, Component.translatable("renbefen.pod.begin",
					names.length, format.name()).withStyle(ChatFormatting.AQUA));
		}
		if (!duel.rulesEngine())
			for (int h = 0; h < players.size(); h++)
				MTGBridge.loadLibrary(level, arena.deckPos(h),
					DuelCopies.mark(decks.get(h).mainCards()));
		// The lobby is closed only after every player has entered, so LOBBY_OF entries exist until
		// ACTIVE covers those players.
		COMMANDER_LOBBIES.remove(lobby.host, lobby);
		for (UUID id : members)
			LOBBY_OF.remove(id, lobby.host);

		// An AI delay of zero is passed, unlike the configured delay used for NPC duels.
		begin(host.level().getServer(), level, duel,
			new DuelEngine.Setup(format, engineSeats,
				host.level().getRandom().nextLong(), 0L));
		return true;
	}

	/** A bot's seat name: who she is and how seriously she plays. */
	private static String mageSeatName(NpcDeck d, Random rng, List<String> taken) {
		// A trailing parenthesised part of the skin name and the spaces before it are removed; a
		// name in the form "Name (Note)" becomes "Name". No skin, or an empty result, gives
		// "Mage".
		String who = RenbefenData.pickSkin(d.colors(), rng)
				.map(s -> s.name().replaceAll("\\s*\\(.*\\)$", "").trim())
				.filter(n -> !n.isEmpty()).orElse("Mage");
		// The skill enum's name is kept with its first letter only, the rest lower-cased.
		String skill = d.bracket().skill.name().charAt(0)
				+ d.bracket().skill.name().substring(1).toLowerCase(Locale.ROOT);
		String name = who + " · " + skill;
		// A name already taken gets a number starting at 2, inserted before the separator and
		// raised until the name is free.
		for (int n = 2; taken.contains(name); n++)
			name = who + " " + n + " · " + skill;
		return name;
	}

	/**
	 * Starts an arena duel with a wandering mage on the current engine.
	 * Does nothing unless the player has a deckbox this format would accept.
	 */
	public static boolean challenge(ServerPlayer player, WanderingMage mage) {
		return challenge(player, mage, DuelEngines.current());
	}

	/** @param engine the engine that runs the duel. */
	public static boolean challenge(ServerPlayer player, WanderingMage mage, DuelEngine engine) {
		// A player who is in a game or seated at a lobby can't start a duel with a mage.
		if (ACTIVE.containsKey(player.getUUID()) || LOBBY_OF.containsKey(player.getUUID()))
			return false;
		// A boss only fights a player who is ready for it.
		if (!(mage.boss().isEmpty()
				|| BossBattles.ready(player, mage, mage.boss().get())))
			return false;
		// Runs before the deck and format are read, because it can change the mage's format to Old
		// School.
		oldSchoolInRabiah(player, mage);
		Optional<NpcDeck> npcDeck = mage.deck();
		Optional<GameFormat> format = RenbefenData.formats().get(mage.format());
		if (npcDeck.isEmpty() || format.isEmpty()) {
			tell(player, Component.translatable("renbefen.duel.mage_has_no_deck")
					.withStyle(ChatFormatting.GRAY));
			return false;
		}
		// Retried after a deck choice, if the mage is still close by.
		Optional<Deckboxes.Deck> deck = legalDeck(player, format.get(), mage.getName(),
				() -> {
					if (mage.isAlive() && mage.level() == player.level()
							&& mage.distanceTo(player) < 48)
						challenge(player, mage, engine);
				});
		if (deck.isEmpty()) return false;
		if (!engineReady(player, engine)) return false;
		// A mage only plays one-on-one.
		TableSession session = new TableSession(format.get(), TableSession.Mode.DUEL,
				List.of(new TableSession.Seat(player.getName().getString(), TableSession.Role.HUMAN,
								deck.get().toDeckList(), java.util.Optional.empty()),
						new TableSession.Seat(mage.getName().getString(), TableSession.Role.AI,
								npcDeck.get().deck(), java.util.Optional.empty())));
		if (!session.validNpcDuel()) {
			tell(player, Component.translatable("renbefen.duel.npc_1v1_only")
					.withStyle(ChatFormatting.RED));
			return false;
		}
		return startNpc(player, mage, npcDeck.get(), format.get(), engine, deck.get());
	}

	/**
	 * In Rabiah, an ordinary mage switches to Old School when the player
	 * carries a legal Old School deck; otherwise the player is told once
	 * that they have none.
	 */
	static void oldSchoolInRabiah(ServerPlayer player, WanderingMage mage) {
		// Bosses, mages already playing Old School, tournament challengers and mages outside
		// Rabiah are never reassigned.
		if (!PlaneGuard.RABIAH.equals(mage.level().dimension())
				|| mage.boss().isPresent()
				|| "oldschool".equals(mage.format())
				// Tournament challengers keep their own format.
				|| mage.getPersistentData()
						.contains("renbefen_tournament_for"))
			return;
		Optional<GameFormat> oldSchool =
				RenbefenData.formats().get("oldschool");
		if (oldSchool.isEmpty()) return;
		// Only a deckbox that is actually legal for Old School triggers the switch.
		if (Deckboxes.pickFor(player, oldSchool.get())
				.legal().isPresent()) {
			// Mages from a tale keep their name through the reassignment.
			boolean tale = mage.entityTags().stream()
					.anyMatch(t -> t.startsWith("renbefen_"))
					|| mage.getPersistentData()
							.contains("renbefen_stolen");
			Component name = mage.getCustomName();
			// Reassignment can replace the custom name, so a tale mage's name is read before and
			// written back after, only when the assign succeeds.
			if (mage.assign(mage.bracket(), "oldschool",
					new Random(player.getRandom().nextLong()))) {
				if (tale && name != null) mage.setCustomName(name);
				if (PlayerPrefs.of(player).planeHints())
					tell(player, Component.translatable(
							"renbefen.rabiah.old_school",
							mage.getName())
							.withStyle(ChatFormatting.GOLD));
			}
		} else if (PlayerPrefs.of(player).planeHints()
				&& FirstTimes.first(player, "renbefen_old_school_told"))
			tell(player, Component.translatable(
					"renbefen.rabiah.no_old_school")
					.withStyle(ChatFormatting.GRAY));
	}

	/** Sets up and begins a duel against a mage with an already chosen deck. */
	static boolean startNpc(ServerPlayer player, WanderingMage mage,
			NpcDeck npcDeck, GameFormat format, DuelEngine engine,
			Deckboxes.Deck deck) {

		MinecraftServer server = player.level().getServer();
		ServerLevel level = DuelArena.level(server);
		// A two-seat arena themed from the player's dimension and the NPC deck's colors.
		DuelArena arena = DuelArena.allocate(level, 2,
				DuelArena.Theme.of(player.level().dimension().identifier(),
						npcDeck.colors(), new Random(player.getRandom().nextLong())));

		String[] names = { player.getName().getString(), mage.getName().getString() };
		@SuppressWarnings("unchecked") Map<String, ItemStack>[] stacks = new Map[] {
				stacksOf(deck), byName(build(everyCard(npcDeck.deck()))) };
		// Seat 1 has no player and no deckbox. Ante is always on against a mage, and Ante.settle
		// runs in finish unless the game was a draw.
		ActiveDuel duel = new ActiveDuel(Kind.NPC, player.getUUID(),
				new UUID[] { player.getUUID(), null }, mage.getUUID(), snapshot(mage),
				npcDeck, format, arena, engine, new UUID[] { ensureId(server, deck), null },
				new String[] { deck.name(), "" }, true, names, stacks);
		// The player is moved and saved before the mage, so their return spot is their original
		// position.
		enter(duel, player, level);
		// The tabletop engine plays from physical libraries.
		if (!duel.rulesEngine()) {
			MTGBridge.loadLibrary(level, arena.deckPos(0),
				DuelCopies.mark(deck.mainCards()));
			MTGBridge.loadLibrary(level, arena.deckPos(1),
				DuelCopies.mark(build(npcDeck.deck().main())));
		}

		// The mage takes its seat and stands still for the game.
		Entity movedMage = teleport(mage, level, arena.standPos(NPC_SEAT),
				arena.facing(NPC_SEAT));
		duel.movedMage = movedMage;
		if (movedMage instanceof WanderingMage m) m.setNoAi(true);

		tell(player, Component.translatable("renbefen.duel.begin", mage.getName(),
				format.name(), npcDeck.bracket().level, npcDeck.bracket().label,
				npcDeck.name()).withStyle(ChatFormatting.AQUA));
		// A boss greets the player with its taunt.
		mage.boss().map(b -> BossProgress.facing(player, b))
				.filter(b -> !b.taunt().isBlank()).ifPresent(b ->
						tell(player, Component.literal(
								"<" + b.name() + "> " + b.taunt())
								.withStyle(ChatFormatting.DARK_PURPLE,
										ChatFormatting.ITALIC)));
		tell(player, Component.translatable("renbefen.duel.your_deck",
				deck.name()).withStyle(ChatFormatting.GRAY));

		// Seat order matches names: the human at PLAYER_SEAT, the mage at NPC_SEAT, with the AI
		// pilot chosen by difficulty from the deck's skill.
		DuelEngine.Setup setup = new DuelEngine.Setup(format,
				List.of(new DuelEngine.Seat(names[0], DuelEngine.SeatKind.HUMAN,
								deck.toDeckList(), java.util.Optional.empty()),
						new DuelEngine.Seat(names[1], DuelEngine.SeatKind.AI,
								npcDeck.deck(), java.util.Optional.of(
										RenbefenConfig.DIFFICULTY.get().pilot(npcDeck.bracket().skill)))),
				server.overworld().getRandom().nextLong(), RenbefenConfig.AI_DELAY_MS.get());

		begin(server, level, duel, setup);
		return true;
	}

	/**
	 * Challenges another player. The invitation expires after two minutes.
	 */
	public static boolean invite(ServerPlayer challenger, ServerPlayer target,
			GameFormat format, boolean ante) {
		// A player can't challenge themselves.
		if (challenger == target) return false;
		if (ACTIVE.containsKey(challenger.getUUID()) || ACTIVE.containsKey(target.getUUID())
				|| LOBBY_OF.containsKey(challenger.getUUID()) || LOBBY_OF.containsKey(target.getUUID())) {
			tell(challenger, Component.translatable("renbefen.pvp.busy")
					.withStyle(ChatFormatting.RED));
			return false;
		}
		// The challenger's deck has to be legal before the invitation goes out.
		if (legalDeck(challenger, format, target.getName(),
				() -> invite(challenger, target, format, ante)).isEmpty())
			return false;

		// 120000 ms is two minutes from now. Putting the invite replaces any invitation the target
		// already had.
		INVITES.put(target.getUUID(), new Invite(challenger.getUUID(),
				format.id(), ante,
				System.currentTimeMillis() + 120000L));
		tell(challenger, Component.translatable("renbefen.pvp.sent", target.getName(),
				format.name()).withStyle(ChatFormatting.AQUA));
		// The challenger's name goes into the accept command, so the click reaches this
		// challenger's invitation.
		String who = challenger.getName().getString();
		tell(target, Component.translatable(ante
						? "renbefen.pvp.invited_ante" : "renbefen.pvp.invited",
						challenger.getName(), format.name())
				.withStyle(ChatFormatting.GOLD)
				.append(Component.literal("  "))
				.append(Component.translatable("renbefen.pvp.accept")
						.withStyle(Style.EMPTY.withColor(ChatFormatting.GREEN)
								.withUnderlined(true).withClickEvent(
										new ClickEvent.RunCommand("/renbefen duel accept " + who))))
				.append(Component.literal("  "))
				.append(Component.translatable("renbefen.pvp.decline")
						.withStyle(Style.EMPTY.withColor(ChatFormatting.RED)
								.withUnderlined(true).withClickEvent(
										new ClickEvent.RunCommand("/renbefen duel decline")))));
		return true;
	}

	/** Declines an invitation; the challenger hears about it. */
	public static boolean decline(ServerPlayer target) {
		// Removing the invite is what declines it; with nothing pending, false is returned and no
		// one is told.
		Invite inv = INVITES.remove(target.getUUID());
		if (inv == null) return false;
		ServerPlayer challenger = target.level().getServer().getPlayerList()
				.getPlayer(inv.challenger());
		if (challenger != null)
			tell(challenger, Component.translatable("renbefen.pvp.declined",
					target.getName()).withStyle(ChatFormatting.GRAY));
		return true;
	}

	/** Accepts an invitation and goes to the arena, if both players are still free. */
	public static boolean accept(ServerPlayer target, DuelEngine engine) {
		// The invite is taken out first, so every failure below consumes it unless it is put back.
		Invite inv = INVITES.remove(target.getUUID());
		MinecraftServer server = target.level().getServer();
		if (inv == null || inv.expiresAt() < System.currentTimeMillis()) {
			tell(target, Component.translatable("renbefen.pvp.no_invite")
					.withStyle(ChatFormatting.RED));
			return false;
		}
		ServerPlayer challenger = server.getPlayerList().getPlayer(inv.challenger());
		GameFormat format = RenbefenData.formats().get(inv.format()).orElse(null);
		// Both players must still be online and free, and the format must still exist.
		if (challenger == null || format == null || ACTIVE.containsKey(challenger.getUUID())
				|| ACTIVE.containsKey(target.getUUID())
				|| LOBBY_OF.containsKey(challenger.getUUID()) || LOBBY_OF.containsKey(target.getUUID())) {
			tell(target, Component.translatable("renbefen.pvp.gone").withStyle(ChatFormatting.RED));
			return false;
		}

		// Both decks have to pass.
		Optional<Deckboxes.Deck> a = legalDeck(challenger, format, target.getName());
		if (a.isEmpty()) return false;
		Optional<Deckboxes.Deck> b = legalDeck(target, format,
				challenger.getName(), () -> accept(target, engine));
		if (b.isEmpty()) {
			// While the target is choosing a deck, the invitation stays pending.
			if (DeckChoice.asking(target)) INVITES.put(target.getUUID(), inv);
			return false;
		}
		if (!engineReady(target, engine)) return false;

		ServerLevel level = DuelArena.level(server);
		DuelArena arena = DuelArena.allocate(level, 2,
				DuelArena.Theme.of(challenger.level().dimension().identifier(),
						Set.of(), new Random(challenger.getRandom().nextLong())));
		String[] names = { challenger.getName().getString(), target.getName().getString() };
		@SuppressWarnings("unchecked") Map<String, ItemStack>[] stacks = new Map[] {
				stacksOf(a.get()), stacksOf(b.get()) };

		// The challenger is the duel's player at seat 0 and the target takes seat 1.
		ActiveDuel duel = new ActiveDuel(Kind.PVP, challenger.getUUID(),
				new UUID[] { challenger.getUUID(), target.getUUID() }, null, null, null,
				format, arena, engine, new UUID[] { ensureId(server, a.get()), ensureId(server, b.get()) },
				new String[] { a.get().name(), b.get().name() }, inv.ante(),
				names, stacks);
		// The challenger enters first, so the challenger's return spot comes first in returns.
		enter(duel, challenger, level);
		enter(duel, target, level);
		if (!duel.rulesEngine()) {
			MTGBridge.loadLibrary(level, arena.deckPos(0),
				DuelCopies.mark(a.get().mainCards()));
			MTGBridge.loadLibrary(level, arena.deckPos(1),
				DuelCopies.mark(b.get().mainCards()));
		}

		for (ServerPlayer p : List.of(challenger, target))
			tell(p, Component.translatable(inv.ante()
							? "renbefen.pvp.begin_ante" : "renbefen.pvp.begin",
					names[PLAYER_SEAT], names[NPC_SEAT], format.name())
					.withStyle(ChatFormatting.AQUA));

		DuelEngine.Setup setup = new DuelEngine.Setup(format,
				List.of(new DuelEngine.Seat(names[PLAYER_SEAT], DuelEngine.SeatKind.HUMAN,
								a.get().toDeckList(), java.util.Optional.empty()),
						new DuelEngine.Seat(names[NPC_SEAT], DuelEngine.SeatKind.HUMAN,
								b.get().toDeckList(), java.util.Optional.empty())),
				server.overworld().getRandom().nextLong(), 0L);

		begin(server, level, duel, setup);
		return true;
	}

	/** Watch two AI mages play it out on the board. */
	public static boolean watch(ServerPlayer viewer, GameFormat format,
			NpcDeck deckA, NpcDeck deckB, long aiDelayMs) {
		return watch(viewer, format, List.of(deckA, deckB), aiDelayMs);
	}

	/** Watch a table of AI mages; needs a rules engine. */
	public static boolean watch(ServerPlayer viewer, GameFormat format,
			List<NpcDeck> decks, long aiDelayMs) {
		// Only one game per viewer.
		if (ACTIVE.containsKey(viewer.getUUID())) return false;
		DuelEngine engine = DuelEngines.current();
		// A watched game needs an available rules engine; the tabletop engine can't play without
		// humans.
		if (!engine.availability().ok()
				|| engine instanceof TabletopEngine) {
			tell(viewer, Component.translatable("renbefen.duel.watch_needs_engine",
					engine.availability().ok()
							? "the tabletop engine can't play by itself"
							: engine.availability().reason())
					.withStyle(ChatFormatting.RED));
			return false;
		}
		TableSession table = new TableSession(format,
				TableSession.Mode.WATCH, decks.stream()
						.map(d -> new TableSession.Seat(d.name(),
								TableSession.Role.AI, d.deck(),
								java.util.Optional.empty())).toList());
		if (!table.valid()) {
			tell(viewer, Component.translatable("renbefen.duel.watch_invalid_pod")
					.withStyle(ChatFormatting.RED));
			return false;
		}

		MinecraftServer server = viewer.level().getServer();
		ServerLevel level = DuelArena.level(server);
		// A watched arena is allocated with no theme.
		DuelArena arena = DuelArena.allocate(level, decks.size());
		String[] names = decks.stream().map(NpcDeck::name).toArray(String[]::new);
		// Left null-filled: every seat is AI and has no deckbox.
		UUID[] seatPlayers = new UUID[decks.size()];
		UUID[] deckboxIds = new UUID[decks.size()];
		String[] deckboxNames = new String[decks.size()];
		@SuppressWarnings("unchecked") Map<String, ItemStack>[] stacks = new Map[decks.size()];
		for (int i = 0; i < decks.size(); i++) {
			deckboxNames[i] = "";
			stacks[i] = byName(build(everyCard(decks.get(i).deck())));
		}

		// The viewer is the duel's player but takes no seat, and the last deck becomes npcDeck.
		ActiveDuel duel = new ActiveDuel(Kind.WATCH, viewer.getUUID(), seatPlayers, null,
				null, decks.getLast(), format, arena, engine, deckboxIds,
				deckboxNames, false, names, stacks);
		enter(duel, viewer, level);
		tell(viewer, Component.translatable("renbefen.duel.watch_pod_begin",
				decks.size(), format.name()).withStyle(ChatFormatting.AQUA));

		List<DuelEngine.Seat> seats = decks.stream()
				.map(d -> new DuelEngine.Seat(d.name(), DuelEngine.SeatKind.AI,
						d.deck(), java.util.Optional.of(d.bracket().skill))).toList();
		DuelEngine.Setup setup = new DuelEngine.Setup(format, seats,
				server.overworld().getRandom().nextLong(), aiDelayMs);
		begin(server, level, duel, setup);
		return true;
	}

	private static Optional<Deckboxes.Deck> legalDeck(ServerPlayer player, GameFormat format,
			Component opponent) {
		return legalDeck(player, format, opponent, null);
	}

	/**
	 * The player's legal deck for this format, chosen through
	 * {@link DeckChoice}; with none, tells the player why.
	 */
	private static Optional<Deckboxes.Deck> legalDeck(ServerPlayer player, GameFormat format,
			Component opponent, @Nullable Runnable retry) {
		// The deck choice is left to DeckChoice.resolve, which gets the retry and may return empty
		// while it waits for the player.
		Deckboxes.Pick pick = Deckboxes.pickFor(player, format);
		if (pick.legal().isPresent())
			return DeckChoice.resolve(player, format, opponent, pick.legal().get(), retry);
		// Carrying no deckbox at all gets its own message, with no list of problems.
		if (pick.carried() == 0) {
			tell(player, Component.translatable("renbefen.duel.no_deckbox",
					opponent, format.name()).withStyle(ChatFormatting.GOLD));
			return Optional.empty();
		}
		// Boxes exist but none is legal: report the closest one's problems.
		@SuppressWarnings("OptionalGetWithoutIsPresent") // pick.legal() empty + carried>0 => closest present
		DeckValidator.Result v = pick.closestResult().orElseThrow();
		tell(player, Component.translatable("renbefen.duel.illegal_deck",
				opponent, format.name(),
				pick.closest().map(Deckboxes.Deck::name).orElse("?"),
				pick.carried()).withStyle(ChatFormatting.GOLD));
		// At most six problems are listed. For example, nine problems show six lines and then "…
		// and 3 more" with the validate command.
		v.problems().stream().limit(6)
				.forEach(pr -> tell(player,
						Component.literal(" • " + pr).withStyle(ChatFormatting.RED)));
		if (v.problems().size() > 6)
			tell(player, Component.literal(" … and "
					+ (v.problems().size() - 6)
					+ " more (/renbefen deck validate "
					+ format.id() + ")"));
		tell(player, Component.translatable("renbefen.duel.fix_deck_hint")
				.withStyle(ChatFormatting.GRAY));
		return Optional.empty();
	}

	/** Whether the engine can run; if not, tells the player why. */
	private static boolean engineReady(ServerPlayer player, DuelEngine engine) {
		DuelEngine.Availability a = engine.availability();
		if (a.ok()) return true;
		tell(player, Component.translatable("renbefen.duel.engine_missing",
				engine.id(), a.reason()).withStyle(ChatFormatting.RED));
		return false;
	}

	/** The deckbox's id, writing the deckbox first if it has none yet. */
	private static UUID ensureId(MinecraftServer server, Deckboxes.Deck deck) {
		// A deckbox with no record id is written first so that deckboxId can find one.
		if (deck.record().id() == null)
			MTGBridge.writeDeckbox(server, deck.item(), deck.name(), deck.record().slots());
		return MTGBridge.deckboxId(deck.item()).orElseThrow();
	}

	private static void enter(ActiveDuel duel, ServerPlayer p, ServerLevel level) {
		// The snapshot is taken before the teleport, so it records where the player stood outside
		// the arena.
		Snapshot back = snapshot(p);
		duel.returns.put(p.getUUID(), back);
		ACTIVE.put(p.getUUID(), duel);
		// Saved on the player so a relog still sends them back.
		p.setData(ModRegistries.DUEL_RETURN, Optional.of(back));
		teleport(p, level, duel.standPos(p.getUUID()), duel.facing(p.getUUID()));
	}

	private static void begin(MinecraftServer server, ServerLevel level,
			ActiveDuel duel, DuelEngine.Setup setup) {
		// Stops at the shorter of the two lists, so mismatched sizes leave the extra slots null
		// instead of throwing.
		for (int p = 0; p < duel.seatDecks.length && p < setup.seats().size(); p++)
			duel.seatDecks[p] = setup.seats().get(p).deck();
		// Only a rules engine gets a rendered table and HUDs.
		if (duel.rulesEngine()) {
			// The renderer draws cards through stackFor and shares the duel's card numbering.
			duel.renderer = new TableRenderer(level, duel.arena, duel::stackFor, duel.numbers);
			for (UUID id : duel.returns.keySet()) {
				// Each HUD starts at the format's starting life; a viewer's HUD gets seat -1.
				DuelHud hud = new DuelHud(duel.seatNames,
						setup.format().startingLife(), duel.seatOf(id));
				ServerPlayer p = server.getPlayerList().getPlayer(id);
				if (p != null) hud.show(p);
				duel.huds.put(id, hud);
			}
		}
		// Playmats are laid before any card lands.
		Playmats.lay(level, duel);
		// The Listener is wrapped in a ReplayRecorder. session is set only after start returns,
		// and the tick and commands skip a game until then.
		duel.session = duel.engine.start(setup, new ReplayRecorder(
				new Listener(server, duel), server, duel, ReplayVault.Facts.of(duel, server)));
	}

	@SubscribeEvent
	static void onHeal(LivingHealEvent event) {
		// No healing during a duel.
		if (event.getEntity() instanceof ServerPlayer p && ACTIVE.containsKey(p.getUUID()))
			event.setCanceled(true);
	}

	@SubscribeEvent
	static void onServerTick(ServerTickEvent.Post event) {
		// Held food for players who are no longer in a game is dropped, so their next game starts
		// from fresh values.
		HELD_FOOD.keySet().removeIf(id -> !ACTIVE.containsKey(id));
		// The HashSet removes duplicates because a game with several humans appears once per human
		// in ACTIVE.
		for (ActiveDuel duel : new HashSet<>(ACTIVE.values())) {
			if (duel.session != null) duel.session.tick();
			if (duel.renderer != null) duel.renderer.tick();
			for (UUID id : duel.returns.keySet())
				keepInArena(event.getServer(), duel, id);
		}
		// Expired invitations are removed here, even if nobody answers them.
		INVITES.values().removeIf(i -> i.expiresAt() < System.currentTimeMillis());
	}

	/**
	 * Keyed by player: food level and saturation as they were on the first tick the player was
	 * held.
	 */
	private static final Map<UUID, float[]> HELD_FOOD = new ConcurrentHashMap<>();

	/**
	 * Holds a player's food level steady during the game and pulls them back
	 * into the arena if they leave it.
	 */
	static void keepInArena(MinecraftServer server, ActiveDuel duel, UUID id) {
		ServerPlayer p = server.getPlayerList().getPlayer(id);
		// Offline players and players in spectator mode are neither held nor pulled back.
		if (p == null || p.isSpectator()) return;
		// The first call captures the current values; later ticks keep writing them back. The food
		// level is stored as a float and cast back to int.
		float[] held = HELD_FOOD.computeIfAbsent(id, k ->
				new float[] { p.getFoodData().getFoodLevel(),
						p.getFoodData().getSaturationLevel() });
		p.getFoodData().setFoodLevel((int) held[0]);
		p.getFoodData().setSaturation(held[1]);

		ServerLevel arenaLevel = DuelArena.level(server);
		// The player stays put only when both in the arena level and inside this game's arena
		// bounds.
		if (p.level() == arenaLevel && duel.arena.contains(p.position())) return;
		teleport(p, arenaLevel, duel.standPos(id), duel.facing(id));
		p.resetFallDistance();
		p.sendOverlayMessage(Component.translatable(duel.watching()
						? "renbefen.duel.stop_watching_hint"
						: "renbefen.duel.stay_in_arena")
				.withStyle(ChatFormatting.YELLOW));
	}

	/**
	 * Concedes for a seated player; a spectator stops the game instead.
	 */
	public static boolean concede(ServerPlayer player) {
		ActiveDuel d = ACTIVE.get(player.getUUID());
		if (d == null || d.session == null) return false;
		int seat = d.seatOf(player.getUUID());
		// A player without a seat stops the whole game, which is how a viewer ends a watched game.
		if (seat < 0) d.session.stop(); else d.session.concede(seat);
		return true;
	}

	/**
	 * Ends the game by declaring a winner: seat {@code 0} is this player,
	 * any other value the opponent. Not available while watching.
	 */
	public static boolean declareWinner(ServerPlayer player, int seat) {
		ActiveDuel d = ACTIVE.get(player.getUUID());
		if (d == null || d.watching() || d.session == null) return false;
		// A spectator counts as seat 0. For two seats, a player at seat 1 who declares seat 0 gets
		// real = 1; any other declaration gives real = 0.
		int mySeat = Math.max(0, d.seatOf(player.getUUID()));
		int real = seat == PLAYER_SEAT ? mySeat : (mySeat + 1) % d.seatCount();
		return d.session.declareWinner(real);
	}

	/** Forwards engine events to the server thread: log, chat, HUDs and the table. */
	private record Listener(MinecraftServer server, ActiveDuel duel) implements DuelEngine.Listener {
		/**
		 * Plain strings are wrapped as a note and go to chat through log(DuelLog).
		 */
		@Override public void log(String line) { log(DuelLog.note(line)); }

		/** A line kept in the match log without being shown in chat. */
		@Override public void recorded(DuelLog line) {
			// Appended on the server thread, as with every other write to duel.log.
			server.execute(() -> duel.log.add(DuelChat.plain(line, duel.numbers)));
		}

		@Override public void log(DuelLog line) {
			server.execute(() -> {
				duel.log.add(DuelChat.plain(line, duel.numbers));
				// Each player reads the line from their own seat.
				for (UUID id : duel.returns.keySet()) {
					ServerPlayer p = server.getPlayerList().getPlayer(id);
					if (p != null) DuelManager.tell(p, DuelChat.line(line,
							duel.seatOf(id), duel.numbers));
				}
			});
		}

		@Override public void life(int player, int life) {
			server.execute(() -> {
				// Out-of-range seats are ignored. The life is written to the arena's life block,
				// every HUD and the renderer.
				if (player < 0 || player >= duel.seatNames.length) return;
				MTGBridge.setLife(DuelArena.level(server), duel.arena.lifePos(player),
						life, duel.seatNames[player]);
				duel.huds.values().forEach(h -> h.life(player, life));
				if (duel.renderer != null) duel.renderer.life(player, life);
			});
		}

		@Override public void moved(DuelEngine.CardRef card, int player, DuelEngine.Zone from,
				DuelEngine.Zone to, boolean tapped, boolean land, boolean creature) {
			// The count is recorded at once on the calling thread; only the renderer update waits
			// for the server thread.
			if (to == DuelEngine.Zone.BATTLEFIELD) duel.recordBattlefieldEntry(player);
			server.execute(() -> {
				if (duel.renderer != null)
					duel.renderer.moved(card, player, from, to, tapped, land, creature);
			});
		}

		@Override public void tapped(int id, boolean tapped) {
			server.execute(() -> {
				if (duel.renderer != null) duel.renderer.tapped(id, tapped);
			});
		}

		@Override public void attached(int id, int onto, int owner) {
			server.execute(() -> {
				if (duel.renderer != null) duel.renderer.attached(id, onto, owner);
			});
		}

		@Override public void board(List<DuelEngine.Permanent> battlefield) {
			// Lists from the engine are copied before the hop, so later changes by the engine
			// can't reach the renderer.
			List<DuelEngine.Permanent> copy = List.copyOf(battlefield);
			server.execute(() -> {
				if (duel.renderer != null) duel.renderer.board(copy);
			});
		}

		@Override public void stats(int id, DuelEngine.Stats stats) {
			server.execute(() -> {
				if (duel.renderer != null) duel.renderer.stats(id, stats);
			});
		}

		@Override public void command(int player, List<DuelEngine.CardRef> commanders) {
			List<DuelEngine.CardRef> copy = List.copyOf(commanders);
			server.execute(() -> {
				if (duel.renderer != null) duel.renderer.command(player, copy);
			});
		}

		@Override public void combat(List<Integer> attackers, Map<Integer, List<Integer>> blocks) {
			List<Integer> a = List.copyOf(attackers);
			Map<Integer, List<Integer>> b = Map.copyOf(blocks);
			server.execute(() -> {
				if (duel.renderer != null) duel.renderer.combat(a, b);
			});
		}

		@Override public void combatEnded() {
			server.execute(() -> {
				if (duel.renderer != null) duel.renderer.combatEnded();
			});
		}

		@Override public void played(int player, DuelEngine.CardRef card, String kind, String rules) {
			// Flashes the played card to the other seated players with a duel screen.
			server.execute(() -> {
				// A seat index outside the table shows as "Someone".
				String who = player >= 0 && player < duel.seatNames.length
						? duel.seatNames[player] : "Someone";
				for (int p = 0; p < duel.seatPlayers.length; p++) {
					// The seat that played the card and AI seats are skipped; only players whose
					// client has the duel screen get the flash.
					if (p == player || duel.seatPlayers[p] == null) continue;
					ServerPlayer viewer = server.getPlayerList()
							.getPlayer(duel.seatPlayers[p]);
					if (viewer == null || !RenbefenNetwork.hasDuelScreen(viewer)) continue;
					ItemStack art;
					// A card that fails to build is shown without art instead of failing the
					// flash.
					try {
						art = duel.stackFor(card);
					} catch (RuntimeException e) {
						art = ItemStack.EMPTY;
					}
					PacketDistributor.sendToPlayer(viewer, new DuelPayloads.Flash(
							new DuelPayloads.CardShown(card.id(), card.name(),
									art == null ? ItemStack.EMPTY : art.copyWithCount(1),
									card.text()),
							DuelHud.shortName(who) + " " + kind + " " + card.name()));
				}
			});
		}

		@Override public void tell(int player, String line) {
			server.execute(() -> {
				// AI seats and out-of-range seats have no player, so the line is dropped.
				UUID id = player >= 0 && player < duel.seatPlayers.length
						? duel.seatPlayers[player] : null;
				ServerPlayer p = id == null ? null : server.getPlayerList().getPlayer(id);
				if (p != null)
					DuelManager.tell(p, Component.literal(line).withStyle(ChatFormatting.AQUA));
			});
		}

		@Override public void turn(int number, int activePlayer) {
			server.execute(() -> duel.huds.values().forEach(h -> h.turn(number, activePlayer)));
		}

		@Override public void phase(int activePlayer, String phase) {
			server.execute(() -> duel.huds.values().forEach(h -> h.phase(activePlayer, phase)));
		}

		@Override public CompletableFuture<Prompt.Answer> ask(int player, Prompt prompt) {
			// Only the seat's own player is asked.
			UUID id = player >= 0 && player < duel.seatPlayers.length
					? duel.seatPlayers[player] : null;
			// The future is completed at once for AI seats, so the engine never waits on them.
			if (id == null) return CompletableFuture.completedFuture(
					Prompt.defaultAnswer(prompt)); // an AI seat never minds
			return PromptService.ask(server, id,
					duel.numbers.numbered(prompt), duel::stackFor);
		}

		@Override public void finished(DuelEngine.Result result) {
			// finish runs on the server thread; its own guard makes a second finish harmless.
			server.execute(() -> DuelManager.finish(server, duel, result));
		}
	}

	/**
	 * Settles one game. Each participant is removed from ACTIVE, prompts are cancelled, the table
	 * and HUDs are closed, cues are played, rewards are settled by Kind, the arena is cleared and
	 * released, and everyone is sent back.
	 */
	static void finish(MinecraftServer server, ActiveDuel duel, DuelEngine.Result result) {
		boolean wasActive = false;
		// The two-argument remove only removes players still mapped to this duel. If none was, the
		// game was already settled and this call does nothing.
		for (UUID id : duel.returns.keySet()) wasActive |= ACTIVE.remove(id, duel);
		if (!wasActive) return; // already settled
		// Open prompts are cancelled.
		duel.returns.keySet().forEach(PromptService::cancel);

		ServerLevel level = DuelArena.level(server);
		if (duel.renderer != null) duel.renderer.clear();
		duel.huds.values().forEach(DuelHud::close);
		Random rng = new Random(server.overworld().getRandom().nextLong());

		// A winner of -1 means a draw, or a game with no result.
		int winner = result.winnerSeat();
		// Unless it was a draw, the winning seat hears a fanfare and the
		// others a beacon powering down.
		for (int p = 0; p < duel.seatPlayers.length; p++) {
			ServerPlayer fan = duel.seatPlayers[p] == null ? null
					: server.getPlayerList().getPlayer(duel.seatPlayers[p]);
			// On a draw nobody hears a cue, and AI seats are skipped.
			if (fan == null || winner == -1) continue;
			SoundEvent cue = p == winner
					? SoundEvents.UI_TOAST_CHALLENGE_COMPLETE
					: SoundEvents.BEACON_DEACTIVATE;
			// The winner hears the toast at pitch 1.0; everyone else hears the beacon at 0.8.
			fan.connection.send(new ClientboundSoundPacket(Holder.direct(cue), SoundSource.PLAYERS,
					fan.getX(), fan.getY(), fan.getZ(), 0.9f, p == winner ? 1.0f : 0.8f, rng.nextLong()));
		}

		switch (duel.kind) {
			case NPC -> {
				ServerPlayer player = server.getPlayerList().getPlayer(duel.player);
				if (player != null) {
					// Leftover duel copies are purged from the player's inventory before any ante
					// settles.
					DuelCopies.purge(player);
					if (winner == -1)
						tell(player, Component.translatable("renbefen.duel.no_contest",
								result.reason()).withStyle(ChatFormatting.YELLOW));
					else Ante.settle(player, duel, winner == PLAYER_SEAT, rng);
				}
				Entity mage = duel.mageIn(level);
				if (player != null && winner == PLAYER_SEAT && mage instanceof WanderingMage beaten) {
					// The win's hooks read the plane and level the player dueled from: back there first.
					returnPlayer(player, duel.returns.get(player.getUUID()));
					// Both flags are computed before BossBattles.won is called below.
					boolean posted = beaten.boss().filter(b -> b.posted()).isPresent();
					boolean firstWin = beaten.boss().filter(b -> !BossProgress.beaten(player, b)).isPresent();
					// A lair's chest: a vault gives a key, a posted boss a
					// hoard, anything else is filled and opened.
					beaten.lairChest().ifPresent(chest -> {
						// The chest is looked up in the mage's original dimension; if that level
						// is not loaded, no chest reward is given.
						ServerLevel lairLevel = server.getLevel(duel.mageReturn.dimension());
						if (lairLevel == null) return;
						int bracket = duel.npcDeck.bracket().level;
						BlockEntity lairEntity = lairLevel.getBlockEntity(chest);
						if (lairEntity instanceof VaultBlockEntity vault) {
							if (firstWin) LairRewards.giveKey(player, vault,
									beaten.getDisplayName());
						} else if (posted) {
							if (firstWin) LairRewards.giveHoard(player, bracket, rng);
						} else {
							LairRewards.fillHoard(lairLevel, chest, bracket, rng);
							tell(player, Component.translatable("renbefen.lair.hoard_open")
									.withStyle(ChatFormatting.GOLD));
						}
					});
					beaten.boss().filter(b -> BossBattles.won(server,
									player, beaten, b))
							.ifPresent(b -> LairRewards.bossSpoils(player, b, duel.npcDeck, rng));
					beaten.rift().ifPresent(rift -> Rifts.heraldDefeated(server,
							rift, beaten.getUUID(), player));
					Dragonstorms.onWin(player, beaten);
					Thieves.onWin(player, beaten);
					Caravans.onWin(player, beaten);
					TribeStandings.onWin(player, beaten);
					// Missions see the color identity of the deck that won.
					Set<String> deckColors = new HashSet<>();
					DeckList played = duel.playerDeck();
					if (played != null) {
						for (DeckList.Entry entry : played.commanders())
							deckColors.addAll(entry.card().colorIdentity());
						for (DeckList.Entry entry : played.main())
							deckColors.addAll(entry.card().colorIdentity());
					}
					MissionTrackers.duelWon(player, beaten, deckColors);
				}
				if (player != null && winner != PLAYER_SEAT && mage instanceof WanderingMage lost)
					lost.boss().ifPresent(b -> BossBattles.lost(player, lost, b));
				// A draw doesn't count as a loss here.
				if (player != null && winner != PLAYER_SEAT && winner != -1)
					Compleations.duelLost(player, duel.returns.get(player.getUUID()));
				if (player != null && mage instanceof WanderingMage tm)
					Tournaments.onResult(player, tm,
							winner == PLAYER_SEAT, winner == -1);
				// A mage whose pre-duel spot was never recorded is left where it is.
				if (mage != null && duel.mageReturn != null) {
					// A beaten mage leaves unless it is a boss that stays;
					// everyone else goes home.
					if (winner == PLAYER_SEAT && !(mage instanceof WanderingMage beaten
							&& BossBattles.stays(player, beaten))) {
						mage.discard();
					} else {
						// A mage that won, drew, or is a boss that stays is sent home with AI back
						// on. A beaten mage is otherwise discarded.
						ServerLevel home = server.getLevel(duel.mageReturn.dimension());
						if (home != null) {
							Entity back = teleport(mage, home,
									duel.mageReturn.pos(), duel.mageReturn.yRot());
							if (back instanceof WanderingMage m) {
								m.setNoAi(false);
								m.restFor(1200); // rests for a minute
							}
						}
					}
				}
			}
			case PVP -> {
				for (UUID id : duel.returns.keySet()) {
					ServerPlayer p = server.getPlayerList().getPlayer(id);
					if (p != null) DuelCopies.purge(p);
				}
				// Ante.settlePvp gets the winner seat, -1 included.
				Ante.settlePvp(server, duel, winner, rng);
			}
			case COMMANDER_POD -> {
				for (int p = 0; p < duel.seatPlayers.length; p++) {
					ServerPlayer player = server.getPlayerList()
							.getPlayer(duel.seatPlayers[p]);
					if (player == null) continue;
					DuelCopies.purge(player);
					// Each human gets a draw, win or loss message; the loss message names the
					// winning seat, even when that seat is a mage.
					if (winner < 0) tell(player, Component.translatable(
							"renbefen.pod.draw").withStyle(ChatFormatting.GRAY));
					else if (p == winner) tell(player, Component.translatable(
							"renbefen.pod.won").withStyle(ChatFormatting.GOLD));
					else tell(player, Component.translatable("renbefen.pod.lost",
							duel.seatNames[winner]).withStyle(ChatFormatting.DARK_RED));
				}
			}
			case WATCH -> {
				ServerPlayer viewer = server.getPlayerList().getPlayer(duel.player);
				// A watched game names the winning deck, or reports a draw.
				String name = winner >= 0 ? duel.seatNames[winner] : "nobody (draw)";
				if (viewer != null)
					tell(viewer, Component.translatable("renbefen.duel.watch_end",
							name, result.turns(), result.reason()).withStyle(ChatFormatting.GOLD));
			}
		}

		// Clear the arena's temporary cards; the mage is passed along unless it lost.
		DuelCopies.clearArena(level, duel.arena,
				winner != PLAYER_SEAT && duel.mage != null ? duel.mage : new UUID(0, 0));
		// Releasing the arena returns any items it rescued.
		List<ItemStack> rescued = duel.arena.release(level);
		// Looked up before anyone is returned. If this player is offline, rescued items are not
		// handed out.
		ServerPlayer first = server.getPlayerList().getPlayer(duel.player);
		for (Map.Entry<UUID, Snapshot> e : duel.returns.entrySet()) {
			ServerPlayer p = server.getPlayerList().getPlayer(e.getKey());
			if (p != null) returnPlayer(p, e.getValue());
		}
		// Items rescued from the arena go to the duel's first player.
		if (first != null) for (ItemStack s : rescued)
			if (!first.getInventory().add(s)) first.drop(s, false);
		// PvP and pod games are recorded in match books.
		if (duel.kind == Kind.PVP || duel.kind == Kind.COMMANDER_POD)
			MatchBooks.give(server, duel.seatNames, duel.seatPlayers,
					duel.format.name(), result, duel.log);
		// A draw is logged as seat -1.
		RenbefenMod.LOGGER.info("Game {} ({}, {}, {}): seat {} won after {} turns - {}",
				String.join(" vs ", duel.seatNames), duel.kind, duel.format.id(),
				duel.engine.id(), winner, result.turns(), result.reason());
	}

	static void returnPlayer(ServerPlayer player, Snapshot to) {
		// If the saved dimension is not loaded, the player goes to the overworld at the saved
		// position.
		ServerLevel level = player.level().getServer().getLevel(to.dimension());
		if (level == null) level = player.level().getServer().overworld();
		teleport(player, level, to.pos(), to.yRot());
		// Clearing the saved spot stops onLogin from sending the player back a second time.
		player.setData(ModRegistries.DUEL_RETURN, Optional.empty());
	}

	@SubscribeEvent
	static void onLogout(PlayerEvent.PlayerLoggedOutEvent event) {
		// Logging out cancels a pending invite, leaves any lobby and concedes a running game; a
		// watching viewer's concede stops the game.
		if (!(event.getEntity() instanceof ServerPlayer p)) return;
		INVITES.remove(p.getUUID());
		if (LOBBY_OF.containsKey(p.getUUID())) leaveCommanderTable(p);
		// Logging out concedes.
		if (ACTIVE.containsKey(p.getUUID())) concede(p);
	}

	/**
	 * Every 40 ticks, sweeps leftover duel cards out of the pockets of
	 * players who are not in a game.
	 */
	@SubscribeEvent
	static void onPlayerTick(PlayerTickEvent.Post event) {
		// Players in a game are skipped, so the duel copies they are playing with stay in place.
		if (event.getEntity() instanceof ServerPlayer p
				&& p.tickCount % 40 == 0
				&& !ACTIVE.containsKey(p.getUUID()))
			DuelCopies.purge(p);
	}

	/**
	 * A player logging in outside any game is sent back to the return spot
	 * saved when they entered one, if it is still set.
	 */
	@SubscribeEvent
	static void onLogin(PlayerEvent.PlayerLoggedInEvent event) {
		if (event.getEntity() instanceof ServerPlayer p
				&& !ACTIVE.containsKey(p.getUUID())) {
			// Players still in ACTIVE are left alone; logging out conceded their game, so normally
			// they aren't in it any more.
			p.getData(ModRegistries.DUEL_RETURN).ifPresent(to -> returnPlayer(p, to));
		}
	}

	@SubscribeEvent
	static void onStopping(ServerStoppingEvent event) {
		// Each running game is stopped, its table and HUDs cleared, its mage sent home and its
		// arena released. finish does not run here, so players are not teleported; the saved
		// return spot sends them back on their next login.
		MinecraftServer server = event.getServer();
		ServerLevel arenaLevel = DuelArena.level(server);
		for (ActiveDuel d : new HashSet<>(ACTIVE.values())) {
			if (d.session != null) d.session.stop();
			if (d.renderer != null) d.renderer.clear();
			d.huds.values().forEach(DuelHud::close);
			if (d.mageReturn != null) {
				Entity mage = d.mageIn(arenaLevel);
				ServerLevel home = server.getLevel(d.mageReturn.dimension());
				if (mage != null && home != null) {
					Entity back = teleport(mage, home,
							d.mageReturn.pos(), d.mageReturn.yRot());
					if (back instanceof WanderingMage m) m.setNoAi(false);
				}
			}
			List<ItemStack> rescued = d.arena.release(arenaLevel);
			ServerPlayer first = server.getPlayerList().getPlayer(d.player);
			if (first != null) for (ItemStack s : rescued)
				if (!first.getInventory().add(s)) first.drop(s, false);
		}
		ACTIVE.clear();
		INVITES.clear();
		COMMANDER_LOBBIES.clear();
		LOBBY_OF.clear();
	}

	private static Snapshot snapshot(Entity e) {
		// Pitch is recorded, but teleport always sets it to 0.
		return new Snapshot(e.level().dimension(), e.position(), e.getYRot(), e.getXRot());
	}

	private static Entity teleport(Entity e, ServerLevel to, Vec3 pos, float yRot) {
		// The entity the teleport returns is passed back to the caller, who may need it in place
		// of the one passed in.
		return e.teleport(new TeleportTransition(to, pos, Vec3.ZERO, yRot, 0f, TeleportTransition.DO_NOTHING));
	}

	/** Every card of a deck: commanders, main deck and sideboard. */
	public static List<DeckList.Entry> everyCardOf(DeckList d) {
		return everyCard(d);
	}

	static List<DeckList.Entry> everyCard(DeckList d) {
		// Commanders come first, then the main deck, then the sideboard; byName keeps the first
		// stack per name.
		List<DeckList.Entry> all = new ArrayList<>(d.commanders());
		all.addAll(d.main());
		all.addAll(d.sideboard());
		return all;
	}

	static List<ItemStack> build(List<DeckList.Entry> entries) {
		List<ItemStack> out = new ArrayList<>();
		for (DeckList.Entry e : entries) {
			// Each entry is built once and copied qty times; an entry with qty 4 yields four
			// single-count stacks.
			ItemStack card = MTGBridge.buildCard(e.card());
			for (int i = 0; i < e.qty(); i++) out.add(card.copyWithCount(1));
		}
		return out;
	}

	/**
	 * A deck's cards by name: its main cards, the cards in slots 100 and
	 * 101 and the bundle in slot 99, plus commanders and sideboard built
	 * from the deck list where no real card was found.
	 */
	private static Map<String, ItemStack> stacksOf(Deckboxes.Deck deck) {
		// The deckbox's real stacks are gathered first so their art wins, and the deck list fills
		// in only names that are still missing.
		List<ItemStack> real = new ArrayList<>(deck.mainCards());
		List<ItemStack> slots = deck.record().slots();
		real.add(slots.get(MTGBridge.DECKBOX_COMMANDER_SLOT));
		real.add(slots.get(MTGBridge.DECKBOX_PARTNER_SLOT));
		real.addAll(Deckboxes.bundleCards(slots.get(MTGBridge.DECKBOX_BUNDLE_SLOT)));
		// Empty slots are dropped before the cards are named.
		real.removeIf(ItemStack::isEmpty);
		Map<String, ItemStack> m = byName(real);
		// putIfAbsent keeps any real card of the same lower-cased name.
		for (DeckList.Entry e : deck.toDeckList().commanders())
			m.putIfAbsent(e.card().name().toLowerCase(Locale.ROOT),
					MTGBridge.buildCard(e.card()));
		for (DeckList.Entry e : deck.toDeckList().sideboard())
			m.putIfAbsent(e.card().name().toLowerCase(Locale.ROOT),
					MTGBridge.buildCard(e.card()));
		return m;
	}

	private static Map<String, ItemStack> byName(List<ItemStack> cards) {
		Map<String, ItemStack> out = new HashMap<>();
		// Stacks with no card info are skipped. The first stack for each lower-cased name wins,
		// stored as a single-count copy.
		for (ItemStack s : cards)
			MTGBridge.cardInfo(s).ifPresent(
					c -> out.putIfAbsent(c.name().toLowerCase(Locale.ROOT), s.copyWithCount(1)));
		return out;
	}

	/**
	 * Sends the message as a system chat message.
	 */
	static void tell(ServerPlayer p, Component c) { p.sendSystemMessage(c); }
}
