/*
 * Density function that swaps vanilla terrain for mesa shapes wherever a plane map's elevation
 * mask is set. compute reads the column's mask weight, returns the argument untouched when it is
 * near zero, and otherwise evaluates the chosen height field, either as a clamped signed distance
 * or, in surface-height mode, as the lowest nearby field height. Partial weights blend that value
 * with the argument. The codec supplies a default field and mode when a config omits them, and the
 * static mask helper is also used by MesaSurfaceDensity.
 */
package com.renbefen.mc.world.planes;

import com.mojang.serialization.Codec;
import com.mojang.serialization.MapCodec;
import com.mojang.serialization.codecs.RecordCodecBuilder;
import com.renbefen.mc.core.world.KetriaCrags;
import com.renbefen.mc.core.world.OxiddaChain;
import com.renbefen.mc.core.world.PlaneMap;

import net.minecraft.resources.Identifier;
import net.minecraft.util.KeyDispatchDataCodec;
import net.minecraft.world.level.levelgen.DensityFunction;

/**
 * Builds mesas shaped by a {@link PlaneMap}: where the map's elevation mask is
 * set, the density follows a height field; where it is clear, the argument is
 * left alone; in between the two are blended by the mask weight.
 *
 * <p>{@code field} selects the height field. By default the result is the
 * clamped, scaled distance to the field's height. {@code surface_height: true}
 * instead returns the lowest nearby field height itself.
 */
public record MesaDensity(
    DensityFunction argument, Identifier map, int blocksPerPixel, Field field, boolean surfaceHeight)
    implements DensityFunction {

  /**
   * Selectable height fields, each with its own clamp limits for fully masked columns.
   */
  public enum Field {
    ORAZCA("orazca", 1.0, 2.0),
    KETRIA_CRAGS("ketria_crags", 1.0, 2.0),
    OXIDDA_CHAIN("oxidda_chain", 16.0, 16.0);

    final String id;
    final double under;
    final double over;

    /**
     * Parameters come as over then under, so ORAZCA gets over 1.0 and under 2.0: full-mask values
     * run from -1.0 to 2.0, and from -16.0 to 16.0 for OXIDDA_CHAIN.
     */
    Field(String id, double over, double under) {
      this.id = id;
      this.over = over;
      this.under = under;
    }

    double height(int x, int z) {
      return switch (this) {
        case ORAZCA -> OrazcaMesas.height(x, z);
        case KETRIA_CRAGS -> KetriaCrags.height(x, z);
        case OXIDDA_CHAIN -> OxiddaChain.height(x, z);
      };
    }

    /**
     * An unknown id throws IllegalArgumentException while the config is being decoded.
     */
    static Field of(String id) {
      for (Field f : values()) if (f.id.equals(id)) return f;
      throw new IllegalArgumentException("Unknown height field: " + id);
    }
  }

  public static final MapCodec<MesaDensity> MAP_CODEC =
      RecordCodecBuilder.mapCodec(
          i ->
              i.group(
                      DensityFunction.CODEC.fieldOf("argument").forGetter(MesaDensity::argument),
                      Identifier.CODEC.fieldOf("map").forGetter(MesaDensity::map),
                      Codec.intRange(1, 4096).fieldOf("blocks_per_pixel").forGetter(MesaDensity::blocksPerPixel),
                      Codec.STRING
                          .xmap(Field::of, f -> f.id)
                          .optionalFieldOf("field", Field.ORAZCA)
                          .forGetter(MesaDensity::field),
                      Codec.BOOL
                          .optionalFieldOf("surface_height", false)
                          .forGetter(MesaDensity::surfaceHeight))
                  .apply(i, MesaDensity::new));

  public static final KeyDispatchDataCodec<MesaDensity> CODEC = KeyDispatchDataCodec.of(MAP_CODEC);

  /** Elevation-mask weight at (x, z): 0 = untouched, 1 = full mesa; off-map counts as 0. */
  public static double mask(Identifier map, int blocksPerPixel, int x, int z) {
    double m = PlaneMapDensity.sample(map, PlaneMap.Channel.ELEVATION, blocksPerPixel, x, z);
    // A NaN sample becomes 0, so compute falls through to the argument for that column.
    return Double.isNaN(m) ? 0.0 : m;
  }

  @Override
  public double compute(FunctionContext context) {
    int x = context.blockX();
    int z = context.blockZ();
    double m = mask(map, blocksPerPixel, x, z);
    // Weights within 0.002 of 0 or 1 are treated as exact, so slight mask noise leaves terrain
    // untouched or fully replaced.
    if (m <= 0.002) return argument.compute(context);
    if (surfaceHeight) {
      double h = lowest(x, z);
      if (m >= 0.998) return h;
      // Partial mask: blend toward the field height, never above the argument.
      double vanilla = argument.compute(context);
      // Argument 70, field 60 and weight 0.5 give 65; with field 80 the blend gives 75, but min
      // keeps it at 70.
      return Math.min(vanilla, vanilla + (h - vanilla) * m);
    }
    // Positive below the field's height, negative above it, one unit per 8 blocks.
    double d = (field.height(x, z) - context.blockY()) / 8.0;
    // With ORAZCA, field height 100 and y 80, d is 2.5 and clamps to 2.0; at y 120, d is -2.5 and
    // clamps to -1.0.
    if (m >= 0.998) return Math.clamp(d, -field.over, field.under);
    // Partial mask: blend a clamped mesa value into the terrain.
    double mesa = Math.clamp(d, -1.0, 2.0);
    double terrain = argument.compute(context);
    return terrain + (mesa - terrain) * m;
  }

  /**
   * The lowest field value at (x, z) and on two rings of radius 12 and 24
   * around it, eight samples per ring, the outer ring rotated against the
   * inner one. The result depends only on (x, z).
   */
  private double lowest(int x, int z) {
    double h = field.height(x, z);
    for (int r = 12; r <= 24; r += 12) {
      for (int k = 0; k < 8; k++) {
        // Inner-ring samples sit at 22.5°, 67.5° and so on; the outer ring's offset is π/4,
        // putting it at 45°, 90° up to 360°. That makes 17 field samples in all.
        double a = k * Math.PI / 4 + r / 12.0 * Math.PI / 8;
        h =
            Math.min(
                h, field.height(x + (int) Math.round(Math.cos(a) * r), z + (int) Math.round(Math.sin(a) * r)));
      }
    }
    return h;
  }

  @Override
  public void fillArray(double[] array, ContextProvider provider) {
    // fillAllDirectly calls compute once per cell; there is no batched path.
    provider.fillAllDirectly(array, this);
  }

  @Override
  public DensityFunction mapChildren(Visitor visitor) {
    // Only the argument goes through the visitor; map, scale, field and mode are carried over
    // unchanged.
    return new MesaDensity(
        visitor.apply(argument), map, blocksPerPixel, field, surfaceHeight);
  }

  @Override
  public double minValue() {
    // The declared range is the argument's range joined with 0 to 320 in surface-height mode, or
    // with -over to under otherwise.
    return surfaceHeight
        ? Math.min(0.0, argument.minValue())
        : Math.min(-field.over, argument.minValue());
  }

  @Override
  public double maxValue() {
    return surfaceHeight
        ? Math.max(320.0, argument.maxValue())
        : Math.max(field.under, argument.maxValue());
  }

  @Override
  public KeyDispatchDataCodec<? extends DensityFunction> codec() {
    return CODEC;
  }
}
