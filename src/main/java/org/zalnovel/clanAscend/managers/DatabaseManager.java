package org.zalnovel.clanAscend.managers;

import java.io.File;
import java.sql.Connection;
import java.sql.DriverManager;
import java.sql.PreparedStatement;
import java.sql.ResultSet;
import java.sql.SQLException;
import java.sql.Statement;
import java.util.function.Consumer;

import org.bukkit.Bukkit;
import org.bukkit.configuration.file.FileConfiguration;
import org.zalnovel.clanAscend.ClanAscend;

/**
 * One JDBC connection to SQLite or MySQL/MariaDB. Every call prepares its own statement, so a query
 * can run while another one's result set is still open (DataManager reads members inside the clan
 * loop). The methods are synchronized because saves arrive from several async tasks at once.
 */
public class DatabaseManager {

    // One definition serves both databases: SQLite accepts the MySQL type names.
    private static final String[] TABLES = {
            "CREATE TABLE IF NOT EXISTS players (player_uuid VARCHAR(36) PRIMARY KEY, last_seen_name VARCHAR(32), last_seen_online DATETIME NULL)",
            "CREATE TABLE IF NOT EXISTS clans (id VARCHAR(64) PRIMARY KEY, name VARCHAR(64) NOT NULL, tag VARCHAR(32), "
                    + "leader_uuid VARCHAR(36), leader_name VARCHAR(32), description TEXT, power INT DEFAULT 100, max_power INT DEFAULT 1000, "
                    + "level INT DEFAULT 1, experience INT DEFAULT 0, kothcaptures INT DEFAULT 0, max_members INT DEFAULT 20, color VARCHAR(32), "
                    + "tag_color VARCHAR(32), tag_format VARCHAR(32), tag_style VARCHAR(32), glow_effect VARCHAR(32), settings LONGTEXT)",
            "CREATE TABLE IF NOT EXISTS clan_members (player_uuid VARCHAR(36) PRIMARY KEY, clan_id VARCHAR(64) NOT NULL, "
                    + "player_name VARCHAR(32), role VARCHAR(16), kills INT DEFAULT 0, deaths INT DEFAULT 0)"
    };

    private final ClanAscend plugin;
    private final FileConfiguration config;
    private Connection connection;
    private String databaseType = "sqlite";

    public DatabaseManager() {
        this.plugin = ClanAscend.getInstance();
        this.config = plugin.getConfig();
    }

    public void initDatabase() {
        if (!config.getBoolean("database.enabled", false)) return;
        databaseType = "mysql".equalsIgnoreCase(config.getString("database.type", "sqlite")) ? "mysql" : "sqlite";
        try {
            // The MariaDB driver is shaded into the plugin jar, so it must be loaded by name
            // before DriverManager can find it.
            Class.forName("mysql".equals(databaseType) ? "org.mariadb.jdbc.Driver" : "org.sqlite.JDBC");
            connection = open();
            try (Statement st = connection.createStatement()) {
                for (String sql : TABLES) st.executeUpdate(sql);
            }
            plugin.getLogger().info("Connected to " + databaseType + " database.");
        } catch (Exception e) {
            // DataManager sees isConnected() false and keeps using the YAML files.
            plugin.getLogger().severe("Could not connect to the " + databaseType + " database, using YAML files: " + e.getMessage());
            close();
        }
    }

    private Connection open() throws SQLException {
        if ("mysql".equals(databaseType)) {
            String url = "jdbc:mariadb://" + config.getString("database.host", "127.0.0.1") + ":"
                    + config.getInt("database.port", 3306) + "/" + config.getString("database.name", "clanascend");
            return DriverManager.getConnection(url, config.getString("database.user", "root"),
                    config.getString("database.password", ""));
        }
        File file = new File(plugin.getDataFolder(), config.getString("database.file", "clanascend.db"));
        file.getParentFile().mkdirs();
        return DriverManager.getConnection("jdbc:sqlite:" + file.getAbsolutePath());
    }

    /**
     * True from a good start until close(), also while the server is away: the database stays this
     * run's storage, since YAML files written meanwhile would not be read once it is back.
     */
    public boolean isConnected() {
        return connection != null;
    }

    public String getDatabaseType() {
        return databaseType;
    }

    public synchronized int executeUpdate(String sql, Object... params) throws SQLException {
        try (PreparedStatement ps = prepare(sql, params)) {
            return ps.executeUpdate();
        }
    }

    public void executeAsync(String sql, Object... params) {
        Bukkit.getScheduler().runTaskAsynchronously(plugin, () -> {
            try {
                executeUpdate(sql, params);
            } catch (SQLException e) {
                plugin.getLogger().warning("Database update failed: " + e.getMessage());
            }
        });
    }

    public synchronized void query(String sql, Consumer<ResultSet> consumer, Object... params) throws SQLException {
        try (PreparedStatement ps = prepare(sql, params); ResultSet rs = ps.executeQuery()) {
            consumer.accept(rs);
        }
    }

    private PreparedStatement prepare(String sql, Object... params) throws SQLException {
        if (!isConnected()) throw new SQLException("Not connected to the database");
        // A connection that dropped since the start is opened again; while the server stays away
        // this throws and the caller logs the failed write.
        if (!connection.isValid(5)) connection = open();
        PreparedStatement ps = connection.prepareStatement(sql);
        for (int i = 0; i < params.length; i++) ps.setObject(i + 1, params[i]);
        return ps;
    }

    public synchronized void close() {
        try {
            if (connection != null) connection.close();
        } catch (SQLException e) {
            plugin.getLogger().warning("Error closing database: " + e.getMessage());
        }
        connection = null;
    }
}
