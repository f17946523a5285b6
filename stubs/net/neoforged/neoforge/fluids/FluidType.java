/* Plain stand-in for NeoForge's FluidType: only the members this mod calls. */
package net.neoforged.neoforge.fluids;

import net.minecraft.sounds.SoundEvent;
import net.minecraft.world.level.pathfinder.PathType;
import net.neoforged.neoforge.common.SoundAction;

/** The shared settings of a fluid's forms; fluid physics are the host's and not rebuilt, so nothing reads them. */
public class FluidType {
    /**
     * The properties are dropped here, unlike NeoForge, whose FluidType keeps them for getters
     * such as getDensity.
     */
    public FluidType(Properties properties) {
    }

    public static final class Properties {
        private Properties() {
        }

        public static Properties create() {
            return new Properties();
        }

        /**
         * Each setter ignores its value here, while NeoForge's builder stores it.
         */
        public Properties descriptionId(String id) { return this; }
        public Properties lightLevel(int level) { return this; }
        public Properties density(int value) { return this; }
        public Properties viscosity(int value) { return this; }
        public Properties temperature(int value) { return this; }
        public Properties motionScale(double value) { return this; }
        public Properties canSwim(boolean value) { return this; }
        public Properties canDrown(boolean value) { return this; }
        public Properties canExtinguish(boolean value) { return this; }
        public Properties canHydrate(boolean value) { return this; }
        public Properties canConvertToSource(boolean value) { return this; }
        public Properties supportsBoating(boolean value) { return this; }
        public Properties fallDistanceModifier(float value) { return this; }
        public Properties pathType(PathType type) { return this; }
        public Properties adjacentPathType(PathType type) { return this; }
        public Properties sound(SoundAction action, SoundEvent sound) { return this; }
    }
}
