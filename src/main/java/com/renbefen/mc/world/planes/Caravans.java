/*
 * Spawns a night caravan near a player and runs its raid and payout through entity tags and
 * persistent data. caravan places the trader and camels, and records on the trader the owner, the
 * raid time and the raider count. onTick polls tagged traders and calls raid once that time has
 * passed. raid spawns the mages and stores how many came, and onWin counts each beaten raider down
 * on the trader it names, paying after the last. leaving reads the same keys for the farewell
 * message, and trader and raiders find each other only by UUID strings stored under FOR and OF.
 */
package com.renbefen.mc.world.planes;

import com.renbefen.mc.api.MTGBridge;
import com.renbefen.mc.command.RenbefenCommands;
import com.renbefen.mc.core.npc.Bracket;
import com.renbefen.mc.data.RenbefenData;
import com.renbefen.mc.entity.WanderingMage;
import com.renbefen.mc.item.SecretLairTrader;
import com.renbefen.mc.registry.ModRegistries;

import java.util.ArrayList;
import java.util.Collections;
import java.util.List;
import java.util.Optional;
import java.util.Random;
import java.util.UUID;

import net.minecraft.ChatFormatting;
import net.minecraft.core.BlockPos;
import net.minecraft.nbt.CompoundTag;
import net.minecraft.network.chat.Component;
import net.minecraft.server.level.ServerLevel;
import net.minecraft.server.level.ServerPlayer;
import net.minecraft.world.entity.Entity;
import net.minecraft.world.entity.EntitySpawnReason;
import net.minecraft.world.entity.EntityTypes;
import net.minecraft.world.item.Items;
import net.minecraft.world.item.trading.ItemCost;
import net.minecraft.world.item.trading.MerchantOffer;
import net.minecraft.world.level.entity.EntityTypeTest;
import net.neoforged.bus.api.SubscribeEvent;
import net.neoforged.fml.common.EventBusSubscriber;
import net.neoforged.neoforge.event.tick.EntityTickEvent;

/**
 * A night caravan: a wandering trader with its camels camps near a player and sells boosters of old sets.
 * <p>
 * At midnight raiders come for it. Beat every raider and the caravan pays the player a booster of
 * {@link #PAY_SET}. The trader and its camels leave at dawn.
 */
@EventBusSubscriber(modid = "renbefen")
public final class Caravans {
    /**
     * Holds only static members, so it is never instantiated.
     */
    private Caravans() {
    }

    /** How many raiders come for a caravan. */
    public static final int RAIDERS = 2;

    /** How many camels travel with a caravan. */
    public static final int CAMELS = 3;

    /**
     * Entity tag that marks a caravan trader; onTick ignores every entity without it.
     */
    public static final String MASTER = "renbefen_caravan_master";
    /**
     * Entity tag that marks a live raider; onWin removes it, so raider() reports false once the
     * mage is beaten.
     */
    public static final String RAIDER = "renbefen_erg_raider";

    /**
     * Persistent-data keys: FOR holds the owning player's UUID on trader and raiders, OF holds the
     * trader's UUID on each raider, RAID_AT the game time the raid falls due, RAIDED whether it
     * has happened, and RAIDERS_LEFT the raiders still unbeaten.
     */
    static final String FOR = "renbefen_caravan_for";
    static final String OF = "renbefen_caravan_of";
    static final String RAID_AT = "renbefen_raid_at";
    static final String RAIDED = "renbefen_raided";
    static final String RAIDERS_LEFT = "renbefen_raiders_left";

    /** Old sets a caravan may sell; codes missing from the booster pool are skipped. */
    static final List<String> OLD_SETS = List.of("arn", "atq", "leg", "drk", "lea", "leb", "2ed", "3ed", "fem",
            "ice", "hml", "all", "chr", "4ed");

    /** The set of the booster paid once every raider is beaten. */
    static final String PAY_SET = "arn";

    /** Time of day the raid falls at. */
    static final long MIDNIGHT = 18000L;

    /** One in-game day in ticks. */
    static final long DAY = 24000L;

