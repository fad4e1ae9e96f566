// Stand-in for the Bukkit API.
package org.bukkit.scheduler;

import org.bukkit.Bukkit;
import org.bukkit.plugin.Plugin;

public abstract class BukkitRunnable implements Runnable {

    private boolean cancelled;

    public BukkitTask runTaskTimer(Plugin plugin, long delay, long period) {
        return Bukkit.server.schedule(this, delay, period);
    }

    /**
     * Bukkit throws here when not yet scheduled.
     */
    public void cancel() {
        cancelled = true;
    }

    public boolean isCancelled() {
        return cancelled;
    }
}
