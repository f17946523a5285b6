/* Plain stand-in for Minecraft's AdvancementHolder: only the members this mod calls. */
package net.minecraft.advancements;

import net.minecraft.resources.Identifier;

public record AdvancementHolder(Identifier id) {
}
