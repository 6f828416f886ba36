// Stand-in of the Paper server: loads one plugin the way Paper does and plays it by console lines (see HOST.md).
package standin;

import java.io.File;
import java.io.IOException;
import java.io.InputStream;
import java.net.URL;
import java.net.URLClassLoader;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collection;
import java.util.HashSet;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.UUID;
import java.util.concurrent.ConcurrentHashMap;
import java.util.logging.Handler;
import java.util.logging.LogRecord;
import java.util.logging.Logger;
import java.util.logging.SimpleFormatter;

import com.artillexstudios.axkoth.api.events.AxKothCapturedEvent;
import me.clip.placeholderapi.PlaceholderAPI;
import net.kyori.adventure.text.Component;
import net.kyori.adventure.text.serializer.legacy.LegacyComponentSerializer;
import net.kyori.adventure.text.serializer.plain.PlainTextComponentSerializer;
import net.milkbowl.vault.economy.Economy;
import org.bukkit.Bukkit;
import org.bukkit.Location;
import org.bukkit.Material;
import org.bukkit.OfflinePlayer;
import org.bukkit.Server;
import org.bukkit.World;
import org.bukkit.command.CommandSender;
import org.bukkit.command.ConsoleCommandSender;
import org.bukkit.command.PluginCommand;
import org.bukkit.entity.Player;
import org.bukkit.event.HandlerList;
import org.bukkit.event.block.Action;
import org.bukkit.event.block.BlockBreakEvent;
import org.bukkit.event.block.BlockPlaceEvent;
import org.bukkit.event.entity.EntityDamageByEntityEvent;
import org.bukkit.event.entity.PlayerDeathEvent;
import org.bukkit.event.inventory.ClickType;
import org.bukkit.event.player.AsyncPlayerChatEvent;
import org.bukkit.event.player.PlayerInteractEvent;
import org.bukkit.event.player.PlayerJoinEvent;
import org.bukkit.event.player.PlayerMoveEvent;
import org.bukkit.event.player.PlayerQuitEvent;
import org.bukkit.event.player.PlayerToggleSneakEvent;
import org.bukkit.inventory.Inventory;
import org.bukkit.inventory.InventoryHolder;
import org.bukkit.inventory.ItemStack;
import org.bukkit.plugin.ServicePriority;
import org.bukkit.plugin.ServicesManager;
import org.bukkit.plugin.java.JavaPlugin;
import org.bukkit.potion.PotionEffect;
import org.bukkit.potion.PotionEffectType;
import org.bukkit.scoreboard.Scoreboard;
import org.bukkit.scoreboard.ScoreboardManager;

public final class StandInServer implements Server {
    private final File workDir;
    private final boolean echo;
    private final Thread mainThread = Thread.currentThread();
    private final List<String> output = new ArrayList<>();
    private List<String> capture;
    private final Logger logger;
    private final StandInPluginManager pluginManager;
    private final StandInScheduler scheduler = new StandInScheduler(this);
    private final ServicesManager services = new ServicesManager();
    private final ConsoleCommandSender console = new StandInConsoleSender(this);
    private final StandInEconomy economy = new StandInEconomy();
    private final Map<String, World> worlds = new LinkedHashMap<>();
    /** Everyone who ever joined, by lower-case name; online ones have isOnline(). */
    private final Map<String, StandInPlayer> players = new LinkedHashMap<>();
    private final Map<String, PluginCommand> commands = new LinkedHashMap<>();
    private final List<JavaPlugin> plugins = new ArrayList<>();
    private final Set<String> ops = ConcurrentHashMap.newKeySet();

    private final ScoreboardManager scoreboards = new ScoreboardManager() {
        @Override public Scoreboard getNewScoreboard() { return new StandInScoreboard(); }
    };

    private StandInServer(File workDir, boolean echo) {
        this.workDir = workDir;
        this.echo = echo;
        this.logger = newLogger(null);
        this.pluginManager = new StandInPluginManager(this);
        for (String w : List.of("world", "world_nether", "world_the_end")) worlds.put(w, new StandInWorld(w));
    }

