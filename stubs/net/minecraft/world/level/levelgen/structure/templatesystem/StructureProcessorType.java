/* Plain stand-in for Minecraft's StructureProcessorType: only the members this mod calls. */
package net.minecraft.world.level.levelgen.structure.templatesystem;

import com.mojang.serialization.Codec;
import com.mojang.serialization.DataResult;
import net.minecraft.core.Holder;
import net.minecraft.core.registries.Registries;
import net.minecraft.resources.RegistryFileCodec;

public final class StructureProcessorType {
    /** The stand-in reads no inline processor lists from data; registry ids resolve through the registry. */
    private static final Codec<StructureProcessorList> DIRECT_CODEC = Codec.STRING.comapFlatMap(
            s -> DataResult.error(() -> "stand-in: no processor lists from data"), l -> "");
    public static final Codec<Holder<StructureProcessorList>> LIST_CODEC =
            RegistryFileCodec.create(Registries.PROCESSOR_LIST, DIRECT_CODEC, false);

    private StructureProcessorType() {
    }
}
