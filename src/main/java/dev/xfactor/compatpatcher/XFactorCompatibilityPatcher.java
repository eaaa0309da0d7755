/*
 * Runs before the game loads: it inspects the configured rules against the installed mod JARs and
 * either lets launch continue or ends the JVM. Launch continues only when inspection finds no
 * errors and nothing to patch. Otherwise the process ends with Runtime.halt, which skips shutdown
 * hooks: exit code 1 after errors, 0 after the user denies, and 0 after approval. On approval, a
 * second JVM runs PatchHelper from this same JAR. That helper receives this process's PID and the
 * SHA-256 of the reviewed rules, and its output is appended to helper.log. It therefore patches
 * only after this game process is gone.
 */
package dev.xfactor.compatpatcher;

import java.net.URISyntaxException;
import java.nio.file.Files;
import java.nio.file.Path;
import java.util.ArrayList;
import java.util.List;

import net.fabricmc.loader.api.FabricLoader;
import net.fabricmc.loader.api.entrypoint.PreLaunchEntrypoint;

/**
 * Fabric pre-launch entry that inspects the configured compatibility rules
 * and, when installed mod JARs still need changes, asks the user for
 * approval.
 *
 * <p>Events:
 * <ol>
 *   <li>Inspect the game directory; on inspection errors show an error
 *       dialog and halt Minecraft.</li>
 *   <li>If nothing needs patching → return.</li>
 *   <li>Show the consent dialog.</li>
 *   <li>If denied → halt Minecraft without changing any JAR.</li>
 *   <li>If approved → spawn {@link PatchHelper} (with the current
 *       {@code pid} as the parent PID to wait for) and halt Minecraft.</li>
 * </ol>
 *
 * <p>Any unexpected error shows an error dialog and halts Minecraft.
 */
public final class XFactorCompatibilityPatcher implements PreLaunchEntrypoint {
    /**
     * Prepended to every console line this entrypoint prints, so its messages can be found in the
     * game log.
     */
    private static final String PREFIX = "[X-Factor Compatibility Patcher] ";

    @Override
    public void onPreLaunch() {
        try {
            Path gameDir = FabricLoader.getInstance().getGameDir().toAbsolutePath().normalize();
            var inspection = PatchEngine.inspect(gameDir);

            // halt never returns, so the code below is never reached after an inspection error.
            if (inspection.hasErrors()) {
                String message = """
                        The compatibility patcher could not inspect one or more configured mod files.

                        """ + inspection.describeErrors() + """


                        No mod JARs were changed.""";
                // Flattened to one line for the log; the dialog keeps the original line breaks.
                System.err.println(PREFIX + message.replace('\n', ' '));
                Dialogs.error("X-Factor compatibility check failed", message);
                Runtime.getRuntime().halt(1);
            }

            if (!inspection.needsPatch()) {
                System.out.println(PREFIX + "All configured compatibility changes are already installed or their target JARs are absent.");
                return;
            }

            String preamble = "The rules file below requests local changes to installed mod JARs:\n\n"
                    + inspection.rules().file()
                    + "\n\nReview every exact Mixin entry that will be disabled before choosing whether to continue.";
            String consequence = """
                    Agree: Minecraft closes, backups are created, and only the listed entries are disabled.
                    Deny or close this window: no mod JARs are changed, Minecraft closes, and this wizard returns next launch.""";
            // The details shown are the exact entries from inspection; only a true result proceeds
            // to spawning the helper.
            boolean approved = Dialogs.confirmChanges(
                    "X-Factor compatibility changes require approval",
                    preamble,
                    inspection.approvalDetails(),
                    consequence);

            if (!approved) {
                System.out.println(PREFIX + "The user denied the compatibility changes. No mod JARs were changed.");
                Runtime.getRuntime().halt(0);
            }

            // The helper forwards this hash to PatchEngine.patch, tying the patch run to the rules
            // the user reviewed.
            Process helper = startHelper(gameDir, inspection.rules().sha256());
            System.out.println(PREFIX + "Approval received. Started helper process " + helper.pid() + ". Minecraft will now close.");
            Thread.sleep(500);
            // The helper polls for this PID to disappear, so halting here is what lets patching
            // start.
            Runtime.getRuntime().halt(0);
        } catch (Throwable t) {
            String message = """
                    The compatibility setup could not start.

                    """ + t.getClass().getSimpleName() + ": " + t.getMessage() + """


                    No mod JARs were changed.""";
            t.printStackTrace(System.err);
            Dialogs.error("X-Factor compatibility setup failed", message);
            Runtime.getRuntime().halt(1);
        }
    }

    /**
     * Builds "java -cp <own jar> PatchHelper --helper <gameDir> <this pid> --rules-sha256 <hash>".
     * stderr is merged into stdout and appended, not overwritten, to
     * config/xfactor-compatibility-patcher/helper.log, so successive runs accumulate. The
     * directory is created first so the log file can be opened.
     */
    private static Process startHelper(Path gameDir, String rulesSha256) throws Exception {
        Path ownJar = ownJar();
        Path java = javaExecutable();
        Path configDir = gameDir.resolve("config").resolve("xfactor-compatibility-patcher");
        Files.createDirectories(configDir);
        Path helperLog = configDir.resolve("helper.log");
        List<String> command = new ArrayList<>();
        command.add(java.toString());
        command.add("-cp");
        command.add(ownJar.toString());
        command.add(PatchHelper.class.getName());
        command.add("--helper");
        command.add(gameDir.toString());
        command.add(Long.toString(ProcessHandle.current().pid()));
        command.add("--rules-sha256");
        command.add(rulesSha256);
        return new ProcessBuilder(command)
                .redirectErrorStream(true)
                .redirectOutput(ProcessBuilder.Redirect.appendTo(helperLog.toFile()))
                .start();
    }

    /**
     * Resolves where this class was loaded from. A location that is not a regular file, such as a
     * classes directory, throws IllegalStateException, which onPreLaunch turns into an error
     * dialog and halt(1).
     */
    private static Path ownJar() throws URISyntaxException {
        Path p = Path.of(XFactorCompatibilityPatcher.class.getProtectionDomain().getCodeSource().getLocation().toURI()).toAbsolutePath().normalize();
        if (!Files.isRegularFile(p)) {
            throw new IllegalStateException("The patcher must be loaded from its JAR file: " + p);
        }
        return p;
    }

    /**
     * Uses the running JVM's java.home so the helper runs on the same Java. On Windows it prefers
     * javaw.exe, which opens no console window, and falls back to java.exe; if no executable
     * exists, it throws.
     */
    private static Path javaExecutable() {
        // The empty default means a missing os.name simply selects "java".
        String os = System.getProperty("os.name", "").toLowerCase();
        String exe = os.contains("win") ? "javaw.exe" : "java";
        Path p = Path.of(System.getProperty("java.home"), "bin", exe);
        if (!Files.isRegularFile(p) && os.contains("win")) {
            p = Path.of(System.getProperty("java.home"), "bin", "java.exe");
        }
        if (!Files.isRegularFile(p)) {
            throw new IllegalStateException("Could not locate the Java executable under " + System.getProperty("java.home"));
        }
        return p;
    }

}
