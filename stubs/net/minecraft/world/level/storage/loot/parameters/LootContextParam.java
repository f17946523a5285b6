/* Plain stand-in for Minecraft's loot context parameter key: only the members this mod calls (it names none; LootContextParams hands them out). */
package net.minecraft.world.level.storage.loot.parameters;

import net.minecraft.resources.Identifier;

public record LootContextParam<T>(Identifier name) {
}
