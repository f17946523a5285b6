/* Plain stand-in for Minecraft's Minecraft (the client game): only the members this mod calls. It keeps its screen, level, player and managers; resources are the assets on the classpath, and the game directory is a fresh temporary folder. */
package net.minecraft.client;

import com.mojang.blaze3d.platform.Window;
import java.io.File;
import java.io.IOException;
import java.io.UncheckedIOException;
import java.nio.file.Files;
import net.minecraft.client.gui.Font;
import net.minecraft.client.gui.Gui;
import net.minecraft.client.multiplayer.ClientLevel;
import net.minecraft.client.multiplayer.ClientPacketListener;
import net.minecraft.client.particle.ParticleEngine;
import net.minecraft.client.renderer.GameRenderer;
import net.minecraft.client.renderer.entity.EntityRenderDispatcher;
import net.minecraft.client.renderer.texture.TextureManager;
import net.minecraft.client.resources.language.LanguageManager;
import net.minecraft.server.packs.resources.ResourceManager;
import net.minecraft.world.entity.player.Player;
import net.minecraft.world.phys.HitResult;
import org.jspecify.annotations.Nullable;

public class Minecraft {
    private static final Minecraft INSTANCE = new Minecraft();

    public final File gameDirectory = gameDirectory();
    public final Options options = new Options();
    public final Font font = new Font();
    public final Gui gui = new Gui(this);
    public final GameRenderer gameRenderer = new GameRenderer();
    public final ParticleEngine particleEngine = new ParticleEngine();
    public @Nullable ClientLevel level;
    public @Nullable Player player;
    public @Nullable HitResult hitResult;
    private final Window window = new Window();
    private final TextureManager textureManager = new TextureManager();
    private final EntityRenderDispatcher entityRenderDispatcher = new EntityRenderDispatcher();
    private final LanguageManager languageManager = new LanguageManager();
    private final ResourceManager resourceManager = new ResourceManager("assets");
    private @Nullable ClientPacketListener connection;
    private boolean running = true;

    public static Minecraft getInstance() { return INSTANCE; }

    private static File gameDirectory() {
        try {
            return Files.createTempDirectory("minecraft").toFile();
        } catch (IOException e) {
            throw new UncheckedIOException(e);
        }
    }

    public @Nullable ClientPacketListener getConnection() { return connection; }
    public ResourceManager getResourceManager() { return resourceManager; }
    public TextureManager getTextureManager() { return textureManager; }
    public EntityRenderDispatcher getEntityRenderDispatcher() { return entityRenderDispatcher; }
    public LanguageManager getLanguageManager() { return languageManager; }
    public Window getWindow() { return window; }
    /**
     * Always false here, while the real client reports true when a pause screen halts a
     * single-player game.
     */
    public boolean isPaused() { return false; }
    /** Runs the task at once: the stand-in has no separate render thread. */
    public void execute(Runnable task) { task.run(); }
    public void stop() { running = false; }
}
