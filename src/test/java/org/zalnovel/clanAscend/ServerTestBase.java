package org.zalnovel.clanAscend;

import static org.junit.jupiter.api.Assertions.fail;

import java.io.File;
import java.io.IOException;
import java.util.ArrayList;
import java.util.List;

import org.bukkit.configuration.file.YamlConfiguration;
import org.junit.jupiter.api.AfterEach;
import org.junit.jupiter.api.io.TempDir;
import org.yaml.snakeyaml.Yaml;

import standin.StandInServer;

/**
 * Starts the plugin from the test class path in the host stand-in, in a fresh work dir per test. The
 * config keeps every run on 127.0.0.1: the web server on a free port, the update check on a closed one.
 */
public abstract class ServerTestBase {

    @TempDir
    protected File dir;

    protected StandInServer server;

    private List<String> standIns = List.of("Vault", "PlaceholderAPI", "AxKoth");

    /** Overrides are "dotted.key: value" lines; the value is read as YAML. */
    protected void start(String... configOverrides) {
        startWithout(List.of(), configOverrides);
    }

    protected void startWithout(List<String> standInPlugins, String... configOverrides) {
        List<String> present = new ArrayList<>(List.of("Vault", "PlaceholderAPI", "AxKoth"));
        present.removeAll(standInPlugins);
        standIns = present;
        YamlConfiguration config = new YamlConfiguration();
        config.set("web-server.bind-address", "127.0.0.1");
        config.set("web-server.port", 0);
        config.set("update-checker.api-url", "http://127.0.0.1:9/");
        for (String o : configOverrides) {
            int colon = o.indexOf(':');
            config.set(o.substring(0, colon).trim(), new Yaml().load(o.substring(colon + 1).trim()));
        }
        try {
            config.save(new File(dir, "plugins/ClanAscend/config.yml"));
        } catch (IOException e) {
            throw new IllegalStateException(e);
        }
        launch();
    }

    private void launch() {
        server = StandInServer.start(dir, getClass().getClassLoader(), standIns.toArray(new String[0]));
    }

    /** alice leads Wolves with bob (a plain member), carol leads Bears, dave has no clan. */
    protected void startWithClans(String... configOverrides) {
        start(configOverrides);
        for (String p : new String[] {"alice", "bob", "carol", "dave"}) run("join " + p);
        run("alice /clan create Wolves WLF");
        run("alice /clan invite bob");
        run("bob /clan join Wolves");
        run("carol /clan create Bears BRS");
    }

    protected void restart() {
        server.stop();
        launch();
    }

    protected List<String> run(String line) {
        return server.run(line);
    }

    protected static void assertOutput(List<String> out, String contains) {
        if (out.stream().noneMatch(l -> l.contains(contains))) {
            fail("No output line contains \"" + contains + "\"; output was:\n" + String.join("\n", out));
        }
    }

    @AfterEach
    void stopServer() {
        if (server != null) server.stop();
    }
}
