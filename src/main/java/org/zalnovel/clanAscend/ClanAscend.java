/*
 * Bootstraps the plugin. On enable it writes the default config, loads the message file for the
 * configured language and runs the config updater. It then reads the feature flags and builds the
 * database, the managers, the optional web server and the background tasks, and registers commands
 * and listeners last, so each step can use objects the earlier steps created. Managers and
 * listeners are kept in fields and handed out through getters and two static accessors, and most
 * getters return null when their feature is off or their setup threw. Messages live in
 * lang/messages_<code>.yml, with a bundled copy, an English fallback and hard-coded defaults tried
 * in turn. On disable, clans are saved synchronously and the remaining services are stopped.
 */
package org.zalnovel.clanAscend;

import java.io.File;
import java.io.IOException;
import java.io.InputStream;
import java.util.Map;
import java.util.UUID;
import java.util.concurrent.ConcurrentHashMap;

import org.bukkit.Bukkit;
import org.bukkit.command.PluginCommand;
import org.bukkit.configuration.file.FileConfiguration;
import org.bukkit.configuration.file.YamlConfiguration;
import org.bukkit.plugin.java.JavaPlugin;
import org.zalnovel.clanAscend.api.ClanAscendAPI;
import org.zalnovel.clanAscend.api.impl.ClanAscendAPIImpl;
import org.zalnovel.clanAscend.commands.AuctionCommand;
import org.zalnovel.clanAscend.commands.ClanAdminCommand;
import org.zalnovel.clanAscend.commands.ClanCommand;
import org.zalnovel.clanAscend.gui.AuctionGUIListener;
import org.zalnovel.clanAscend.gui.ClanGUI;
import org.zalnovel.clanAscend.gui.GUIListener;
import org.zalnovel.clanAscend.listeners.AxKothListener;
import org.zalnovel.clanAscend.listeners.ClaimProtectionListener;
import org.zalnovel.clanAscend.listeners.ClanChatListener;
import org.zalnovel.clanAscend.listeners.ClanEventListener;
import org.zalnovel.clanAscend.listeners.ClanSettingsChatListener;
import org.zalnovel.clanAscend.listeners.ClanTagListener;
import org.zalnovel.clanAscend.listeners.FriendlyFireListener;
import org.zalnovel.clanAscend.listeners.GlowStateListener;
import org.zalnovel.clanAscend.listeners.PendingChatAction;
import org.zalnovel.clanAscend.listeners.PlayerListener;
import org.zalnovel.clanAscend.listeners.PlayerQuitListener;
import org.zalnovel.clanAscend.listeners.PowerGainListener;
import org.zalnovel.clanAscend.listeners.SecurityInteractionListener;
import org.zalnovel.clanAscend.listeners.TerritoryListener;
import org.zalnovel.clanAscend.managers.AdvancedGlowManager;
import org.zalnovel.clanAscend.managers.AuctionManager;
import org.zalnovel.clanAscend.managers.ClaimManager;
import org.zalnovel.clanAscend.managers.ClanManager;
import org.zalnovel.clanAscend.managers.ClanSecurityManager;
import org.zalnovel.clanAscend.managers.DataManager;
import org.zalnovel.clanAscend.managers.DatabaseManager;
import org.zalnovel.clanAscend.managers.EconomyManager;
import org.zalnovel.clanAscend.managers.EffectsManager;
import org.zalnovel.clanAscend.managers.GUIConfig;
import org.zalnovel.clanAscend.managers.LanguageManager;
import org.zalnovel.clanAscend.managers.LeaderboardManager;
import org.zalnovel.clanAscend.managers.PowerManager;
import org.zalnovel.clanAscend.managers.WebManager;
import org.zalnovel.clanAscend.placeholders.ClanAscendPlaceholders;
import org.zalnovel.clanAscend.utils.ConfigUpdater;
import org.zalnovel.clanAscend.utils.UpdateChecker;

public class ClanAscend extends JavaPlugin {

