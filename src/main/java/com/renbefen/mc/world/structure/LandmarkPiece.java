/*
 * Extends a jigsaw pool-element piece with an optional sealed vault. withTreasure hands the
 * treasure to the piece. The piece writes it to its NBT under "treasure" through the record codec
 * with registry-aware ops, and reads it back the same way. In postProcess the vault is carved
 * after the template, inside the same box the chunk supplies. The piece offers its whole bounding
 * box to the beardifier while reporting no terrain adjustment of its own.
 */
package com.renbefen.mc.world.structure;

import com.mojang.serialization.Codec;
import com.mojang.serialization.codecs.RecordCodecBuilder;
import com.renbefen.mc.registry.ModStructures;

import java.util.Optional;

import net.minecraft.core.BlockPos;
import net.minecraft.core.Direction;
import net.minecraft.nbt.CompoundTag;
import net.minecraft.nbt.NbtOps;
import net.minecraft.nbt.Tag;
import net.minecraft.resources.ResourceKey;
import net.minecraft.util.RandomSource;
import net.minecraft.world.item.ItemStackTemplate;
import net.minecraft.world.level.ChunkPos;
import net.minecraft.world.level.StructureManager;
import net.minecraft.world.level.WorldGenLevel;
import net.minecraft.world.level.block.Block;
import net.minecraft.world.level.block.Blocks;
import net.minecraft.world.level.block.Mirror;
import net.minecraft.world.level.block.Rotation;
import net.minecraft.world.level.block.VaultBlock;
import net.minecraft.world.level.block.entity.vault.VaultBlockEntity;
import net.minecraft.world.level.block.entity.vault.VaultConfig;
import net.minecraft.world.level.chunk.ChunkGenerator;
import net.minecraft.world.level.levelgen.structure.BoundingBox;
import net.minecraft.world.level.levelgen.structure.PoolElementStructurePiece;
import net.minecraft.world.level.levelgen.structure.TerrainAdjustment;
import net.minecraft.world.level.levelgen.structure.pieces.StructurePieceSerializationContext;
import net.minecraft.world.level.levelgen.structure.pieces.StructurePieceType;
import net.minecraft.world.level.levelgen.structure.pools.StructurePoolElement;
import net.minecraft.world.level.levelgen.structure.templatesystem.LiquidSettings;
import net.minecraft.world.level.levelgen.structure.templatesystem.StructureTemplate;
import net.minecraft.world.level.levelgen.structure.templatesystem.StructureTemplateManager;
import net.minecraft.world.level.storage.loot.LootTable;
import net.neoforged.neoforge.common.world.PieceBeardifierModifier;

/**
 * A landmark: an ordinary pool-element {@link PoolElementStructurePiece}
 * that gives its own bounding box to the beardifier and can additionally
 * seal a treasure in a minecraft:vault opened by a key.
 */
public final class LandmarkPiece extends PoolElementStructurePiece implements PieceBeardifierModifier {

	/**
	 * The sealed treasure: where it is carved (from the piece
	 * origin), how it sits, its table, its key.
	 */
	public record Treasure(BlockPos at, Direction facing, ResourceKey<LootTable> lootTable, ItemStackTemplate key) {

		/**
		 * Codec used to save the treasure with the piece.
		 */
		public static final Codec<Treasure> CODEC =
				RecordCodecBuilder.create(i -> i.group(
						BlockPos.CODEC.fieldOf("at").forGetter(Treasure::at),
						Direction.CODEC.optionalFieldOf("facing", Direction.NORTH).forGetter(Treasure::facing),
						LootTable.KEY_CODEC.fieldOf("loot_table").forGetter(Treasure::lootTable),
						ItemStackTemplate.CODEC.fieldOf("key").forGetter(Treasure::key)
				).apply(i, Treasure::new));

		/**
		 * The carving position for a piece placed at {@code origin}.
		 */
		public BlockPos in(final BlockPos origin, final Rotation rotation) {
			// The offset is rotated about the zero point with no mirror, then added to origin; for
			// example, at (2,0,1) under CLOCKWISE_90 becomes (-1,0,2) before the offset is
			// applied.
			return origin.offset(StructureTemplate.transform(this.at, Mirror.NONE, rotation, BlockPos.ZERO));
		}

