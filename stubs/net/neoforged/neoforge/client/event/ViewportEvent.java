/* Plain stand-in for NeoForge's ViewportEvent: only the members this mod calls. Each event keeps the values listeners may change. */
package net.neoforged.neoforge.client.event;

import net.minecraft.client.renderer.fog.FogData;
import net.minecraft.world.level.material.FogType;
import net.neoforged.bus.api.Event;

public abstract class ViewportEvent extends Event {
    /** Fired as the fog distances are worked out; listeners edit the fog data. */
    public static class RenderFog extends ViewportEvent {
        private final FogType type;
        private final FogData fogData;

        public RenderFog(FogType type, FogData fogData) {
            this.type = type;
            this.fogData = fogData;
        }

        public FogType getType() { return type; }
        public FogData getFogData() { return fogData; }
    }

    /** Fired as the fog colour is worked out. */
    public static class ComputeFogColor extends ViewportEvent {
        private float red, green, blue;

        public ComputeFogColor(float red, float green, float blue) {
            this.red = red;
            this.green = green;
            this.blue = blue;
        }

        public float getRed() { return red; }
        public float getGreen() { return green; }
        public float getBlue() { return blue; }
        public void setRed(float red) { this.red = red; }
        public void setGreen(float green) { this.green = green; }
        public void setBlue(float blue) { this.blue = blue; }
    }

    /** Fired as the camera's angles are set up. */
    public static class ComputeCameraAngles extends ViewportEvent {
        private float roll;

        public ComputeCameraAngles(float roll) { this.roll = roll; }

        public float getRoll() { return roll; }
        public void setRoll(float roll) { this.roll = roll; }
    }
}