    /**
     * Static handle assigned as the very first step of onEnable, so code run during startup can
     * already reach the plugin; onDisable does not clear it.
     */
    private static ClanAscend instance;

    /**
     * The managers below are assigned inside one try block in initializeManagers; if any
     * constructor throws, that field and every field assigned after it stay null, so callers of
     * the getters must be ready for null.
     */
    private ClanManager clanManager;
    private LanguageManager languageManager;
    private DataManager dataManager;
    private DatabaseManager databaseManager;
    private ClaimManager claimManager;
    private PowerManager powerManager;
    private LeaderboardManager leaderboardManager;
    private WebManager webManager;
    private ClanGUI clanGUI;
    private ClanChatListener clanChatListener;
    private GUIConfig guiConfig;
    private AuctionManager auctionManager;
    private EconomyManager economyManager;
    private EffectsManager effectsManager;
    private ClanTagListener clanTagListener;
    private AdvancedGlowManager glowManager;
    private ClanSecurityManager securityManager;

    /**
     * Adventure audience bridge created before anything else in onEnable and closed first in
     * onDisable.
     */
    private net.kyori.adventure.platform.bukkit.BukkitAudiences adventure;

    /**
     * Static like instance so it can be fetched without a plugin reference; it is assigned last in
     * initializeManagers and set back to null in onDisable, so it is null before startup finishes,
     * after any manager constructor fails, and after shutdown.
     */
    private static ClanAscendAPI api;

    /**
     * Parsed messages for currentLanguage; loadLanguage, reloadLanguage and
     * createDefaultLanguageFile replace this object rather than editing it.
     */
    private FileConfiguration langConfig;
    private File langFolder;
    private String currentLanguage;

    /**
     * Only onEnable assigns these two flags, from config.yml, so editing the file later has no
     * effect on them until the next enable; with claims off no ClaimManager is built and the claim
     * listeners are not registered.
     */
    private boolean claimsEnabled;
    private boolean cosmeticsEnabled;

    /**
     * ConcurrentHashMap rejects null keys and values, which is why the accessor methods at the end
     * of the class return early on null instead of passing it through.
     */
    private final Map<UUID, PendingChatAction> pendingChatActions = new ConcurrentHashMap<>();

    /**
     * Project slug and loader name handed to UpdateChecker in checkForUpdates.
     */
    public static final String MODRINTH_PROJECT = "clanascend";
    public static final String MODRINTH_LOADER  = "paper";

    @Override
    public void onEnable() {
        instance = this;
        adventure = net.kyori.adventure.platform.bukkit.BukkitAudiences.create(this);
        org.zalnovel.clanAscend.utils.MessageUtil.init(this);

        int pluginId = 29357;
        new org.bstats.bukkit.Metrics(this, pluginId);

        // Must run before loadLanguage, which reads the "language" key from getConfig and needs
        // config.yml to exist.
        saveDefaultConfig();

        loadLanguage();

        updateConfigurations();

        // updateConfigurations may rewrite config.yml on disk; reloading here makes the flag and
        // setting reads that follow see the updated file rather than the copy loaded earlier.
        reloadConfig();

        claimsEnabled = getConfig().getBoolean("claims.enabled", true);
        cosmeticsEnabled = getConfig().getBoolean("cosmetics.enabled", true);

        languageManager = new LanguageManager(this);

        initializeDatabase();
        initializeManagers();
        initializeWebServer();

        // Both tasks start only after initializeManagers; the null checks skip a manager whose
        // construction failed or was never reached.
        if (effectsManager != null) effectsManager.startEffectTask();
        if (glowManager != null) glowManager.startGlowTask();

        checkForUpdates();

        printStartupAscii();

        // Claims can only load after initializeManagers has created claimManager, and before the
        // listeners that act on claims are registered.
        loadClaims();

        // Commands and listeners come last, once every manager they receive through the plugin has
        // been built.
        registerCommands();
        registerEvents();

        getLogger().info("ClanAscend v" + getPluginMeta().getVersion() + " enabled.");
    }