		/**
		 * Places the vault, if its position lies in {@code box}, and
		 * configures it with this treasure's loot table and key.
		 */
		public void place(final WorldGenLevel level, final BlockPos origin, final Rotation rotation, final BoundingBox box) {
			final BlockPos p = this.in(origin, rotation);
			// postProcess is called per chunk with a box limited to that chunk, so only the call
			// whose box holds the position sets the vault; every other call returns here.
			if (!box.isInside(p)) {
				return;
			}
			// Facing is turned by the piece rotation so the vault matches the rotated template,
			// and the UPDATE_CLIENTS flag sends the change to clients without neighbour updates.
			level.setBlock(p,
					Blocks.VAULT.defaultBlockState().setValue(VaultBlock.FACING, rotation.rotate(this.facing)),
					Block.UPDATE_CLIENTS);
			// The block entity is looked up after setBlock has created it; if none is present, no
			// config is applied.
			if (level.getBlockEntity(p) instanceof VaultBlockEntity vault) {
				// Only the loot table and the key come from the treasure; activation and
				// deactivation ranges stay at the defaults, and the last field is left empty.
				vault.setConfig(new VaultConfig(
						this.lootTable,
						VaultConfig.DEFAULT.activationRange(),
						VaultConfig.DEFAULT.deactivationRange(),
						this.key.create(),
						Optional.empty()));
				// Marks the block entity dirty so the new config is saved with the chunk.
				vault.setChanged();
			}
		}
	}

	/**
	 * Empty unless set by withTreasure or read back from a saved tag; while empty the piece acts
	 * as a plain pool-element piece.
	 */
	private Optional<Treasure> treasure = Optional.empty();

	public LandmarkPiece(final StructureTemplateManager manager, final StructurePoolElement element,
			final BlockPos position, final int groundLevelDelta, final Rotation rotation, final BoundingBox box) {
		// Liquids are handled with waterlogging when the template is placed.
		super(manager, element, position, groundLevelDelta, rotation, box, LiquidSettings.APPLY_WATERLOGGING);
	}

	public LandmarkPiece(final StructurePieceSerializationContext context, final CompoundTag tag) {
		super(context, tag);
		// A tag without a treasure entry loads as a piece with no treasure.
		final Tag saved = tag.get("treasure");
		if (saved != null) {
			// A parse failure also yields empty, so a bad entry drops the treasure instead of
			// failing the load.
			this.treasure = Treasure.CODEC
					.parse(context.registryAccess().createSerializationContext(NbtOps.INSTANCE), saved)
					.result();
		}
	}

	/**
	 * Sets the treasure sealed in this piece.
	 */
	LandmarkPiece withTreasure(final Optional<Treasure> treasure) {
		// Returns this so the call can be chained right after construction.
		this.treasure = treasure;
		return this;
	}

	@Override
	protected void addAdditionalSaveData(final StructurePieceSerializationContext context, final CompoundTag tag) {
		super.addAdditionalSaveData(context, tag);
		// If encoding fails nothing is written, so the piece reloads without a treasure.
		this.treasure
				.flatMap(t -> Treasure.CODEC.encodeStart(
						context.registryAccess().createSerializationContext(NbtOps.INSTANCE), t).result())
				.ifPresent(n -> tag.put("treasure", n));
	}

	@Override
	public void postProcess(final WorldGenLevel level, final StructureManager structures,
			final ChunkGenerator generator, final RandomSource random, final BoundingBox box, final ChunkPos chunk,
			final BlockPos pivot) {
		// The template is placed first, so the vault overwrites whatever block the template put at
		// that spot.
		super.postProcess(level, structures, generator, random, box, chunk, pivot);
		this.treasure.ifPresent(t -> t.place(level, this.position, this.rotation, box));
	}

	@Override
	public StructurePieceType getType() {
		return ModStructures.LANDMARK_PIECE.get();
	}

	@Override
	public BoundingBox getBeardifierBox() {
		// The full piece box goes to the beardifier, independently of the terrain adjustment
		// reported below.
		return this.boundingBox;
	}

	@Override
	public TerrainAdjustment getTerrainAdjustment() {
		return TerrainAdjustment.NONE;
	}

	@Override
	public int getGroundLevelDelta() {
		return super.getGroundLevelDelta();
	}
}
