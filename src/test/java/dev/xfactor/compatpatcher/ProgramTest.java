/*
 * Starts the stub launcher and PatchHelper as child JVMs that share the test class path, since the
 * programs end the process. Dialogs is tested in the same process with System.err captured. run
 * merges each child's stdout and stderr into one string and returns it with the exit code. The
 * tests check exit codes, printed messages, the result report and whether the JAR's bytes changed.
 */
package dev.xfactor.compatpatcher;

import static org.junit.jupiter.api.Assertions.assertArrayEquals;
import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertTrue;

import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.PrintStream;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Path;
import java.util.ArrayList;
import java.util.List;
import java.util.Map;

import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.io.TempDir;

/** The programs as they are started, each in a headless child JVM, since they halt or exit. */
class ProgramTest {
    @TempDir
    Path game;

    @Test
    void launcherRunsThePreLaunchCheck() throws Exception {
        Files.createDirectories(game.resolve("mods"));
        // The JAR name appears in the default rules, and its one mixin name contains
        // model_optimizations, so the pre-launch check finds a change to ask about.
        Path jar = game.resolve("mods/modernica-mc26.2-26.07.1.jar");
        PatchEngineTest.writeJar(jar, Map.of("modernica.mixins.json",
                "{\"mixins\": [\"perf.model_optimizations.A\"]}"));
        byte[] original = Files.readAllBytes(jar);

        Run denied = run("net.fabricmc.loader.stub.Launcher", "--gameDir", game.toString());
        // In a headless child, approval is denied; the run still ends with code 0, writes the
        // default rules file and leaves the JAR unchanged.
        assertEquals(0, denied.exit(), denied.output());
        assertTrue(denied.output().contains("headless environment; denying changes"), denied.output());
        assertTrue(Files.isRegularFile(game.resolve("mods").resolve(PatchEngine.RULES_FILE_NAME)));
        assertArrayEquals(original, Files.readAllBytes(jar));

        // A JAR that is not a zip must make the check exit with code 1 and leave the file as it
        // is.
        Files.writeString(jar, "not a zip");
        Run failed = run("net.fabricmc.loader.stub.Launcher", "--gameDir", game.toString());
        assertEquals(1, failed.exit(), failed.output());
        assertEquals("not a zip", Files.readString(jar));
    }

    @Test
    void helperWaitsThenPatchesOnlyForTheApprovedRules() throws Exception {
        PatchEngineTest.demoGame(game);
        Path jar = game.resolve("mods/demo.jar");
        byte[] original = Files.readAllBytes(jar);
        // Gives the helper the id of a process that has already ended, so waiting on it cannot
        // hold up the test.
        Process ended = new ProcessBuilder(java(), "-version").start();
        ended.waitFor();
        String pid = Long.toString(ended.pid());

        Run wrongHash = run(PatchHelper.class.getName(), "--helper", game.toString(), pid,
                "--rules-sha256", "0".repeat(64), "--no-ui");
        // A hash that does not match the rules must fail with code 1, record FAILED in the report
        // and leave the JAR unchanged.
        assertEquals(1, wrongHash.exit(), wrongHash.output());
        assertTrue(Files.readString(game.resolve("config/xfactor-compatibility-patcher/last-result.txt"))
                .contains("Result: FAILED"));
        assertArrayEquals(original, Files.readAllBytes(jar));

        Run patched = run(PatchHelper.class.getName(), "--helper", game.toString(), pid,
                "--rules-sha256", PatchEngine.inspect(game).rules().sha256(), "--no-ui");
        assertEquals(0, patched.exit(), patched.output());
        assertEquals(PatchEngine.State.ALREADY_PATCHED, PatchEngine.inspect(game).statuses().get(0).state());
    }

    @Test
    void headlessDialogsPrintAndDeny() {
        PrintStream stderr = System.err;
        ByteArrayOutputStream printed = new ByteArrayOutputStream();
        // The dialogs print to System.err. The original stream is restored in finally, so a failed
        // assertion does not leave later output captured.
        System.setErr(new PrintStream(printed, true, StandardCharsets.UTF_8));
        try {
            assertFalse(Dialogs.confirmChanges("Approve?", "preamble", "demo.jar\n  - A", "notice"));
            Dialogs.error("Failed", "line one\nline two");
        } finally {
            System.setErr(stderr);
        }
        String text = printed.toString(StandardCharsets.UTF_8);
        assertTrue(text.contains("Approve?: interactive approval is unavailable"), text);
        // The multi-line message is expected on one line, with the newline turned into a space.
        assertTrue(text.contains("Failed: line one line two"), text);
    }

    record Run(int exit, String output) {
    }

    private static Run run(String mainClass, String... args) throws IOException, InterruptedException {
        // The headless property makes the child's dialogs take their text-only path. Passing the
        // same class path lets the child find the mod, the stubs and fabric.mod.json.
        List<String> command = new ArrayList<>(List.of(java(), "-Djava.awt.headless=true",
                "-cp", System.getProperty("java.class.path"), mainClass));
        command.addAll(List.of(args));
        Process process = new ProcessBuilder(command).redirectErrorStream(true).start();
        // All output is read before waitFor, so the child cannot block on a full pipe while the
        // test waits for it to exit.
        String output = new String(process.getInputStream().readAllBytes(), StandardCharsets.UTF_8);
        return new Run(process.waitFor(), output);
    }

    private static String java() {
        // Uses the JDK that runs the tests, not whatever java is on the PATH.
        return Path.of(System.getProperty("java.home"), "bin", "java").toString();
    }
}
