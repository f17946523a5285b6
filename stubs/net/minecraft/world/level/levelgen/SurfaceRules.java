/* Plain stand-in for Minecraft's SurfaceRules: only the members this mod calls. */
package net.minecraft.world.level.levelgen;

import com.mojang.serialization.MapCodec;

public class SurfaceRules {
    public interface ConditionSource {
        MapCodec<? extends ConditionSource> codec();

        Condition apply(Context context);
    }

    public interface Condition {
        boolean test();
    }

    /** The block a rule is asked about; the generator moves it from block to block. */
    public static final class Context {
        public int blockX;
        public int blockY;
        public int blockZ;
    }
}
