// The stand-in server, not a Minecraft server: it loads plug-ins from their plugin.yml, runs their tasks and
// events, plays a client's handshake, status ping and login through the packet listeners, and reads console
// commands (see README).
package standin;

import java.io.BufferedReader;
import java.io.File;
import java.io.InputStream;
import java.io.InputStreamReader;
import java.lang.reflect.Method;
import java.net.InetAddress;
import java.net.InetSocketAddress;
import java.net.URL;
import java.net.URLClassLoader;
import java.net.UnknownHostException;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collection;
import java.util.Comparator;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.concurrent.BlockingQueue;
import java.util.concurrent.CopyOnWriteArrayList;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;
import java.util.concurrent.Future;
import java.util.concurrent.LinkedBlockingQueue;
import java.util.concurrent.TimeUnit;

import com.comphenix.protocol.PacketType;
import com.comphenix.protocol.ProtocolManager;
import com.comphenix.protocol.events.PacketAdapter;
import com.comphenix.protocol.events.PacketContainer;
import com.comphenix.protocol.events.PacketEvent;
import com.comphenix.protocol.events.PacketListener;
import com.comphenix.protocol.wrappers.WrappedChatComponent;
import com.comphenix.protocol.wrappers.WrappedServerPing;
import net.md_5.bungee.api.chat.BaseComponent;
import net.md_5.bungee.chat.ComponentSerializer;
import org.bukkit.Bukkit;
import org.bukkit.Server;
import org.bukkit.command.Command;
import org.bukkit.entity.Player;
import org.bukkit.event.Event;
import org.bukkit.event.EventHandler;
import org.bukkit.event.Listener;
import org.bukkit.event.player.PlayerJoinEvent;
import org.bukkit.plugin.Plugin;
import org.bukkit.plugin.PluginDescriptionFile;
import org.bukkit.plugin.PluginManager;
import org.bukkit.plugin.java.JavaPlugin;
import org.bukkit.scheduler.BukkitScheduler;
import org.bukkit.scheduler.BukkitTask;

public final class StandInServer implements Server, BukkitScheduler, PluginManager, ProtocolManager {
    public static final String VERSION = "1.21.1";
    public static final int PROTOCOL = 767;
    private static final String USAGE = "Usage: ping <address> <protocol> | login <name> <address> <protocol> [op]"
            + " | disconnect <address> <reason JSON> | <command> | stop";
    private static final Runnable STOP = () -> { };

    private final File folder;
    private final BlockingQueue<Runnable> mainThread = new LinkedBlockingQueue<>();
    private final ExecutorService async = Executors.newCachedThreadPool();
    private final List<Future<?>> asyncTasks = new CopyOnWriteArrayList<>();
    private final List<PacketAdapter> packetListeners = new CopyOnWriteArrayList<>();
    private final List<Listener> listeners = new CopyOnWriteArrayList<>();
    private final List<JavaPlugin> plugins = new ArrayList<>();
    private final Map<String, JavaPlugin> commands = new HashMap<>();
    private final List<Player> online = new CopyOnWriteArrayList<>();
    private final Player console = new StandInPlayer("CONSOLE", null, true, false);

    public StandInServer(File folder) {
        this.folder = folder;
        Bukkit.setServer(this);
    }

    /** Loads the plug-in whose plugin.yml the loader holds, with the data folder plugins/NAME, and enables it. */
    public JavaPlugin load(ClassLoader loader) throws Exception {
        PluginDescriptionFile description;
        try (InputStream in = loader.getResourceAsStream("plugin.yml")) {
            description = new PluginDescriptionFile(in);
        }
        JavaPlugin plugin = (JavaPlugin) Class.forName(description.getMain(), true, loader)
                .getDeclaredConstructor().newInstance();
        plugin.init(description, new File(folder, "plugins/" + description.getName()));
        description.getCommands().keySet().forEach(name -> commands.put(name.toLowerCase(), plugin));
        plugins.add(plugin);
        plugin.onEnable();
        System.out.println("Enabled " + description.getName() + " v" + description.getVersion());
        return plugin;
    }

