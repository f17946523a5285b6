/*
 * Runs Tarkir's periodic dragonstorm from the server tick. raging(long) decides from game time
 * alone whether a storm is on. onServerTick checks once a second and strikes lightning near
 * players every ten seconds while a storm holds. It compares against the static raging flag so it
 * announces a rise or pass only when the state changes. On a rise, herald spawns a tagged mage
 * near each eligible player, and onWin pays boosters only for mages that bear that tag.
 */
package com.renbefen.mc.world.planes;

import com.renbefen.mc.api.MTGBridge;
import com.renbefen.mc.command.RenbefenCommands;
import com.renbefen.mc.core.npc.Bracket;
import com.renbefen.mc.data.RenbefenData;
import com.renbefen.mc.entity.WanderingMage;
import com.renbefen.mc.registry.ModRegistries;
import com.renbefen.mc.world.PlaneGuard;

import java.util.List;
import java.util.Random;

import net.minecraft.ChatFormatting;
import net.minecraft.core.BlockPos;
import net.minecraft.network.chat.Component;
import net.minecraft.server.MinecraftServer;
import net.minecraft.server.level.ServerLevel;
import net.minecraft.server.level.ServerPlayer;
import net.minecraft.world.entity.EntitySpawnReason;
import net.minecraft.world.item.ItemStack;
import net.neoforged.bus.api.SubscribeEvent;
import net.neoforged.fml.common.EventBusSubscriber;
import net.neoforged.neoforge.event.tick.ServerTickEvent;

/**
 * Tarkir's dragonstorms. On the last of every {@link #EVERY_DAYS} days, from {@link #STARTS} for {@link #LASTS}
 * ticks (or whenever the event is forced), lightning strikes near the players on Tarkir.
 * <p>
 * When a storm rises, each player not in creative or spectator mode gets a herald to fight; beating one pays two
 * boosters of Tarkir sets.
 */
@EventBusSubscriber(modid = "renbefen")
public final class Dragonstorms {
    private Dragonstorms() {
    }

    /** One day in ticks. */
    public static final long DAY = 24000;

    /** A storm comes on the last day of every this many days. */
    public static final int EVERY_DAYS = 4;

    /** Time of day a storm starts. */
    public static final long STARTS = 12000;

    /** How long a storm lasts, in ticks. */
    public static final long LASTS = 4000;

    /** Tag on a herald, so that {@link #onWin} only rewards beating one. */
    static final String HERALD = "renbefen_dragonstorm_herald";

    /**
     * The last seen storm state, shared by the whole server; it starts false, so a server that
     * starts mid-storm announces the rise and sends heralds at its first check.
     */
    private static boolean raging;

    /** Is a storm tearing the sky open at this game time? Pure, so the rule is checkable without a level. */
    public static boolean raging(long gameTime) {
        // Example: game time 84500 is day 3 at tick 12500; 3 mod 4 is 3, and 12500 lies in [12000,
        // 16000), so a storm rages. Tick 16000 of that day is outside, since the end is exclusive.
        // floorDiv and floorMod keep negative times on the same cycle.
        long day = Math.floorDiv(gameTime, DAY);
        long t = Math.floorMod(gameTime, DAY);
        return Math.floorMod(day, EVERY_DAYS) == EVERY_DAYS - 1 && t >= STARTS && t < STARTS + LASTS;
    }

    @SubscribeEvent
    static void onServerTick(ServerTickEvent.Post event) {
        MinecraftServer server = event.getServer();
        ServerLevel tarkir = server.getLevel(PlaneGuard.TARKIR);
        // The work runs once per 20 server ticks, and every multiple of 200 falls on one of these
        // passes.
        if (tarkir == null || server.getTickCount() % 20 != 0) {
            return;
        }

        // A forced event counts as a storm, alongside the scheduled window.
        boolean now = raging(tarkir.getGameTime()) || EventOverrides.forced("dragonstorm", tarkir.getGameTime());
        if (now && server.getTickCount() % 200 == 0) {
            // Every ten seconds during a storm, lightning near each player.
            for (ServerPlayer p : tarkir.players()) {
                PlaneWeather.strike(tarkir, p, 24, 80, true);
            }
        }
        // Nothing more happens unless the state has changed since the last check.
        if (now == raging) {
            return;
        }

        raging = now;
        // Iterates a copy of the player list, since heralds are added to the level inside the
        // loop.
        for (ServerPlayer p : List.copyOf(tarkir.players())) {
            p.sendSystemMessage(Component.translatable(
                            now ? "renbefen.dragonstorm.rises" : "renbefen.dragonstorm.passes")
                    .withStyle(now ? ChatFormatting.RED : ChatFormatting.YELLOW));
            // Spectators and creative players get the message but no herald.
            if (now && !p.isSpectator() && !p.isCreative()) {
                herald(tarkir, p);
            }
        }
    }

    /** Spawns a bracket 4 mage as a herald about 16 blocks from the player and tells the player where it landed. */
    static void herald(ServerLevel level, ServerPlayer p) {
        // Aims about 16 blocks out on a random bearing. Each step that cannot complete, whether no
        // safe surface, no entity or a failed assign, returns silently, so a player may be told of
        // the storm yet get no herald.
        var rng = new Random(p.getRandom().nextLong());
        double angle = rng.nextDouble() * Math.PI * 2;
        BlockPos at = RenbefenCommands.findSafeSurface(level,
                p.getBlockX() + (int) (Math.cos(angle) * 16), p.getBlockZ() + (int) (Math.sin(angle) * 16));
        if (at == null) {
            return;
        }

        var herald = ModRegistries.WANDERING_MAGE.get().create(level, EntitySpawnReason.EVENT);
        if (herald == null) {
            return;
        }
        herald.snapTo(at.getX() + 0.5, at.getY(), at.getZ() + 0.5, rng.nextFloat() * 360, 0);
        // assign runs before naming because the herald name wraps the name the mage carries
        // afterwards; the mage is added to the level only once all of this succeeds.
        if (!herald.assign(Bracket.of(4), null, rng)) {
            return;
        }
        herald.setCustomName(Component.translatable("renbefen.dragonstorm.herald",
                        herald.getCustomName())
                .withStyle(ChatFormatting.RED));
        herald.addTag(HERALD);
        // Persistence keeps the herald from despawning before the player reaches it.
        herald.setPersistenceRequired();
        level.addFreshEntity(herald);

        p.sendSystemMessage(Component.translatable("renbefen.dragonstorm.herald_lands",
                        at.getX(), at.getZ())
                .withStyle(ChatFormatting.RED));
    }

    /** Beating a herald pays two boosters of Tarkir sets; other mages are ignored. */
    public static void onWin(ServerPlayer p, WanderingMage mage) {
        // The tag check means a win over any other mage pays nothing here.
        if (!mage.entityTags().contains(HERALD)) {
            return;
        }
        var rng = new Random(p.getRandom().nextLong());
        var pool = RenbefenData.boosters();
        for (int i = 0; i < 2; i++) {
            // Each of the two packs is picked on its own from the pool sets whose code is one of
            // the four listed, so both may come from the same set; a full inventory drops the pack
            // at the player.
            ItemStack pack = MTGBridge.makeBooster(pool.pick(rng,
                    s -> List.of("ktk", "frf", "dtk", "tdm").contains(s.code())));
            p.sendSystemMessage(Component.translatable("renbefen.dragonstorm.reward", pack.getHoverName())
                    .withStyle(ChatFormatting.GOLD));
            if (!p.getInventory().add(pack)) {
                p.drop(pack, false);
            }
        }
    }
}
