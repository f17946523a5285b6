/* Plain stand-in for Minecraft's LootTable: only the members this mod calls. */
package net.minecraft.world.level.storage.loot;

import com.mojang.serialization.Codec;
import net.minecraft.core.registries.Registries;
import net.minecraft.resources.ResourceKey;

public class LootTable {
    public static final Codec<ResourceKey<LootTable>> KEY_CODEC = ResourceKey.codec(Registries.LOOT_TABLE);
}