    /**
     * Each update step has its own try, so a failing main config update still lets the language
     * files be updated; after that update reloadLanguage rereads the current file so langConfig
     * matches what is now on disk.
     */
    private void updateConfigurations() {
        try {
            ConfigUpdater.updateMainConfig(this);
        } catch (Exception e) {
            getLogger().warning("Could not automatically update config.yml: " + e.getMessage());
        }

        try {
            ConfigUpdater.updateLanguageFiles(this);
            reloadLanguage();
        } catch (Exception e) {
            getLogger().warning("Could not automatically update language files: " + e.getMessage());
        }
    }

    /**
     * If the constructor succeeds but initDatabase throws, the field keeps the instance, so a
     * non-null getDatabaseManager does not prove the database finished setting up.
     */
    private void initializeDatabase() {
        try {
            databaseManager = new DatabaseManager();
            databaseManager.initDatabase();
        } catch (Exception e) {
            getLogger().severe("Error initializing database: " + e.getMessage());
        }
    }

    private void initializeManagers() {
        try {
            dataManager = new DataManager(this);
            clanManager = new ClanManager(this);
            powerManager = new PowerManager(this); // Initialize PowerManager
            // The online power task starts right after construction, before the remaining managers
            // exist.
            powerManager.startOnlinePowerTask();
            // Later code tests claimManager for null rather than rereading the flag.
            if (claimsEnabled) {
                claimManager = new ClaimManager(this);
            }
            leaderboardManager = new LeaderboardManager(this);
            effectsManager = new EffectsManager(this);
            glowManager = new AdvancedGlowManager(this);
            securityManager = new ClanSecurityManager(this);
            guiConfig = new GUIConfig(this);
            clanGUI = new ClanGUI(this);
            economyManager = new EconomyManager(this);
            auctionManager = new AuctionManager(this);
            // Built last, so the API is only published after every other manager constructor has
            // returned.
            api = new ClanAscendAPIImpl(this);
        } catch (Exception e) {
            getLogger().severe("Error initializing managers: " + e.getMessage());
        }
    }

    private void initializeWebServer() {
        if (getConfig().getBoolean("web-server.enabled", true)) {
            try {
                String hostname = getConfig().getString("web-server.bind-address", "0.0.0.0");
                int port = getConfig().getInt("web-server.port", 8080);
                
                webManager = new WebManager(this, hostname, port);
                getLogger().info("Web server started on " + hostname + ":" + port);
            } catch (IOException e) {
                getLogger().severe("Failed to start web server: " + e.getMessage());
            }
        } else {
            getLogger().info("Web server is disabled in config.yml.");
        }
    }

    /**
     * Stops and drops the running server before building a new one from getConfig as currently
     * held, so the caller must reload config.yml first for a new port or address to apply; if
     * web-server.enabled is now false, webManager stays null.
     */
    public void reloadWebServer() {
        if (webManager != null) {
            webManager.stopServer();
            webManager = null;
        }
        initializeWebServer();
    }

    private void checkForUpdates() {
        // Any exception from building or starting the check is logged as a warning so startup goes
        // on.
        try {
            new UpdateChecker(this, MODRINTH_PROJECT, MODRINTH_LOADER, true).checkNowAsync();
        } catch (Exception e) {
            getLogger().warning("Could not run UpdateChecker: " + e.getMessage());
        }
    }