    /** Waits for the async tasks (10 s each at most), then runs the main-thread tasks that wait. */
    public void runPendingTasks() {
        for (Future<?> task : asyncTasks) {
            try {
                task.get(10, TimeUnit.SECONDS);
            } catch (Exception e) {
                System.out.println("Async task failed: " + e);
            }
        }
        asyncTasks.clear();
        for (Runnable task; (task = mainThread.poll()) != null; ) task.run();
    }

    public void stop() {
        runPendingTasks();
        async.shutdown();
        plugins.forEach(JavaPlugin::onDisable);
    }

    @Override
    public String getVersion() {
        return VERSION;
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
        return online;
    }

    @Override
    public BukkitTask runTask(Plugin plugin, Runnable task) {
        // Only queues the task; it runs when runPendingTasks or the console loop drains the queue,
        // not on a timed tick as in Bukkit.
        mainThread.add(task);
        return new BukkitTask() { };
    }

    @Override
    public BukkitTask runTaskAsynchronously(Plugin plugin, Runnable task) {
        asyncTasks.add(async.submit(task));
        return new BukkitTask() { };
    }

    @Override
    public void registerEvents(Listener listener, Plugin plugin) {
        // The plugin argument is ignored, and fire calls handlers in registration order with no
        // EventPriority ordering, unlike Bukkit.
        listeners.add(listener);
    }

    @Override
    public void addPacketListener(PacketListener listener) {
        // A listener that is not a PacketAdapter fails here with ClassCastException, while
        // ProtocolLib accepts any PacketListener.
        packetListeners.add((PacketAdapter) listener);
    }

    private void fire(Event event) throws ReflectiveOperationException {
        for (Listener listener : listeners) {
            // getMethods finds only public handlers, whereas Bukkit also registers non-public
            // @EventHandler methods.
            for (Method method : listener.getClass().getMethods()) {
                if (method.isAnnotationPresent(EventHandler.class) && method.getParameterCount() == 1
                        && method.getParameterTypes()[0].isInstance(event)) method.invoke(listener, event);
            }
        }
    }

    /** Hands the packet to the listeners that named its type, in priority order; returns it as they left it. */
    private PacketContainer dispatch(PacketContainer packet, Player client, boolean sending) {
        PacketEvent event = new PacketEvent(packet, client);
        packetListeners.stream().filter(listener -> listener.types.contains(packet.getType()))
                .sorted(Comparator.comparing(listener -> listener.priority))
                .forEach(listener -> {
                    if (sending) listener.onPacketSending(event);
                    else listener.onPacketReceiving(event);
                });
        return packet;
    }

    private static Player client(String address) throws UnknownHostException {
        return new StandInPlayer(null, new InetSocketAddress(InetAddress.getByName(address), 0), false, true);
    }

    public Player handshake(String address, int protocol) throws UnknownHostException {
        Player client = client(address);
        PacketContainer packet = new PacketContainer(PacketType.Handshake.Client.SET_PROTOCOL);
        packet.getIntegers().write(0, protocol);
        dispatch(packet, client, false);
        return client;
    }

    /** The status answer a client at this address receives, without a handshake before it. */
    public WrappedServerPing status(String address) throws UnknownHostException {
        WrappedServerPing ping = new WrappedServerPing();
        ping.setMotD("A Minecraft Server");
        ping.setVersionName(VERSION);
        ping.setVersionProtocol(PROTOCOL);
        PacketContainer packet = new PacketContainer(PacketType.Status.Server.SERVER_INFO);
        packet.getServerPings().write(0, ping);
        return dispatch(packet, client(address), true).getServerPings().read(0);
    }

    public WrappedServerPing ping(String address, int protocol) throws UnknownHostException {
        // The handshake and the status answer go to two separate temporary players that share only
        // the address, not to one connection.
        handshake(address, protocol);
        return status(address);
    }

    /** Returns the disconnect reason JSON the client receives, or null when the player joined. */
    public String login(String name, String address, int protocol, boolean op) throws Exception {
        Player client = handshake(address, protocol);
        if (protocol != PROTOCOL) {
            String key = protocol < PROTOCOL ? "outdated_client" : "incompatible";
            return disconnect(client, "{\"translate\":\"multiplayer.disconnect." + key + "\",\"with\":[\"" + VERSION + "\"]}");
        }
        Player player = new StandInPlayer(name, client.getAddress(), op, false);
        online.add(player);
        System.out.println(name + " joined the game");
        fire(new PlayerJoinEvent(player));
        return null;
    }

