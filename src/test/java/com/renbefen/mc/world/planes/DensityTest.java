/*
 * Exercises the plane density functions and surface conditions one sampled block at a time. Most
 * tests wrap a constant or a coordinate formula in Fn, build the function under test around it
 * with the small test mask, and compare at() against what the core world classes compute for the
 * same coordinates. Others decode functions and conditions from JSON through the codecs the server
 * registered, via decode. The mask's three columns, fully on, fully off and half on, give each
 * test its cases.
 */
package com.renbefen.mc.world.planes;

import com.google.gson.JsonParser;
import com.mojang.serialization.JsonOps;
import com.mojang.serialization.MapCodec;
import com.renbefen.host.ModHost;
import com.renbefen.mc.core.world.Dunes;
import com.renbefen.mc.core.world.EternitiesShards;
import com.renbefen.mc.core.world.PhyrexiaSpheres;
import com.renbefen.mc.core.world.PlaneMap;
import com.renbefen.mc.core.world.PyruleaShape;
import org.junit.jupiter.api.Test;

import java.util.function.ToDoubleFunction;

import net.minecraft.core.registries.Registries;
import net.minecraft.resources.Identifier;
import net.minecraft.util.KeyDispatchDataCodec;
import net.minecraft.world.level.levelgen.DensityFunction;
import net.minecraft.world.level.levelgen.DensityFunction.SinglePointContext;
import net.minecraft.world.level.levelgen.SurfaceRules;

import static org.junit.jupiter.api.Assertions.*;

/**
 * The plane density functions and surface conditions. data/renbefen/plane_maps/test_world_flat.png
 * is 2×2: its west column opaque white, its east one transparent black, so at 16 blocks a pixel
 * x = -8 lies fully on the map's mask, x = 8 fully off it, and x = 0 halfway.
 */
class DensityTest {

    static final Identifier MAP = Identifier.fromNamespaceAndPath("renbefen", "test_world_flat");
    static final Identifier MISSING = Identifier.fromNamespaceAndPath("renbefen", "test_world_missing");

    /** A density given by a function of the sampled block. */
    record Fn(ToDoubleFunction<FunctionContext> f) implements DensityFunction.SimpleFunction {
        public double compute(FunctionContext c) { return f.applyAsDouble(c); }
        /**
         * The bounds are declared only; compute returns whatever f gives, such as 3042 in the
         * fixed-height test.
         */
        public double minValue() { return -1000; }
        public double maxValue() { return 1000; }
        public KeyDispatchDataCodec<? extends DensityFunction> codec() { return null; }
    }

    static DensityFunction constant(double v) {
        return new Fn(c -> v);
    }

    static double at(DensityFunction f, int x, int y, int z) {
        return f.compute(new SinglePointContext(x, y, z));
    }

    @Test
    void mesasReplaceTheTerrainUnderTheMaskAndBlendAtItsEdge() {
        DensityFunction terrain = constant(0.3);
        MesaDensity mesa = new MesaDensity(terrain, MAP, 16, MesaDensity.Field.ORAZCA, false);
        // Eighty blocks either side of the truncated field height reaches the clamp limits, 2.0
        // below and -1.0 above.
        int h = (int) OrazcaMesas.height(-8, 5);
        assertEquals(2.0, at(mesa, -8, h - 80, 5));
        assertEquals(-1.0, at(mesa, -8, h + 80, 5));
        assertEquals(0.3, at(mesa, 8, h - 80, 5));
        // Halfway on the mask, the clamped mesa value is blended half into the terrain.
        double d = Math.clamp((OrazcaMesas.height(0, 5) - 40) / 8.0, -1.0, 2.0);
        assertEquals(0.3 + (d - 0.3) * 0.5, at(mesa, 0, 40, 5), 1e-9);

        // In surface-height mode a full mask gives the lowest nearby field height, and a partial
        // one never rises above the argument.
        MesaDensity surface = new MesaDensity(constant(500), MAP, 16, MesaDensity.Field.ORAZCA, true);
        // Under the full mask the argument 500 is replaced by a height no higher than the field's
        // at that column.
        assertTrue(at(surface, -8, 0, 5) <= OrazcaMesas.height(-8, 5));
        MesaDensity low = new MesaDensity(constant(10), MAP, 16, MesaDensity.Field.ORAZCA, true);
        assertEquals(10, at(low, 0, 0, 5));
        // At the half mask an argument of 10 comes back unchanged, while 500 is pulled below
        // itself.
        assertTrue(at(surface, 0, 0, 5) < 500);

        assertThrows(IllegalArgumentException.class, () -> MesaDensity.Field.of("no_such_field"));
    }

