/*
 * Runs random card thefts on the Lorwyn and Shadowmoor planes. A periodic player check rolls for a
 * theft and calls steal, which spawns a wandering mage near the player, takes a card through Ante,
 * and records the encoded card, the victim's UUID and a deadline in the mage's persistent data.
 * The duel code calls onWin when the victim beats the mage, which returns the card and clears the
 * record. Each mage's own tick discards it once the deadline passes while it still holds a card,
 * so onWin must clear the record before then.
 */
package com.renbefen.mc.world.planes;

import com.renbefen.mc.command.RenbefenCommands;
import com.renbefen.mc.core.npc.Bracket;
import com.renbefen.mc.duel.Ante;
import com.renbefen.mc.duel.DuelManager;
import com.renbefen.mc.entity.WanderingMage;
import com.renbefen.mc.registry.ModRegistries;
import com.renbefen.mc.world.PlaneGuard;

import java.util.Optional;
import java.util.Random;
import java.util.UUID;

import net.minecraft.ChatFormatting;
import net.minecraft.core.BlockPos;
import net.minecraft.nbt.CompoundTag;
import net.minecraft.nbt.NbtOps;
import net.minecraft.nbt.Tag;
import net.minecraft.network.chat.Component;
import net.minecraft.resources.RegistryOps;
import net.minecraft.resources.ResourceKey;
import net.minecraft.server.level.ServerLevel;
import net.minecraft.server.level.ServerPlayer;
import net.minecraft.world.entity.EntitySpawnReason;
import net.minecraft.world.item.ItemStack;
import net.minecraft.world.level.Level;
import net.neoforged.bus.api.SubscribeEvent;
import net.neoforged.fml.common.EventBusSubscriber;
import net.neoforged.neoforge.event.tick.EntityTickEvent;
import net.neoforged.neoforge.event.tick.PlayerTickEvent;

/**
 * Card thieves on Lorwyn and Shadowmoor. Every so often a thief steals a card
 * from the player and appears somewhere within shouting distance — beat him at
 * a game to win it back. After {@link #GETAWAY} ticks of not being beaten he
 * simply walks off, the card lost forever.
 *
 * The stolen card lives on the mage's persistent data under {@code renbefen_stolen}.
 */
@EventBusSubscriber(modid = "renbefen")
public final class Thieves {

    /**
     * Holds only static event handlers and helpers, so it is never instantiated.
     */
    private Thieves() {
    }

    /** Persistent-data keys used to recognize a thief and the player he robbed. */
    static final String STOLEN = "renbefen_stolen";
    static final String OWNER = "renbefen_stolen_from";
    /**
     * Holds an absolute game time, not a countdown: the theft time plus GETAWAY.
     */
    static final String UNTIL = "renbefen_flees_at";
    /**
     * Stored on the player as an in-game day number (game time divided by 24000), not in ticks.
     */
    private static final String LAST_THEFT = "renbefen_last_theft";
    /** How long (ticks) the thief will stay before walking off with the card. */
    static final long GETAWAY = 10000L;
    /** Theft attempts are meant to be rare: 1-in-N chance per check. */
    static final int LORWYN_ODDS = 4;

    @SubscribeEvent
    static void onPlayerTick(PlayerTickEvent.Post event) {
        // Runs once every 200 player ticks, and never while the player is creative, spectating or
        // in a duel.
        if (!(event.getEntity() instanceof ServerPlayer p) || p.tickCount % 200 != 0
                || p.isCreative() || p.isSpectator() || DuelManager.duelOf(p).isPresent()) {
            return;
        }
        ServerLevel level = p.level();
        ResourceKey<Level> dim = level.dimension();
        if (!dim.equals(PlaneGuard.LORWYN) && !dim.equals(PlaneGuard.SHADOWMOOR)) {
            return;
        }
        // For example, game time 50,000 is day 2. A last theft on day 0 gives 2 - 0 < 3, so the
        // check stops; on day 3 it continues.
        long day = Math.floorDiv(level.getGameTime(), 24_000);
        long last = p.getPersistentData().getLongOr(LAST_THEFT, Long.MIN_VALUE);
        if (last != Long.MIN_VALUE && day - last < 3) {
            return; // at most one attempt every few in-game days
        }
        // The day is recorded before the 1-in-4 roll, so a failed roll also starts the three-day
        // cooldown.
        p.getPersistentData().putLong(LAST_THEFT, day);
        if (p.getRandom().nextInt(LORWYN_ODDS) != 0) {
            return;
        }
        steal(level, p, false);
    }

