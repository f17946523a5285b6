/* Plain stand-in for Minecraft's StructureTags: only the members this mod calls. */
package net.minecraft.tags;

import net.minecraft.core.registries.Registries;
import net.minecraft.resources.Identifier;
import net.minecraft.world.level.levelgen.structure.Structure;

public final class StructureTags {
    private StructureTags() {}
    public static final TagKey<Structure> VILLAGE = create("village");

    private static TagKey<Structure> create(String name) { return TagKey.create(Registries.STRUCTURE, Identifier.withDefaultNamespace(name)); }
}
