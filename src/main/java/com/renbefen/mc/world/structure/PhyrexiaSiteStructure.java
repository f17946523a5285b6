/*
 * Turns a landmark's site into a structure start holding one marker piece. findGenerationPoint
 * asks SitePlacement for the site for the chunk being tried and gives up unless the site lies in
 * that chunk. It then sizes a box around the site from the landmark's reach and the sphere's floor
 * height there. The piece carries only that box, so it saves and places nothing.
 */
package com.renbefen.mc.world.structure;

import com.mojang.serialization.Codec;
import com.mojang.serialization.MapCodec;
import com.mojang.serialization.codecs.RecordCodecBuilder;
import com.renbefen.mc.core.world.PhyrexiaSpheres;
import com.renbefen.mc.registry.ModStructures;

import java.util.Optional;

import net.minecraft.core.BlockPos;
import net.minecraft.nbt.CompoundTag;
import net.minecraft.util.RandomSource;
import net.minecraft.world.level.ChunkPos;
import net.minecraft.world.level.StructureManager;
import net.minecraft.world.level.WorldGenLevel;
import net.minecraft.world.level.chunk.ChunkGenerator;
import net.minecraft.world.level.levelgen.structure.BoundingBox;
import net.minecraft.world.level.levelgen.structure.Structure;
import net.minecraft.world.level.levelgen.structure.StructurePiece;
import net.minecraft.world.level.levelgen.structure.StructureType;
import net.minecraft.world.level.levelgen.structure.pieces.StructurePieceSerializationContext;

/**
 * Marks the site of a {@link PhyrexiaSpheres.Landmark}: in the chunk
 * holding the site given by {@link SitePlacement}, adds a box-only piece
 * around the site, standing on the sphere's floor.
 */
public final class PhyrexiaSiteStructure extends Structure {

	/**
	 * The landmark is stored by its id and looked up through Landmark.of when decoded.
	 */
	public static final MapCodec<PhyrexiaSiteStructure> CODEC =
			RecordCodecBuilder.mapCodec(i -> i.group(
					settingsCodec(i),
					Codec.STRING.xmap(PhyrexiaSpheres.Landmark::of, l -> l.id)
							.fieldOf("landmark").forGetter(s -> s.landmark)
			).apply(i, PhyrexiaSiteStructure::new));

	/**
	 * How far above the site's floor the piece's box reaches.
	 */
	private static final int RISE = 80;

	private final PhyrexiaSpheres.Landmark landmark;

	public PhyrexiaSiteStructure(final StructureSettings settings, final PhyrexiaSpheres.Landmark landmark) {
		super(settings);
		this.landmark = landmark;
	}

	@Override
	protected Optional<GenerationStub> findGenerationPoint(final GenerationContext ctx) {
		final ChunkPos c = ctx.chunkPos();
		final int[] at = SitePlacement.site(this.landmark, c.x(), c.z());
		// Null means there is no site; a site that falls in another chunk is left to that chunk's
		// own attempt.
		if (at == null || Math.floorDiv(at[0], 16) != c.x() || Math.floorDiv(at[1], 16) != c.z()) {
			return Optional.empty();
		}
		final PhyrexiaSpheres.Landmark l = this.landmark;
		// The floor height at the site is an offset from the sphere's bottom, floored to the block
		// the floor falls in.
		final int foot = l.sphere.bottom() + (int) Math.floor(PhyrexiaSpheres.floor(l.sphere, at[0], at[1]));
		// Reach is rounded up so a fractional reach still fits inside the box; a reach of 7.2
		// gives 8, making the box 17 blocks wide.
		final int reach = (int) Math.ceil(l.reach);
		// The box runs from 12 below the foot to RISE above it.
		final Piece piece = new Piece(new BoundingBox(
				at[0] - reach, foot - 12, at[1] - reach,
				at[0] + reach, foot + RISE, at[1] + reach));
		// The start sits at the site at floor height, and the precomputed piece is added
		// unchanged.
		return Optional.of(new GenerationStub(new BlockPos(at[0], foot, at[1]), b -> b.addPiece(piece)));
	}

	@Override
	public StructureType<?> type() {
		return ModStructures.PHYREXIA_SITE.get();
	}

	/**
	 * A marker piece: nothing but a bounding box; it saves no data and
	 * places no blocks.
	 */
	public static final class Piece extends StructurePiece {
		Piece(final BoundingBox box) {
			super(ModStructures.PHYREXIA_SITE_PIECE.get(), 0, box);
		}

		/**
		 * Only the base fields are rebuilt from the tag, matching addAdditionalSaveData, which
		 * writes nothing extra.
		 */
		public Piece(final StructurePieceSerializationContext ctx, final CompoundTag tag) {
			super(ModStructures.PHYREXIA_SITE_PIECE.get(), tag);
		}

		@Override
		protected void addAdditionalSaveData(final StructurePieceSerializationContext ctx, final CompoundTag tag) {
		}

		@Override
		public void postProcess(final WorldGenLevel level, final StructureManager structures,
				final ChunkGenerator generator, final RandomSource random, final BoundingBox chunk,
				final ChunkPos chunkPos, final BlockPos reference) {
		}
	}
}
