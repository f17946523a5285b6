/*
 * Builds a fixed list of lances out of honeycomb, one chunk at a time. The list sets the piece box
 * when created. It is written to NBT as numbered fields and read back from them. postProcess
 * visits only the columns that fall inside the chunk box it is given. Each column gets a footing
 * below the lance, then fills upward while its distance from the centre stays within the lance
 * width at that level.
 */
package com.renbefen.mc.world.structure;

import com.renbefen.mc.registry.ModStructures;
import com.renbefen.mc.world.planes.OrazcaLances;

import java.util.ArrayList;
import java.util.List;

import net.minecraft.core.BlockPos;
import net.minecraft.nbt.CompoundTag;
import net.minecraft.util.RandomSource;
import net.minecraft.world.level.ChunkPos;
import net.minecraft.world.level.StructureManager;
import net.minecraft.world.level.WorldGenLevel;
import net.minecraft.world.level.block.state.BlockState;
import net.minecraft.world.level.chunk.ChunkGenerator;
import net.minecraft.world.level.levelgen.structure.BoundingBox;
import net.minecraft.world.level.levelgen.structure.StructurePiece;
import net.minecraft.world.level.levelgen.structure.pieces.StructurePieceSerializationContext;

/**
 * A piece of honeycomb lances: each lance is a square column over a
 * footing, narrowing with height, placed block by block within the
 * chunk being generated.
 */
public final class OrazcaSpires extends StructurePiece {

	/**
	 * This list cannot be modified when built from a list, but it is a plain ArrayList when read
	 * from a tag.
	 */
	private final List<OrazcaLances.Lance> lances;

	public OrazcaSpires(final List<OrazcaLances.Lance> lances) {
		super(ModStructures.ORAZCA_SPIRES.get(), 0, box(lances));
		// The list is copied after box() has used it, so later changes to the caller's list do not
		// alter the stored lances.
		this.lances = List.copyOf(lances);
	}

	public OrazcaSpires(final CompoundTag tag) {
		super(ModStructures.ORAZCA_SPIRES.get(), tag);
		final List<OrazcaLances.Lance> read = new ArrayList<>();
		// A missing count reads as zero lances; missing height and base default to 1, and the
		// other fields default to 0.
		final int n = tag.getIntOr("n", 0);
		for (int k = 0; k < n; k++) {
			read.add(new OrazcaLances.Lance(
					tag.getIntOr("x" + k, 0),
					tag.getIntOr("z" + k, 0),
					tag.getIntOr("y" + k, 0),
					tag.getIntOr("h" + k, 1),
					tag.getIntOr("b" + k, 1),
					tag.getIntOr("s" + k, 0)));
		}
		this.lances = read;
	}

	/**
	 * The footprint spans base blocks on each side of the centre, from 24 below y up to y plus
	 * height; for a lance at x 10, z 5, y 64, base 2, height 30, this gives x 8–12, y 40–94, z
	 * 3–7.
	 */
	static BoundingBox box(final List<OrazcaLances.Lance> lances) {
		int x0 = Integer.MAX_VALUE;
		int z0 = Integer.MAX_VALUE;
		int y0 = Integer.MAX_VALUE;
		int x1 = Integer.MIN_VALUE;
		int z1 = Integer.MIN_VALUE;
		int y1 = Integer.MIN_VALUE;
		for (final OrazcaLances.Lance l : lances) {
			x0 = Math.min(x0, l.x() - l.base());
			z0 = Math.min(z0, l.z() - l.base());
			x1 = Math.max(x1, l.x() + l.base());
			z1 = Math.max(z1, l.z() + l.base());
			y0 = Math.min(y0, l.y() - 24);
			y1 = Math.max(y1, l.y() + l.height());
		}
		return new BoundingBox(x0, y0, z0, x1, y1, z1);
	}

	public List<OrazcaLances.Lance> lances() {
		return this.lances;
	}

	@Override
	protected void addAdditionalSaveData(final StructurePieceSerializationContext context, final CompoundTag tag) {
		// Keys are a letter plus the lance index, matching the tag constructor; renaming any of
		// them breaks loading of saved pieces.
		tag.putInt("n", this.lances.size());
		for (int k = 0; k < this.lances.size(); k++) {
			final OrazcaLances.Lance l = this.lances.get(k);
			tag.putInt("x" + k, l.x());
			tag.putInt("z" + k, l.z());
			tag.putInt("y" + k, l.y());
			tag.putInt("h" + k, l.height());
			tag.putInt("b" + k, l.base());
			tag.putInt("s" + k, l.shaft());
		}
	}

	@Override
	public void postProcess(final WorldGenLevel level, final StructureManager structures,
			final ChunkGenerator generator, final RandomSource random, final BoundingBox chunk,
			final ChunkPos chunkPos, final BlockPos reference) {
		final BlockState honeycomb = OrazcaStructure.block("honeycomb_block");
		for (final OrazcaLances.Lance l : this.lances) {
			// dx is clamped to both the lance footprint and the chunk box, so only columns in this
			// chunk are visited; a lance wholly outside the chunk gives an empty range.
			for (int dx = Math.max(-l.base(), chunk.minX() - l.x());
					dx <= Math.min(l.base(), chunk.maxX() - l.x()); dx++) {
				for (int dz = Math.max(-l.base(), chunk.minZ() - l.z());
						dz <= Math.min(l.base(), chunk.maxZ() - l.z()); dz++) {
					final int x = l.x() + dx;
					final int z = l.z() + dz;
					// m is the Chebyshev distance, which names the square ring of the column; it
					// is compared against the width at each level.
					final int m = Math.max(Math.abs(dx), Math.abs(dz));
					// The footing is set under every column of the full base square, including
					// corner columns that no level reaches.
					OrazcaStructure.footing(level, chunk, x, l.y() - 1, z, honeycomb);
					for (int k = 0; k < l.height(); k++) {
						final int w = l.width(k);
						// The first level narrower than m ends the column, so each ring is solid
						// from the base up to where the lance narrows past it.
						if (m > w) {
							break;
						}
						OrazcaStructure.set(level, chunk, x, l.y() + k, z, honeycomb);
					}
				}
			}
		}
	}

	@Override
	public String toString() {
		return "OrazcaSpires" + this.lances.size();
	}
}
