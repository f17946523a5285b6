/* Plain stand-in for Minecraft's FogData: the fog distances the mod reads and writes directly. */
package net.minecraft.client.renderer.fog;

public class FogData {
    public float environmentalStart, environmentalEnd, renderDistanceStart, renderDistanceEnd;
}
