package tv.wellelix;

import java.io.BufferedReader;
import java.io.InputStreamReader;
import java.util.concurrent.BlockingQueue;
import java.util.concurrent.LinkedBlockingQueue;
import java.util.concurrent.TimeUnit;

import org.junit.Test;
import org.junit.runner.JUnitCore;
import org.junit.runner.Result;
import org.junit.runner.notification.Failure;

import tv.wellelix.standin.StandInServer;

/**
 * Starts the app the way Android would, with Robolectric as its host (no test): the stand-in
 * server on 127.0.0.1 (port from -Dstandin.port, default 8765), then MainActivity, driven by
 * commands on standard input, one a line: a key name (up down left right ok enter del back long-ok
 * menu guide rew ff playpause ch+ ch-, or hold-KEY such as hold-back), "type TEXT",
 * "wait SECONDS", "shot FILE.png" or "quit". After each command it prints the screen as text.
 */
public final class Launcher {
    public static void main(String[] args) throws Exception {
        StandInServer server = StandInServer.start(Integer.getInteger("standin.port", 8765));
        System.setProperty("standin.base", server.base());
        System.setProperty("tv.wellelix.provider", server.base() + "/provider");
        System.out.println("stand-in: " + server.base());
        Result result = JUnitCore.runClasses(Session.class);
        for (Failure failure : result.getFailures()) {
            System.err.println(failure.getTrace());
        }
        System.exit(result.wasSuccessful() ? 0 : 1);
    }

    public static class Session extends Host {
        @Test
        public void run() throws Exception {
            BlockingQueue<String> lines = new LinkedBlockingQueue<>();
            Thread reader = new Thread(() -> {
                try (BufferedReader in = new BufferedReader(new InputStreamReader(System.in))) {
                    for (String line; (line = in.readLine()) != null; ) {
                        lines.add(line.trim());
                    }
                } catch (Exception ignored) {
                }
                lines.add("quit");
            });
            reader.setDaemon(true);
            reader.start();
            start();
            System.out.print(screen());
            for (String line; ; ) {
                line = lines.poll(10, TimeUnit.MILLISECONDS);
                if (line == null) {
                    run(10);
                    continue;
                }
                if (line.equals("quit")) {
                    break;
                }
                try {
                    if (line.startsWith("type ")) {
                        type(line.substring(5));
                    } else if (line.startsWith("wait ")) {
                        run((long) (Double.parseDouble(line.substring(5)) * 1000));
                    } else if (line.startsWith("shot ")) {
                        shot(line.substring(5).trim());
                    } else if (!line.isEmpty()) {
                        key(line);
                    }
                    run(300);
                } catch (IllegalArgumentException e) {
                    System.out.println(e.getMessage());
                }
                System.out.println("---- " + line);
                System.out.print(screen());
                if (activity.isFinishing()) {
                    System.out.println("(activity finished)");
                    break;
                }
            }
        }
    }
}
