/*
 * Drives a timed world event on Zendikar from the server tick, checked once a second. The day
 * clock decides whether today is a heaving day and whether the warning or heaving window is open,
 * and EventOverrides can also turn the event on. Any change of state is announced to everyone on
 * the plane. While active, each player is heaved every two seconds and recorded, and when it ends,
 * recorded players still on the plane receive a card. State lives in static fields, so it is
 * shared server-wide and not saved.
 */
package com.renbefen.mc.world.planes;

import com.renbefen.mc.duel.DuelManager;
import com.renbefen.mc.loot.CardDropModifier;
import com.renbefen.mc.world.PlaneGuard;

import java.util.HashSet;
import java.util.List;
import java.util.Random;
import java.util.Set;
import java.util.UUID;

import net.minecraft.ChatFormatting;
import net.minecraft.core.BlockPos;
import net.minecraft.core.particles.BlockParticleOption;
import net.minecraft.core.particles.ParticleTypes;
import net.minecraft.core.registries.Registries;
import net.minecraft.network.chat.Component;
import net.minecraft.resources.Identifier;
import net.minecraft.server.MinecraftServer;
import net.minecraft.server.level.ServerLevel;
import net.minecraft.server.level.ServerPlayer;
import net.minecraft.sounds.SoundEvents;
import net.minecraft.sounds.SoundSource;
import net.minecraft.tags.TagKey;
import net.minecraft.util.RandomSource;
import net.minecraft.world.entity.item.FallingBlockEntity;
import net.minecraft.world.level.block.Block;
import net.minecraft.world.level.block.state.BlockState;
import net.minecraft.world.level.gamerules.GameRules;
import net.minecraft.world.level.levelgen.Heightmap;
import net.neoforged.bus.api.SubscribeEvent;
import net.neoforged.fml.common.EventBusSubscriber;
import net.neoforged.neoforge.event.tick.ServerTickEvent;

/**
 * The Roil: on every sixth day Zendikar heaves for a while. Players get a warning shortly before,
 * are shaken while it lasts, and those it caught get a ramp card when it ends. It also runs while
 * forced through {@link EventOverrides}; checked once a second.
 */
@EventBusSubscriber(modid = "renbefen")
public final class Roil {
	public static final String ID = "roil";

	/** Every sixth day heaves. */
	static final int EVERY_DAYS = 6;
	/** Time of day the warning goes out. */
	static final long WARN = 3_800L;
	/** Time of day the heaving starts. */
	static final long STARTS = 5_000L;
	/** Time of day the heaving ends. */
	static final long ENDS = 7_400L;

	private Roil() {}

	/** The loose blocks that get flung up when the plane heaves. */
	static final TagKey<Block> LOOSE = TagKey.create(Registries.BLOCK,
			Identifier.fromNamespaceAndPath("renbefen", "roil_loose"));

	/**
	 * Whether the event was running at the last check. A change in either direction triggers the
	 * announcement, and the change to inactive also triggers the pay-out. It starts false, so a
	 * server started mid-event announces the start at its first check.
	 */
	private static boolean active;
	/** The day the warning was last given (so it goes out once that day). */
	private static long warnedDay = Long.MIN_VALUE;

	/** Players heaved upon during the current Roil. */
	private static final Set<UUID> WEATHERED = new HashSet<>();

	@SubscribeEvent
	static void onServerTick(ServerTickEvent.Post event) {
		MinecraftServer server = event.getServer();
		// Uses the server's tick count, so the check runs every 20 ticks regardless of which
		// players are online.
		if (server.getTickCount() % 20 != 0) {
			return;
		}
		ServerLevel level = server.getLevel(PlaneGuard.ZENDIKAR);
		if (level == null) {
			return;
		}
		long clock = level.getDefaultClockTime();
		long day = Math.floorDiv(clock, 24000L);
		long time = Math.floorMod(clock, 24000L);
		// True on days 5, 11, 17 and so on, where floorMod(day, 6) == 5.
		boolean itsDay = Math.floorMod(day, EVERY_DAYS) == EVERY_DAYS - 1;

		// a warning shortly before the heaving starts
		if (itsDay && time >= WARN && time < STARTS && warnedDay != day) {
			warnedDay = day;
			tell(level, "renbefen.event.roil.warning", ChatFormatting.GOLD);
		}

		// A forced event counts as active even outside the window or on other days.
		boolean now = (itsDay && time >= STARTS && time < ENDS) || EventOverrides.forced(ID, level.getGameTime());
		if (now != active) {
			active = now;
			tell(level, now ? "renbefen.event.roil.begins" : "renbefen.event.roil.ends",
					now ? ChatFormatting.RED : ChatFormatting.GRAY);
			if (!now) {
				// Pays only when the event changes from active to inactive, after the end message.
				pay(level);
			}
		}
		// Heaves every 40 server ticks. Since the outer check runs every 20, this is every other
		// check.
		if (now && server.getTickCount() % 40 == 0) {
			for (ServerPlayer p : List.copyOf(level.players())) {
				heave(level, p);
			}
		}
	}