    public static StandInServer start(File workDir, ClassLoader pluginClasses, String... standInPlugins) {
        return start(workDir, pluginClasses, false, standInPlugins);
    }

    public static StandInServer start(File workDir, File pluginJar, String... standInPlugins) {
        return start(workDir, pluginJar, false, standInPlugins);
    }

    static StandInServer start(File workDir, File pluginJar, boolean echo, String... standInPlugins) {
        try {
            URLClassLoader loader = new URLClassLoader(new URL[] {pluginJar.toURI().toURL()}, StandInServer.class.getClassLoader());
            return start(workDir, loader, echo, standInPlugins);
        } catch (IOException e) {
            throw new IllegalArgumentException("Cannot open " + pluginJar, e);
        }
    }

    static StandInServer start(File workDir, ClassLoader pluginClasses, boolean echo, String... standInPlugins) {
        StandInServer server = new StandInServer(workDir, echo);
        Bukkit.setServer(server);
        server.writeBStatsConfig();
        for (String name : standInPlugins) {
            // Each named dependency is an empty plugin with no code of its own, unlike the real
            // plugin of that name; only the one named Vault does more, by offering this server's
            // economy as its Economy service.
            JavaPlugin p = new JavaPlugin() { };
            server.enable(p, new StandInPluginMeta(name, "1.0-standin"), StandInServer.class.getClassLoader());
            if (name.equals("Vault")) server.services.register(Economy.class, server.economy, p, ServicePriority.Normal);
        }
        try (InputStream in = pluginClasses.getResourceAsStream("plugin.yml")) {
            if (in == null) throw new IllegalArgumentException("No plugin.yml on the plugin's class path");
            StandInPluginMeta meta = StandInPluginMeta.parse(in);
            JavaPlugin plugin = (JavaPlugin) Class.forName(meta.getMainClass(), true, pluginClasses).getDeclaredConstructor().newInstance();
            server.enable(plugin, meta, pluginClasses);
        } catch (ReflectiveOperationException | IOException e) {
            throw new IllegalStateException("Could not load the plugin", e);
        }
        server.scheduler.settle(true);
        return server;
    }

    /** Runs bStats' opt-out as an admin would: its config says enabled: false unless someone wrote it already. */
    private void writeBStatsConfig() {
        File f = new File(workDir, "plugins/bStats/config.yml");
        if (f.exists()) return;
        try {
            f.getParentFile().mkdirs();
            Files.writeString(f.toPath(), "enabled: false\nserverUuid: " + UUID.randomUUID() + "\nlogFailedRequests: false\n");
        } catch (IOException e) {
            logger.warning("Could not write " + f + ": " + e);
        }
    }

    private void enable(JavaPlugin plugin, StandInPluginMeta meta, ClassLoader loader) {
        Map<String, PluginCommand> own = meta.commands(plugin);
        plugin.init(this, meta, new File(workDir, "plugins/" + meta.getName()), loader, newLogger(meta.getName()), own);
        plugins.add(plugin);
        own.values().forEach(c -> {
            commands.putIfAbsent(c.getName(), c);
            c.getAliases().forEach(a -> commands.putIfAbsent(a, c));
        });
        logger.info("Enabling " + meta.getName() + " v" + meta.getVersion());
        try {
            plugin.setEnabled(true);
        } catch (Throwable t) {
            log(java.util.logging.Level.SEVERE, "Error occurred while enabling " + meta.getName() + " (Is it up to date?)", t);
            plugin.setEnabled(false);
        }
    }

    // ---- output ----

    /** One line the person sees; run() also returns it. */
    synchronized void print(String line) {
        output.add(line);
        if (capture != null) capture.add(line);
        if (echo) System.out.println(line);
    }

    void log(java.util.logging.Level level, String message, Throwable t) {
        logger.log(level, message, t);
    }

