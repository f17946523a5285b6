/*
 * Grows one mycosynth tree at the feature origin, provided it is in the configured dimension with
 * a roof close enough overhead. place scans straight up for the first non-air block, then lays out
 * the trunk, roots, arched branches with roof strands, and shelves, in that order, as line
 * segments and discs. Each piece goes to a Grower bound to this level, config, random source and
 * origin. Grower only fills air and clips to a square column around the origin, so later pieces
 * never overwrite earlier ones.
 */
package com.renbefen.mc.world.planes;

import com.mojang.serialization.Codec;
import com.mojang.serialization.codecs.RecordCodecBuilder;
import com.renbefen.mc.world.PlaneGuard;

import net.minecraft.core.BlockPos;
import net.minecraft.core.registries.Registries;
import net.minecraft.resources.Identifier;
import net.minecraft.resources.ResourceKey;
import net.minecraft.util.RandomSource;
import net.minecraft.world.level.WorldGenLevel;
import net.minecraft.world.level.block.Block;
import net.minecraft.world.level.levelgen.feature.Feature;
import net.minecraft.world.level.levelgen.feature.FeaturePlaceContext;
import net.minecraft.world.level.levelgen.feature.configurations.FeatureConfiguration;
import net.minecraft.world.level.levelgen.feature.stateproviders.BlockStateProvider;
import net.minecraft.world.phys.Vec3;

/**
 * A mycosynth tree grown under a roof: a trunk that forks, buttress roots that
 * sink into the floor, arched branches that reach the roof and trail strands
 * along it, and shelves around the trunk with a glowing underside. Blocks go
 * only into air and stay within {@link #BOUND} blocks of the origin.
 */
public final class MycosynthLatticeFeature extends Feature<MycosynthLatticeFeature.Config> {

  public MycosynthLatticeFeature(Codec<Config> codec) {
    super(codec);
  }

  public record Config(
      Identifier plane,
      BlockStateProvider stem,
      BlockStateProvider shelf,
      BlockStateProvider glow,
      int reach)
      implements FeatureConfiguration {
    /**
     * reach caps how far, horizontally, branch tips land from the trunk base: 6 to 13 blocks, 12
     * by default.
     */
    public static final Codec<Config> CODEC =
        RecordCodecBuilder.create(
            i ->
                i.group(
                        Identifier.CODEC.fieldOf("plane").forGetter(Config::plane),
                        BlockStateProvider.CODEC.fieldOf("stem").forGetter(Config::stem),
                        BlockStateProvider.CODEC.fieldOf("shelf").forGetter(Config::shelf),
                        BlockStateProvider.CODEC.fieldOf("glow").forGetter(Config::glow),
                        Codec.intRange(6, 13)
                            .optionalFieldOf("reach", 12)
                            .forGetter(Config::reach))
                    .apply(i, Config::new));
  }

  /** How far up to look for a roof. */
  static final int ROOF = 96;

  /** Headroom the tree needs before it grows. */
  static final int ROOM = 10;

  /** Growth extent from the trunk: keeps a tree inside its column. */
  static final int BOUND = 15;

