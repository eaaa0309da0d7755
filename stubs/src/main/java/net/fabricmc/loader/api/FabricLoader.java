// Stand-in for Fabric Loader's FabricLoader, which Maven Central does not
// serve: only the members this mod calls. The launcher sets the game directory.
package net.fabricmc.loader.api;

import java.nio.file.Path;

import net.fabricmc.loader.stub.Launcher;

public interface FabricLoader {
    static FabricLoader getInstance() {
        return Launcher.LOADER;
    }

    Path getGameDir();
}