    private Logger newLogger(String pluginName) {
        Logger l = Logger.getAnonymousLogger();
        l.setUseParentHandlers(false);
        l.addHandler(new Handler() {
            private final SimpleFormatter formatter = new SimpleFormatter();

            @Override
            public void publish(LogRecord r) {
                String msg = formatter.formatMessage(r);
                print("[" + r.getLevel().getName() + "] " + (pluginName == null ? "" : "[" + pluginName + "] ") + msg);
                if (r.getThrown() != null) {
                    print("[" + r.getLevel().getName() + "] " + r.getThrown());
                    r.getThrown().printStackTrace();
                }
            }

            @Override public void flush() { }
            @Override public void close() { }
        });
        return l;
    }

    static String plain(Component c) {
        return PlainTextComponentSerializer.plainText().serialize(c);
    }

    static String plain(String legacy) {
        return plain(LegacyComponentSerializer.legacySection().deserialize(legacy));
    }

    public synchronized List<String> output() {
        return new ArrayList<>(output);
    }

    // ---- test and console API ----

    /** One console line of HOST.md; returns the lines it caused, once async work and due sync tasks are done. */
    public List<String> run(String line) {
        synchronized (this) {
            capture = new ArrayList<>();
        }
        try {
            // Only leading blanks go: a trailing one asks tab completion for the next argument.
            execute(line.stripLeading());
            scheduler.settle(true);
        } catch (RuntimeException e) {
            print("Error: " + e);
            e.printStackTrace();
        }
        synchronized (this) {
            List<String> out = capture;
            capture = null;
            return out;
        }
    }

    public void tick(int n) {
        for (int i = 0; i < n; i++) scheduler.tick(true);
    }

    /** One tick of the running console: does not wait for async tasks. */
    void tickOnce() {
        scheduler.tick(false);
    }

    public void stop() {
        if (Bukkit.getServer() != this) return;
        for (StandInPlayer p : new ArrayList<>(players.values())) if (p.isOnline()) quit(p);
        for (int i = plugins.size() - 1; i >= 0; i--) {
            JavaPlugin p = plugins.get(i);
            logger.info("Disabling " + p.getName() + " v" + p.getPluginMeta().getVersion());
            try {
                p.setEnabled(false);
            } catch (Throwable t) {
                log(java.util.logging.Level.SEVERE, "Error occurred while disabling " + p.getName(), t);
            }
            scheduler.cancelTasks(p);
        }
        scheduler.shutdown();
        HandlerList.unregisterAll();
        PlaceholderAPI.unregisterAll();
        Bukkit.setServer(null);
    }

    private void execute(String line) {
        String[] a = line.split("\\s+");
        if (line.isEmpty()) return;
        switch (a[0]) {
            case "join" -> join(need(a, 2)[1]);
            case "quit" -> quit(online(need(a, 2)[1]));
            case "op" -> {
                ops.add(need(a, 2)[1].toLowerCase());
                logger.info("Made " + a[1] + " a server operator");
            }
            case "money" -> {
                economy.set(player(need(a, 3)[1]).getUniqueId(), Double.parseDouble(a[2]));
                print("[money] " + a[1] + " " + economy.format(economy.getBalance(player(a[1]))));
            }
            case "balance" -> print("[balance] " + need(a, 2)[1] + " " + economy.format(economy.getBalance(player(a[1]))));
            case "koth" -> {
                if (pluginManager.getPlugin("AxKoth") == null) throw new IllegalStateException("AxKoth is not present");
                Player capturer = need(a, 3)[1].equals("-") ? null : online(a[1]);
                pluginManager.callEvent(new AxKothCapturedEvent(new AxKothCapturedEvent.Koth(rest(line, 2)), capturer));
            }
            case "papi" -> {
                if (pluginManager.getPlugin("PlaceholderAPI") == null) throw new IllegalStateException("PlaceholderAPI is not present");
                print("[papi] " + PlaceholderAPI.setPlaceholders(player(need(a, 3)[1]), rest(line, 2)));
            }
            case "console" -> {
                if (!need(a, 2)[1].startsWith("/")) throw new IllegalArgumentException("Usage: console /<command> [args]");
                dispatchCommand(console, rest(line, 1).substring(1));
            }
            case "tick" -> tick(Integer.parseInt(need(a, 2)[1]));
            case "stop" -> stop();
            default -> playerLine(online(a[0]), line, need(a, 2));
        }
    }

