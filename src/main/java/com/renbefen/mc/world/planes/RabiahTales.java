/*
 * Runs the night-time happenings on Rabiah. A player tick handler gives each eligible player one
 * book per in-game night, counting the books in persistent data so that later nights continue the
 * sequence. sultan and djinn spawn wandering mages near a player and mark each with a tag and a
 * departure time, and an entity tick handler removes tagged entities once that time has passed.
 * stake lets duel code raise the stake for mages carrying the djinn tag.
 */
package com.renbefen.mc.world.planes;

import com.renbefen.mc.command.RenbefenCommands;
import com.renbefen.mc.core.npc.Bracket;
import com.renbefen.mc.duel.DuelManager;
import com.renbefen.mc.entity.WanderingMage;
import com.renbefen.mc.registry.ModRegistries;
import com.renbefen.mc.world.PlaneGuard;

import java.util.Random;

import net.minecraft.ChatFormatting;
import net.minecraft.core.BlockPos;
import net.minecraft.core.particles.ParticleTypes;
import net.minecraft.network.chat.Component;
import net.minecraft.server.level.ServerLevel;
import net.minecraft.server.level.ServerPlayer;
import net.minecraft.world.entity.Entity;
import net.minecraft.world.entity.EntitySpawnReason;
import net.minecraft.world.item.ItemStack;
import net.neoforged.bus.api.SubscribeEvent;
import net.neoforged.fml.common.EventBusSubscriber;
import net.neoforged.neoforge.event.tick.EntityTickEvent;
import net.neoforged.neoforge.event.tick.PlayerTickEvent;

/**
 * Tales on Rabiah: a night's telling for players out in the dark, plus the sultan's herald and the
 * djinn, who both leave again at dawn.
 */
@EventBusSubscriber(modid = "renbefen")
public final class RabiahTales {
	/**
	 * Per-player persistent key holding the day number of the last night on which a book was
	 * attempted.
	 */
	private static final String LAST_TALE = "renbefen_last_tale";
	/**
	 * Per-player count of books given, used as the next index into RabiahNights.
	 */
	static final String NIGHTS_HEARD = "renbefen_nights_heard";

	public static final int WAGER = 3; // the djinn's stake

	/** The mage-tag that marks the djinn's wager stakes. */
	public static final String WAGER_TAG = "renbefen_djinn_wager";

	/** Transients carry this tag, and the game time at which they leave. */
	static final String FOR_THE_NIGHT = "renbefen_for_the_night";
	static final String LEAVES_AT = "renbefen_leaves_at";

	private RabiahTales() {}

	/** Once per night per player out in the dark on Rabiah: the next of Shahrazad's nights as a book. */
	@SubscribeEvent
	static void onPlayerTick(PlayerTickEvent.Post event) {
		// Checked only every 200 ticks, per player, since it uses that player's own tickCount.
		if (!(event.getEntity() instanceof ServerPlayer p) || p.tickCount % 200 != 0) {
			return;
		}
		if (p.isCreative() || p.isSpectator() || DuelManager.duelOf(p).isPresent()) {
			return;
		}
		if (!p.level().dimension().equals(PlaneGuard.RABIAH)) {
			return;
		}
		ServerLevel level = p.level();
		if (!level.isDarkOutside()) {
			return;
		}
		// Day number from the day clock, for example time 30000 is day 1. floorDiv puts negative
		// times on the earlier day.
		long night = Math.floorDiv(level.getDefaultClockTime(), 24000L);
		// A missing key reads as Long.MIN_VALUE, which no real day matches, so a player without
		// the key gets a book at their first dark check.
		if (p.getPersistentData().getLongOr(LAST_TALE, Long.MIN_VALUE) == night) {
			return;
		}
		// The night is marked before the book is built, so even with no nights loaded the player
		// is not offered one again that day.
		p.getPersistentData().putLong(LAST_TALE, night);
		long heard = p.getPersistentData().getLongOr(NIGHTS_HEARD, 0L);
		ItemStack book = RabiahNights.book(heard);
		if (book.isEmpty()) {
			return; // no nights loaded, nothing to tell
		}
		// The count rises only when a book was actually made, so a failed load does not skip ahead
		// through the sequence.
		p.getPersistentData().putLong(NIGHTS_HEARD, heard + 1);
		// With a full inventory the book is dropped into the world instead of being lost.
		if (!p.getInventory().add(book)) {
			p.drop(book, false);
		}
		// Uses the same index, heard, as the book, so the message names that book's tale.
		p.sendSystemMessage(Component.translatable("renbefen.nights.told", RabiahNights.tale(heard)).withStyle(ChatFormatting.GOLD));
	}

	/** Marks {@code e} to leave at game time {@code leavesAt}. */
	static void forTheNight(Entity e, long leavesAt) {
		e.addTag(FOR_THE_NIGHT);
		e.getPersistentData().putLong(LEAVES_AT, leavesAt);
	}

	/** Game time when the day clock next wraps round, but at least 2400 ticks from now. */
	static long dawn(ServerLevel level) {
		// Day time comes from the day clock, but the result is in game time, the clock LEAVES_AT
		// is compared against. At day time 20000, 24000 - 20000 = 4000, so it leaves 4000 ticks
		// from now. At 23000 only 1000 would remain, so the 2400 minimum applies.
		long time = Math.floorMod(level.getDefaultClockTime(), 24000L);
		return level.getGameTime() + Math.max(2400, 24000 - time);
	}

