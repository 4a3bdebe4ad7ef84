// Stand-in for a Minecraft server, which can't be had here: starts the Discord stand-in, loads the jars
// in ./plugins the way Bukkit does, runs 20 ticks a second, and takes console lines (see README.md).
package stubs;

import java.io.BufferedReader;
import java.io.File;
import java.io.InputStreamReader;
import java.lang.reflect.Method;
import java.net.URL;
import java.net.URLClassLoader;
import java.nio.charset.StandardCharsets;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collection;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.UUID;
import java.util.concurrent.BlockingQueue;
import java.util.concurrent.ConcurrentHashMap;
import java.util.concurrent.LinkedBlockingQueue;

import net.md_5.bungee.api.chat.BaseComponent;

import org.bukkit.Bukkit;
import org.bukkit.Server;
import org.bukkit.command.CommandSender;
import org.bukkit.command.PluginCommand;
import org.bukkit.configuration.file.FileConfiguration;
import org.bukkit.entity.Player;
import org.bukkit.event.EventHandler;
import org.bukkit.event.Listener;
import org.bukkit.event.player.PlayerCommandPreprocessEvent;
import org.bukkit.event.player.PlayerEvent;
import org.bukkit.event.player.PlayerJoinEvent;
import org.bukkit.event.player.PlayerMoveEvent;
import org.bukkit.plugin.Plugin;
import org.bukkit.plugin.PluginManager;
import org.bukkit.plugin.java.JavaPlugin;
import org.bukkit.scheduler.BukkitScheduler;

public class ConsoleServer implements Server, BukkitScheduler, PluginManager {
    private final Map<String, Player> online = new ConcurrentHashMap<>();
    private final Set<String> ops = ConcurrentHashMap.newKeySet();
    private final List<JavaPlugin> plugins = new ArrayList<>();
    private final List<Object[]> handlers = new ArrayList<>();
    /** Each task with its next tick, its period and its id. */
    private final Map<Runnable, long[]> tasks = new LinkedHashMap<>();
    private final CommandSender console = new CommandSender() {
        public String getName() {
            return "CONSOLE";
        }

        public void sendMessage(String message) {
            System.out.println("[console] " + message);
        }

        public boolean hasPermission(String name) {
            return true;
        }
    };
    private long ticks;
    private int lastTask;

    public static void main(String[] args) throws Exception {
        Discord.start();
        ConsoleServer server = new ConsoleServer();
        Bukkit.setServer(server);
        server.loadPlugins();
        BlockingQueue<String> lines = new LinkedBlockingQueue<>();
        Thread reader = new Thread(() -> {
            BufferedReader in = new BufferedReader(new InputStreamReader(System.in, StandardCharsets.UTF_8));
            try {
                for (String line; (line = in.readLine()) != null; ) {
                    lines.add(line);
                }
            } catch (Exception e) {
                e.printStackTrace();
            }
            lines.add("stop");
        });
        reader.setDaemon(true);
        reader.start();
        while (true) {
            Thread.sleep(50);
            try {
                server.tick();
                for (String line; (line = lines.poll()) != null; ) {
                    server.console(line.trim());
                }
            } catch (Exception e) {
                e.printStackTrace();
            }
        }
    }

    private void loadPlugins() {
        File[] jars = new File("plugins").listFiles((folder, name) -> name.endsWith(".jar"));
        for (File jar : jars == null ? new File[0] : jars) {
            try {
                URLClassLoader loader = new URLClassLoader(new URL[] {jar.toURI().toURL()}, getClass().getClassLoader());
                FileConfiguration description = JavaPlugin.resource(loader, "plugin.yml");
                System.out.println("Enabling " + description.getString("name"));
                JavaPlugin plugin = (JavaPlugin) loader.loadClass(description.getString("main")).getConstructor().newInstance();
                plugin.onEnable();
                plugins.add(plugin);
            } catch (Exception | LinkageError e) {
                System.out.println("Error occurred while enabling " + jar.getName() + "; it stays disabled:");
                e.printStackTrace();
            }
        }
    }

    private void tick() {
        ticks++;
        for (Map.Entry<Runnable, long[]> task : new ArrayList<>(tasks.entrySet())) {
            if (task.getValue()[0] <= ticks) {
                task.getValue()[0] = ticks + task.getValue()[1];
                task.getKey().run();
            }
        }
    }

