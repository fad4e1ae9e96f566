// Stand-in for a Bukkit server, not a server: one plug-in, its worlds and players, driven by console lines (README).
package standin;

import java.io.BufferedReader;
import java.io.File;
import java.io.InputStream;
import java.io.InputStreamReader;
import java.io.PrintStream;
import java.lang.reflect.Method;
import java.net.URL;
import java.net.URLClassLoader;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.HashMap;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;

import org.bukkit.Bukkit;
import org.bukkit.World;
import org.bukkit.command.CommandSender;
import org.bukkit.command.PluginCommand;
import org.bukkit.entity.Player;
import org.bukkit.event.EventHandler;
import org.bukkit.event.Listener;
import org.bukkit.event.player.PlayerBedEnterEvent;
import org.bukkit.event.player.PlayerBedLeaveEvent;
import org.bukkit.event.player.PlayerJoinEvent;
import org.bukkit.plugin.Plugin;
import org.bukkit.plugin.PluginManager;
import org.bukkit.plugin.java.JavaPlugin;
import org.bukkit.scheduler.BukkitRunnable;
import org.bukkit.scheduler.BukkitTask;
import org.yaml.snakeyaml.Yaml;

public class StandInServer implements PluginManager {

    public final Map<String, World> worlds = new LinkedHashMap<>();
    private final Map<String, StandInPlayer> players = new HashMap<>();
    private final Map<Method, Listener> handlers = new LinkedHashMap<>();
    private final Map<String, PluginCommand> commands = new HashMap<>();
    private final List<Task> tasks = new ArrayList<>();
    private final File folder;
    private final PrintStream out;
    private long tick;

    public StandInServer(File folder, PrintStream out, String... worldNames) {
        this.folder = folder;
        this.out = out;
        Bukkit.server = this;
        for (String name : worldNames) {
            worlds.put(name, new StandInWorld(name, new ArrayList<>(), new long[1]));
        }
    }

    public static void main(String[] args) throws Exception {
        String[] worldNames = args.length > 1 ? Arrays.copyOfRange(args, 1, args.length) : new String[] {"world"};
        StandInServer server = new StandInServer(new File("."), System.out, worldNames);
        server.load(new File(args[0]));
        BufferedReader in = new BufferedReader(new InputStreamReader(System.in));
        for (String line = in.readLine(); line != null && !line.equals("stop"); line = in.readLine()) {
            try {
                server.handle(line);
            } catch (Exception e) {
                System.out.println(e);
            }
        }
        System.exit(0); // bStats keeps a thread running
    }

    @SuppressWarnings("unchecked")
    public void load(File plugin) throws Exception {
        ClassLoader loader = new URLClassLoader(new URL[] {plugin.toURI().toURL()});
        Map<String, Object> description;
        try (InputStream in = loader.getResourceAsStream("plugin.yml")) {
            description = new Yaml().load(in);
        }
        ((Map<String, Map<String, String>>) description.get("commands"))
                .forEach((name, command) -> commands.put(name, new PluginCommand(command.get("usage"))));
        JavaPlugin main = (JavaPlugin) loader.loadClass((String) description.get("main")).getConstructor().newInstance();
        main.enable(new File(folder, "plugins/" + description.get("name")), commands);
    }

    public void handle(String line) throws Exception {
        String[] words = line.split(" ");
        StandInPlayer player = words.length > 1 ? players.get(words[1]) : null;
        switch (words[0]) {
            case "join" -> {
                player = new StandInPlayer(words[1], worlds.get(words[2]));
                players.put(words[1], player);
                player.world.getPlayers().add(player);
                call(new PlayerJoinEvent(player));
            }
            case "op" -> player.op = true;
            // The bed events fire before the player's state changes.
            case "sleep" -> {
                call(new PlayerBedEnterEvent(player));
                player.sleeping = true;
            }
            case "wake" -> {
                call(new PlayerBedLeaveEvent(player));
                player.sleeping = false;
            }
            case "time" -> {
                if (words.length > 2) {
                    worlds.get(words[1]).setTime(Long.parseLong(words[2]));
                } else {
                    out.println(words[1] + " time " + worlds.get(words[1]).getTime());
                }
            }
            case "tick" -> {
                for (int i = words.length > 1 ? Integer.parseInt(words[1]) : 1; i > 0; i--) {
                    tick();
                }
            }
            case "as", "tab" -> dispatch(player, line.split(" ", 3)[2], words[0].equals("tab"));
            default -> dispatch(out::println, line, false);
        }
    }