  @Override
  public boolean place(FeaturePlaceContext<Config> ctx) {
    WorldGenLevel level = ctx.level();
    Config c = ctx.config();
    // Placement is refused outside the dimension named by plane.
    if (!PlaneGuard.in(level, ResourceKey.create(Registries.DIMENSION, c.plane()))) {
      return false;
    }
    RandomSource rnd = ctx.random();
    BlockPos o = ctx.origin();

    int roof = -1;
    BlockPos.MutableBlockPos p = new BlockPos.MutableBlockPos();
    // The roof is the first non-air block 1 to 96 blocks above the origin; if none is found, roof
    // stays -1.
    for (int dy = 1; dy <= ROOF; dy++) {
      if (!level.getBlockState(p.set(o.getX(), o.getY() + dy, o.getZ())).isAir()) {
        roof = o.getY() + dy;
        break;
      }
    }
    // No roof, or less than 10 blocks of headroom, means no tree and a false result.
    if (roof < 0 || roof - o.getY() < ROOM) return false;
    int height = roof - o.getY();
    Grower g = new Grower(level, c, rnd, o);

    // The trunk, from the floor up to the fork.
    Vec3 base = new Vec3(o.getX() + 0.5, o.getY() - 1, o.getZ() + 0.5);
    // Trunk radius at the base is 1.4 to 2.2; the base sits one block below the origin, so the
    // trunk starts inside the floor.
    double r0 = 1.4 + rnd.nextDouble() * 0.8;
    // The fork sits 35% to 55% of the headroom up and drifts up to 2 blocks in x and z; with
    // headroom 40 it is 14 to 22 blocks above the base.
    Vec3 fork = base.add(jitter(rnd, 2.0), height * (0.35 + rnd.nextDouble() * 0.2), jitter(rnd, 2.0));
    {
      Vec3 last = base;
      for (int k = 1; k <= 4; k++) {
        double t = k / 4.0;
        // The last point is exactly the fork so branches join the trunk; middle points drift up to
        // 0.8 blocks. Each segment starts at the radius the previous one ended with, from r0 × 1.0
        // to 0.925 for the first down to 0.775 to 0.7 for the fourth.
        Vec3 next = k == 4 ? fork : base.lerp(fork, t).add(jitter(rnd, 0.8), 0, jitter(rnd, 0.8));
        // Tapered segment, narrowing toward the fork.
        g.limb(last, next, r0 * (1.0 - 0.30 * (t - 0.25)), r0 * (1.0 - 0.30 * t));
        last = next;
      }
    }
    // Buttress roots: sink into the floor, radial.
    {
      // Three to five roots, spaced evenly round the trunk from a random start angle, each nudged
      // by up to 0.3 radians.
      int roots = 3 + rnd.nextInt(3);
      double spin = rnd.nextDouble() * Math.PI * 2;
      for (int k = 0; k < roots; k++) {
        double a = spin + k * Math.PI * 2 / roots + jitter(rnd, 0.3);
        double d = 4.0 + rnd.nextDouble() * 3.0;
        // Each root runs from 2 to 4 blocks above the base out 4 to 7 blocks and down to one block
        // below the base, narrowing from 0.75 r0 to 0.6.
        g.limb(
            base.add(0, 2.0 + rnd.nextDouble() * 2.0, 0),
            base.add(Math.cos(a) * d, -1, Math.sin(a) * d),
            r0 * 0.75,
            0.6);
      }
    }
    // Two to four arched branches from the fork up to the roof.
    {
      int branches = 2 + rnd.nextInt(3);
      double spin = rnd.nextDouble() * Math.PI * 2;
      for (int k = 0; k < branches; k++) {
        double a = spin + k * Math.PI * 2 / branches + jitter(rnd, 0.35);
        // Tip distance runs from 5 up to reach; reach is at least 6, so the range is never empty.
        double d = 5.0 + rnd.nextDouble() * (c.reach() - 5);
        // Tips sit one block below the roof height found above the origin.
        Vec3 tip = new Vec3(base.x + Math.cos(a) * d, roof - 1, base.z + Math.sin(a) * d);
        // Arched branch: control point raised mid-rise.
        Vec3 bend = fork.lerp(tip, 0.5).add(0, (roof - fork.y) * 0.15, 0);
        Vec3 prev = fork;
        // The curve is cut into eight straight segments; radius shrinks from 1.25 at the fork to
        // 0.8 at the tip, matching at every joint.
        for (int s = 1; s <= 8; s++) {
          double t = s / 8.0;
          Vec3 q =
              fork.scale((1 - t) * (1 - t))
                  .add(bend.scale(2 * t * (1 - t)))
                  .add(tip.scale(t * t)); // quadratic Bézier
          g.limb(prev, q, 1.25 - 0.45 * (t - 0.125), 1.25 - 0.45 * t);
          prev = q;
        }
        // Strands fan out from the tip along the roof.
        int strands = 2 + rnd.nextInt(2);
        for (int s = 0; s < strands; s++) {
          // Strands spread 0.7 radians apart around the branch direction: three strands at -0.7, 0
          // and +0.7, two at ±0.35, each nudged up to 0.2 more.
          double b = a + (s - (strands - 1) / 2.0) * 0.7 + jitter(rnd, 0.2);
          double len = 4.0 + rnd.nextDouble() * 5.0;
          // A strand can run past BOUND, as with a 13-block tip plus a 9-block strand; Grower
          // simply skips the blocks outside.
          g.limb(tip, new Vec3(tip.x + Math.cos(b) * len, roof - 1, tip.z + Math.sin(b) * len), 0.75, 0.55);
        }
      }
    }
    // Shelves ringing the trunk below the fork.
    {
      int shelves = 2 + rnd.nextInt(3);
      for (int k = 0; k < shelves; k++) {
        double t = 0.15 + rnd.nextDouble() * 0.80; // 15–95% of the way to the fork
        double a = rnd.nextDouble() * Math.PI * 2;
        double w = 1.5 + rnd.nextDouble();
        Vec3 at = base.lerp(fork, t);
        // Shelf centres sit r0 plus 0.6 of their radius out from the straight base-to-fork line,
        // not from the drifted trunk.
        double out = r0 + w * 0.6;
        g.shelf(at.add(Math.cos(a) * out, 0, Math.sin(a) * out), w);
      }
    }
    // True once the roof check passes, even if every target block was occupied and nothing was
    // placed.
    return true;
  }