    private void playerLine(StandInPlayer p, String line, String[] a) {
        if (a[1].startsWith("/")) {
            p.performCommand(rest(line, 1).substring(1));
            return;
        }
        switch (a[1]) {
            case "tab" -> {
                if (!need(a, 3)[2].startsWith("/")) throw new IllegalArgumentException("Usage: <name> tab /<command> [args]");
                print("[tab] " + String.join(", ", tabComplete(p, line.substring(line.indexOf('/') + 1))));
            }
            case "say" -> chat(p, rest(line, 2));
            case "click" -> p.click(Integer.parseInt(need(a, 3)[2]), a.length < 4 ? ClickType.LEFT
                    : a[3].equals("shift") ? ClickType.SHIFT_LEFT : a[3].equals("right") ? ClickType.RIGHT
                    : ClickType.valueOf(a[3].toUpperCase()));
            case "close" -> p.closeInventory();
            case "hold" -> p.getInventory().setItemInMainHand(new ItemStack(material(need(a, 3)[2]), a.length > 3 ? Integer.parseInt(a[3]) : 1));
            case "give" -> {
                Map<Integer, ItemStack> left = p.getInventory().addItem(new ItemStack(material(need(a, 3)[2]), a.length > 3 ? Integer.parseInt(a[3]) : 1));
                if (!left.isEmpty()) print("[" + p.getName() + " inv] full: " + left.get(0).getAmount() + " left over");
            }
            case "inv" -> p.printInventory();
            case "tp" -> {
                World w = getWorld(need(a, 6)[2]);
                if (w == null) throw new IllegalArgumentException("No world named " + a[2]);
                Location to = new Location(w, Double.parseDouble(a[3]), Double.parseDouble(a[4]), Double.parseDouble(a[5]));
                PlayerMoveEvent move = new PlayerMoveEvent(p, p.getLocation(), to);
                pluginManager.callEvent(move);
                // A walk, not a teleport: the player is just there afterwards.
                if (!move.isCancelled()) p.moveTo(move.getTo());
            }
            case "sneak" -> {
                boolean on = need(a, 3)[2].equals("on");
                if (!new PlayerToggleSneakEvent(p, on).callEvent()) return;
                p.setSneaking(on);
            }
            case "effect" -> {
                PotionEffectType type = PotionEffectType.getByName(need(a, 4)[2]);
                if (type == null) throw new IllegalArgumentException("Unknown effect " + a[2]);
                if (a[3].equals("on")) p.addPotionEffect(new PotionEffect(type, Integer.MAX_VALUE, 0));
                else p.removePotionEffect(type);
            }
            case "break", "place", "use", "step" -> {
                StandInBlock b = new StandInBlock(new Location(p.getWorld(), Integer.parseInt(need(a, 6)[2]),
                        Integer.parseInt(a[3]), Integer.parseInt(a[4])), material(a[5]));
                String where = " " + b.getType() + " at " + a[2] + " " + a[3] + " " + a[4];
                boolean done = switch (a[1]) {
                    case "break" -> new BlockBreakEvent(b, p).callEvent();
                    case "place" -> new BlockPlaceEvent(b, p).callEvent();
                    default -> new PlayerInteractEvent(p, a[1].equals("use") ? Action.RIGHT_CLICK_BLOCK : Action.PHYSICAL, b).callEvent();
                };
                print("[block] " + p.getName() + " " + a[1] + where + (done ? "" : ": cancelled"));
            }
            case "hit" -> {
                StandInPlayer victim = online(need(a, 3)[2]);
                boolean done = new EntityDamageByEntityEvent(p, victim).callEvent();
                print("[damage] " + p.getName() + " hit " + victim.getName() + (done ? "" : ": cancelled"));
            }
            case "kill" -> {
                StandInPlayer victim = online(need(a, 3)[2]);
                victim.setKiller(p);
                logger.info(victim.getName() + " was slain by " + p.getName());
                pluginManager.callEvent(new PlayerDeathEvent(victim));
            }
            default -> throw new IllegalArgumentException("Unknown line: " + line);
        }
    }

