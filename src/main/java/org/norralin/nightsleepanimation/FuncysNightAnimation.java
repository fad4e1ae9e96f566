package org.norralin.nightsleepanimation;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.HashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;

import org.bukkit.Bukkit;
import org.bukkit.ChatColor;
import org.bukkit.World;
import org.bukkit.command.Command;
import org.bukkit.command.CommandExecutor;
import org.bukkit.command.CommandSender;
import org.bukkit.command.TabCompleter;
import org.bukkit.entity.Player;
import org.bukkit.event.EventHandler;
import org.bukkit.event.Listener;
import org.bukkit.event.player.PlayerBedEnterEvent;
import org.bukkit.event.player.PlayerBedLeaveEvent;
import org.bukkit.event.player.PlayerJoinEvent;
import org.bukkit.plugin.java.JavaPlugin;
import org.bukkit.scheduler.BukkitRunnable;
import org.bstats.bukkit.Metrics;

/**
 * Plugin that speeds a world's clock through the night once the configured share of its players
 * are in bed; it also provides the /funcysnightanimation command.
 */
public final class FuncysNightAnimation extends JavaPlugin implements Listener {

    private Set<Player> sleepingPlayers = new HashSet<>();
    // One transition a world, so that a world's checks start and stop only its own
    private Map<World, BukkitRunnable> nightToDayTasks = new HashMap<>();

    @Override
    public void onEnable() {
        // Reload the configuration
        reloadConfig();

        // Register event listeners
        Bukkit.getPluginManager().registerEvents(this, this);
        saveDefaultConfig();
        int pluginId = 24317;
        new Metrics(this, pluginId);
        // Register commands and tab completer
        getCommand("funcysnightanimation").setExecutor(new FuncysNightAnimationCommand());
        getCommand("funcysnightanimation").setTabCompleter(new FuncysNightAnimationTabCompleter());

        // Start the periodic task to check sleeping percentage
        new BukkitRunnable() {
            @Override
            public void run() {
                // Every 10 ticks each loaded world either starts a fresh task from its current time
                // or cancels its own running one.
                for (World world : Bukkit.getWorlds()) {
                    // Check and handle the animation logic
                    if (shouldStartAnimation(world)) {
                        startNightToDayTransition(world);
                    } else {
                        stopNightToDayTransition(world);
                    }
                }
            }
        }.runTaskTimer(this, 0L, 10L); // Check every half a second
    }

    @EventHandler
    public void onPlayerEnterBed(PlayerBedEnterEvent event) {
        // Add the player to the sleeping set
        sleepingPlayers.add(event.getPlayer());

        // Get the world the player is in
        World world = event.getPlayer().getWorld();

        // Start the animation if conditions are met
        if (shouldStartAnimation(world)) {
            startNightToDayTransition(world);
        }
    }

    @EventHandler
    public void onPlayerLeaveBed(PlayerBedLeaveEvent event) {
        // Remove the player from the sleeping set
        sleepingPlayers.remove(event.getPlayer());

        // Get the world the player is in
        World world = event.getPlayer().getWorld();

        // Stop the animation if conditions are no longer met
        if (!shouldStartAnimation(world)) {
            stopNightToDayTransition(world);
        }
    }

    @EventHandler
    public void onPlayerJoin(PlayerJoinEvent event) {
        // Get the world the player is joining
        World world = event.getPlayer().getWorld();

        // Start the animation if conditions are met
        if (shouldStartAnimation(world)) {
            startNightToDayTransition(world);
        }
    }

    /**
     * A world missing from the config reads a required value of 0.0, so this check passes even for
     * an empty world. startNightToDayTransition still returns early there, because "enabled" reads
     * false.
     */
    private boolean shouldStartAnimation(World world) {
        // Calculate the sleeping percentage in the world
        double sleepingPercentage = getSleepingPercentage(world);
        // Get the required sleeping percentage from the config
        double requiredPercentage = getConfig().getDouble("worlds." + world.getName() + ".sleepPercentage");

        // Check if the sleeping percentage meets or exceeds the required percentage
        return sleepingPercentage >= requiredPercentage;
    }

    private double getSleepingPercentage(World world) {
        int totalPlayers = 0;
        int sleepingPlayers = 0;

        for (Player player : world.getPlayers()) {
            totalPlayers++;
            if (player.isSleeping()) {
                sleepingPlayers++;
            }
        }

        // Avoids dividing by zero when the world has no players.
        if (totalPlayers == 0) {
            return 0.0; // No players in the world
        }

        // The result is on a 0–100 scale, for example 3 sleeping out of 4 gives 75.0. The config
        // sleepPercentage must use the same scale.
        return ((double) sleepingPlayers / totalPlayers) * 100.0;
    }

