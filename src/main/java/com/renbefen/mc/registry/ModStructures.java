/*
 * Declares five NeoForge deferred registers under the renbefen namespace, plus holders for every
 * structure type, placement type, pool element type, processor codec and piece type the mod's
 * world generation uses. Each holder wraps a supplier that its register calls only when NeoForge
 * fires registration for that registry. The values therefore exist only after the registers are
 * attached to the mod event bus and that event has run. Datapack JSON and saved chunks find these
 * entries by their string ids, and that lookup is how the game reaches each class's codec or piece
 * loader.
 */
package com.renbefen.mc.registry;

import com.mojang.serialization.MapCodec;
import com.renbefen.mc.world.structure.BoulevardStructure;
import com.renbefen.mc.world.structure.CampStructure;
import com.renbefen.mc.world.structure.ClusterPlacement;
import com.renbefen.mc.world.structure.FixedPlacement;
import com.renbefen.mc.world.structure.FootprintBeard;
import com.renbefen.mc.world.structure.IslandPiece;
import com.renbefen.mc.world.structure.LandmarkPiece;
import com.renbefen.mc.world.structure.MeetingPlacement;
import com.renbefen.mc.world.structure.OrazcaRings;
import com.renbefen.mc.world.structure.OrazcaSpires;
import com.renbefen.mc.world.structure.OrazcaStructure;
import com.renbefen.mc.world.structure.PhyrexiaSiteStructure;
import com.renbefen.mc.world.structure.PlaneLandmarkStructure;
import com.renbefen.mc.world.structure.PlaneTownStructure;
import com.renbefen.mc.world.structure.RepaintProcessor;
import com.renbefen.mc.world.structure.ReskinnedVillage;
import com.renbefen.mc.world.structure.RingWallStructure;
import com.renbefen.mc.world.structure.SanctuaryWall;
import com.renbefen.mc.world.structure.SitePlacement;
import com.renbefen.mc.world.structure.SpreadPlacement;
import com.renbefen.mc.world.structure.TiledPoolElement;
import com.renbefen.mc.world.structure.VolcanoStructure;

import net.minecraft.core.registries.Registries;
import net.minecraft.world.level.levelgen.structure.StructureType;
import net.minecraft.world.level.levelgen.structure.pieces.StructurePieceType;
import net.minecraft.world.level.levelgen.structure.placement.StructurePlacementType;
import net.minecraft.world.level.levelgen.structure.pools.StructurePoolElementType;
import net.minecraft.world.level.levelgen.structure.templatesystem.StructureProcessor;
import net.neoforged.neoforge.registries.DeferredHolder;
import net.neoforged.neoforge.registries.DeferredRegister;

/** Registers the mod's structure types, placements, pool elements, processors and pieces. */
public final class ModStructures {

    private ModStructures() {}

    /**
     * Each register field must be declared above the first holder that calls register on it.
     * Static fields initialize top to bottom, so an earlier holder would see null and class
     * loading would fail.
     */
    public static final DeferredRegister<StructureType<?>> STRUCTURE_TYPES =
            DeferredRegister.create(Registries.STRUCTURE_TYPE, "renbefen");

    public static final DeferredRegister<StructurePlacementType<?>> PLACEMENTS =
            DeferredRegister.create(Registries.STRUCTURE_PLACEMENT, "renbefen");

    /**
     * The outer lambda is the supplier the register defers. The inner one implements
     * StructurePlacementType itself, and its single method returns the codec used to read and
     * write this placement.
     */
    public static final DeferredHolder<StructurePlacementType<?>, StructurePlacementType<FixedPlacement>> FIXED =
            PLACEMENTS.register("fixed", () -> () -> FixedPlacement.CODEC);

    public static final DeferredHolder<StructurePlacementType<?>, StructurePlacementType<SpreadPlacement>> SPREAD =
            PLACEMENTS.register("spread", () -> () -> SpreadPlacement.CODEC);

    /**
     * The id differs from the field name, so data refers to this entry as
     * renbefen:phyrexia_meeting. Changing an id string orphans any data that still uses the old
     * one.
     */
    public static final DeferredHolder<StructurePlacementType<?>, StructurePlacementType<MeetingPlacement>> MEETING =
            PLACEMENTS.register("phyrexia_meeting", () -> () -> MeetingPlacement.CODEC);

    /**
     * The id phyrexia_site is also used in STRUCTURE_TYPES and PIECES, which is allowed because
     * each registry keeps its own id space.
     */
    public static final DeferredHolder<StructurePlacementType<?>, StructurePlacementType<SitePlacement>> SITE =
            PLACEMENTS.register("phyrexia_site", () -> () -> SitePlacement.CODEC);

    public static final DeferredHolder<StructurePlacementType<?>, StructurePlacementType<ClusterPlacement>> CLUSTER =
            PLACEMENTS.register("cluster", () -> () -> ClusterPlacement.CODEC);

    public static final DeferredHolder<StructureType<?>, StructureType<PlaneLandmarkStructure>> LANDMARK =
            STRUCTURE_TYPES.register("landmark", () -> () -> PlaneLandmarkStructure.CODEC);

    public static final DeferredRegister<StructurePoolElementType<?>> POOL_ELEMENTS =
            DeferredRegister.create(Registries.STRUCTURE_POOL_ELEMENT, "renbefen");

    /**
     * Pool element types follow the placement pattern: a supplier around a one-method type that
     * yields the codec.
     */
    public static final DeferredHolder<StructurePoolElementType<?>, StructurePoolElementType<TiledPoolElement>> TILED =
            POOL_ELEMENTS.register("tiled", () -> () -> TiledPoolElement.CODEC);

