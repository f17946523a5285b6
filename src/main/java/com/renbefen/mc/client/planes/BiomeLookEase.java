/*
 * Eases the biome weights the camera's biome interpolator reports in renbefen-namespace
 * dimensions, so a biome's look fades in and out instead of snapping. Once per client tick, it
 * normalises the reported weights and decays its own stored weights. It then blends the new
 * weights in and overwrites the interpolator with the blended result. The eased map, the last
 * level and the last camera position are shared static state, read and written only from the tick
 * listener.
 */
package com.renbefen.mc.client.planes;

import it.unimi.dsi.fastutil.objects.ObjectIterator;
import it.unimi.dsi.fastutil.objects.Reference2DoubleArrayMap;
import it.unimi.dsi.fastutil.objects.Reference2DoubleMap;
import it.unimi.dsi.fastutil.objects.Reference2DoubleMaps;
import it.unimi.dsi.fastutil.objects.Reference2DoubleOpenHashMap;

import net.minecraft.client.Camera;
import net.minecraft.client.Minecraft;
import net.minecraft.world.attribute.EnvironmentAttributeMap;
import net.minecraft.world.attribute.SpatialAttributeInterpolator;
import net.minecraft.world.level.Level;
import net.minecraft.world.phys.Vec3;
import net.neoforged.neoforge.client.event.ClientTickEvent;
import net.neoforged.neoforge.common.NeoForge;

/**
 * Smooths the biome look the camera reads in Renbefen's dimensions.
 *
 * <p>The camera's biome interpolator reports the biomes sampled around the camera with their
 * weights, and it changes the moment a sampler crosses a biome boundary. Each tick this eases its
 * own weights toward what the interpolator reported and writes the eased weights back into it, so a
 * biome's look blends in and out over several ticks instead of snapping.</p>
 */
public final class BiomeLookEase {
    private BiomeLookEase() {}
    /**
     * About 0.9608, so each tick keeps roughly 96% of a weight and takes about 3.9% of the new
     * one; an unreinforced weight halves in about ln 2 / 0.04 ≈ 17 ticks.
     */
    static final double KEEP = Math.exp(-0.04); //share of each eased weight kept from one tick to the next
    //eased weights that fall below this are dropped
    private static final double GONE = 0.0001;
    //a camera move longer than this between ticks discards the eased state
    private static final double JUMP = 64;

    /**
     * Keyed by identity, so the same attribute map object must come back each tick for its weight
     * to carry over; the weights here sum to about 1.
     */
    private static final Reference2DoubleOpenHashMap<EnvironmentAttributeMap> EASED = new Reference2DoubleOpenHashMap<>();
    /**
     * The level and camera position of the last eased tick, compared on the next tick to detect a
     * dimension change or teleport.
     */
    private static Level level;
    private static Vec3 last;

    public static void init() {
        // Registers the tick listener on the game bus; call it once, since each extra registration
        // would ease the weights again in the same tick.
        NeoForge.EVENT_BUS.addListener(BiomeLookEase::onTick);
    }

    //Only dimensions in the renbefen namespace are eased; anywhere else the state is dropped.
    private static void onTick(final ClientTickEvent.Post event) {
        final Minecraft mc = Minecraft.getInstance();
        //nothing eases while the game is paused
        if (mc.isPaused()) return;
        // Nulling level as well makes the next renbefen tick see a new level and start fresh
        // rather than blend with stale state.
        if (mc.level == null || !mc.level.dimension().identifier().getNamespace().equals("renbefen")) {
            EASED.clear();
            level = null;
            return;
        }
        final Camera camera = mc.gameRenderer.mainCamera();
        final SpatialAttributeInterpolator sampled = camera.attributeProbe().biomeInterpolator;
        final Reference2DoubleArrayMap<EnvironmentAttributeMap> now = sampled.weightsBySource;
        // Returns before level and last are updated, so a tick with no samples leaves the eased
        // state as it was.
        if (now.isEmpty()) return; //nothing sampled yet
        final Vec3 at = camera.position();

        //a new level or a long jump makes the eased state meaningless, so it is dropped
        if (mc.level != level || last == null || at.distanceToSqr(last) > JUMP * JUMP) EASED.clear();
        level = mc.level;
        last = at;

        //this tick's weights are normalised by their total
        double total = 0;
        // Dividing by the total makes the blended-in shares sum to 1 whatever scale the
        // interpolator uses.
        for (final var weighted : Reference2DoubleMaps.fastIterable(now)) total += weighted.getDoubleValue();
        //with nothing eased yet, this tick's weights are taken in full
        final boolean fresh = EASED.isEmpty();

        final ObjectIterator<Reference2DoubleMap.Entry<EnvironmentAttributeMap>> fading =
                EASED.reference2DoubleEntrySet().fastIterator();
        // Decays every stored weight first; an unreinforced weight of 1.0 falls below GONE after
        // about ln(10000) / 0.04 ≈ 230 ticks and is then removed through the iterator.
        while (fading.hasNext()) {
            final var weighted = fading.next();
            final double kept = weighted.getDoubleValue() * KEEP;
            if (kept < GONE) fading.remove();
            else weighted.setValue(kept);
        }
        //x = x * KEEP + (1 - KEEP) * y, with y this tick's normalised weight
        for (final var weighted : Reference2DoubleMaps.fastIterable(now)) {
            // addTo inserts missing keys from zero. Example: A eased at 1.0, this tick only B
            // reported: A becomes 0.9608 and B becomes 0.0392, still summing to 1.
            EASED.addTo(weighted.getKey(), (fresh ? 1.0 : 1 - KEEP) * weighted.getDoubleValue() / total);
        }

        //replace the interpolator's weights with the eased ones
        sampled.clear();
        for (final var weighted : Reference2DoubleMaps.fastIterable(EASED)) {
            sampled.accumulate(weighted.getDoubleValue(), weighted.getKey());
        }
    }
}