    private void startNightToDayTransition(World world) {
        // Check if the world is enabled in the config
        if (!getConfig().getBoolean("worlds." + world.getName() + ".enabled")) {
            return; // Exit if the world is not enabled
        }

        long currentTime = world.getTime();

        // Reaching this value ends the transition.
        final int TICKS_PER_FULL_DAY = 24000; // Ticks in a full day/night cycle

        // Check if the time is night (between 13000 and 23458)
        if (currentTime >= 13000 && currentTime <= 23458) {
            // Cancel this world's existing task if any; past 23458 it runs on to the morning
            stopNightToDayTransition(world);

            // Each run adds transitionSpeed ticks to the world time until it reaches 24000. For
            // example, starting at 13000 with a speed of 100 takes 110 runs, about 5.5 seconds.
            BukkitRunnable nightToDayTask = new BukkitRunnable() {
                long time = currentTime; // Set the current time of the world
                // The speed is read once, when the task is built. A missing key, as addworld
                // leaves it, reads as the default config's 100.
                int transitionSpeed = getConfig().getInt("worlds." + world.getName() + ".TickTransitionSpeed", 100);

                @Override
                public void run() {
                    // Advance by the configured number of ticks
                    time += transitionSpeed;

                    // Check if a full day cycle has passed
                    if (time >= TICKS_PER_FULL_DAY) {
                        cancel(); // setTime below wraps the time into the next morning
                    }

                    // Update the world time
                    world.setTime(time);
                }
            };
            nightToDayTasks.put(world, nightToDayTask);

            // Start the task to run this logic every tick for smooth transitions
            nightToDayTask.runTaskTimer(this, 0L, 1L); // Run every tick (1/20th of a second)
        }
    }

    /**
     * A world's entry is never cleared, so this may call cancel again on a task that has already
     * finished.
     */
    private void stopNightToDayTransition(World world) {
        BukkitRunnable nightToDayTask = nightToDayTasks.get(world);
        if (nightToDayTask != null) {
            nightToDayTask.cancel();
        }
    }

    private class FuncysNightAnimationCommand implements CommandExecutor {

        @Override
        public boolean onCommand(CommandSender sender, Command command, String label, String[] args) {
            // Command prefix
            String prefix = ChatColor.DARK_BLUE + "[funcy's night animation]" + ChatColor.BLUE + " ";

            // Ensure sender is a player
            if (!(sender instanceof Player)) {
                sender.sendMessage(prefix + ChatColor.RED + "Only players can use this command.");
                // Returning false makes Bukkit also send the command's usage text. The usage
                // branches below return true to avoid sending it twice.
                return false;
            }
            
            Player player = (Player) sender;
            
            if (!player.hasPermission("funcysnightanimation.use")) {
                player.sendMessage(prefix + ChatColor.RED + "You do not have permission to execute this command :(");
                return false;
            }

            // Handle commands
            if (args.length == 0) {
                sender.sendMessage(prefix + ChatColor.RED + "Usage: /funcysnightanimation <worldlist|addworld|removeWorld|setPercent|reload>");
                return true;
            }

            String subCommand = args[0];

            // Sub-commands match case-insensitively, so "removeWorld" and "removeworld" both reach
            // the lowercase labels.
            switch (subCommand.toLowerCase()) {
                case "worldlist":
                    listWorlds(sender, prefix);
                    break;
                case "addworld":
                    if (args.length < 3) {
                        sender.sendMessage(prefix + ChatColor.RED + "Usage: /funcysnightanimation addworld <world_name> <percent>");
                        return true;
                    }
                    // A percent that is not a number makes Double.parseDouble throw
                    // NumberFormatException. The command then fails instead of sending a message.
                    addWorld(sender, args[1], Double.parseDouble(args[2]), prefix);
                    break;
                case "removeworld":
                    if (args.length < 2) {
                        sender.sendMessage(prefix + ChatColor.RED + "Usage: /funcysnightanimation removeWorld <world_name>");
                        return true;
                    }
                    removeWorld(sender, args[1], prefix);
                    break;
                case "setpercent":
                    if (args.length < 3) {
                        sender.sendMessage(prefix + ChatColor.RED + "Usage: /funcysnightanimation setPercent <world_name> <percent>");
                        return true;
                    }
                    setPercent(sender, args[1], Double.parseDouble(args[2]), prefix);
                    break;
                case "reload":
                    reloadConfig();
                    sender.sendMessage(prefix + ChatColor.GREEN + "Config reloaded successfully.");
                    break;
                default:
                    sender.sendMessage(prefix + ChatColor.RED + "Unknown command. Usage: /funcysnightanimation <worldlist|addworld|removeWorld|setPercent|reload>");
                    break;
            }
            return true;
        }