    private void printStartupAscii() {
        // Logs a three-line banner with the version in the middle row.
        String version = getPluginMeta().getVersion();
        getLogger().info("\u2554\u2550\u2550\u2550\u2550\u2550\u2550\u2550\u2550\u2550\u2550\u2550\u2550\u2550\u2550\u2550\u2550\u2550\u2550\u2550\u2550\u2550\u2550\u2550\u2550\u2550\u2550\u2550\u2550\u2550\u2550\u2550\u2550\u2550\u2550\u2550\u2550\u2550\u2550\u2550\u2550\u2550\u2550\u2557");
        getLogger().info("\u2551              ClanAscend v" + version + "              \u2551");
        getLogger().info("\u255a\u2550\u2550\u2550\u2550\u2550\u2550\u2550\u2550\u2550\u2550\u2550\u2550\u2550\u2550\u2550\u2550\u2550\u2550\u2550\u2550\u2550\u2550\u2550\u2550\u2550\u2550\u2550\u2550\u2550\u2550\u2550\u2550\u2550\u2550\u2550\u2550\u2550\u2550\u2550\u2550\u2550\u2550\u255d");
    }

    /**
     * Called once clans have been loaded: registers placeholders and
     * refreshes cosmetic glows on the main thread.
     */
    public void onClansLoaded() {
        // Placeholder registration runs on the calling thread; only the glow refresh is deferred,
        // and runTask schedules it for the next server tick.
        registerPlaceholderAPI();
        if (effectsManager != null) {
            getServer().getScheduler().runTask(this, () -> effectsManager.refreshAllCosmeticGlows());
        }
    }

    private void registerPlaceholderAPI() {
        try {
            // ClanAscendPlaceholders is only constructed when a plugin named PlaceholderAPI is
            // loaded; any exception during registration is logged as a warning.
            if (Bukkit.getPluginManager().getPlugin("PlaceholderAPI") != null) {
                new ClanAscendPlaceholders(this).register();
                getLogger().info("PlaceholderAPI detected: placeholders registered.");
            } else {
                getLogger().info("PlaceholderAPI not detected: placeholders disabled.");
            }
        } catch (Exception e) {
            getLogger().warning("Error registering PlaceholderAPI: " + e.getMessage());
        }
    }

    private void loadClaims() {
        // A failure here is downgraded to a warning so commands and listeners are still
        // registered.
        try {
            if (claimManager != null) {
                claimManager.loadAllClaims();
            }
        } catch (Exception e) {
            getLogger().warning("Could not load claims on startup: " + e.getMessage());
        }
    }

    private void registerCommands() {
        try {
            // /clan - main command
            PluginCommand clanCmd = getCommand("clan");
            if (clanCmd != null) {
                ClanCommand clanExecutor = new ClanCommand(this);
                clanCmd.setExecutor(clanExecutor);
                clanCmd.setTabCompleter(clanExecutor);
            } else {
                getLogger().severe("Command /clan not registered. Check plugin.yml");
            }

            // /clanadmin - admin commands
            PluginCommand adminCmd = getCommand("clanadmin");
            // Unlike /clan, a missing /clanadmin entry is skipped without any log line.
            if (adminCmd != null) {
                ClanAdminCommand adminExecutor = new ClanAdminCommand(this);
                adminCmd.setExecutor(adminExecutor);
                adminCmd.setTabCompleter(adminExecutor);
            }

            // /ah - auction house command
            PluginCommand auctionCmd = getCommand("ah");
            // /ah is bound only when auctionManager was built, and the same severe message is
            // logged whether the plugin.yml entry is missing or the manager is null.
            if (auctionCmd != null && auctionManager != null) {
                AuctionCommand auctionExecutor = new AuctionCommand(this);
                auctionCmd.setExecutor(auctionExecutor);
                auctionCmd.setTabCompleter(auctionExecutor);
            } else {
                getLogger().severe("Command /ah not registered. Check plugin.yml");
            }
        } catch (Exception e) {
            // One try covers all three commands, so an exception from one executor constructor
            // skips every registration after it.
            getLogger().severe("Error registering commands: " + e.getMessage());
        }
    }

