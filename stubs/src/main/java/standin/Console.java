// Stand-in of the Paper server's console: `java -jar standin-server.jar <plugin.jar> [--without <stand-in plugin>]...`,
// then one HOST.md line per input line, ticking 20 times a second; the work dir is the current directory.
package standin;

import java.io.BufferedReader;
import java.io.File;
import java.io.InputStreamReader;
import java.nio.charset.StandardCharsets;
import java.util.ArrayList;
import java.util.List;
import java.util.concurrent.BlockingQueue;
import java.util.concurrent.LinkedBlockingQueue;
import java.util.concurrent.TimeUnit;

public final class Console {
    private static final String EOF = "\u0000eof";

    private Console() {
    }

    public static void main(String[] args) throws Exception {
        List<String> standIns = new ArrayList<>(List.of("Vault", "PlaceholderAPI", "AxKoth"));
        File jar = null;
        for (int i = 0; i < args.length; i++) {
            if (args[i].equals("--without") && i + 1 < args.length) standIns.remove(args[++i]);
            else jar = new File(args[i]);
        }
        if (jar == null) {
            System.err.println("Usage: java -jar standin-server.jar <plugin.jar> [--without Vault|PlaceholderAPI|AxKoth]...");
            System.exit(2);
        }
        BlockingQueue<String> lines = new LinkedBlockingQueue<>();
        Thread reader = new Thread(() -> {
            try (BufferedReader in = new BufferedReader(new InputStreamReader(System.in, StandardCharsets.UTF_8))) {
                for (String l; (l = in.readLine()) != null; ) lines.add(l);
            } catch (Exception ignored) {
                // end of input either way
            }
            lines.add(EOF);
        }, "console-reader");
        reader.setDaemon(true);
        reader.start();

        StandInServer server = StandInServer.start(new File("."), jar, true, standIns.toArray(new String[0]));
        // Piped input is echoed, so a transcript shows what was typed.
        boolean echo = System.console() == null;
        long nextTick = System.nanoTime();
        while (true) {
            String line = lines.poll(Math.max(0, nextTick - System.nanoTime()), TimeUnit.NANOSECONDS);
            if (line != null) {
                if (line.equals(EOF)) break;
                if (echo) System.out.println("> " + line);
                if (line.trim().equals("stop")) break;
                server.run(line);
                continue;
            }
            server.tickOnce();
            nextTick += 50_000_000L;
        }
        server.stop();
        System.exit(0);
    }
}