    private static String[] need(String[] a, int n) {
        if (a.length < n) throw new IllegalArgumentException("Missing arguments: " + String.join(" ", a));
        return a;
    }

    /** The line from its n-th word on. */
    private static String rest(String line, int n) {
        String[] parts = line.split("\\s+", n + 1);
        return parts.length > n ? parts[n] : "";
    }

    private static Material material(String name) {
        return Material.valueOf(name.toUpperCase());
    }

    private void join(String name) {
        StandInPlayer p = player(name);
        if (p.isOnline()) throw new IllegalStateException(name + " is already online");
        synchronized (players) {
            players.put(name.toLowerCase(), p);
        }
        p.setOnline(true);
        logger.info(p.getName() + " joined the game");
        pluginManager.callEvent(new PlayerJoinEvent(p));
    }

    private void quit(StandInPlayer p) {
        if (p.getOpenInventory() != null) p.closeInventory();
        pluginManager.callEvent(new PlayerQuitEvent(p));
        p.setOnline(false);
        logger.info(p.getName() + " left the game");
    }

    /** The known player of that name, or a new (not yet recorded) one with the offline-mode UUID. */
    private StandInPlayer player(String name) {
        synchronized (players) {
            StandInPlayer p = players.get(name.toLowerCase());
            return p != null ? p : new StandInPlayer(this, name,
                    UUID.nameUUIDFromBytes(("OfflinePlayer:" + name).getBytes(StandardCharsets.UTF_8)));
        }
    }

    private StandInPlayer online(String name) {
        StandInPlayer p = (StandInPlayer) getPlayerExact(name);
        if (p == null) throw new IllegalArgumentException(name + " is not online");
        return p;
    }

    private void chat(StandInPlayer p, String message) {
        AsyncPlayerChatEvent e = new AsyncPlayerChatEvent(true, p, message, new HashSet<>(getOnlinePlayers()));
        // Fired off the main thread, as Paper does.
        try {
            scheduler.async(() -> pluginManager.callEvent(e)).get();
        } catch (Exception ex) {
            throw new IllegalStateException(ex);
        }
        if (e.isCancelled()) return;
        // The format is filled with getName(), where Bukkit fills it with the player's display
        // name.
        String text = plain(String.format(e.getFormat(), p.getName(), e.getMessage()));
        for (Player r : e.getRecipients()) print("[to " + r.getName() + "] " + text);
    }

    private List<String> tabComplete(CommandSender sender, String line) {
        String[] parts = line.split(" ", -1);
        if (parts.length == 1) return commands.keySet().stream().filter(c -> c.startsWith(parts[0].toLowerCase())).toList();
        PluginCommand cmd = commands.get(parts[0].toLowerCase());
        if (cmd == null || !cmd.testPermission(sender)) return List.of();
        String[] args = Arrays.copyOfRange(parts, 1, parts.length);
        List<String> out = cmd.getTabCompleter() == null ? null : cmd.getTabCompleter().onTabComplete(sender, cmd, parts[0], args);
        if (out != null) return out;
        // Bukkit's default: online player names.
        String last = args.length == 0 ? "" : args[args.length - 1];
        return getOnlinePlayers().stream().map(Player::getName).filter(n -> n.toLowerCase().startsWith(last.toLowerCase())).toList();
    }

    // ---- Server ----

    @Override public String getName() { return "Paper"; }
    @Override public String getVersion() { return "stand-in (MC: 1.21)"; }
    @Override public Logger getLogger() { return logger; }
    @Override public StandInPluginManager getPluginManager() { return pluginManager; }
    @Override public StandInScheduler getScheduler() { return scheduler; }
    @Override public ServicesManager getServicesManager() { return services; }
    @Override public ScoreboardManager getScoreboardManager() { return scoreboards; }
    @Override public ConsoleCommandSender getConsoleSender() { return console; }
    /**
     * This always gives false in this stub, so player() and getOfflinePlayer(String) always use
     * the offline-mode UUID; Paper reads online-mode from server.properties, where it defaults to
     * true.
     */
    @Override public boolean getOnlineMode() { return false; }
    boolean isPrimaryThread() { return Thread.currentThread() == mainThread; }
    /**
     * The lookup is case-sensitive here, while CraftServer looks a world up by its lower-cased
     * name.
     */
    @Override public World getWorld(String name) { return worlds.get(name); }

