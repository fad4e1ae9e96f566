// Stand-in for the Bukkit API.
package org.bukkit;

import java.util.ArrayList;
import java.util.List;

import org.bukkit.plugin.PluginManager;

import standin.StandInServer;

public final class Bukkit {

    // Set by the stand-in server when it starts.
    public static StandInServer server;

    public static PluginManager getPluginManager() {
        return server;
    }

    public static List<World> getWorlds() {
        return new ArrayList<>(server.worlds.values());
    }

    public static World getWorld(String name) {
        return server.worlds.get(name);
    }
}