    @Test
    void mesaSurfacesSharpenOnlyABandAroundTheFieldUnderAFullMask() {
        MesaSurfaceDensity s = new MesaSurfaceDensity(constant(0.3), MAP, 16, MesaDensity.Field.KETRIA_CRAGS);
        // h - 2 lies between two and three blocks under the real height, so e is in [2, 3) and the
        // expected value between 0.5 and 0.75.
        int h = (int) Math.floor(com.renbefen.mc.core.world.KetriaCrags.height(-8, 9));
        double e = com.renbefen.mc.core.world.KetriaCrags.height(-8, 9) - (h - 2);
        assertEquals(Math.clamp(e / 4.0, -1, 1), at(s, -8, h - 2, 9), 1e-9);
        // Ten blocks above is still inside the sharpened band and reads as open; forty above is
        // outside it and the terrain returns.
        assertEquals(-1.0, at(s, -8, h + 10, 9));
        assertEquals(0.3, at(s, -8, h + 40, 9));
        // At the half mask the band is not sharpened at all, even at the same height.
        assertEquals(0.3, at(s, 0, h - 2, 9));
    }

    @Test
    void dunesOnlyEverAddToTheTerrain() {
        // Open terrain of -1 isolates what the dune adds.
        DuneDensity air = new DuneDensity(constant(-1), MAP, 16);
        double crest = Dunes.height(-8, 3);
        // Three blocks under the floored crest lies 3 to 4 blocks under the true crest, which over
        // a six-block ramp gives 0.5 to 0.67, hence the 1/6 tolerance.
        assertEquals(0.5, at(air, -8, (int) crest - 3, 3), 1.0 / 6 + 1e-9);
        assertEquals(-1.0, at(air, -8, (int) crest + 20, 3));
        // Solid terrain stays solid above the crest: the dune never takes ground away.
        assertEquals(1.0, at(new DuneDensity(constant(1), MAP, 16), -8, (int) crest + 20, 3));
        // Off the mask there is no dune; halfway the crest sinks halfway toward the base level.
        assertEquals(-1.0, at(air, 8, 0, 3));
        // The half mask weighs the dune height and DuneDensity.CREST equally, and the result is
        // ramped over six blocks around y 50.
        double half = DuneDensity.CREST + (Dunes.height(0, 3) - DuneDensity.CREST) * 0.5;
        assertEquals(Math.clamp((half - 50) / 6.0, -1, 2), at(air, 0, 50, 3), 1e-9);
    }

    @Test
    void flattenedGroundBlendsTowardThePaintedHeightAndLowersTwiceAsEagerly() {
        // The mask's red channel paints a height of 255; its alpha weights the blend.
        // The painted height rolls a little with the plateaus' noise.
        FlattenDensity raise = new FlattenDensity(constant(70), MAP, 16, true);
        // Fully on the mask the argument 70 is ignored and the painted height for red 255 at that
        // column is returned.
        assertEquals(FlattenDensity.height(255, -8, 0), at(raise, -8, 0, 0), 1e-9);
        assertEquals(70, at(raise, 8, 0, 0));
        assertEquals(70 + (FlattenDensity.height(255, 0, 0) - 70) * 0.5, at(raise, 0, 0, 0), 1e-9);
        // Lowering from 300 at the half mask lands on the painted height itself, where raising
        // from 70 went only halfway.
        assertEquals(FlattenDensity.height(255, 0, 0), at(new FlattenDensity(constant(300), MAP, 16, true), 0, 0, 0), 1e-9);
        // As a density: a ramp around the plateau's top, solid below it, open above.
        FlattenDensity ground = new FlattenDensity(constant(-1), MAP, 16, false);
        // With -1 as terrain, y 100 lies under the plateau top and reads solid, y 270 over it and
        // open; off the mask the terrain stays.
        assertEquals(1.0, at(ground, -8, 100, 0));
        assertEquals(-1.0, at(ground, -8, 270, 0));
        assertEquals(-1.0, at(ground, 8, 100, 0));
        assertEquals(1.0, FlattenDensity.levelledAt(MAP, -8, 0)[0], 1e-9);
    }