    List<JavaPlugin> plugins() { return plugins; }

    boolean isOp(String name) { return name != null && ops.contains(name.toLowerCase()); }

    /** Ops have every permission; a non-op one that a plugin.yml declares with default true or "not op". */
    boolean hasPermission(String name, String permission) {
        // Only the first plugin whose plugin.yml declares the permission decides it, and child
        // permissions are never expanded, whereas Bukkit also grants the children of a permission
        // that is held.
        if (isOp(name)) return true;
        for (JavaPlugin p : plugins) {
            String d = ((StandInPluginMeta) p.getPluginMeta()).permissionDefault(permission);
            if (d != null) return d.equals("true") || d.equals("not op");
        }
        return false;
    }

    @Override
    public Collection<? extends Player> getOnlinePlayers() {
        synchronized (players) {
            // This returns a copy taken at the time of the call, where CraftServer hands back a
            // live read-only view of its player list.
            return players.values().stream().filter(StandInPlayer::isOnline).toList();
        }
    }

    @Override
    public Player getPlayer(UUID id) {
        return getOnlinePlayers().stream().filter(p -> p.getUniqueId().equals(id)).findFirst().orElse(null);
    }

    @Override
    public Player getPlayerExact(String name) {
        return getOnlinePlayers().stream().filter(p -> p.getName().equalsIgnoreCase(name)).findFirst().orElse(null);
    }

    /** Exact name, else the online player whose name starts with it and is closest in length, as Bukkit does. */
    @Override
    public Player getPlayer(String name) {
        Player exact = getPlayerExact(name);
        if (exact != null) return exact;
        String lower = name.toLowerCase();
        Player best = null;
        for (Player p : getOnlinePlayers()) {
            if (p.getName().toLowerCase().startsWith(lower)
                    && (best == null || p.getName().length() < best.getName().length())) best = p;
        }
        return best;
    }

    @Override
    public OfflinePlayer getOfflinePlayer(UUID id) {
        synchronized (players) {
            for (StandInPlayer p : players.values()) if (p.getUniqueId().equals(id)) return p;
        }
        return new StandInPlayer(this, null, id);
    }

    @Override
    public OfflinePlayer getOfflinePlayer(String name) {
        return player(name);
    }

    @Override
    public OfflinePlayer[] getOfflinePlayers() {
        synchronized (players) {
            return players.values().toArray(new OfflinePlayer[0]);
        }
    }

    @Override
    public Inventory createInventory(InventoryHolder holder, int size, Component title) {
        return new StandInInventory(holder, size, title);
    }

    boolean dispatchCommand(CommandSender sender, String line) {
        String[] parts = line.split(" ");
        PluginCommand cmd = commands.get(parts[0].toLowerCase());
        // A command whose plugin is disabled is reported as unknown here, while Bukkit's
        // PluginCommand rejects it with a CommandException.
        if (cmd == null || !cmd.getPlugin().isEnabled()) {
            sender.sendMessage("Unknown command. Type \"/help\" for help.");
            return false;
        }
        if (!cmd.testPermission(sender)) return true;
        try {
            if (cmd.getExecutor() == null
                    || !cmd.getExecutor().onCommand(sender, cmd, parts[0], Arrays.copyOfRange(parts, 1, parts.length))) {
                if (cmd.getUsage() != null && !cmd.getUsage().isEmpty()) {
                    for (String u : cmd.getUsage().replace("<command>", parts[0]).split("\n")) sender.sendMessage(u);
                }
            }
        } catch (Throwable t) {
            log(java.util.logging.Level.SEVERE, "Unhandled exception executing command '" + parts[0] + "' in plugin "
                    + cmd.getPlugin().getName() + " v" + cmd.getPlugin().getPluginMeta().getVersion(), t);
            sender.sendMessage("An internal error occurred while attempting to perform this command");
        }
        return true;
    }
}
