/* Plain stand-in for Minecraft's LootContext: only the members this mod calls. It keeps the level, the parameters, the table being rolled, the luck and the random. */
package net.minecraft.world.level.storage.loot;

import java.util.Map;
import net.minecraft.resources.Identifier;
import net.minecraft.server.level.ServerLevel;
import net.minecraft.util.RandomSource;
import net.minecraft.world.level.storage.loot.parameters.LootContextParam;
import org.jspecify.annotations.Nullable;

public class LootContext {
    private final ServerLevel level;
    private final Map<LootContextParam<?>, Object> params;
    private final Identifier queriedLootTableId;
    private final float luck;
    private final RandomSource random;

    public LootContext(ServerLevel level, Map<LootContextParam<?>, Object> params, Identifier queriedLootTableId, float luck, RandomSource random) {
        this.level = level;
        this.params = Map.copyOf(params);
        this.queriedLootTableId = queriedLootTableId;
        this.luck = luck;
        this.random = random;
    }

    public ServerLevel getLevel() { return level; }
    public RandomSource getRandom() { return random; }
    public float getLuck() { return luck; }
    public Identifier getQueriedLootTableId() { return queriedLootTableId; }
    @SuppressWarnings("unchecked")
    public <T> @Nullable T getOptionalParameter(LootContextParam<T> key) { return (T) params.get(key); }
}