    /**
     * Entries in the processor registry are the MapCodec itself, so REPAINT has a single supplier
     * level rather than the nested lambda used above.
     */
    public static final DeferredRegister<MapCodec<? extends StructureProcessor>> PROCESSORS =
            DeferredRegister.create(Registries.STRUCTURE_PROCESSOR, "renbefen");

    public static final DeferredHolder<MapCodec<? extends StructureProcessor>, MapCodec<RepaintProcessor>> REPAINT =
            PROCESSORS.register("repaint", () -> RepaintProcessor.CODEC);

    /**
     * Piece types are the loaders for pieces stored in saved chunk data. The game calls one with a
     * serialization context and the piece's compound tag to rebuild the piece, so an id here must
     * stay stable for existing worlds.
     */
    public static final DeferredRegister<StructurePieceType> PIECES =
            DeferredRegister.create(Registries.STRUCTURE_PIECE, "renbefen");

    public static final DeferredHolder<StructureType<?>, StructureType<OrazcaStructure>> ORAZCA =
            STRUCTURE_TYPES.register("orazca", () -> () -> OrazcaStructure.CODEC);

    /**
     * The Orazca piece loaders, including the nested pieces of the Orazca class, discard the
     * context and rebuild from the tag alone.
     */
    public static final DeferredHolder<StructurePieceType, StructurePieceType> ORAZCA_PYRAMID =
            PIECES.register("orazca_pyramid", () -> (context, tag) -> new OrazcaStructure.PyramidPiece(tag));

    public static final DeferredHolder<StructurePieceType, StructurePieceType> ORAZCA_BRIDGE =
            PIECES.register("orazca_bridge", () -> (context, tag) -> new OrazcaStructure.Bridge(tag));

    public static final DeferredHolder<StructurePieceType, StructurePieceType> ORAZCA_RINGS =
            PIECES.register("orazca_rings", () -> (context, tag) -> new OrazcaRings(tag));

    public static final DeferredHolder<StructurePieceType, StructurePieceType> ORAZCA_SPIRES =
            PIECES.register("orazca_spires", () -> (context, tag) -> new OrazcaSpires(tag));

    public static final DeferredHolder<StructurePieceType, StructurePieceType> ORAZCA_ARCH =
            PIECES.register("orazca_arch", () -> (context, tag) -> new OrazcaStructure.ArchPiece(tag));

    /**
     * From here on, every piece constructor also receives the context, which gives access to
     * registries and the structure template manager while loading.
     */
    public static final DeferredHolder<StructurePieceType, StructurePieceType> ISLAND =
            PIECES.register("island", () -> (context, tag) -> new IslandPiece(context, tag));

    public static final DeferredHolder<StructurePieceType, StructurePieceType> LANDMARK_PIECE =
            PIECES.register("landmark_piece", () -> (context, tag) -> new LandmarkPiece(context, tag));

    public static final DeferredHolder<StructurePieceType, StructurePieceType> FOOTPRINT_BEARD =
            PIECES.register("footprint_beard", () -> (context, tag) -> new FootprintBeard(context, tag));

    public static final DeferredHolder<StructureType<?>, StructureType<PhyrexiaSiteStructure>> PHYREXIA_SITE =
            STRUCTURE_TYPES.register("phyrexia_site", () -> () -> PhyrexiaSiteStructure.CODEC);

    public static final DeferredHolder<StructurePieceType, StructurePieceType> PHYREXIA_SITE_PIECE =
            PIECES.register("phyrexia_site", () -> (context, tag) -> new PhyrexiaSiteStructure.Piece(context, tag));

    public static final DeferredHolder<StructureType<?>, StructureType<BoulevardStructure>> BOULEVARD =
            STRUCTURE_TYPES.register("boulevard", () -> () -> BoulevardStructure.CODEC);

    public static final DeferredHolder<StructurePieceType, StructurePieceType> BOULEVARD_PIECE =
            PIECES.register("boulevard", () -> (context, tag) -> new BoulevardStructure.Piece(context, tag));

    public static final DeferredHolder<StructureType<?>, StructureType<PlaneTownStructure>> TOWN =
            STRUCTURE_TYPES.register("town", () -> () -> PlaneTownStructure.CODEC);

    public static final DeferredHolder<StructureType<?>, StructureType<VolcanoStructure>> VOLCANO =
            STRUCTURE_TYPES.register("volcano", () -> () -> VolcanoStructure.CODEC);

    public static final DeferredHolder<StructurePieceType, StructurePieceType> VOLCANO_PIECE =
            PIECES.register("volcano", () -> (context, tag) -> new VolcanoStructure.Piece(context, tag));

    public static final DeferredHolder<StructurePieceType, StructurePieceType> SANCTUARY_WALL =
            PIECES.register("sanctuary_wall", () -> (context, tag) -> new SanctuaryWall(context, tag));

    public static final DeferredHolder<StructureType<?>, StructureType<RingWallStructure>> RING_WALL =
            STRUCTURE_TYPES.register("ring_wall", () -> () -> RingWallStructure.CODEC);

    public static final DeferredHolder<StructureType<?>, StructureType<CampStructure>> CAMP =
            STRUCTURE_TYPES.register("camp", () -> () -> CampStructure.CODEC);

    /**
     * The structure types follow one pattern: the inner lambda is the StructureType, returning the
     * class's CODEC whenever a structure definition is decoded.
     */
    public static final DeferredHolder<StructureType<?>, StructureType<ReskinnedVillage>> RESKINNED_VILLAGE =
            STRUCTURE_TYPES.register("reskinned_village", () -> () -> ReskinnedVillage.CODEC);
}
