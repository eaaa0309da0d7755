// Stand-in for Fabric Loader's PreLaunchEntrypoint, which Maven Central does
// not serve: the entrypoint the launcher calls before the game starts.
package net.fabricmc.loader.api.entrypoint;

public interface PreLaunchEntrypoint {
    void onPreLaunch();
}