    @Override
    public void registerEvents(Listener listener, Plugin plugin) {
        // Only public methods are found here; Bukkit also picks up the listener class's own
        // non-public handler methods.
        for (Method method : listener.getClass().getMethods()) {
            if (method.isAnnotationPresent(EventHandler.class)) {
                handlers.put(method, listener);
            }
        }
    }

    public BukkitTask schedule(BukkitRunnable runnable, long delay, long period) {
        Task task = new Task(runnable, period, new long[] {tick + Math.max(delay, 1)});
        tasks.add(task);
        return task;
    }

    private void call(Object event) throws Exception {
        for (Map.Entry<Method, Listener> handler : handlers.entrySet()) {
            if (handler.getKey().getParameterTypes()[0].isInstance(event)) {
                // An exception thrown by a listener reaches the caller of handle here, while
                // Bukkit logs it and goes on with the other handlers.
                handler.getKey().invoke(handler.getValue(), event);
            }
        }
    }

    // Tasks run before the clocks move on; a task started during a tick first runs at the next one.
    private void tick() {
        tick++;
        for (Task task : new ArrayList<>(tasks)) {
            if (!task.runnable.isCancelled() && task.next[0] <= tick) {
                task.next[0] += task.period;
                task.runnable.run();
            }
        }
        tasks.removeIf(task -> task.runnable.isCancelled());
        // Every world's clock moves one per tick and sleeping players never skip the night, unlike
        // a vanilla server.
        worlds.values().forEach(world -> world.setTime(world.getTime() + 1));
    }

    // A tab line keeps a trailing empty argument; a command line does not.
    private void dispatch(CommandSender sender, String line, boolean tab) {
        String[] words = line.substring(1).split(" ", tab ? -1 : 0);
        String[] args = Arrays.copyOfRange(words, 1, words.length);
        PluginCommand command = commands.get(words[0]);
        if (command == null) {
            sender.sendMessage("Unknown command.");
        } else if (tab) {
            // A missing completer makes this throw, where Bukkit falls back to the executor or to
            // player names.
            out.println(command.getTabCompleter().onTabComplete(sender, command, words[0], args));
        } else {
            try {
                // No permission is tested before the executor runs, while Bukkit first tests any
                // permission plugin.yml sets for the command.
                if (!command.getExecutor().onCommand(sender, command, words[0], args)) {
                    sender.sendMessage(command.getUsage().replace("<command>", words[0]));
                }
            } catch (RuntimeException e) {
                sender.sendMessage("An internal error occurred while attempting to perform this command");
                e.printStackTrace();
            }
        }
    }

    private record Task(BukkitRunnable runnable, long period, long[] next) implements BukkitTask {
    }

    // Its accessors getName() and getPlayers() are the World methods of those names.
    private record StandInWorld(String getName, List<Player> getPlayers, long[] time) implements World {

        @Override
        public long getTime() {
            return time[0];
        }

        @Override
        public void setTime(long time) {
            this.time[0] = Math.floorMod(time, 24000L);
        }
    }

    private class StandInPlayer implements Player {

        private final String name;
        private final World world;
        private boolean sleeping;
        private boolean op;

        StandInPlayer(String name, World world) {
            this.name = name;
            this.world = world;
        }

        @Override
        public boolean isSleeping() {
            return sleeping;
        }

        @Override
        public World getWorld() {
            return world;
        }

        // plugin.yml gives the plug-in's one permission to operators (default: op).
        @Override
        public boolean hasPermission(String name) {
            // The name is ignored, so every permission asked for gives the op flag.
            return op;
        }

        @Override
        public void sendMessage(String message) {
            out.println("[" + name + "] " + message);
        }
    }
}