    /**
     * Parks a caravan about 20 blocks from the player, with its camels, and tells the player where it is.
     * Returns false when there is no safe spot or the trader could not be made.
     */
    public static boolean caravan(ServerLevel level, ServerPlayer p) {
        // Seeds a local generator from the player's random, so the angle, facing, camel spots and
        // shuffle all come from one stream.
        var rng = new Random(p.getRandom().nextLong());
        double angle = rng.nextDouble() * Math.PI * 2;
        // Aims 20 blocks out along a random bearing; an angle of 0 gives x+20, z+0.
        BlockPos at = RenbefenCommands.findSafeSurface(level,
                p.getBlockX() + (int) (Math.cos(angle) * 20),
                p.getBlockZ() + (int) (Math.sin(angle) * 20));
        if (at == null) return false;

        var master = EntityTypes.WANDERING_TRADER.create(level, EntitySpawnReason.EVENT);
        if (master == null) return false;

        long now = level.getGameTime();
        // Ticks until midnight (the raid) and until dawn (leaving), each with a floor.
        long time = Math.floorMod(level.getDefaultClockTime(), DAY);
        // Worked example: at time of day 13000, toMidnight is 5000 and toDawn is 11000. At 20000,
        // past midnight, toMidnight floors to 600 and toDawn is max(3000, 4000) = 4000. At 23000,
        // toDawn is max(3000, 1000) = 3000, so the camp always lasts at least 2400 ticks past its
        // raid.
        long toMidnight = Math.max(600, MIDNIGHT - time);
        long toDawn = Math.max(toMidnight + 2400, DAY - time);

        master.snapTo(at.getX() + 0.5, at.getY(), at.getZ() + 0.5, rng.nextFloat() * 360, 0);
        master.setCustomName(Component.translatable("renbefen.caravan.master_name")
                .withStyle(ChatFormatting.GOLD));
        // The despawn delay runs 200 ticks past dawn.
        master.setDespawnDelay((int) toDawn + 200);
        master.addTag(MASTER);
        RabiahTales.forTheNight(master, now + toDawn);

        // RAID_AT is an absolute game time, which onTick compares against; RAIDERS_LEFT starts at
        // the full count, and raid overwrites it with the number that actually spawned.
        CompoundTag data = master.getPersistentData();
        data.putString(FOR, p.getUUID().toString());
        data.putLong(RAID_AT, now + toMidnight);
        data.putInt(RAIDERS_LEFT, RAIDERS);

        // Up to three of the old sets, shuffled, go on sale with two uses each.
        var pool = RenbefenData.boosters();
        // find drops codes missing from the pool; the result is copied into an ArrayList because
        // shuffle needs a mutable list and Stream.toList is unmodifiable.
        var old = new ArrayList<>(OLD_SETS.stream().map(pool::find).flatMap(Optional::stream).toList());
        Collections.shuffle(old, rng);
        // Each offer costs emeralds priced by the set's tier and sells one booster, with two uses,
        // 5 experience and a 0.05 price multiplier.
        old.stream().limit(3).forEach(set -> master.getOffers().add(new MerchantOffer(
                new ItemCost(Items.EMERALD, SecretLairTrader.BOOSTER_PRICE[set.tier().ordinal()]),
                MTGBridge.makeBooster(set), 2, 5, 0.05f)));

        // The trader goes in first; the camels are then scattered around its spot.
        level.addFreshEntity(master);

        for (int i = 0; i < CAMELS; i++) {
            var camel = EntityTypes.CAMEL.create(level, EntitySpawnReason.EVENT);
            if (camel == null) continue;
            BlockPos c = RenbefenCommands.findSafeSurface(level,
                    at.getX() + rng.nextInt(9) - 4, at.getZ() + rng.nextInt(9) - 4);
            if (c == null) c = at;
            camel.snapTo(c.getX() + 0.5, c.getY(), c.getZ() + 0.5, rng.nextFloat() * 360, 0);
            // The camels leave at dawn with the trader.
            RabiahTales.forTheNight(camel, now + toDawn);
            level.addFreshEntity(camel);
        }

        p.sendSystemMessage(Component.translatable("renbefen.tale.caravan",
                        at.getX(), at.getZ(), RAIDERS)
                .withStyle(ChatFormatting.GOLD));
        return true;
    }

    /** Every five seconds, checks whether a caravan's raid is due. */
    @SubscribeEvent
    static void onTick(EntityTickEvent.Post event) {
        Entity e = event.getEntity();
        // Works only every 100 ticks of the entity's own tick count, on the server, and only for
        // tagged traders.
        if (e.tickCount % 100 != 0 || !(e.level() instanceof ServerLevel level)
                || !e.entityTags().contains(MASTER)) {
            return;
        }
        CompoundTag data = e.getPersistentData();
        // A trader without RAID_AT defaults to Long.MAX_VALUE and is never raided, and RAIDED
        // stops a second raid.
        if (data.getBooleanOr(RAIDED, false)
                || level.getGameTime() < data.getLongOr(RAID_AT, Long.MAX_VALUE)) {
            return;
        }
        raid(level, e);
    }

