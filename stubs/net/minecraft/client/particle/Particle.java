/* Plain stand-in for Minecraft's Particle: only the members this mod calls; it reads and writes the height, vertical speed and gravity fields directly. */
package net.minecraft.client.particle;

public class Particle {
    public double y, yd;
    public float gravity;
    protected int lifetime;
    protected float size = 1;

    public void setLifetime(int lifetime) { this.lifetime = lifetime; }

    public Particle scale(float factor) {
        size *= factor;
        return this;
    }
}
