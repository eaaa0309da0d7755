/*
 * JUnit tests of PatchEngine run against a temporary game directory. demoGame and writeJar build a
 * mods folder holding demo.jar, with signature, class and mixin-config entries, together with a
 * rules file that selects some of its mixins. The tests cover several cases in turn: rules parsing
 * and the default rules file, each inspection state, and refusal to patch when an error is present
 * or the approved hash differs. They also check the patch itself, which should back up the JAR,
 * rewrite its mixin config, drop the signature entry, add a marker entry and write a result
 * report, and should change nothing when run a second time.
 */
package dev.xfactor.compatpatcher;

import static org.junit.jupiter.api.Assertions.assertArrayEquals;
import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertNotNull;
import static org.junit.jupiter.api.Assertions.assertNull;
import static org.junit.jupiter.api.Assertions.assertThrows;
import static org.junit.jupiter.api.Assertions.assertTrue;

import java.io.IOException;
import java.io.OutputStream;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Path;
import java.util.List;
import java.util.Map;
import java.util.zip.ZipEntry;
import java.util.zip.ZipFile;
import java.util.zip.ZipOutputStream;

import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.io.TempDir;

class PatchEngineTest {
    /**
     * JUnit gives each test method its own empty directory, so no rules file or JAR carries over
     * between tests.
     */
    @TempDir
    Path game;

    /**
     * Besides the three mixin lists, the config holds every JSON kind and all string escapes.
     * Because the later comparison parses this same text, every field other than the lists must
     * survive the rewrite unchanged. The doubled backslashes in the text block become single JSON
     * escapes in the actual text.
     */
    static final String MIXINS = """
            {
              "required": true,
              "priority": 1000,
              "injectors": {"defaultRequire": 1, "list": [1.5e2, null, false, {}]},
              "comment": "tab\\t \\"quoted\\" back\\\\slash \\u00e9 \\/ \\n",
              "mixins": ["perf.model_optimizations.BakedModelMixin", "world.ChunkGraph", "world.ChunkGraphRenderer"],
              "client": ["client.StatePropertyAccessMixin", "client.StatePropertyAccessMixinExtra"],
              "server": ["server.MODEL_OPTIMIZATIONS.Tick", "server.Keep"]
            }
            """;
    /**
     * The expected matches in the first test show what each rule form must select. The plain word
     * picks both names containing model_optimizations, in either case. The = form picks
     * world.ChunkGraph but not world.ChunkGraphRenderer. The glob picks
     * client.StatePropertyAccessMixin but not the name ending in Extra.
     */
    static final String RULES = """
            # test rules
            demo.jar: model_optimizations
            demo.jar: =WORLD.chunkgraph
            [demo.jar]: [client.*Access?ixin]
            """;

    @Test
    void rulesFileDefaultsSelectorsAndLineErrors() throws IOException {
        Files.createDirectories(game.resolve("mods"));
        // With an empty mods folder, inspect is expected to write the default rules file. Since no
        // JAR exists, both of its targets are MISSING.
        PatchEngine.Inspection defaults = PatchEngine.inspect(game);
        String written = Files.readString(game.resolve("mods").resolve(PatchEngine.RULES_FILE_NAME));
        assertTrue(written.contains("modernica-mc26.2-26.07.1.jar: =perf.remove_biome_temperature_cache.BiomeMixin"));
        assertEquals(2, defaults.rules().targets().size());
        assertTrue(defaults.statuses().stream().allMatch(status -> status.state() == PatchEngine.State.MISSING));

        Path demo = demoGame(game.resolve("demo"));
        // Matches are expected as "file -> list -> name", in list order, and the names the rules
        // do not reach are absent.
        assertEquals(List.of(
                "demo.mixins.json -> mixins -> perf.model_optimizations.BakedModelMixin",
                "demo.mixins.json -> mixins -> world.ChunkGraph",
                "demo.mixins.json -> client -> client.StatePropertyAccessMixin",
                "demo.mixins.json -> server -> server.MODEL_OPTIMIZATIONS.Tick"),
                PatchEngine.inspect(demo).statuses().get(0).matches());

        for (String bad : List.of("demo.jar model_optimizations", "demo.txt: x", "sub/demo.jar: x")) {
            Files.writeString(demo.resolve("mods").resolve(PatchEngine.RULES_FILE_NAME), "# ok\n" + bad + "\n");
            Exception error = assertThrows(Exception.class, () -> PatchEngine.inspect(demo), bad);
            assertTrue(error.getMessage().contains("line 2"), error.getMessage());
        }
    }