    /** Sends up to {@link #RAIDERS} raiders at the caravan and warns its owner. */
    public static void raid(ServerLevel level, Entity e) {
        CompoundTag data = e.getPersistentData();
        // RAIDED is set before any spawning, so the raid fires only once even if no raider can be
        // placed.
        data.putBoolean(RAIDED, true);

        var rng = new Random(level.getRandom().nextLong());
        // Raiders leave at the time stored under renbefen_leaves_at, or 6000 ticks from now when
        // that key is absent.
        long leaves = data.getLongOr("renbefen_leaves_at", level.getGameTime() + 6000);
        int came = 0;
        for (int i = 0; i < RAIDERS; i++) {
            double angle = rng.nextDouble() * Math.PI * 2;
            BlockPos at = RenbefenCommands.findSafeSurface(level,
                    e.getBlockX() + (int) (Math.cos(angle) * 10),
                    e.getBlockZ() + (int) (Math.sin(angle) * 10));
            var raider = ModRegistries.WANDERING_MAGE.get().create(level, EntitySpawnReason.EVENT);
            // A missing surface or entity just skips that raider, and came counts only those
            // actually added.
            if (at == null || raider == null) continue;

            raider.snapTo(at.getX() + 0.5, at.getY(), at.getZ() + 0.5, rng.nextFloat() * 360, 0);
            // assign must succeed before naming, because the raider name wraps whatever custom
            // name the mage carries afterwards.
            if (!raider.assign(Bracket.of(3), null, rng)) continue;
            raider.setCustomName(Component.translatable("renbefen.caravan.raider_name",
                    raider.getCustomName()).withStyle(ChatFormatting.RED));
            raider.addTag(RAIDER);
            // OF lets onWin find this trader again, and FOR copies the owner onto the raider.
            raider.getPersistentData().putString(OF, e.getUUID().toString());
            raider.getPersistentData().putString(FOR, data.getStringOr(FOR, ""));
            raider.setPersistenceRequired();
            RabiahTales.forTheNight(raider, leaves);
            level.addFreshEntity(raider);
            came++;
        }
        // With zero raiders placed, RAIDERS_LEFT becomes 0, no warning is sent, and leaving
        // reports no raiders left.
        data.putInt(RAIDERS_LEFT, came);

        ServerPlayer p = owner(level, data.getStringOr(FOR, ""));
        if (p != null && came > 0) {
            p.sendSystemMessage(Component.translatable("renbefen.caravan.raid",
                            came, e.getBlockX(), e.getBlockZ())
                    .withStyle(ChatFormatting.RED));
        }
    }

    /** A beaten raider counts for whichever caravan sent it; the last one pays. */
    public static void onWin(ServerPlayer p, WanderingMage mage) {
        if (!mage.entityTags().contains(RAIDER) || !(p.level() instanceof ServerLevel level)) return;
        // Removing the tag first means a second win over the same mage returns early and is never
        // counted twice.
        mage.removeTag(RAIDER);

        String of = mage.getPersistentData().getStringOr(OF, "");
        var master = uuid(of);
        var m = master == null ? null : level.getEntity(master);
        // Example: with RAIDERS_LEFT at 2, the first win stores 1 and reports it, and the second
        // stores 0 and pays. The count never drops below zero, and when the trader can't be
        // resolved, left is the number of loaded raiders still tagged for it.
        int left = m == null
                ? level.getEntities(EntityTypeTest.forClass(WanderingMage.class), r -> r.entityTags().contains(RAIDER)
                        && of.equals(r.getPersistentData().getStringOr(OF, ""))).size()
                : Math.max(0, m.getPersistentData().getIntOr(RAIDERS_LEFT, 1) - 1);
        if (m != null) m.getPersistentData().putInt(RAIDERS_LEFT, left);

        if (left > 0) {
            p.sendSystemMessage(Component.translatable("renbefen.caravan.raider_beaten", left)
                    .withStyle(ChatFormatting.YELLOW));
            return;
        }

        // Every raider is beaten: pay a booster of the pay set.
        RenbefenData.boosters().find(PAY_SET).map(MTGBridge::makeBooster).ifPresent(pack -> {
            p.sendSystemMessage(Component.translatable("renbefen.caravan.paid", pack.getHoverName())
                    .withStyle(ChatFormatting.GOLD));
            if (!p.getInventory().add(pack)) p.drop(pack, false);
        });
    }

    /** Tells the caravan's owner that it is leaving, and whether raiders were left unbeaten. */
    static void leaving(ServerLevel level, Entity master) {
        ServerPlayer p = owner(level, master.getPersistentData().getStringOr(FOR, ""));
        if (p == null) return;
        // Both conditions are needed, because before the raid RAIDERS_LEFT still holds the
        // starting count, so it alone would report raiders that never came.
        boolean raidersLeft = master.getPersistentData().getBooleanOr(RAIDED, false)
                && master.getPersistentData().getIntOr(RAIDERS_LEFT, 0) > 0;
        p.sendSystemMessage(Component.translatable(
                        raidersLeft ? "renbefen.caravan.leaves_raided" : "renbefen.caravan.leaves")
                .withStyle(ChatFormatting.GRAY));
    }

    /**
     * Resolves the owner among online players; returns null for an empty or malformed id, or for a
     * player who is not online.
     */
    private static ServerPlayer owner(ServerLevel level, String id) {
        UUID uuid = uuid(id);
        return uuid == null ? null : level.getServer().getPlayerList().getPlayer(uuid);
    }

    /**
     * Returns null instead of throwing for an empty or malformed string.
     */
    private static UUID uuid(String id) {
        try {
            return id.isEmpty() ? null : UUID.fromString(id);
        } catch (IllegalArgumentException e) {
            return null;
        }
    }

    /**
     * True only while the mage still carries the raider tag, which onWin removes.
     */
    public static boolean raider(WanderingMage mage) {
        return mage.entityTags().contains(RAIDER);
    }
}
