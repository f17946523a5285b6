/*
 * Density function that replaces the argument with a steep signed distance to a height field,
 * inside a band around fully masked surfaces. compute maps the column to a per-thread slot and, on
 * a key mismatch, recomputes and stores the mask weight and field height there. It then decides
 * from that cached pair and the block's Y. Each thread owns its arrays, so no locking is needed,
 * and a slot is overwritten whenever another column or field maps to it.
 */
package com.renbefen.mc.world.planes;

import com.mojang.serialization.Codec;
import com.mojang.serialization.MapCodec;
import com.mojang.serialization.codecs.RecordCodecBuilder;

import java.util.Arrays;

import net.minecraft.resources.Identifier;
import net.minecraft.util.KeyDispatchDataCodec;
import net.minecraft.world.level.levelgen.DensityFunction;

/**
 * The mesa surface, evaluated directly: where the elevation mask is full and a
 * block lies within {@link #BAND} blocks of the field's height, a clamped
 * signed distance to that height (positive below, negative above); everywhere
 * else the argument. Per-column mask and height are cached per thread in a
 * 16×16 slot table keyed on (x, z, field), map and blocks per pixel.
 */
public record MesaSurfaceDensity(
    DensityFunction argument, Identifier map, int blocksPerPixel, MesaDensity.Field field)
    implements DensityFunction {

  public static final MapCodec<MesaSurfaceDensity> MAP_CODEC =
      RecordCodecBuilder.mapCodec(
          i ->
              i.group(
                      DensityFunction.CODEC.fieldOf("argument").forGetter(MesaSurfaceDensity::argument),
                      Identifier.CODEC.fieldOf("map").forGetter(MesaSurfaceDensity::map),
                      Codec.intRange(1, 4096).fieldOf("blocks_per_pixel").forGetter(MesaSurfaceDensity::blocksPerPixel),
                      Codec.STRING
                          .xmap(MesaDensity.Field::of, f -> f.id)
                          .fieldOf("field")
                          .forGetter(MesaSurfaceDensity::field))
                  .apply(i, MesaSurfaceDensity::new));

  public static final KeyDispatchDataCodec<MesaSurfaceDensity> CODEC = KeyDispatchDataCodec.of(MAP_CODEC);

  /** Vertical reach around the surface height within which this density applies. */
  static final int BAND = 16;

  private static final ThreadLocal<long[]> KEYS =
      ThreadLocal.withInitial(
          () -> {
            long[] k = new long[256];
            // Every slot starts with Long.MIN_VALUE as its key, so the first lookup in each slot
            // computes its column.
            Arrays.fill(k, Long.MIN_VALUE);
            return k;
          });

  /** Two values per slot: the mask weight and, for a full mask, the field height. */
  private static final ThreadLocal<double[]> COLUMNS =
      ThreadLocal.withInitial(() -> new double[512]);

  /** The instance that filled each slot; its map and blocks per pixel must match for a hit. */
  private static final ThreadLocal<MesaSurfaceDensity[]> OWNERS =
      ThreadLocal.withInitial(() -> new MesaSurfaceDensity[256]);

  @Override
  public double compute(FunctionContext ctx) {
    int x = ctx.blockX();
    int z = ctx.blockZ();
    // The slot comes from the low four bits of x and z: x 17 and z -1 give 1 | 15 << 4, slot 241.
    int slot = x & 0xf | (z & 0xf) << 4;
    // x fills the high 32 bits and z the low 32; XORing the field ordinal in at bit 58 makes an
    // entry stored for another field a miss.
    long key = (long) x << 32 ^ z & 0xffffffffL ^ (long) field.ordinal() << 58;
    long[] keys = KEYS.get();
    double[] cols = COLUMNS.get();
    MesaSurfaceDensity[] owners = OWNERS.get();
    MesaSurfaceDensity o = owners[slot];
    if (keys[slot] != key
        || o == null
        || o.blocksPerPixel != blocksPerPixel
        || !o.map.equals(map)) {
      double m = MesaDensity.mask(map, blocksPerPixel, x, z);
      cols[2 * slot] = m;
      // Height is only computed for a full mask; partial columns store 0.0, which is never read
      // because those columns return the argument.
      cols[2 * slot + 1] = m >= 0.998 ? field.height(x, z) : 0.0;
      keys[slot] = key;
      owners[slot] = this;
    }
    if (cols[2 * slot] < 0.998) return argument.compute(ctx);
    double e = cols[2 * slot + 1] - ctx.blockY();
    if (Math.abs(e) > BAND) return argument.compute(ctx);
    // Height 64 at y 62 gives e 2 and a result of 0.5; at y 70, e is -6 and clamps to -1.0; at y
    // 90, e is -26, outside the band, so the argument is used.
    return Math.clamp(e / 4.0, -1.0, 1.0);
  }

  @Override
  public void fillArray(double[] array, ContextProvider provider) {
    provider.fillAllDirectly(array, this);
  }

  @Override
  public DensityFunction mapChildren(Visitor visitor) {
    return new MesaSurfaceDensity(visitor.apply(argument), map, blocksPerPixel, field);
  }

  @Override
  public double minValue() {
    return Math.min(-1.0, argument.minValue());
  }

  @Override
  public double maxValue() {
    return Math.max(1.0, argument.maxValue());
  }

  @Override
  public KeyDispatchDataCodec<? extends DensityFunction> codec() {
    return CODEC;
  }
}