    @Test
    void planeMapsAndLandMasksReadTheImageAndFallBackWithoutIt() {
        DensityFunction fallback = constant(0.7);
        assertEquals(2.0, at(new PlaneMapDensity(MAP, PlaneMap.Channel.ELEVATION, 16, 24, 2.0, fallback), -8, 0, 0), 1e-9);
        // Without the image the fallback is returned as it stands.
        assertEquals(0.7, at(new PlaneMapDensity(MISSING, PlaneMap.Channel.ELEVATION, 16, 24, 2.0, fallback), -8, 0, 0));
        // The raw sampler reports a missing image as NaN rather than throwing.
        assertTrue(Double.isNaN(PlaneMapDensity.sample(MISSING, PlaneMap.Channel.ELEVATION, 16, 0, 0)));
        // White is land, black sea, with the fallback added as detail.
        assertEquals(1.0 + 0.25 * 0.7, at(new LandMaskDensity(MAP, 16, 1.0, -1.0, 16, 0.25, fallback), -8, 0, 0), 1e-6);
        assertEquals(-1.0 + 0.25 * 0.7, at(new LandMaskDensity(MAP, 16, 1.0, -1.0, 16, 0.25, fallback), 8, 0, 0), 1e-6);
        // A missing mask drops both the land value and the 0.25 scale: only the fallback remains.
        assertEquals(0.7, at(new LandMaskDensity(MISSING, 16, 1.0, -1.0, 16, 0.25, fallback), -8, 0, 0));
    }

    @Test
    void atHeightSamplesItsArgumentAtOneFixedHeight() {
        // x = 3 at the fixed height 42 gives 3 × 1000 + 42 = 3042 whatever y is sampled.
        AtHeightDensity f = new AtHeightDensity(new Fn(c -> c.blockY() + c.blockX() * 1000), 42);
        assertEquals(3042, at(f, 3, -50, 0));
        assertEquals(3042, at(f, 3, 200, 0));
    }

    @Test
    void hollowsOpenACavityBetweenTheirSurfacesAndLeaveTheRockAroundIt() {
        HollowDensity hollow = new HollowDensity(constant(1), 40, 100, 0, 0, 0);
        // y 70, between 40 and 100, is open; y 20, well below, keeps the solid input.
        assertEquals(-1.0, at(hollow, 5, 70, 5));
        assertEquals(1.0, at(hollow, 5, 20, 5));
        // Two blocks under the floor the rock is only weakened.
        double weakened = at(hollow, 5, 38, 5);
        assertTrue(weakened > 0 && weakened < 1, "" + weakened);
        // Input that is already negative there comes back unchanged: -0.2 stays -0.2.
        assertEquals(-0.2, at(new HollowDensity(constant(-0.2), 40, 100, 0, 0, 0), 5, 38, 5));
    }

    /**
     * Fetches the codec registered as renbefen:type in the live server's registry and parses the
     * JSON with plain JsonOps, so the inputs may name no other registry entries; a parse error
     * throws from getOrThrow. The cast is unchecked because the registry only promises a codec for
     * some subtype of T.
     */
    @SuppressWarnings("unchecked")
    private static <T> T decode(net.minecraft.resources.ResourceKey<? extends net.minecraft.core.Registry<MapCodec<? extends T>>> registry,
            String type, String json) {
        MapCodec<? extends T> codec = ModHost.get().server.registryAccess().lookupOrThrow(registry)
                .getValue(Identifier.fromNamespaceAndPath("renbefen", type));
        assertNotNull(codec, type);
        return (T) codec.codec().parse(JsonOps.INSTANCE, JsonParser.parseString(json)).getOrThrow();
    }

