/*
 * Eldrazi rifts. Once per in-game day, while eldrazi_rifts is on, each player outside a duel, in
 * survival or adventure, opens a rift near them with the chance rift_chance_per_day, as long as
 * fewer than MAX_OPEN are open. A rift stands on the safe surface nearest its spot; HERALDS
 * mages of brackets 3, 4 and 5 stand around it and guard it through WanderingMage.guardRift.
 * Beating each of them in a duel seals it. Open rifts and the heralds still to beat are kept in the
 * overworld's saved data.
 */
package com.renbefen.mc.world;

import com.mojang.serialization.Codec;
import com.mojang.serialization.codecs.RecordCodecBuilder;
import com.renbefen.mc.RenbefenConfig;
import com.renbefen.mc.command.RenbefenCommands;
import com.renbefen.mc.duel.DuelManager;
import com.renbefen.mc.entity.WanderingMage;
import com.renbefen.mc.registry.ModRegistries;

import java.util.ArrayList;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.Optional;
import java.util.UUID;

import net.minecraft.ChatFormatting;
import net.minecraft.core.BlockPos;
import net.minecraft.network.chat.Component;
import net.minecraft.resources.Identifier;
import net.minecraft.server.MinecraftServer;
import net.minecraft.server.level.ServerLevel;
import net.minecraft.server.level.ServerPlayer;
import net.minecraft.util.RandomSource;
import net.minecraft.world.entity.EntitySpawnReason;
import net.minecraft.world.level.saveddata.SavedData;
import net.minecraft.world.level.saveddata.SavedDataType;
import net.neoforged.bus.api.SubscribeEvent;
import net.neoforged.fml.common.EventBusSubscriber;
import net.neoforged.neoforge.event.tick.ServerTickEvent;

/** The open Eldrazi rifts of a world, and how they open and close. */
@EventBusSubscriber(modid = "renbefen")
public final class Rifts extends SavedData {

    /** One in-game day in ticks. */
    static final int DAY = 24000;
    /** At most this many rifts are open at once. */
    static final int MAX_OPEN = 4;
    /** Heralds guarding each rift. */
    static final int HERALDS = 3;

    private static final Codec<UUID> UUID_CODEC = Codec.STRING.xmap(UUID::fromString, UUID::toString);

    /** An open rift: its centre and the heralds still to be beaten. */
    public record Rift(UUID id, BlockPos center, List<UUID> heralds) {
        static final Codec<Rift> CODEC = RecordCodecBuilder.create(i -> i.group(
                UUID_CODEC.fieldOf("id").forGetter(Rift::id),
                BlockPos.CODEC.fieldOf("center").forGetter(Rift::center),
                UUID_CODEC.listOf().fieldOf("heralds").forGetter(Rift::heralds)
        ).apply(i, Rift::new));

        public Rift {
            heralds = new ArrayList<>(heralds);
        }
    }

    private static final Codec<Rifts> CODEC = Rift.CODEC.listOf()
            .xmap(Rifts::new, r -> List.copyOf(r.open.values()));

    public static final SavedDataType<Rifts> TYPE = new SavedDataType<>(
            Identifier.fromNamespaceAndPath("renbefen", "rifts"), Rifts::new, CODEC);

    private final Map<UUID, Rift> open = new LinkedHashMap<>();

    public Rifts() {}

    private Rifts(List<Rift> loaded) {
        loaded.forEach(r -> open.put(r.id(), r));
    }

    public static Rifts get(MinecraftServer server) {
        return server.overworld().getDataStorage().computeIfAbsent(TYPE);
    }

    /** Opens a rift on the safe surface nearest {@code pos}; empty when there is none or no herald could be made. */
    public static Optional<Rift> openAt(ServerLevel level, BlockPos pos, RandomSource random) {
        BlockPos center = RenbefenCommands.findSafeSurface(level, pos.getX(), pos.getZ());
        if (center == null) return Optional.empty();
        Rift rift = new Rift(UUID.randomUUID(), center, List.of());
        for (int i = 0; i < HERALDS; i++) {
            WanderingMage herald = ModRegistries.WANDERING_MAGE.get().create(level, EntitySpawnReason.EVENT);
            // Around the centre, three blocks out: the player who opened the rift may stand on its block.
            double angle = Math.PI * 2 * i / HERALDS;
            BlockPos spot = RenbefenCommands.findSafeSurface(level, center.getX() + (int) Math.round(Math.cos(angle) * 3),
                    center.getZ() + (int) Math.round(Math.sin(angle) * 3));
            if (herald == null || spot == null) continue;
            herald.snapTo(spot.getX() + 0.5, spot.getY(), spot.getZ() + 0.5, random.nextFloat() * 360, 0);
            // Brackets 3, 4 and 5; the deck and the herald's look come on its next tick.
            herald.guardRift(rift.id(), center, 3 + i);
            level.addFreshEntity(herald);
            rift.heralds().add(herald.getUUID());
        }
        if (rift.heralds().isEmpty()) return Optional.empty();
        Rifts rifts = get(level.getServer());
        rifts.open.put(rift.id(), rift);
        rifts.setDirty();
        return Optional.of(rift);
    }

    /** A herald of the rift lost a duel to {@code winner}; the last one's defeat seals the rift. */
    public static void heraldDefeated(MinecraftServer server, UUID rift, UUID herald, ServerPlayer winner) {
        Rifts rifts = get(server);
        Rift open = rifts.open.get(rift);
        // A herald beaten again, or one of a rift already sealed, changes nothing.
        if (open == null || !open.heralds().remove(herald)) return;
        rifts.setDirty();
        if (!open.heralds().isEmpty()) return;
        rifts.open.remove(rift);
        winner.sendSystemMessage(Component.translatable("renbefen.rift.sealed")
                .withStyle(ChatFormatting.DARK_PURPLE));
    }

    @SubscribeEvent
    static void onServerTick(ServerTickEvent.Post event) {
        MinecraftServer server = event.getServer();
        if (server.getTickCount() % DAY != 0 || !RenbefenConfig.ELDRAZI_RIFTS.get()) return;
        for (ServerPlayer p : List.copyOf(server.getPlayerList().getPlayers())) {
            if (p.isSpectator() || p.isCreative() || DuelManager.duelOf(p).isPresent()
                    || get(server).open.size() >= MAX_OPEN
                    || p.getRandom().nextDouble() >= RenbefenConfig.RIFT_CHANCE.get()) continue;
            // About 32 blocks out on a random bearing.
            double angle = p.getRandom().nextDouble() * Math.PI * 2;
            BlockPos near = p.blockPosition().offset((int) (Math.cos(angle) * 32), 0, (int) (Math.sin(angle) * 32));
            openAt(p.level(), near, p.getRandom()).ifPresent(r -> p.sendSystemMessage(
                    Component.translatable("renbefen.rift.opened").withStyle(ChatFormatting.DARK_PURPLE)));
        }
    }
}
