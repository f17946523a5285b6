/* Plain stand-in for NeoForge's FMLPaths: only the members this mod calls. */
package net.neoforged.fml.loading;

import java.nio.file.Path;

public enum FMLPaths {
    /** The game directory: the directory the host runs in. */
    GAMEDIR;

    public Path get() {
        return Path.of("").toAbsolutePath();
    }
}