    private void console(String line) throws Exception {
        String[] words = line.split(" ", 2);
        String rest = words.length > 1 ? words[1] : "";
        Player player = getPlayer(words[0]);
        if (line.equals("stop")) {
            plugins.forEach(Plugin::onDisable);
            System.exit(0);
        } else if (words[0].equals("join")) {
            Player joined = new ConsolePlayer(rest);
            online.put(rest.toLowerCase(), joined);
            call(new PlayerJoinEvent(joined));
        } else if (words[0].equals("op")) {
            ops.add(rest.toLowerCase());
        } else if (line.startsWith("tick sprint ")) {
            // As the vanilla console's /tick sprint: runs that many ticks at once.
            for (int i = Integer.parseInt(line.substring(12)); i > 0; i--) {
                tick();
            }
            System.out.println("Sprinted to tick " + ticks);
        } else if (words[0].equals("discord")) {
            String[] post = rest.split(" ", 2);
            Discord.post(post[0], post[1]);
        } else if (line.startsWith("/")) {
            command(console, line);
        } else if (player != null && rest.equals("move")) {
            System.out.println("[move " + player.getName() + "] " + (call(new PlayerMoveEvent(player)) ? "cancelled" : "done"));
        } else if (player != null && rest.startsWith("/")) {
            if (call(new PlayerCommandPreprocessEvent(player, rest))) {
                System.out.println("[cancelled " + player.getName() + "] " + rest);
            } else {
                command(player, rest);
            }
        } else {
            System.out.println("Unknown console line, or that player is not online: " + line);
        }
    }

    /** Hands the event to each registered handler that takes its type; returns whether one cancelled it. */
    private boolean call(PlayerEvent event) throws Exception {
        for (Object[] handler : handlers) {
            Method method = (Method) handler[1];
            if (method.getParameterTypes()[0].isInstance(event)) {
                // A handler's exception leaves this loop and skips the later handlers, where
                // Bukkit logs it and goes on; handlers run in registration order, with no event
                // priorities.
                method.invoke(handler[0], event);
            }
        }
        return event.isCancelled();
    }

    private void command(CommandSender sender, String line) {
        String[] words = line.substring(1).split(" ");
        for (JavaPlugin plugin : plugins) {
            PluginCommand command = plugin.getCommand(words[0]);
            if (command != null) {
                // The executor's result is dropped; on Bukkit a false result sends the command's
                // usage message.
                command.execute(sender, words[0], Arrays.copyOfRange(words, 1, words.length));
                return;
            }
        }
        sender.sendMessage("Unknown command. Type \"/help\" for help.");
    }

    @Override
    public BukkitScheduler getScheduler() {
        return this;
    }

    @Override
    public PluginManager getPluginManager() {
        return this;
    }

    @Override
    public Collection<? extends Player> getOnlinePlayers() {
        return online.values();
    }

    @Override
    public Player getPlayer(String name) {
        return online.get(name.toLowerCase());
    }

    @Override
    public Player getPlayer(UUID id) {
        return online.values().stream().filter(player -> player.getUniqueId().equals(id)).findFirst().orElse(null);
    }

    @Override
    public int scheduleSyncRepeatingTask(Plugin plugin, Runnable task, long delay, long period) {
        // Tasks are keyed by the Runnable, so scheduling the same one twice replaces the first,
        // unlike Bukkit, which keeps both.
        tasks.put(task, new long[] {ticks + Math.max(1, delay), period, ++lastTask});
        return lastTask;
    }

    @Override
    public void cancelTask(int taskId) {
        tasks.values().removeIf(task -> task[2] == taskId);
    }

    @Override
    public void registerEvents(Listener listener, Plugin plugin) {
        // Only public @EventHandler methods are found; Bukkit also registers the listener class's
        // own non-public ones.
        for (Method method : listener.getClass().getMethods()) {
            if (method.isAnnotationPresent(EventHandler.class)) {
                handlers.add(new Object[] {listener, method});
            }
        }
    }

    /** A player object lives from one join to its kick or the next join of that name; only the online one receives anything. */
    private final class ConsolePlayer extends Player.Spigot implements Player {
        private final String name;

        ConsolePlayer(String name) {
            this.name = name;
        }

        private boolean isOnline() {
            return getPlayer(name) == this;
        }

        public String getName() {
            return name;
        }

        public UUID getUniqueId() {
            return UUID.nameUUIDFromBytes(("OfflinePlayer:" + name).getBytes(StandardCharsets.UTF_8));
        }

        /**
         * Only ops hold any permission here; on Bukkit a permission whose default is true is held
         * by every player.
         */
        public boolean hasPermission(String permission) {
            return ops.contains(name.toLowerCase());
        }

        public void sendMessage(String message) {
            if (isOnline()) {
                System.out.println("[to " + name + "] " + message);
            }
        }

        /** Prints each component's text with the command a click on it runs. */
        public void sendMessage(BaseComponent... components) {
            for (BaseComponent component : components) {
                sendMessage(component.toPlainText() + (component.getClickEvent() == null ? "" : " [click: " + component.getClickEvent().getValue() + "]"));
            }
        }

        public void kickPlayer(String message) {
            if (online.remove(name.toLowerCase(), this)) {
                System.out.println("[kick " + name + "] " + message);
            }
        }

        public Spigot spigot() {
            return this;
        }
    }
}
