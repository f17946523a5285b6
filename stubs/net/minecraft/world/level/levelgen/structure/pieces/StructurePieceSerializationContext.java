/* Plain stand-in for Minecraft's StructurePieceSerializationContext: only the members this mod calls. */
package net.minecraft.world.level.levelgen.structure.pieces;

import net.minecraft.core.RegistryAccess;

public record StructurePieceSerializationContext(RegistryAccess registryAccess) {
}