    public String disconnect(Player client, String reasonJson) {
        PacketContainer packet = new PacketContainer(PacketType.Login.Server.DISCONNECT);
        packet.getChatComponents().write(0, WrappedChatComponent.fromJson(reasonJson));
        return dispatch(packet, client, true).getChatComponents().read(0).getJson();
    }

    public void console(String line) {
        String[] words = line.trim().split("\\s+");
        try {
            switch (words[0]) {
                case "" -> { }
                case "ping" -> {
                    WrappedServerPing ping = ping(words[1], Integer.parseInt(words[2]));
                    System.out.println("MOTD: " + ping.motdText());
                    System.out.println("Version: " + ping.getVersionName() + " (protocol " + ping.getVersionProtocol() + ")");
                }
                case "login" -> {
                    String reason = login(words[1], words[2], Integer.parseInt(words[3]), words.length > 4 && words[4].equals("op"));
                    if (reason != null) System.out.println("Disconnected: " + reason);
                }
                case "disconnect" -> System.out.println("Disconnected: "
                        + disconnect(client(words[1]), line.trim().split("\\s+", 3)[2]));
                default -> {
                    JavaPlugin plugin = commands.get(words[0].toLowerCase());
                    if (plugin == null) System.out.println("Unknown command: " + words[0] + ". " + USAGE);
                    else plugin.onCommand(console, new Command() { }, words[0], Arrays.copyOfRange(words, 1, words.length));
                }
            }
        } catch (ArrayIndexOutOfBoundsException | NumberFormatException e) {
            System.out.println(USAGE);
        } catch (Exception e) {
            System.out.println("Error: " + e);
        }
    }

    /** Console start: loads each jar in plugins/, then runs typed lines and tasks on this main thread. */
    public static void main(String[] args) throws Exception {
        StandInServer server = new StandInServer(new File("."));
        File[] jars = new File("plugins").listFiles((dir, name) -> name.endsWith(".jar"));
        for (File jar : jars == null ? new File[0] : jars) {
            server.load(new URLClassLoader(new URL[] {jar.toURI().toURL()}, StandInServer.class.getClassLoader()));
        }
        System.out.println("Ready. " + USAGE);
        Thread reader = new Thread(() -> {
            BufferedReader in = new BufferedReader(new InputStreamReader(System.in));
            try {
                for (String line; (line = in.readLine()) != null && !line.trim().equals("stop"); ) {
                    String typed = line;
                    server.mainThread.add(() -> server.console(typed));
                }
            } catch (Exception ignored) {
                // the end of input stops the server as "stop" does
            }
            server.mainThread.add(STOP);
        });
        reader.setDaemon(true);
        reader.start();
        for (Runnable task; (task = server.mainThread.take()) != STOP; ) {
            try {
                task.run();
            } catch (RuntimeException e) {
                System.out.println("Task failed: " + e);
            }
        }
        server.stop();
        System.exit(0);
    }

    /** A player; a temporary one (handshake, status, login) answers only getAddress, as in ProtocolLib. */
    private static final class StandInPlayer implements Player {
        private final String name;
        private final InetSocketAddress address;
        private final boolean op;
        private final boolean temporary;

        StandInPlayer(String name, InetSocketAddress address, boolean op, boolean temporary) {
            this.name = name;
            this.address = address;
            this.op = op;
            this.temporary = temporary;
        }

        private void online() {
            if (temporary) throw new UnsupportedOperationException("The method is not supported for temporary players.");
        }

        @Override
        public void sendMessage(String message) {
            online();
            System.out.println(name + ": " + message);
        }

        @Override
        public boolean hasPermission(String permission) {
            online();
            // Any permission is answered with the op flag here; Bukkit checks the permission node
            // and its default.
            return op;
        }

        @Override
        public boolean isOp() {
            online();
            return op;
        }

        @Override
        public InetSocketAddress getAddress() {
            return address;
        }

        @Override
        public String getLocale() {
            online();
            // Every online player reports en_us here, whatever locale the client used.
            return "en_us";
        }

        @Override
        public Spigot spigot() {
            online();
            return new Spigot() {
                @Override
                public void sendMessage(BaseComponent... components) {
                    System.out.println(name + ": " + ComponentSerializer.toString(components));
                }
            };
        }
    }
}
