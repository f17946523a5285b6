/*
 * Ties structure starts to meeting sites computed by PhyrexiaSpheres. Block coordinates are split
 * into cells 2304 blocks wide. Each cell yields a list of sites and a count, and a chunk passes
 * isPlacementChunk only if it contains one of the first count sites. The parent is given spacing
 * 144 chunks, which is 2304 blocks, matching the cell size. getPotentialStructureChunk reports the
 * chunk of the single site returned for a cell.
 */
package com.renbefen.mc.world.structure;

import com.mojang.serialization.Codec;
import com.mojang.serialization.MapCodec;
import com.mojang.serialization.codecs.RecordCodecBuilder;
import com.renbefen.mc.core.world.PhyrexiaSpheres;
import com.renbefen.mc.registry.ModStructures;

import java.util.Arrays;
import java.util.Optional;

import net.minecraft.core.Vec3i;
import net.minecraft.world.level.ChunkPos;
import net.minecraft.world.level.chunk.ChunkGeneratorStructureState;
import net.minecraft.world.level.levelgen.structure.placement.RandomSpreadStructurePlacement;
import net.minecraft.world.level.levelgen.structure.placement.RandomSpreadType;
import net.minecraft.world.level.levelgen.structure.placement.StructurePlacement;
import net.minecraft.world.level.levelgen.structure.placement.StructurePlacementType;

/**
 * Places a structure at the sites of a {@link PhyrexiaSpheres.Meeting}:
 * within each 2304-block cell, a chunk qualifies if it holds one of the
 * first {@code meetingCount} of the cell's meeting sites.
 */
public final class MeetingPlacement extends RandomSpreadStructurePlacement {

	/**
	 * The meeting is saved as its id string and resolved back to the enum in the constructor.
	 */
	public static final MapCodec<MeetingPlacement> CODEC =
			RecordCodecBuilder.mapCodec(i -> placementCodec(i).and(i.group(
					Codec.STRING.fieldOf("meeting").forGetter(p -> p.meeting.id),
					Codec.intRange(0, 48).optionalFieldOf("distance", 26).forGetter(p -> p.distance),
					Codec.intRange(1, 3).optionalFieldOf("min_count", 1).forGetter(p -> p.min),
					Codec.intRange(1, 3).optionalFieldOf("max_count", 1).forGetter(p -> p.max)
			)).apply(i, MeetingPlacement::new));

	private final PhyrexiaSpheres.Meeting meeting;
	private final int distance;
	private final int min;
	private final int max;

	public MeetingPlacement(final Vec3i locateOffset, final StructurePlacement.FrequencyReductionMethod reduction,
			final float frequency, final int salt, final Optional<StructurePlacement.ExclusionZone> exclusion,
			final String meeting, final int distance, final int min, final int max) {
		super(locateOffset, reduction, frequency, salt, exclusion, 144, 0, RandomSpreadType.LINEAR);
		// An id matching no meeting throws, so a bad config fails when it is decoded rather than
		// during placement.
		this.meeting = Arrays.stream(PhyrexiaSpheres.Meeting.values())
				.filter(m -> m.id.equals(meeting)).findFirst()
				.orElseThrow(() -> new IllegalArgumentException("no meeting " + meeting));
		this.distance = distance;
		this.min = min;
		// max is raised to min when lower, so min 3 with max 1 gives a count range of 3 to 3.
		this.max = Math.max(min, max);
	}

	@Override
	public ChunkPos getPotentialStructureChunk(final long seed, final int chunkX, final int chunkZ) {
		// Chunk is converted to block and then to cell: chunk -1 is block -16, and floorDiv puts
		// it in cell -1 rather than 0.
		final int[] at = PhyrexiaSpheres.meetingSite(this.meeting,
				Math.floorDiv(chunkX * 16, 2304),
				Math.floorDiv(chunkZ * 16, 2304),
				this.distance);
		// The site's block x and z are turned back into a chunk with floor division, so negative
		// blocks land in the correct chunk.
		return new ChunkPos(Math.floorDiv(at[0], 16), Math.floorDiv(at[1], 16));
	}

	@Override
	protected boolean isPlacementChunk(final ChunkGeneratorStructureState state, final int chunkX, final int chunkZ) {
		final int cx = Math.floorDiv(chunkX * 16, 2304);
		final int cz = Math.floorDiv(chunkZ * 16, 2304);
		final int n = PhyrexiaSpheres.meetingCount(this.meeting, cx, cz, this.min, this.max);
		final int[][] sites = PhyrexiaSpheres.meetingSites(this.meeting, cx, cz, this.distance);
		// Bounding by sites.length keeps a count larger than the site list from indexing past its
		// end.
		for (int i = 0; i < Math.min(n, sites.length); i++) {
			if (Math.floorDiv(sites[i][0], 16) == chunkX && Math.floorDiv(sites[i][1], 16) == chunkZ) {
				return true;
			}
		}
		return false;
	}

	@Override
	public StructurePlacementType<?> type() {
		return ModStructures.MEETING.get();
	}
}