    /** The actual heist — a little off the player's current position. */
    static boolean steal(ServerLevel level, ServerPlayer p, boolean rabiah) {
        // A separate Random seeded from the player's generator drives the placement, the facing
        // and the mage's assignment.
        var rng = new Random(p.getRandom().nextLong());
        double ang = rng.nextDouble() * Math.PI * 2;
        // Aims about 18 blocks away in a random direction. The int casts truncate toward zero, so
        // the offset can be a block short.
        BlockPos at = RenbefenCommands.findSafeSurface(level,
                p.getBlockX() + (int) (Math.cos(ang) * 18),
                p.getBlockZ() + (int) (Math.sin(ang) * 18));
        if (at == null) {
            return false;
        }
        // The spawn spot and the mage are prepared before Ante.stealFrom runs, so a failure up to
        // that point costs the player nothing.
        var thief = ModRegistries.WANDERING_MAGE.get().create(level, EntitySpawnReason.EVENT);
        if (thief == null) {
            return false;
        }
        thief.snapTo(at.getX() + 0.5, at.getY(), at.getZ() + 0.5, rng.nextFloat() * 360f, 0f);
        // Rabiah thieves get bracket 3 and faerie thieves bracket 2.
        if (!thief.assign(Bracket.of(rabiah ? 3 : 2), null, rng)) {
            return false;
        }
        Optional<ItemStack> card = Ante.stealFrom(p, rng);
        if (card.isEmpty()) {
            return false;
        }
        // Pocket the card: serialize it onto the mage.
        RegistryOps<Tag> ops = level.registryAccess().createSerializationContext(NbtOps.INSTANCE);
        // Encoding uses registry-aware ops so that the card's registry references can be written
        // into NBT.
        Optional<Tag> saved = ItemStack.CODEC.encodeStart(ops, card.get()).result();
        if (saved.isEmpty()) {
            return false;
        }
        thief.getPersistentData().put(STOLEN, saved.get());
        thief.getPersistentData().putString(OWNER, p.getUUID().toString());
        thief.getPersistentData().putLong(UNTIL, level.getGameTime() + GETAWAY);
        // The translation receives the mage's current custom name as its argument, so the assigned
        // name is wrapped rather than replaced.
        thief.setCustomName(Component.translatable(rabiah ? "renbefen.thief.name" : "renbefen.faerie.name",
                        thief.getCustomName())
                .withStyle(rabiah ? ChatFormatting.GOLD : ChatFormatting.LIGHT_PURPLE));
        // Keeps the mage from despawning naturally before the getaway timer runs out.
        thief.setPersistenceRequired();
        // The entity is added only after its persistent data and name are set, so its first tick
        // already sees the stolen record.
        level.addFreshEntity(thief);
        p.sendSystemMessage(Component.translatable(rabiah ? "renbefen.thief.stole" : "renbefen.faerie.stole",
                        card.get().getHoverName(), at.getX(), at.getZ())
                .withStyle(ChatFormatting.RED));
        return true;
    }

    /** Called when a stolen-from player beat the thief. */
    public static void onWin(ServerPlayer p, WanderingMage mage) {
        CompoundTag data = mage.getPersistentData();
        // Does nothing unless this mage still holds a card and the winner's UUID string matches
        // the stored owner.
        if (!data.contains(STOLEN) || !p.getUUID().toString().equals(data.getStringOr(OWNER, ""))) {
            return;
        }
        RegistryOps<Tag> ops = p.level().registryAccess().createSerializationContext(NbtOps.INSTANCE);
        ItemStack.CODEC
                .parse(ops, data.get(STOLEN))
                .result()
                .ifPresent(card -> {
                    // If the inventory has no room, the card is dropped at the player instead of
                    // being lost.
                    if (!p.getInventory().add(card)) {
                        p.drop(card, false);
                    }
                    p.sendSystemMessage(
                            Component.translatable("renbefen.thief.recovered", card.getHoverName())
                                    .withStyle(ChatFormatting.GREEN));
                });
        // Clearing STOLEN also stops onMageTick from treating the mage as a fleeing thief.
        data.remove(STOLEN);
    }

    @SubscribeEvent
    static void onMageTick(EntityTickEvent.Post event) {
        // Checks only on the server, once every 100 mage ticks, so a getaway can come up to 99
        // ticks after the deadline.
        if (!(event.getEntity() instanceof WanderingMage mage) || mage.level().isClientSide()
                || mage.tickCount % 100 != 0) {
            return;
        }
        CompoundTag data = mage.getPersistentData();
        // Without UNTIL the deadline defaults to Long.MAX_VALUE, so such a mage never flees.
        if (!data.contains(STOLEN) || mage.level().getGameTime() < data.getLongOr(UNTIL, Long.MAX_VALUE)) {
            return;
        }
        // Time's up — the getaway. The card goes with him.
        var server = mage.level().getServer();
        String owner = data.getStringOr(OWNER, "");
        RegistryOps<Tag> ops = mage.level().registryAccess().createSerializationContext(NbtOps.INSTANCE);
        // The card is decoded only for its display name; if decoding fails, the message shows "?".
        String card = ItemStack.CODEC
                .parse(ops, data.get(STOLEN))
                .result()
                .map(s -> s.getHoverName().getString())
                .orElse("?");
        if (server != null && !owner.isEmpty()) {
            ServerPlayer p = server.getPlayerList().getPlayer(UUID.fromString(owner));
            // An owner who is offline gets no message, but the mage still leaves.
            if (p != null) {
                p.sendSystemMessage(
                        Component.translatable("renbefen.thief.got_away", card).withStyle(ChatFormatting.DARK_RED));
            }
        }
        // Discarding the mage removes the stored card along with it.
        mage.discard();
    }
}
