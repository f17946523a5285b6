/* Plain stand-in for Minecraft's EntityType: only the members this mod calls; it keeps its factory, category and size. */
package net.minecraft.world.entity;

import net.minecraft.network.chat.Component;
import net.minecraft.resources.ResourceKey;
import net.minecraft.world.level.Level;
import net.minecraft.world.phys.AABB;
import org.jspecify.annotations.Nullable;

public class EntityType<T extends Entity> {
    @FunctionalInterface
    public interface EntityFactory<T extends Entity> {
        @Nullable T create(EntityType<T> type, Level level);
    }

    private final EntityFactory<T> factory;
    private final MobCategory category;
    private final EntityDimensions dimensions;
    private final boolean serialize;
    private final String descriptionId;

    EntityType(EntityFactory<T> factory, MobCategory category, EntityDimensions dimensions, boolean serialize, String descriptionId) {
        this.factory = factory; this.category = category; this.dimensions = dimensions; this.serialize = serialize; this.descriptionId = descriptionId;
    }

    /**
     * This stub always calls the factory, unlike Minecraft, where a type whose feature flags are
     * not enabled in the level gives null.
     */
    public @Nullable T create(Level level, EntitySpawnReason reason) { return factory.create(this, level); }
    public MobCategory getCategory() { return category; }
    public EntityDimensions getDimensions() { return dimensions; }
    public AABB getSpawnAABB(double x, double y, double z) {
        float w = dimensions.width() / 2;
        return new AABB(x - w, y, z - w, x + w, y + dimensions.height(), z + w);
    }
    public boolean canSerialize() { return serialize; }
    public Component getDescription() { return Component.translatable(descriptionId); }

    public static class Builder<T extends Entity> {
        private final EntityFactory<T> factory;
        private final MobCategory category;
        private float width = 0.6f, height = 1.8f, eyeHeight = -1;
        private boolean serialize = true;

        private Builder(EntityFactory<T> factory, MobCategory category) { this.factory = factory; this.category = category; }

        public static <T extends Entity> Builder<T> of(EntityFactory<T> factory, MobCategory category) { return new Builder<>(factory, category); }
        public Builder<T> sized(float width, float height) { this.width = width; this.height = height; return this; }
        public Builder<T> eyeHeight(float eyeHeight) { this.eyeHeight = eyeHeight; return this; }
        /**
         * This and the next three setters keep nothing here, unlike Minecraft, where they set the
         * built type's tracking range, update interval and fire immunity.
         */
        public Builder<T> clientTrackingRange(int chunks) { return this; }
        public Builder<T> updateInterval(int ticks) { return this; }
        public Builder<T> noSave() { serialize = false; return this; }
        public Builder<T> fireImmune() { return this; }
        public EntityType<T> build(ResourceKey<EntityType<?>> key) {
            return new EntityType<>(factory, category, new EntityDimensions(width, height, eyeHeight < 0 ? height * 0.85f : eyeHeight), serialize,
                    "entity." + key.identifier().getNamespace() + "." + key.identifier().getPath());
        }
    }
}