  private static double jitter(RandomSource rnd, double by) {
    // Uniform in [-by, by).
    return (rnd.nextDouble() * 2 - 1) * by;
  }

  /** Places one tree's blocks, only into air within BOUND of the origin. */
  private record Grower(WorldGenLevel level, Config c, RandomSource rnd, BlockPos origin) {

    boolean free(BlockPos.MutableBlockPos p) {
      // Only x and z are bounded, to within 15 of the origin; any height is accepted.
      return Math.abs(p.getX() - origin.getX()) <= BOUND
          && Math.abs(p.getZ() - origin.getZ()) <= BOUND
          && level.getBlockState(p).isAir();
    }

    /** Fills a tapered segment of stem: radius ra at a, rb at b. */
    void limb(Vec3 a, Vec3 b, double ra, double rb) {
      // The scan box is the segment's bounding box widened by the larger radius.
      double r = Math.max(ra, rb);
      int x0 = (int) Math.floor(Math.min(a.x, b.x) - r), x1 = (int) Math.ceil(Math.max(a.x, b.x) + r);
      int y0 = (int) Math.floor(Math.min(a.y, b.y) - r), y1 = (int) Math.ceil(Math.max(a.y, b.y) + r);
      int z0 = (int) Math.floor(Math.min(a.z, b.z) - r), z1 = (int) Math.ceil(Math.max(a.z, b.z) + r);
      Vec3 ab = b.subtract(a);
      // The 1e-6 floor avoids dividing by zero when a and b coincide; t is then 0 and the limb
      // becomes a sphere of radius ra.
      double len2 = Math.max(1e-6, ab.lengthSqr());
      BlockPos.MutableBlockPos p = new BlockPos.MutableBlockPos();
      for (int x = x0; x <= x1; x++)
        for (int y = y0; y <= y1; y++)
          for (int z = z0; z <= z1; z++) {
            Vec3 m = new Vec3(x + 0.5, y + 0.5, z + 0.5);
            // Projecting each block centre onto the segment and clamping t to 0..1 gives a tapered
            // capsule with rounded ends.
            double t = Math.clamp(m.subtract(a).dot(ab) / len2, 0, 1);
            double rr = ra + (rb - ra) * t;
            if (m.distanceToSqr(a.add(ab.scale(t))) > rr * rr) continue;
            if (!free(p.set(x, y, z))) continue;
            // UPDATE_CLIENTS sends the change to clients without neighbour updates.
            level.setBlock(p, c.stem().getState(level, rnd, p), Block.UPDATE_CLIENTS);
          }
    }

    /** A disc of shelf blocks at y = floor(at.y), with glow blocks under its centre. */
    void shelf(Vec3 at, double w) {
      BlockPos.MutableBlockPos p = new BlockPos.MutableBlockPos();
      int y = (int) Math.floor(at.y);
      for (int x = (int) Math.floor(at.x - w); x <= (int) Math.ceil(at.x + w); x++)
        for (int z = (int) Math.floor(at.z - w); z <= (int) Math.ceil(at.z + w); z++) {
          double d = Math.hypot(x + 0.5 - at.x, z + 0.5 - at.z);
          // Columns whose centre lies more than w from at are skipped, which makes the disc round.
          if (d > w) continue;
          if (free(p.set(x, y, z))) level.setBlock(p, c.shelf().getState(level, rnd, p), Block.UPDATE_CLIENTS);
          // Glow needs a centre within 0.9 blocks, so with at on a block centre only that one
          // block gets glow; it is placed whether or not the shelf block above was.
          if (d < 0.9 && free(p.set(x, y - 1, z)))
            level.setBlock(p, c.glow().getState(level, rnd, p), Block.UPDATE_CLIENTS);
        }
    }
  }
}