    private void registerEvents() {
        // All registrations share one try, so an exception from any listener constructor stops
        // every registration after it, including AxKoth tracking and the clan tag listener.
        try {
            getServer().getPluginManager().registerEvents(new ClanEventListener(this), this);

            // Claim protection and territory listeners exist only when claims are enabled,
            // matching the missing ClaimManager in that case.
            if (claimsEnabled) {
                ClaimProtectionListener claimProtectionListener = new ClaimProtectionListener();
                TerritoryListener territoryListener = new TerritoryListener(this);
                getServer().getPluginManager().registerEvents(claimProtectionListener, this);
                getServer().getPluginManager().registerEvents(territoryListener, this);
            }
            getServer().getPluginManager().registerEvents(new GUIListener(this), this);
            if (auctionManager != null) {
                getServer().getPluginManager().registerEvents(new AuctionGUIListener(this), this);
            }
            // Registered when either chat formatting or clan chat is on, both defaulting to true;
            // with both off, clanChatListener stays null and getClanChatListener returns null.
            if (getConfig().getBoolean("chat.format-enabled", true) || getConfig().getBoolean("chat.clan-chat-enabled", true)) {
                clanChatListener = new ClanChatListener(this);
                getServer().getPluginManager().registerEvents(clanChatListener, this);
            }
            getServer().getPluginManager().registerEvents(new FriendlyFireListener(), this);
            getServer().getPluginManager().registerEvents(new ClanSettingsChatListener(this), this);
            getServer().getPluginManager().registerEvents(new PowerGainListener(this), this);
            getServer().getPluginManager().registerEvents(new PlayerListener(this), this);
            getServer().getPluginManager().registerEvents(new PlayerQuitListener(this), this);
            getServer().getPluginManager().registerEvents(new SecurityInteractionListener(this), this);
            getServer().getPluginManager().registerEvents(new GlowStateListener(this), this);
            registerAxKothListener();
            // Kept in a field, unlike most listeners here, so getClanTagListener can hand it out.
            clanTagListener = new ClanTagListener(this);
            getServer().getPluginManager().registerEvents(clanTagListener, this);
        } catch (Exception e) {
            getLogger().severe("Error registering events: " + e.getMessage());
        }
    }

    private void registerAxKothListener() {
        try {
            // The check by plugin name keeps AxKothListener from being loaded on servers without
            // AxKoth; NoClassDefFoundError is caught for a server where the plugin is listed but
            // its classes cannot be linked, and tracking then stays off.
            if (Bukkit.getPluginManager().getPlugin("AxKoth") != null) {
                getServer().getPluginManager().registerEvents(new AxKothListener(this), this);
                getLogger().info("AxKoth detected: Koth capture tracking enabled.");
            }
        } catch (NoClassDefFoundError e) {
            getLogger().info("AxKoth not available: Koth capture tracking disabled.");
        }
    }

    @Override
    public void onDisable() {
        if (adventure != null) {
            adventure.close();
        }

        org.zalnovel.clanAscend.utils.MessageUtil.shutdown();

        // Clans are saved synchronously during shutdown; a failure is logged and the remaining
        // services are still stopped.
        try {
            if (clanManager != null) {
                clanManager.saveAllClansSync();
            }
        } catch (Exception e) {
            getLogger().severe("Error saving clans: " + e.getMessage());
        }

        if (powerManager != null) {
            powerManager.stopOnlinePowerTask();
        }

        if (databaseManager != null) {
            databaseManager.close();
        }

        if (auctionManager != null) {
            auctionManager.shutdown();
        }

        if (webManager != null) {
            webManager.stopServer();
        }

        // Pending chat prompts are dropped, and the static API is cleared so getAPI returns null
        // instead of the disabled instance's API.
        pendingChatActions.clear();
        api = null;

        getLogger().info("ClanAscend disabled.");
    }

