/* Small working replacement for the mtgcard mod's PlayerCardDBState, written from this mod's calls: each player's card database intake, kept as the overworld's saved data. */
package com.spider.mtgcard.db;

import com.mojang.serialization.Codec;
import java.util.HashMap;
import java.util.Map;
import java.util.UUID;
import net.minecraft.resources.Identifier;
import net.minecraft.server.MinecraftServer;
import net.minecraft.server.level.ServerLevel;
import net.minecraft.world.level.Level;
import net.minecraft.world.level.saveddata.SavedData;
import net.minecraft.world.level.saveddata.SavedDataType;

public final class PlayerCardDBState extends SavedData {
    private static final Codec<PlayerCardDBState> CODEC = Codec.unboundedMap(Codec.STRING, CardDBState.Intake.CODEC)
            .xmap(PlayerCardDBState::new, s -> {
                Map<String, CardDBState.Intake> out = new HashMap<>();
                s.intakes.forEach((k, v) -> out.put(k.toString(), v));
                return out;
            });
    public static final SavedDataType<PlayerCardDBState> TYPE = new SavedDataType<>(
            Identifier.fromNamespaceAndPath("mtgcard", "player_card_db"), PlayerCardDBState::new, CODEC);

    private final Map<UUID, CardDBState.Intake> intakes = new HashMap<>();

    public PlayerCardDBState() {}

    private PlayerCardDBState(Map<String, CardDBState.Intake> loaded) {
        loaded.forEach((k, v) -> intakes.put(UUID.fromString(k), v));
    }

    /** The server's shared state, kept in the overworld (or the given level when there is none); a level without a server gets a fresh one. */
    public static PlayerCardDBState get(Level level) {
        MinecraftServer server = level.getServer();
        ServerLevel home = server == null ? null : server.overworld();
        if (home == null && level instanceof ServerLevel s) home = s;
        return home == null ? new PlayerCardDBState() : home.getDataStorage().computeIfAbsent(TYPE);
    }

    public CardDBState.Intake getIntake(UUID player) { return intakes.getOrDefault(player, CardDBState.Intake.EMPTY); }

    public void putIntake(UUID player, CardDBState.Intake intake) { intakes.put(player, intake); }
}
