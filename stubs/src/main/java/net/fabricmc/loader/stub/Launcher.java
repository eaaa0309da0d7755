// Stand-in for Fabric Loader's game start, which Maven Central does not serve:
// it sets the game directory, calls every preLaunch entrypoint named by a
// fabric.mod.json on the class path, and stops where Minecraft would start.
package net.fabricmc.loader.stub;

import java.io.InputStreamReader;
import java.io.Reader;
import java.net.URL;
import java.nio.charset.StandardCharsets;
import java.nio.file.Path;
import java.util.Enumeration;

import com.google.gson.JsonElement;
import com.google.gson.JsonObject;
import com.google.gson.JsonParser;

import net.fabricmc.loader.api.FabricLoader;
import net.fabricmc.loader.api.entrypoint.PreLaunchEntrypoint;

public final class Launcher {
    private static Path gameDir = Path.of("");

    public static final FabricLoader LOADER = () -> gameDir.toAbsolutePath();

    private Launcher() {
    }

    public static void main(String[] args) throws Exception {
        for (int i = 0; i + 1 < args.length; i++) {
            if (args[i].equals("--gameDir")) {
                gameDir = Path.of(args[++i]);
            }
        }

        ClassLoader classLoader = Launcher.class.getClassLoader();
        Enumeration<URL> mods = classLoader.getResources("fabric.mod.json");
        while (mods.hasMoreElements()) {
            try (Reader reader = new InputStreamReader(mods.nextElement().openStream(), StandardCharsets.UTF_8)) {
                JsonObject entrypoints = JsonParser.parseReader(reader).getAsJsonObject().getAsJsonObject("entrypoints");
                if (entrypoints == null || !entrypoints.has("preLaunch")) {
                    continue;
                }
                for (JsonElement entrypoint : entrypoints.getAsJsonArray("preLaunch")) {
                    // Each entry is read as a plain class name and built with its no-argument
                    // constructor. Fabric Loader also accepts object entries with an adapter and a
                    // value, and Class::member references; this stub handles neither.
                    Class<?> type = Class.forName(entrypoint.getAsString(), true, classLoader);
                    ((PreLaunchEntrypoint) type.getDeclaredConstructor().newInstance()).onPreLaunch();
                }
            }
        }
        System.out.println("[Fabric Loader stand-in] Pre-launch finished; Minecraft would start now in "
                + LOADER.getGameDir());
        System.exit(0);
    }
}