	private static void tell(ServerLevel level, String key, ChatFormatting colour) {
		for (ServerPlayer p : level.players()) {
			p.sendSystemMessage(Component.translatable(key).withStyle(colour));
		}
	}

	/** When the Roil ends: a ramp card for each player still here that it caught. */
	private static void pay(ServerLevel level) {
		for (ServerPlayer p : level.players()) {
			// Only players who were caught and are still on Zendikar at the end are paid.
			if (!WEATHERED.contains(p.getUUID())) {
				continue;
			}
			// If drop yields nothing, the player gets neither a card nor a message.
			CardDropModifier.drop("ramp", new Random(p.getRandom().nextLong())).ifPresent(card -> {
				p.sendSystemMessage(Component.translatable("renbefen.event.roil.weathered", card.getHoverName())
						.withStyle(ChatFormatting.GOLD));
				if (!p.getInventory().add(card)) {
					p.drop(card, false);
				}
			});
		}
		// Cleared even for players who were not paid, so the next Roil starts empty.
		WEATHERED.clear();
	}

	/** One heave under {@code p}: a rumble, maybe a shove, and loose blocks nearby flung up if mob griefing is on. */
	static void heave(ServerLevel level, ServerPlayer p) {
		if (p.isSpectator() || p.isCreative() || DuelManager.duelOf(p).isPresent()) {
			return;
		}
		// Recorded before any effect, so the player is paid even if no shove or flinging happened.
		// Spectators, creative players and duellists are never recorded.
		WEATHERED.add(p.getUUID());
		RandomSource rng = p.getRandom();
		BlockPos under = p.blockPosition().below();
		// The pitch ranges from 0.3 to 0.5 for a low rumble.
		level.playSound(null, under, SoundEvents.GENERIC_EXPLODE.value(), SoundSource.AMBIENT, 0.6f, 0.3f + rng.nextFloat() * 0.2f);
		BlockState ground = level.getBlockState(under);
		if (!ground.isAir()) {
			level.sendParticles(new BlockParticleOption(ParticleTypes.BLOCK, ground), p.getX(), p.getY() + 0.1, p.getZ(), 30, 1.5, 0.1, 1.5, 0.1);
		}
		// a shove underfoot, here and there
		if (p.onGround() && rng.nextBoolean()) {
			// For grounded players, half the time: an upward push of 0.5 with up to ±0.15 sideways
			// in x and z.
			p.setDeltaMovement(p.getDeltaMovement().add((rng.nextDouble() - 0.5) * 0.3, 0.5, (rng.nextDouble() - 0.5) * 0.3));
			// Marks the player so the server sends the changed velocity to their client.
			p.hurtMarked = true;
		}
		// Without mob griefing the plane still shakes, but no blocks move.
		if (!level.getGameRules().get(GameRules.MOB_GRIEFING)) {
			return;
		}
		// loose surface blocks nearby, but not right beside the player, are flung up
		for (int i = 0; i < 3; i++) {
			// Makes three tries at random columns within 8 blocks in x and z. below() takes the
			// topmost motion-blocking block rather than the space above it.
			BlockPos top = level.getHeightmapPos(Heightmap.Types.MOTION_BLOCKING, p.blockPosition().offset(rng.nextInt(17) - 8, 0, rng.nextInt(17) - 8)).below();
			// Skips columns closer than 2 blocks to the player's block position.
			if (top.closerThan(p.blockPosition(), 2)) {
				continue;
			}
			BlockState state = level.getBlockState(top);
			// Only a loose block with air above it is lifted. It is launched upward at 0.45 to 0.7
			// and falls back as a falling block.
			if (state.is(LOOSE) && level.getBlockState(top.above()).isAir()) {
				FallingBlockEntity lifted = FallingBlockEntity.fall(level, top, state);
				lifted.setDeltaMovement(0, 0.45 + rng.nextDouble() * 0.25, 0);
			}
		}
	}
}
