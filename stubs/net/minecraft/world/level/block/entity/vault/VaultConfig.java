/* Plain stand-in for Minecraft's VaultConfig: only the members this mod calls. */
package net.minecraft.world.level.block.entity.vault;

import java.util.Optional;
import net.minecraft.core.registries.Registries;
import net.minecraft.resources.Identifier;
import net.minecraft.resources.ResourceKey;
import net.minecraft.world.item.ItemStack;
import net.minecraft.world.level.storage.loot.LootTable;

public record VaultConfig(ResourceKey<LootTable> lootTable, double activationRange, double deactivationRange, ItemStack keyItem,
        Optional<ResourceKey<LootTable>> overrideLootTableToDisplay) {
    /**
     * The key item is empty here; Minecraft's default asks for a trial key.
     */
    public static final VaultConfig DEFAULT = new VaultConfig(
            ResourceKey.create(Registries.LOOT_TABLE, Identifier.withDefaultNamespace("chests/trial_chambers/reward")), 4.0, 4.5, ItemStack.EMPTY, Optional.empty());
}
