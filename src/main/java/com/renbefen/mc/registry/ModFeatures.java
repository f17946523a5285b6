/*
 * Registers the mod's world carvers and features under "renbefen", each through a supplier so the
 * instance is built when the register fires, not when this class loads. Each feature or carver is
 * tied to the codec of its configuration, and that codec fixes the shape of any configured JSON
 * using its id. Features given NoneFeatureConfiguration take no settings. Those built from a
 * no-argument constructor choose their codec inside their own classes.
 */
package com.renbefen.mc.registry;

import com.renbefen.mc.world.planes.SettledCanyonCarver;
import com.renbefen.mc.world.planes.SettledCaveCarver;

import net.minecraft.core.registries.Registries;
import net.neoforged.neoforge.registries.DeferredHolder;
import net.neoforged.neoforge.registries.DeferredRegister;

/** World features and carvers, registered so worldgen JSON can reference them by id. */
public final class ModFeatures {
    private ModFeatures() {
    }

    /**
     * Ids registered here are what configured-feature JSON names as "renbefen:<id>". Renaming one
     * leaves every data file that uses the old id pointing at nothing.
     */
    public static final DeferredRegister<net.minecraft.world.level.levelgen.feature.Feature<?>> FEATURES =
            DeferredRegister.create(Registries.FEATURE, "renbefen");
    // Carvers for the settled world.
    public static final DeferredRegister<net.minecraft.world.level.levelgen.carver.WorldCarver<?>>
            CARVERS = DeferredRegister.create(Registries.CARVER, "renbefen");

    /**
     * The id is "canyon", not "settled_canyon" as the field name and the cave carver suggest. It
     * reads the vanilla CanyonCarverConfiguration, so its configured JSON has the vanilla canyon
     * shape.
     */
    public static final DeferredHolder<net.minecraft.world.level.levelgen.carver.WorldCarver<?>,
            SettledCanyonCarver> SETTLED_CANYON = CARVERS.register("canyon",
            () -> new SettledCanyonCarver(
                    net.minecraft.world.level.levelgen.carver.CanyonCarverConfiguration.CODEC));

    /**
     * Reads the vanilla CaveCarverConfiguration, so a configured carver using it has the same
     * fields as a vanilla cave carver.
     */
    public static final DeferredHolder<net.minecraft.world.level.levelgen.carver.WorldCarver<?>,
            SettledCaveCarver> SETTLED_CAVE = CARVERS.register("settled_cave",
            () -> new SettledCaveCarver(
                    net.minecraft.world.level.levelgen.carver.CaveCarverConfiguration.CODEC));

    /**
     * Takes NoneFeatureConfiguration, so its configured feature carries an empty config and all
     * behaviour lives in IxalanOrazcaFeature.
     */
    public static final DeferredHolder<net.minecraft.world.level.levelgen.feature.Feature<?>,
            com.renbefen.mc.world.IxalanOrazcaFeature> IXALAN_ORAZCA_FEATURE =
            FEATURES.register("ixalan_orazca", () ->
                    new com.renbefen.mc.world.IxalanOrazcaFeature(
                            net.minecraft.world.level.levelgen.feature.configurations
                                    .NoneFeatureConfiguration.CODEC));

    /**
     * Configured through IchorPoolFeature.Config.CODEC, so the JSON fields are whatever that
     * nested Config declares.
     */
    public static final DeferredHolder<net.minecraft.world.level.levelgen.feature.Feature<?>,
            com.renbefen.mc.world.planes.IchorPoolFeature> ICHOR_POOL =
            FEATURES.register("ichor_pool", () ->
                    new com.renbefen.mc.world.planes.IchorPoolFeature(
                            com.renbefen.mc.world.planes.IchorPoolFeature.Config.CODEC));

    /** Pools of a configured fluid. */
    public static final DeferredHolder<net.minecraft.world.level.levelgen.feature.Feature<?>,
            com.renbefen.mc.world.planes.FluidPoolFeature> FLUID_POOL =
            FEATURES.register("fluid_pool", () ->
                    new com.renbefen.mc.world.planes.FluidPoolFeature(
                            com.renbefen.mc.world.planes.FluidPoolFeature.Config.CODEC));

