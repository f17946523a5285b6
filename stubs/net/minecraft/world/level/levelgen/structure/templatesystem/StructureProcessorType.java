/* Plain stand-in for Minecraft's StructureProcessorType: only the members this mod calls. */
package net.minecraft.world.level.levelgen.structure.templatesystem;

import com.mojang.serialization.Codec;
import net.minecraft.core.Holder;
import net.minecraft.core.registries.BuiltInRegistries;
import net.minecraft.core.registries.Registries;
import net.minecraft.resources.RegistryFileCodec;

public final class StructureProcessorType {
    /** A processor read through the processor type its "processor_type" names. */
    public static final Codec<StructureProcessor> SINGLE_CODEC = BuiltInRegistries.STRUCTURE_PROCESSOR.byNameCodec()
            .dispatch("processor_type", StructureProcessor::codec, c -> c);
    /** A processor list file: its processors under "processors". */
    public static final Codec<StructureProcessorList> DIRECT_CODEC = SINGLE_CODEC.listOf().fieldOf("processors").codec()
            .xmap(StructureProcessorList::new, StructureProcessorList::list);
    public static final Codec<Holder<StructureProcessorList>> LIST_CODEC =
            RegistryFileCodec.create(Registries.PROCESSOR_LIST, DIRECT_CODEC, true);

    private StructureProcessorType() {
    }
}