	/** Transients whose time is up vanish in a puff, unless they are in a duel arena. */
	@SubscribeEvent
	static void onEntityTick(EntityTickEvent.Post event) {
		Entity e = event.getEntity();
		// Runs every 100 ticks per entity, using its own tickCount, and only on the server.
		if (e.tickCount % 100 != 0 || !(e.level() instanceof ServerLevel level)) {
			return;
		}
		if (!e.entityTags().contains(FOR_THE_NIGHT)) {
			return;
		}
		// A tagged entity with no departure time never leaves here, since the default is
		// Long.MAX_VALUE.
		if (level.getGameTime() < e.getPersistentData().getLongOr(LEAVES_AT, Long.MAX_VALUE)) {
			return;
		}
		// An entity inside a duel arena stays past its time and is checked again 100 ticks later.
		if (DuelManager.inAnyArena(e)) {
			return;
		}
		// Caravan masters are handed to Caravans before they are removed.
		if (e.entityTags().contains("renbefen_caravan_master")) {
			Caravans.leaving(level, e);
		}
		level.sendParticles(ParticleTypes.POOF, e.getX(), e.getY() + 0.5, e.getZ(), 12, 0.3, 0.4, 0.3, 0.02);
		e.discard();
	}

	/** Tournament format and prize set of the sultan's herald. */
	static final String SULTAN_FORMAT = "oldschool", SULTAN_PRIZES = "arn";

	/** Sultan's tale: a tournament-hosting herald turns up near {@code p} and stays until dawn. */
	static void sultan(ServerLevel level, ServerPlayer p) {
		// A fresh Random seeded from the player's random drives both the placement and the mage's
		// assignment.
		Random rng = new Random(p.getRandom().nextLong());
		double angle = rng.nextDouble() * Math.PI * 2;
		// Aims 12 blocks from the player in a random direction. If no safe surface is found there,
		// nothing spawns and the player is not told.
		BlockPos at = RenbefenCommands.findSafeSurface(level,
				p.getBlockX() + (int) (Math.cos(angle) * 12), p.getBlockZ() + (int) (Math.sin(angle) * 12));
		if (at == null) {
			return;
		}
		WanderingMage herald = ModRegistries.WANDERING_MAGE.get().create(level, EntitySpawnReason.EVENT);
		if (herald == null) {
			return;
		}
		herald.snapTo(at.getX() + 0.5, at.getY(), at.getZ() + 0.5, rng.nextFloat() * 360, 0);
		// If assign returns false, the herald is abandoned before it is ever added to the level.
		if (!herald.assign(Bracket.of(2), null, rng)) {
			return;
		}
		herald.setCustomName(Component.translatable("renbefen.tale.herald_name").withStyle(ChatFormatting.GOLD));
		herald.addTag("renbefen_guide");
		herald.addTag("renbefen_tournament_host");
		herald.getPersistentData().putString("renbefen_host_format", SULTAN_FORMAT);
		herald.getPersistentData().putString("renbefen_prize_set", SULTAN_PRIZES);
		// Kept from ordinary despawning, so the dawn check is what removes it.
		herald.setPersistenceRequired();
		herald.setHomeTo(at, 3);
		// The tag and departure time are set before addFreshEntity, so the entity enters the world
		// already marked.
		forTheNight(herald, dawn(level));
		level.addFreshEntity(herald);
		p.sendSystemMessage(Component.translatable("renbefen.tale.sultan", at.getX(), at.getZ(), 8).withStyle(ChatFormatting.GOLD));
	}

	/** Djinn's tale: a bracket-4 mage turns up near {@code p} until dawn, its duels staked at {@link #WAGER}. */
	static void djinn(ServerLevel level, ServerPlayer p) {
		Random rng = new Random(p.getRandom().nextLong());
		double angle = rng.nextDouble() * Math.PI * 2;
		// Same placement as the herald, but 14 blocks out.
		BlockPos at = RenbefenCommands.findSafeSurface(level,
				p.getBlockX() + (int) (Math.cos(angle) * 14), p.getBlockZ() + (int) (Math.sin(angle) * 14));
		if (at == null) {
			return;
		}
		WanderingMage djinn = ModRegistries.WANDERING_MAGE.get().create(level, EntitySpawnReason.EVENT);
		if (djinn == null) {
			return;
		}
		djinn.snapTo(at.getX() + 0.5, at.getY(), at.getZ() + 0.5, rng.nextFloat() * 360, 0);
		if (!djinn.assign(Bracket.of(4), null, rng)) {
			return;
		}
		// Passes the custom name present after assign into the djinn's translated name, so this
		// step must follow assign.
		djinn.setCustomName(Component.translatable("renbefen.tale.djinn_name", djinn.getCustomName()).withStyle(ChatFormatting.AQUA));
		djinn.addTag(WAGER_TAG);
		djinn.setPersistenceRequired();
		forTheNight(djinn, dawn(level));
		level.addFreshEntity(djinn);
		p.sendSystemMessage(Component.translatable("renbefen.tale.djinn", WAGER, at.getX(), at.getZ()).withStyle(ChatFormatting.AQUA));
	}

	/** The stake for a duel with {@code mage}: {@link #WAGER} for a djinn, {@code usual} otherwise. */
	public static int stake(WanderingMage mage, int usual) {
		// A null mage gets the usual stake.
		return mage != null && mage.entityTags().contains(WAGER_TAG) ? WAGER : usual;
	}

}
