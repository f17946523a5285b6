/*
 * Lets data-driven surface rules test which Pyrulea part a block lies in. The codec reads and
 * writes the part by its lower-cased enum name, and each test asks PyruleaShape for the part at
 * the block's coordinates and compares it with the configured one.
 */
package com.renbefen.mc.world.planes;

import com.mojang.serialization.Codec;
import com.mojang.serialization.DataResult;
import com.mojang.serialization.MapCodec;
import com.mojang.serialization.codecs.RecordCodecBuilder;
import com.renbefen.mc.core.world.PyruleaShape;

import java.util.Arrays;
import java.util.Locale;

import net.minecraft.world.level.levelgen.SurfaceRules;

/** Surface rule condition: true where the block's Pyrulea part is {@code part}. */
public record PyruleaPartCondition(PyruleaShape.Part part) implements SurfaceRules.ConditionSource {
	/**
	 * Matches the lower-cased constant name exactly, so upper-case input fails. An unknown name
	 * gives a DataResult error rather than throwing, and encoding writes back the same lower-case
	 * form.
	 */
	private static final Codec<PyruleaShape.Part> PART = Codec.STRING.comapFlatMap(s ->
			Arrays.stream(PyruleaShape.Part.values()).filter(p -> p.name().toLowerCase(Locale.ROOT).equals(s)).findFirst()
					.map(DataResult::success).orElseGet(() -> DataResult.error(() -> "unknown Pyrulea part " + s)),
			p -> p.name().toLowerCase(Locale.ROOT));

	public static final MapCodec<PyruleaPartCondition> CODEC = RecordCodecBuilder.mapCodec(i ->
			i.group(PART.fieldOf("part").forGetter(PyruleaPartCondition::part)).apply(i, PyruleaPartCondition::new));

	@Override
	public MapCodec<? extends SurfaceRules.ConditionSource> codec() {
		return CODEC;
	}

	@Override
	public SurfaceRules.Condition apply(SurfaceRules.Context context) {
		// The lambda keeps the context and reads its block fields each time it is tested, so it
		// follows the context as it moves rather than freezing the position seen when apply ran.
		return () -> PyruleaShape.part(context.blockX, context.blockY, context.blockZ) == part;
	}
}