    @Test
    void inspectionStates() throws IOException {
        demoGame(game);
        byte[] original = Files.readAllBytes(game.resolve("mods/demo.jar"));
        // done.jar has no mixin the rule x selects, so it is expected as ALREADY_PATCHED.
        // bad.jar's trailing comma makes MiniJson fail, giving ERROR, and gone.jar does not exist,
        // giving MISSING. Statuses follow rule-file order.
        writeJar(game.resolve("mods/done.jar"), Map.of("done.mixins.json", "{\"mixins\": [\"Other\"]}"));
        writeJar(game.resolve("mods/bad.jar"), Map.of("bad.mixins.json", "{\"mixins\": [\"x\",]}"));
        Files.writeString(game.resolve("mods").resolve(PatchEngine.RULES_FILE_NAME),
                RULES + "done.jar: x\nbad.jar: x\ngone.jar: x\n");

        PatchEngine.Inspection inspection = PatchEngine.inspect(game);
        assertEquals(List.of(PatchEngine.State.NEEDS_PATCH, PatchEngine.State.ALREADY_PATCHED,
                        PatchEngine.State.ERROR, PatchEngine.State.MISSING),
                inspection.statuses().stream().map(PatchEngine.TargetStatus::state).toList());
        assertTrue(inspection.describeErrors().startsWith("bad.jar: Malformed JSON"), inspection.describeErrors());
        assertTrue(inspection.approvalDetails().contains("  - demo.mixins.json -> mixins -> world.ChunkGraph\n"));
        // With one target in ERROR, patching must throw and leave demo.jar byte for byte as it
        // was.
        assertThrows(IOException.class, () -> PatchEngine.patch(game));
        assertArrayEquals(original, Files.readAllBytes(game.resolve("mods/demo.jar")));
    }

    @Test
    void patchBacksUpRewritesMarksAndVerifies() throws IOException {
        demoGame(game);
        Path jar = game.resolve("mods/demo.jar");
        byte[] original = Files.readAllBytes(jar);

        // A hash other than the rules file's SHA-256 must be refused before the JAR is touched.
        assertThrows(IOException.class, () -> PatchEngine.patch(game, "0".repeat(64)));
        assertArrayEquals(original, Files.readAllBytes(jar));

        PatchEngine.PatchResult result = PatchEngine.patch(game, PatchEngine.inspect(game).rules().sha256());
        // Four names match the rules, as listed in the first test. The backup must hold the JAR's
        // bytes from before the patch.
        assertEquals(4, result.patched().get(0).removed().size());
        assertArrayEquals(original, Files.readAllBytes(result.patched().get(0).backup()));

        // Map and List equality compare contents, so the parsed LinkedHashMap equals a map whose
        // lists were replaced by List.of. BigDecimal equality includes scale, so 1.5e2 must keep
        // its form through the rewrite.
        @SuppressWarnings("unchecked")
        Map<String, Object> expected = (Map<String, Object>) MiniJson.parse(MIXINS);
        assertEquals("tab\t \"quoted\" back\\slash \u00e9 / \n", expected.get("comment"));
        expected.put("mixins", List.of("world.ChunkGraphRenderer"));
        expected.put("client", List.of("client.StatePropertyAccessMixinExtra"));
        expected.put("server", List.of("server.Keep"));
        try (ZipFile patched = new ZipFile(jar.toFile())) {
            String json = new String(patched.getInputStream(patched.getEntry("demo.mixins.json")).readAllBytes(),
                    StandardCharsets.UTF_8);
            assertEquals(expected, MiniJson.parse(json));
            // The signature file must be gone, the marker entry present, and unrelated entries
            // kept.
            assertNull(patched.getEntry("META-INF/DEMO.SF"));
            assertNotNull(patched.getEntry("META-INF/xfactor-compatibility-patched.txt"));
            assertNotNull(patched.getEntry("demo/Demo.class"));
        }
        String lastResult = Files.readString(game.resolve("config/xfactor-compatibility-patcher/last-result.txt"));
        assertTrue(lastResult.contains("Result: SUCCESS\n"), lastResult);
        assertTrue(lastResult.contains("Status: demo.jar = ALREADY_PATCHED"), lastResult);

        byte[] patchedBytes = Files.readAllBytes(jar);
        // A second run finds nothing left to patch and must not rewrite the JAR.
        assertTrue(PatchEngine.patch(game).patched().isEmpty());
        assertArrayEquals(patchedBytes, Files.readAllBytes(jar));
    }

    /** A game directory with mods/demo.jar, whose mixins the test rules match, and those rules. */
    static Path demoGame(Path game) throws IOException {
        Files.createDirectories(game.resolve("mods"));
        writeJar(game.resolve("mods/demo.jar"), Map.of(
                "META-INF/MANIFEST.MF", "Manifest-Version: 1.0\n",
                "META-INF/DEMO.SF", "Signature-Version: 1.0\n",
                "demo/Demo.class", "not really a class",
                "demo.mixins.json", MIXINS));
        Files.writeString(game.resolve("mods").resolve(PatchEngine.RULES_FILE_NAME), RULES);
        return game;
    }

    /**
     * Entries are written in the map's iteration order, which Map.of leaves unspecified, so tests
     * must not depend on entry order. The ZipOutputStream closes before the file stream, which
     * lets it finish the archive before the file is closed.
     */
    static void writeJar(Path jar, Map<String, String> entries) throws IOException {
        try (OutputStream file = Files.newOutputStream(jar); ZipOutputStream zip = new ZipOutputStream(file)) {
            for (Map.Entry<String, String> entry : entries.entrySet()) {
                zip.putNextEntry(new ZipEntry(entry.getKey()));
                zip.write(entry.getValue().getBytes(StandardCharsets.UTF_8));
                zip.closeEntry();
            }
        }
    }
}