    @Test
    void leafDensitiesDecodeFromWorldgenDataAndSampleTheirPlanesField() {
        DensityFunction serra = decode(Registries.DENSITY_FUNCTION_TYPE, "shards", "{\"field\":\"serra\"}");
        // An empty object selects the Eternities field, as the matching assertion below shows.
        DensityFunction eternities = decode(Registries.DENSITY_FUNCTION_TYPE, "shards", "{}");
        int y = 0;
        while (EternitiesShards.density(EternitiesShards.SERRA, 20, y, 20) == EternitiesShards.density(EternitiesShards.ETERNITIES, 20, y, 20)) y++;
        assertEquals(EternitiesShards.density(EternitiesShards.SERRA, 20, y, 20), at(serra, 20, y, 20));
        assertEquals(EternitiesShards.density(EternitiesShards.ETERNITIES, 20, y, 20), at(eternities, 20, y, 20));

        DensityFunction pyrulea = decode(Registries.DENSITY_FUNCTION_TYPE, "pyrulea", "{}");
        int top = 0;
        while (PyruleaShape.density(0, top, 0, true) == PyruleaShape.density(0, top, 0, false)) top++;
        assertNotEquals(PyruleaShape.density(0, top, 0, false), at(pyrulea, 0, top, 0));
        assertEquals(PyruleaShape.density(0, top, 0, true), at(pyrulea, 0, top, 0));

        // Inside a drop's shaft the carve output cuts and the tower output doesn't raise.
        int[] c = PhyrexiaSpheres.centre(0, 0, 0);
        // routeSpan gives the shaft's top at index 0 and its bottom at index 1.
        int bottom = PhyrexiaSpheres.routeSpan(PhyrexiaSpheres.ROUTES.getFirst(), c[0], c[1])[1];
        DensityFunction carve = decode(Registries.DENSITY_FUNCTION_TYPE, "phyrexia", "{\"output\":\"carve\"}");
        DensityFunction tower = decode(Registries.DENSITY_FUNCTION_TYPE, "phyrexia", "{\"output\":\"tower\"}");
        assertEquals(-1.0, at(carve, c[0], bottom, c[1]));
        assertEquals(-1.0, at(tower, c[0], bottom, c[1]));
        // On its collar the tower output raises and the carve output leaves the ground.
        int rim = c[0] + (int) PhyrexiaSpheres.ROUTES.getFirst().radius() + 1;
        int mouth = PhyrexiaSpheres.routeSpan(PhyrexiaSpheres.ROUTES.getFirst(), c[0], c[1])[0];
        assertEquals(1, PhyrexiaSpheres.routeAt(rim, mouth, c[1]));
        assertEquals(1.0, at(tower, rim, mouth, c[1]));
        assertEquals(1.0, at(carve, rim, mouth, c[1]));
        // The meeting output names the meeting covering a block, and -1 outside every meeting.
        PhyrexiaSpheres.Meeting bay = PhyrexiaSpheres.Meeting.BAY;
        int[][] sites = PhyrexiaSpheres.meetingSites(bay, 0, 0, 0);
        // Midpoint of the first and third meeting sites, sampled twenty blocks over the sphere's
        // bottom below.
        int mx = (sites[0][0] + sites[2][0]) / 2, mz = (sites[0][1] + sites[2][1]) / 2;
        DensityFunction meeting = decode(Registries.DENSITY_FUNCTION_TYPE, "phyrexia", "{\"output\":\"meeting\"}");
        assertEquals(bay.code(), at(meeting, mx, bay.sphere.bottom() + 20, mz));
        assertEquals(-1.0, at(meeting, mx + 2 * bay.radius, bay.sphere.bottom() + 20, mz));
        assertEquals(PhyrexiaSpheres.depthParameter(77), at(decode(Registries.DENSITY_FUNCTION_TYPE, "phyrexia", "{\"output\":\"depth\"}"), 0, 77, 0));
    }

    @Test
    void surfaceConditionsFollowTheContextFromBlockToBlock() {
        SurfaceRules.ConditionSource ceiling = decode(Registries.MATERIAL_CONDITION, "pyrulea_part", "{\"part\":\"ceiling\"}");
        // One context is shared: each condition is built once and reads the context's fields at
        // every test() call, so changing blockY changes the answer.
        SurfaceRules.Context context = new SurfaceRules.Context();
        SurfaceRules.Condition test = ceiling.apply(context);
        context.blockY = 0;
        assertFalse(test.test());
        context.blockY = 319;
        assertTrue(test.test());
        assertTrue(PyruleaPartCondition.CODEC.codec().parse(JsonOps.INSTANCE, JsonParser.parseString("{\"part\":\"CEILING\"}")).isError());

        // A New Phyrexia part, split by its variant noise into a half-open band.
        SurfaceRules.ConditionSource floor = decode(Registries.MATERIAL_CONDITION, "phyrexia_part", "{\"part\":\"floor\"}");
        SurfaceRules.ConditionSource lowFloor = decode(Registries.MATERIAL_CONDITION, "phyrexia_part", "{\"part\":\"floor\",\"noise_max\":0.0}");
        SurfaceRules.Condition any = floor.apply(context), low = lowFloor.apply(context);
        int seen = 0;
        // Steps east seven blocks at a time until a floor with a negative variant (bit 1) and one
        // with a non-negative variant (bit 2) have both been seen, or x reaches 4000.
        for (int x = 0; x < 4000 && seen != 3; x += 7) {
            context.blockX = x;
            context.blockZ = 11;
            context.blockY = PhyrexiaSpheres.Sphere.SEEDCORE.bottom() + 5;
            boolean isFloor = PhyrexiaSpheres.part(x, context.blockY, 11) == PhyrexiaSpheres.Part.FLOOR;
            assertEquals(isFloor, any.test());
            // With noise_max 0.0 only a strictly negative variant passes; a variant of exactly 0
            // falls outside the band.
            assertEquals(isFloor && PhyrexiaSpheres.variant(x, context.blockY, 11) < 0, low.test());
            if (isFloor) seen |= PhyrexiaSpheres.variant(x, context.blockY, 11) < 0 ? 1 : 2;
        }
        assertEquals(3, seen);
        assertTrue(PhyrexiaPartCondition.CODEC.codec().parse(JsonOps.INSTANCE, JsonParser.parseString("{\"part\":\"nowhere\"}")).isError());
    }
}