    /**
     * Lattice settings come from MycosynthLatticeFeature.Config; changing that codec changes what
     * every configured lattice JSON must contain.
     */
    public static final DeferredHolder<net.minecraft.world.level.levelgen.feature.Feature<?>,
            com.renbefen.mc.world.planes.MycosynthLatticeFeature> MYCOSYNTH_LATTICE =
            FEATURES.register("mycosynth_lattice", () ->
                    new com.renbefen.mc.world.planes.MycosynthLatticeFeature(
                            com.renbefen.mc.world.planes.MycosynthLatticeFeature.Config.CODEC));

    /**
     * Another config-free feature; the holder is typed as BasilicaWorks, so get() returns that
     * class without a cast.
     */
    public static final DeferredHolder<net.minecraft.world.level.levelgen.feature.Feature<?>,
            com.renbefen.mc.world.planes.BasilicaWorks> BASILICA_WORKS =
            FEATURES.register("basilica_works", () ->
                    new com.renbefen.mc.world.planes.BasilicaWorks(
                            net.minecraft.world.level.levelgen.feature.configurations
                                    .NoneFeatureConfiguration.CODEC));

    /**
     * Registered under the short id "template", unlike its field name. Its Config codec decides
     * which settings a configured template feature carries.
     */
    public static final DeferredHolder<net.minecraft.world.level.levelgen.feature.Feature<?>,
            com.renbefen.mc.world.TemplateFeature> TEMPLATE_FEATURE =
            FEATURES.register("template", () ->
                    new com.renbefen.mc.world.TemplateFeature(
                            com.renbefen.mc.world.TemplateFeature.Config.CODEC));

    /** Zendikar's hedrons, config-free like BASILICA_WORKS. */
    public static final DeferredHolder<net.minecraft.world.level.levelgen.feature.Feature<?>,
            com.renbefen.mc.world.FloatingHedronFeature> FLOATING_HEDRON =
            FEATURES.register("floating_hedron", () ->
                    new com.renbefen.mc.world.FloatingHedronFeature(
                            net.minecraft.world.level.levelgen.feature.configurations
                                    .NoneFeatureConfiguration.CODEC));

