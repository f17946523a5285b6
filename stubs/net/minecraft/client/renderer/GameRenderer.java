/* Plain stand-in for Minecraft's GameRenderer: only the members this mod calls. It keeps the main camera. */
package net.minecraft.client.renderer;

import net.minecraft.client.Camera;

public class GameRenderer {
    private final Camera mainCamera = new Camera();

    public Camera mainCamera() { return mainCamera; }
}