    /**
     * Resolves lang/messages_<language>.yml in the data folder. With language fr: an existing
     * messages_fr.yml is loaded as is; otherwise the bundled lang/messages_fr.yml is copied out;
     * if there is no bundled copy, messages_en.yml is used instead, copied from the bundle when
     * absent, or filled by createDefaultLanguageFile when the bundle has no English file either.
     */
    public void loadLanguage() {
        langFolder = new File(getDataFolder(), "lang");

        if (!langFolder.exists()) {
            // The mkdirs result is not checked; if the folder cannot be created, the later copy
            // throws IOException and the defaults path runs.
            langFolder.mkdirs();
        }

        // Read from the config saved by saveDefaultConfig, defaulting to en.
        currentLanguage = getConfig().getString("language", "en");
        File langFile = new File(langFolder, "messages_" + currentLanguage + ".yml");

        if (!langFile.exists()) {
            String resourcePath = "lang/messages_" + currentLanguage + ".yml";

            try (InputStream in = getResource(resourcePath)) {
                if (in != null) {
                    java.nio.file.Files.copy(in, langFile.toPath());
                    getLogger().info("Language file created: " + langFile.getName());
                } else {
                    getLogger().warning("Language file not found: " + resourcePath + ". Using English as fallback.");
                    langFile = new File(langFolder, "messages_en.yml");
                    if (!langFile.exists()) {
                        try (InputStream inEn = getResource("lang/messages_en.yml")) {
                            if (inEn != null) {
                                java.nio.file.Files.copy(inEn, langFile.toPath());
                                getLogger().info("Created fallback English language file.");
                            } else {
                                getLogger().severe("Could not find any language files!");
                                createDefaultLanguageFile(langFile);
                            }
                        } catch (IOException e) {
                            getLogger().severe("Could not create fallback language file: " + e.getMessage());
                            createDefaultLanguageFile(langFile);
                        }
                    }
                    // currentLanguage becomes en whenever the requested bundled file was missing,
                    // even if messages_en.yml was already on disk and nothing was copied.
                    currentLanguage = "en";
                }
            } catch (IOException e) {
                getLogger().severe("Could not create language file: " + e.getMessage());
                createDefaultLanguageFile(langFile);
            }
        }

        langConfig = YamlConfiguration.loadConfiguration(langFile);

        // A missing, empty or unparsable file yields no top-level keys. In that case the built-in
        // defaults are written over it and read back; a file that could not be written reads back
        // empty, and the defaults in memory stay.
        if (langConfig.getKeys(false).isEmpty()) {
            getLogger().warning("Language file is empty or corrupted. Creating default.");
            createDefaultLanguageFile(langFile);
            FileConfiguration saved = YamlConfiguration.loadConfiguration(langFile);
            if (!saved.getKeys(false).isEmpty()) langConfig = saved;
        }

        getLogger().info("Loaded language: " + currentLanguage);
    }