    // Terrain features.
    public static final DeferredHolder<net.minecraft.world.level.levelgen.feature.Feature<?>,
            com.renbefen.mc.world.planes.TerrainFeatures.Spire> SPIRE =
            FEATURES.register("spire", com.renbefen.mc.world.planes.TerrainFeatures.Spire::new);
    /**
     * The terrain features are nested classes of TerrainFeatures passed as constructor references.
     * Each therefore has a no-argument constructor and supplies its config codec itself.
     */
    public static final DeferredHolder<net.minecraft.world.level.levelgen.feature.Feature<?>,
            com.renbefen.mc.world.planes.TerrainFeatures.PillarIsland> PILLAR_ISLAND =
            FEATURES.register("pillar_island", com.renbefen.mc.world.planes.TerrainFeatures.PillarIsland::new);
    public static final DeferredHolder<net.minecraft.world.level.levelgen.feature.Feature<?>,
            com.renbefen.mc.world.planes.TerrainFeatures.Crater> CRATER =
            FEATURES.register("crater", com.renbefen.mc.world.planes.TerrainFeatures.Crater::new);
    /**
     * Every terrain feature's id matches its field name in lower case, so the JSON id can be read
     * off the field.
     */
    public static final DeferredHolder<net.minecraft.world.level.levelgen.feature.Feature<?>,
            com.renbefen.mc.world.planes.TerrainFeatures.GiantTree> GIANT_TREE =
            FEATURES.register("giant_tree", com.renbefen.mc.world.planes.TerrainFeatures.GiantTree::new);
    public static final DeferredHolder<net.minecraft.world.level.levelgen.feature.Feature<?>,
            com.renbefen.mc.world.planes.TerrainFeatures.Drain> DRAIN =
            FEATURES.register("drain", com.renbefen.mc.world.planes.TerrainFeatures.Drain::new);
    public static final DeferredHolder<net.minecraft.world.level.levelgen.feature.Feature<?>,
            com.renbefen.mc.world.planes.TerrainFeatures.Cypress> CYPRESS =
            FEATURES.register("cypress", com.renbefen.mc.world.planes.TerrainFeatures.Cypress::new);
    public static final DeferredHolder<net.minecraft.world.level.levelgen.feature.Feature<?>,
            com.renbefen.mc.world.planes.TerrainFeatures.TarPit> TAR_PIT =
            FEATURES.register("tar_pit", com.renbefen.mc.world.planes.TerrainFeatures.TarPit::new);
    /**
     * DropPoolFeature, like PondFeature and HangingFeature below, sits outside TerrainFeatures but
     * is registered the same way through a no-argument constructor.
     */
    public static final DeferredHolder<net.minecraft.world.level.levelgen.feature.Feature<?>,
            com.renbefen.mc.world.planes.DropPoolFeature> DROP_POOL =
            FEATURES.register("drop_pool", com.renbefen.mc.world.planes.DropPoolFeature::new);
    public static final DeferredHolder<net.minecraft.world.level.levelgen.feature.Feature<?>,
            com.renbefen.mc.world.planes.TerrainFeatures.Spike> SPIKE =
            FEATURES.register("spike", com.renbefen.mc.world.planes.TerrainFeatures.Spike::new);
    /**
     * Each terrain holder is typed to its exact class, so CRYSTAL_CLUSTER.get() yields a
     * TerrainFeatures.CrystalCluster.
     */
    public static final DeferredHolder<net.minecraft.world.level.levelgen.feature.Feature<?>,
            com.renbefen.mc.world.planes.TerrainFeatures.CrystalCluster> CRYSTAL_CLUSTER =
            FEATURES.register("crystal_cluster", com.renbefen.mc.world.planes.TerrainFeatures.CrystalCluster::new);
    public static final DeferredHolder<net.minecraft.world.level.levelgen.feature.Feature<?>,
            com.renbefen.mc.world.planes.TerrainFeatures.BoneArch> BONE_ARCH =
            FEATURES.register("bone_arch", com.renbefen.mc.world.planes.TerrainFeatures.BoneArch::new);
    public static final DeferredHolder<net.minecraft.world.level.levelgen.feature.Feature<?>,
            com.renbefen.mc.world.planes.TerrainFeatures.WovenArch> WOVEN_ARCH =
            FEATURES.register("woven_arch", com.renbefen.mc.world.planes.TerrainFeatures.WovenArch::new);
    public static final DeferredHolder<net.minecraft.world.level.levelgen.feature.Feature<?>,
            com.renbefen.mc.world.planes.TerrainFeatures.Behemoth> BEHEMOTH =
            FEATURES.register("behemoth", com.renbefen.mc.world.planes.TerrainFeatures.Behemoth::new);
    /**
     * Like any Feature, it places blocks only where a placed feature referencing
     * "renbefen:cloud_layers" is added to generation.
     */
    public static final DeferredHolder<net.minecraft.world.level.levelgen.feature.Feature<?>,
            com.renbefen.mc.world.planes.TerrainFeatures.CloudLayers> CLOUD_LAYERS =
            FEATURES.register("cloud_layers", com.renbefen.mc.world.planes.TerrainFeatures.CloudLayers::new);
    public static final DeferredHolder<net.minecraft.world.level.levelgen.feature.Feature<?>,
            com.renbefen.mc.world.planes.TerrainFeatures.SurfaceFossil> SURFACE_FOSSIL =
            FEATURES.register("surface_fossil", com.renbefen.mc.world.planes.TerrainFeatures.SurfaceFossil::new);
    public static final DeferredHolder<net.minecraft.world.level.levelgen.feature.Feature<?>,
            com.renbefen.mc.world.planes.PondFeature> POND =
            FEATURES.register("pond", com.renbefen.mc.world.planes.PondFeature::new);
    /**
     * Features are reachable only through FEATURES, so any new one must be registered there to be
     * resolvable by id.
     */
    public static final DeferredHolder<net.minecraft.world.level.levelgen.feature.Feature<?>,
            com.renbefen.mc.world.planes.HangingFeature> HANGING =
            FEATURES.register("hanging", com.renbefen.mc.world.planes.HangingFeature::new);
}
