/*
 * Runs in a separate JVM to apply the approved mod-JAR changes through PatchEngine and report the
 * outcome. It reads the game directory, an optional parent PID, an optional rules hash and flags
 * from the arguments. Unless started with --run-now, it waits up to three minutes for the parent
 * PID to exit and then pauses 750 ms. Success prints a one-line summary, shows a dialog unless
 * --no-ui is given, and exits 0. Any failure is recorded with PatchEngine.writeFailure, reported
 * the same way, and exits 1.
 */
package dev.xfactor.compatpatcher;

import java.io.IOException;
import java.nio.file.Path;
import java.time.Duration;

/**
 * Small command-line helper that the pre-launch entrypoint spawns after the
 * user approves the changes.
 *
 * <p>Unless started with {@code --run-now}, it waits for the parent process
 * (Minecraft) to exit before patching the configured mod JARs.
 */
public final class PatchHelper {

    private PatchHelper() {}

    /**
     * Flags may come in any order, and each flag that takes values consumes them by advancing i.
     * For example, "--helper /g 4242 --rules-sha256 ab" yields gameDir /g, parentPid 4242 and
     * rulesHash ab; if both --helper and --run-now appear, the later one sets gameDir.
     */
    public static void main(String[] args) {
        Path gameDir = null;
        long parentPid = -1L;
        String rulesHash = null;
        boolean runNow = false;
        boolean noUi = false;

        for (int i = 0; i < args.length; i++) {
            switch (args[i]) {
                case "--helper" -> {
                    gameDir = Path.of(requireValue(args, ++i, "--helper"));
                    // A non-numeric PID throws NumberFormatException here, before the try block,
                    // so no failure file is written.
                    parentPid = Long.parseLong(requireValue(args, ++i, "parent PID"));
                }
                case "--rules-sha256" -> {
                    rulesHash = requireValue(args, ++i, "--rules-sha256");
                }
                case "--run-now" -> {
                    runNow = true;
                    // This path leaves parentPid at -1, so no waiting happens even apart from the
                    // runNow check.
                    gameDir = Path.of(requireValue(args, ++i, "--run-now"));
                }
                case "--no-ui" -> {
                    // Suppress dialogs; the result is still printed to stdout.
                    noUi = true;
                }
                default -> throw new IllegalArgumentException("Unknown argument: " + args[i]);
            }
        }

        // Argument errors are thrown outside the try block, so they escape main without producing
        // a dialog or a failure record.
        if (gameDir == null) {
            throw new IllegalArgumentException("Missing --helper or --run-now argument");
        }

        try {
            if (!runNow && parentPid > 0) {
                waitForParent(parentPid, Duration.ofMinutes(3));
                // Short grace period after the parent has exited.
                Thread.sleep(750);
            }

            // rulesHash stays null when --rules-sha256 was not given and is passed on as is.
            PatchEngine.PatchResult result = PatchEngine.patch(gameDir.toAbsolutePath().normalize(), rulesHash);
            String message;
            if (result.patched().isEmpty()) {
                message = "All configured compatibility changes are already installed.\n\n"
                        + "You can launch the modpack normally.";
            } else {
                message = "The approved compatibility changes were installed successfully.\n\n"
                        + result.patched().stream().map(target -> "• " + target.displayName()).reduce((a, b) -> a + "\n" + b).orElse("")
                        + "\n\nLaunch the modpack again. The wizard will only return when configured Mixins are restored or new rules require changes.";
            }
            // Newlines become spaces so the summary lands on one stdout line; when the entrypoint
            // spawns this helper, stdout is appended to helper.log.
            System.out.println(message.replace('\n', ' '));
            if (!noUi) {
                Dialogs.info("X-Factor compatibility setup complete", message);
            }
            System.exit(0);
        } catch (Throwable t) {
            // A timeout from waitForParent and an interrupted sleep are handled here as well as
            // patch failures.
            PatchEngine.writeFailure(gameDir.toAbsolutePath().normalize(), t);
            String message = "X-Factor could not install the approved compatibility changes.\n\n"
                    + t.getClass().getSimpleName() + ": " + t.getMessage()
                    + "\n\nOriginal mod files were backed up before replacement when possible.\n"
                    + "See config/xfactor-compatibility-patcher/last-result.txt for details.";
            t.printStackTrace(System.err);
            if (!noUi) {
                Dialogs.error("X-Factor compatibility setup failed", message);
            }
            System.exit(1);
        }
    }

    /**
     * index has already been advanced past the flag, so running off the end of args means the
     * value is missing.
     */
    private static String requireValue(String[] args, int index, String name) {
        if (index >= args.length) throw new IllegalArgumentException("Missing value for " + name);
        return args[index];
    }

    /**
     * Returns at once if the PID is unknown or already dead, and otherwise polls every 250 ms
     * until the deadline. With the three-minute timeout from main, that is about 720 polls before
     * an IOException is thrown, which main reports as a failed setup.
     */
    private static void waitForParent(long parentPid, Duration timeout) throws InterruptedException, IOException {
        ProcessHandle parent = ProcessHandle.of(parentPid).orElse(null);
        if (parent == null) return;  // no such process
        if (!parent.isAlive()) return;
        // nanoTime is monotonic, so changes to the wall clock do not shorten or stretch the
        // deadline.
        long deadlineNanos = System.nanoTime() + timeout.toNanos();
        while (parent.isAlive() && System.nanoTime() < deadlineNanos) {
            Thread.sleep(250);
        }
        if (parent.isAlive()) {
            throw new IOException("Minecraft did not exit within " + timeout.toMinutes() + " minutes");
        }
    }

}