    /**
     * Builds the defaults in memory and assigns them to langConfig before saving, so they are in
     * use even when save throws; dotted keys such as clan.home.set become nested sections in the
     * written YAML, and the texts keep & colour codes and {name} placeholders as literal text.
     */
    private void createDefaultLanguageFile(File file) {
        try {
            langConfig = new YamlConfiguration();
            langConfig.set("prefix", "&8[&6ClanAscend&8] &7");
            langConfig.set("clan.not_in_clan", "&cYou are not in a clan.");
            langConfig.set("clan.created", "&aClan &6{clan} &awas created successfully with tag &7[{tag}&7]&a.");
            langConfig.set("clan.already_exists", "&cA clan with that name already exists!");
            langConfig.set("clan.tag_length_error", "&cThe tag must be between {min} and {max} characters.");

            langConfig.set("clan.not_leader", "&cYou are not the clan leader!");
            langConfig.set("clan.no_permission", "&cYou don't have permission to do this!");
            langConfig.set("clan.no_permission_create", "&cYou don't have permission to create a clan!");
            langConfig.set("clan.target_already_in_clan", "&cThat player is already in a clan!");
            langConfig.set("clan.already_in_clan", "&cYou are already in a clan!");
            langConfig.set("clan.joined", "&aYou joined clan {clan}!");
            langConfig.set("clan.left", "&aYou left clan {clan}!");
            langConfig.set("clan.disbanded", "&cYour clan {clan} has been disbanded!");
            langConfig.set("clan.leader_cannot_leave", "&cYou cannot leave your own clan! Use /clan disband instead.");
            langConfig.set("clan.invite_sent", "&aInvite sent to {player}!");
            langConfig.set("clan.invited", "&aYou have been invited to join {clan} by {player}!");
            langConfig.set("clan.home.disabled_feature", "&cClan home feature is disabled.");
            langConfig.set("clan.home.not_set", "&cYour clan home is not set.");
            langConfig.set("clan.home.set", "&aClan home set successfully!");
            langConfig.set("clan.home.teleporting", "&aTeleporting to clan home in {seconds} seconds...");
            langConfig.set("clan.home.teleported", "&aYou have been teleported to your clan home.");
            langConfig.set("clan.home.world_unavailable", "&cThe world where your clan home is located is not available.");
            langConfig.set("clan.home.on_cooldown", "&cYou must wait {seconds} seconds before teleporting to clan home again.");
            langConfig.set("claim.claimed", "&aYou claimed chunk ({x}, {z})!");
            langConfig.set("claim.unclaimed", "&aYou unclaimed chunk ({x}, {z})!");
            langConfig.set("claim.already_claimed", "&cThis chunk is already claimed!");
            langConfig.set("claim.limit_reached", "&cYour clan has reached the maximum claim limit!");
            langConfig.set("claim.not_your_claim", "&cThis chunk is not claimed by your clan!");
            langConfig.set("error.no_permission", "&cYou don't have permission to do this.");
            langConfig.set("error.player_offline", "&cThat player is not online.");
            langConfig.set("error.clan_not_found", "&cClan not found.");
            langConfig.set("error.unknown_command", "&cUnknown command. Use /clan help.");
            langConfig.set("admin.reload.success", "&aConfiguration and language files reloaded successfully.");
            langConfig.set("admin.disband.notify_member", "&cYour clan has been disbanded by an administrator.");
            langConfig.set("admin.disband.done", "&cClan {clan} has been disbanded.");
            langConfig.set("admin.addmember.usage", "&cUsage: /clanadmin addmember <clan> <player>");
            langConfig.set("admin.addmember.target_already_in_clan", "&cThat player is already in a clan.");
            langConfig.set("admin.addmember.clan_full", "&cThat clan is full.");
            langConfig.set("admin.addmember.done", "&a{player} has been added to clan {clan}.");
            langConfig.set("admin.addmember.notify_target", "&aYou have been added to clan {clan} by an administrator.");
            langConfig.set("admin.addmember.failed", "&cFailed to add member to clan.");
            // A boolean sits among the messages under cosmetics.enabled in the language file; it
            // is separate from the config.yml flag that onEnable reads into cosmeticsEnabled.
            langConfig.set("cosmetics.enabled", true);
            langConfig.set("command.clan.demote.usage", "&cUsage: /clan demote <player>");
            langConfig.set("clan.demote.not_in_your_clan", "&cThat player is not in your clan.");
            langConfig.set("clan.demote.cannot_demote_leader", "&cYou cannot demote the leader.");
            langConfig.set("clan.demote.demoted_to_officer", "&a{player} has been demoted to Officer.");
            langConfig.set("clan.demote.demoted_to_officer_target", "&aYou have been demoted to Officer.");
            langConfig.set("clan.demote.demoted_to_member", "&a{player} has been demoted to Member.");
            langConfig.set("clan.demote.demoted_to_member_target", "&aYou have been demoted to Member.");
            langConfig.set("clan.demote.already_min_rank", "&c{player} is already at the lowest rank.");
            langConfig.save(file);
            getLogger().info("Default language file created: " + file.getName());
        } catch (IOException e) {
            getLogger().severe("Could not create default language file: " + e.getMessage());
        }
    }

    /**
     * Returns the current object; reloads replace it rather than change it, so code holding an
     * earlier reference keeps the old messages.
     */
    public FileConfiguration getLangConfig() {
        return langConfig;
    }

