/* Plain stand-in for Minecraft's SpatialAttributeInterpolator: only the members this mod calls; it keeps the weight of each source. */
package net.minecraft.world.attribute;

import it.unimi.dsi.fastutil.objects.Reference2DoubleArrayMap;

public class SpatialAttributeInterpolator {
    public final Reference2DoubleArrayMap<EnvironmentAttributeMap> weightsBySource = new Reference2DoubleArrayMap<>();

    public void clear() { weightsBySource.clear(); }
    public void accumulate(double weight, EnvironmentAttributeMap source) { weightsBySource.put(source, weightsBySource.getDouble(source) + weight); }
}
