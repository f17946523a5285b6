/* Plain stand-in for Minecraft's EntityTypeTest: only the members this mod calls. */
package net.minecraft.world.level.entity;

import org.jspecify.annotations.Nullable;

public interface EntityTypeTest<B, T extends B> {
    static <B, T extends B> EntityTypeTest<B, T> forClass(Class<T> type) {
        return base -> type.isInstance(base) ? type.cast(base) : null;
    }

    /** The entity as a T, or null if it is not one. */
    @Nullable T tryCast(B base);
}
