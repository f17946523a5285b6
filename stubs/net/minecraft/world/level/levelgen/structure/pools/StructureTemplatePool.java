/* Plain stand-in for Minecraft's StructureTemplatePool: only the members this mod calls. */
package net.minecraft.world.level.levelgen.structure.pools;

import com.mojang.serialization.Codec;
import java.util.Locale;
import net.minecraft.util.StringRepresentable;

public class StructureTemplatePool {
    public enum Projection implements StringRepresentable {
        TERRAIN_MATCHING, RIGID;

        public static final Codec<Projection> CODEC = StringRepresentable.fromEnum(Projection::values);

        @Override
        public String getSerializedName() {
            return name().toLowerCase(Locale.ROOT);
        }
    }
}