    /**
     * Lighter than loadLanguage: an existing file is parsed directly without the empty-file check,
     * and only a missing file triggers the full copy-and-fallback path; langFolder is rebuilt here
     * in case loadLanguage never ran.
     */
    public void reloadLanguage() {
        if (langFolder == null) {
            langFolder = new File(getDataFolder(), "lang");
        }

        // Read from getConfig as currently held, so after an edit to config.yml a reloadConfig is
        // needed first for a new language to apply.
        currentLanguage = getConfig().getString("language", "en");
        File langFile = new File(langFolder, "messages_" + currentLanguage + ".yml");

        if (!langFile.exists()) {
            loadLanguage();
        } else {
            langConfig = YamlConfiguration.loadConfiguration(langFile);
        }

        getLogger().info("Language reloaded: " + currentLanguage);
    }

    public void reloadLangFile() {
        // Also reloads the GUI layout, which is skipped when GUIConfig was never built.
        reloadLanguage();
        if (guiConfig != null) {
            guiConfig.reload();
        }
    }

    public String getCurrentLanguage() {
        return currentLanguage;
    }

    public PendingChatAction getPendingChatAction(UUID uuid) {
        // Returns null for a null UUID or when nothing is pending for it.
        if (uuid == null) {
            return null;
        }
        return pendingChatActions.get(uuid);
    }

    public void setPendingChatAction(UUID uuid, PendingChatAction action) {
        // A null UUID or action is ignored; a second action for the same UUID replaces the first.
        if (uuid == null || action == null) {
            return;
        }
        pendingChatActions.put(uuid, action);
    }

    public void clearPendingChatAction(UUID uuid) {
        // Removing a UUID with nothing pending leaves the map unchanged.
        if (uuid == null) {
            return;
        }
        pendingChatActions.remove(uuid);
    }

    public static ClanAscend getInstance() {
        return instance;
    }

    public ClanManager getClanManager() {
        return clanManager;
    }

    public LanguageManager getLanguageManager() {
        return languageManager;
    }

    public DataManager getDataManager() {
        return dataManager;
    }

    public ClanGUI getClanGUI() {
        return clanGUI;
    }

    public AuctionManager getAuctionManager() {
        return auctionManager;
    }

    public EconomyManager getEconomyManager() {
        return economyManager;
    }

    public ClanChatListener getClanChatListener() {
        return clanChatListener;
    }

    /**
     * Alias of getLanguageManager that returns the same field.
     */
    public LanguageManager getLang() {
        return languageManager;
    }

    public net.kyori.adventure.platform.bukkit.BukkitAudiences getAdventure() {
        return adventure;
    }

    public DatabaseManager getDatabaseManager() {
        return databaseManager;
    }

    public ClaimManager getClaimManager() {
        return claimManager;
    }

    public PowerManager getPowerManager() {
        return powerManager;
    }

    public LeaderboardManager getLeaderboardManager() {
        return leaderboardManager;
    }

    public EffectsManager getEffectsManager() {
        return effectsManager;
    }

    public AdvancedGlowManager getGlowManager() {
        return glowManager;
    }

    public ClanSecurityManager getSecurityManager() {
        return securityManager;
    }

    public ClanTagListener getClanTagListener() {
        return clanTagListener;
    }

    /**
     * Null before managers are built, when a manager constructor threw, and after onDisable.
     */
    public static ClanAscendAPI getAPI() {
        return api;
    }

    public GUIConfig getGUIConfig() {
        return guiConfig;
    }

    /**
     * Reflects config.yml as it was at enable time only.
     */
    public boolean isClaimsEnabled() {
        return claimsEnabled;
    }

    public boolean isCosmeticsEnabled() {
        return cosmeticsEnabled;
    }

    public WebManager getWebManager() {
        return webManager;
    }

    public File getLangFolder() {
        return langFolder;
    }
}