        private void listWorlds(CommandSender sender, String prefix) {
            // This needs a "worlds" section in the config. Without one, getConfigurationSection
            // returns null and the loop throws.
            for (String worldName : getConfig().getConfigurationSection("worlds").getKeys(false)) {
                boolean enabled = getConfig().getBoolean("worlds." + worldName + ".enabled");
                double sleepPercentage = getConfig().getDouble("worlds." + worldName + ".sleepPercentage");

                ChatColor color = enabled ? ChatColor.GREEN : ChatColor.RED;
                sender.sendMessage(prefix + color + worldName + " - " + (enabled ? "Enabled" : "Disabled") + " | Sleep Percentage: " + sleepPercentage + "%");
            }
        }

        /**
         * Only a currently loaded world is accepted. An existing entry is overwritten and enabled
         * again.
         */
        private void addWorld(CommandSender sender, String worldName, double percent, String prefix) {
            boolean worldExists = Bukkit.getWorld(worldName) != null;
            if (!worldExists) {
                sender.sendMessage(prefix + ChatColor.RED + "World '" + worldName + "' does not exist.");
                return;
            }

            getConfig().set("worlds." + worldName + ".enabled", true);
            getConfig().set("worlds." + worldName + ".sleepPercentage", percent);
            saveConfig();
            sender.sendMessage(prefix + ChatColor.GREEN + "World '" + worldName + "' added with " + percent + "% sleep requirement.");
        }

        private void removeWorld(CommandSender sender, String worldName, String prefix) {
            if (getConfig().contains("worlds." + worldName)) {
                // Setting the path to null removes the whole section. The world then disappears
                // from worldlist and from tab completion, not just its enabled flag.
                getConfig().set("worlds." + worldName, null);
                saveConfig();
                sender.sendMessage(prefix + ChatColor.GREEN + "World called '" + worldName + "' has been disabled.");
            } else {
                sender.sendMessage(prefix + ChatColor.RED + "World '" + worldName + "' is not in the config.");
            }
        }

        private void setPercent(CommandSender sender, String worldName, double percent, String prefix) {
            // This only updates worlds already in the config and leaves their enabled flag as it
            // is.
            if (getConfig().contains("worlds." + worldName)) {
                getConfig().set("worlds." + worldName + ".sleepPercentage", percent);
                saveConfig();
                sender.sendMessage(prefix + ChatColor.GREEN + "Set sleep percentage for '" + worldName + "' to " + percent + "%.");
            } else {
                sender.sendMessage(prefix + ChatColor.RED + "World '" + worldName + "' is not in the config.");
            }
        }
    }

    private class FuncysNightAnimationTabCompleter implements TabCompleter {

        @Override
        public List<String> onTabComplete(CommandSender sender, Command command, String alias, String[] args) {
            List<String> completions = new ArrayList<>();

            if (args.length == 1) {
                // Suggest commands for the first argument
                completions.add("worldlist");
                completions.add("addworld");
                completions.add("removeWorld");
                completions.add("setPercent");
                completions.add("reload");
            } else if (args.length == 2) {
                // Suggest world names for the second argument
                if ("addworld".equalsIgnoreCase(args[0])) {
                    // Suggest all disabled worlds
                    completions.addAll(getDisabledWorlds());
                } else if ("removeWorld".equalsIgnoreCase(args[0]) || "setPercent".equalsIgnoreCase(args[0])) {
                    // Suggest currently enabled worlds
                    completions.addAll(getEnabledWorlds());
                }
            } else if (args.length == 3) {
                // Suggest common percentages for the percent argument
                if ("addworld".equalsIgnoreCase(args[0]) || "setPercent".equalsIgnoreCase(args[0])) {
                    // The suggested values use the same 0–100 scale as getSleepingPercentage.
                    completions.add("10");
                    completions.add("25");
                    completions.add("50");
                    completions.add("75");
                    completions.add("100");
                }
            }

            return completions;
        }

        private List<String> getEnabledWorlds() {
            List<String> enabledWorlds = new ArrayList<>();
            for (String worldName : getConfig().getConfigurationSection("worlds").getKeys(false)) {
                if (getConfig().getBoolean("worlds." + worldName + ".enabled")) {
                    enabledWorlds.add(worldName);
                }
            }
            return enabledWorlds;
        }

        private List<String> getDisabledWorlds() {
            List<String> disabledWorlds = new ArrayList<>();
            // A world counts as disabled only while its entry is still in the config. Worlds
            // removed with removeWorld are not listed here.
            for (String worldName : getConfig().getConfigurationSection("worlds").getKeys(false)) {
                if (!getConfig().getBoolean("worlds." + worldName + ".enabled")) {
                    disabledWorlds.add(worldName);
                }
            }
            return disabledWorlds;
        }
    }
}
