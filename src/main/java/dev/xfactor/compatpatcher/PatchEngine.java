/*
 * Disables selected Mixin entries inside mod JARs, following a plain-text rules file kept in the
 * mods folder. loadRules reads or creates that file, parses it into per-JAR selectors and hashes
 * its bytes. inspect finds each named JAR and scans its mixin JSON configs to classify it. patch
 * repeats both steps, backs up each JAR that needs work, rewrites it through a temporary file,
 * re-scans it and records the outcome in a state file under config. The rules hash ties an
 * approval made from an earlier inspection to the exact rules file that is later applied.
 */
package dev.xfactor.compatpatcher;

import java.io.BufferedInputStream;
import java.io.BufferedOutputStream;
import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.nio.charset.StandardCharsets;
import java.nio.file.AtomicMoveNotSupportedException;
import java.nio.file.Files;
import java.nio.file.Path;
import java.nio.file.StandardCopyOption;
import java.security.MessageDigest;
import java.security.NoSuchAlgorithmException;
import java.time.Instant;
import java.time.ZoneOffset;
import java.time.format.DateTimeFormatter;
import java.util.ArrayList;
import java.util.Enumeration;
import java.util.HexFormat;
import java.util.LinkedHashMap;
import java.util.LinkedHashSet;
import java.util.List;
import java.util.Locale;
import java.util.Map;
import java.util.Objects;
import java.util.Set;
import java.util.regex.Pattern;
import java.util.zip.ZipEntry;
import java.util.zip.ZipFile;
import java.util.zip.ZipInputStream;
import java.util.zip.ZipOutputStream;

final class PatchEngine {
    static final String VERSION = "1.1.0";
    static final String RULES_FILE_NAME =
            "xfactor-compatibility-patches.txt";

    /**
     * Backup folder names have one-second resolution in UTC. Two runs within the same second
     * therefore share a folder, and later copies replace earlier ones.
     */
    private static final DateTimeFormatter BACKUP_TIME =
            DateTimeFormatter.ofPattern("yyyyMMdd-HHmmss", Locale.ROOT)
                    .withZone(ZoneOffset.UTC);
    /**
     * Matches any entry at any depth whose path ends in mixin.json or mixins.json, in any letter
     * case.
     */
    private static final Pattern MIXIN_JSON =
            Pattern.compile("(?i).*mixins?\\.json$");
    /**
     * JAR signature files. rewriteJar drops them because the edited entries would no longer match
     * their recorded digests.
     */
    private static final Pattern SIGNATURE =
            Pattern.compile("(?i)^META-INF/.*\\.(SF|RSA|DSA|EC)$");
    /**
     * Added to every rewritten JAR. An existing copy is skipped while rewriting, so reruns never
     * produce two copies.
     */
    private static final String PATCH_MARKER =
            "META-INF/xfactor-compatibility-patched.txt";
    /**
     * Written to mods only when no rules file exists. Once written, it is hashed and parsed like
     * any user-edited file.
     */
    private static final String DEFAULT_RULES = """
            # X-Factor Compatibility Patcher rules
            #
            # Format: mod-jar-file.jar: mixin selector
            # Repeat a JAR filename on additional lines to disable more Mixins.
            # Blank lines and lines beginning with # are ignored.
            # Optional [square brackets] are accepted around either value.
            #
            # Plain selectors are case-insensitive substring matches.
            # Prefix a selector with = for an exact match.
            # * and ? wildcards are also supported.

            modernica-mc26.2-26.07.1.jar: model_optimizations
            modernica-mc26.2-26.07.1.jar: blockstate_propertyaccess
            modernica-mc26.2-26.07.1.jar: =perf.remove_biome_temperature_cache.BiomeMixin
            Rendersnap-mc26.2-1.2-fabric.jar: =world.ChunkGraph
            """;

    /**
     * MISSING means no file of that name is in mods. NEEDS_PATCH means at least one configured
     * mixin still matches. ALREADY_PATCHED means no match remains, which also covers JARs that
     * never had one. ERROR means the JAR or one of its configs could not be read or parsed.
     */
    enum State {
        MISSING,
        NEEDS_PATCH,
        ALREADY_PATCHED,
        ERROR
    }

    /**
     * sha256 is the hex digest of exactly the bytes that were parsed into targets.
     */
    record RuleSet(Path file, String sha256, List<TargetSpec> targets) {
    }

    /**
     * One target JAR with every selector collected for it across all rule lines. A mixin matches
     * when any one of those selectors does.
     */
    record TargetSpec(String fileName, List<MixinSelector> selectors) {
        boolean matches(String mixin) {
            return selectors.stream().anyMatch(selector -> selector.matches(mixin));
        }

        List<String> selectorTexts() {
            return selectors.stream().map(MixinSelector::source).toList();
        }
    }

    /**
     * source keeps the raw rule text for display. normalized is the lower-cased value after any =
     * prefix has been stripped.
     */
    record MixinSelector(String source, Pattern wildcardPattern,
                         String normalized, boolean exact) {
        /**
         * An = prefix gives an exact match in which * and ? are literal characters. Otherwise any
         * * or ? builds an anchored, case-insensitive regex, and everything else falls back to a
         * substring match. A selector that is only = raises IllegalArgumentException.
         */
        static MixinSelector compile(String raw) {
            String value = raw.trim();
            boolean exact = value.startsWith("=");
            if (exact) {
                value = value.substring(1).trim();
                if (value.isEmpty()) {
                    throw new IllegalArgumentException("Exact selector cannot be empty");
                }
            }

            Pattern wildcard = null;
            if (!exact && (value.contains("*") || value.contains("?"))) {
                // Each literal character is quoted on its own, so characters such as the dot stay
                // literal. For example, a?c becomes (?i)^\Qa\E.\Qc\E$, which matches abc and ABC
                // but not abbc.
                StringBuilder pattern = new StringBuilder("(?i)^");
                for (int i = 0; i < value.length(); i++) {
                    char c = value.charAt(i);
                    switch (c) {
                        case '*' -> pattern.append(".*");
                        case '?' -> pattern.append('.');
                        default -> pattern.append(Pattern.quote(String.valueOf(c)));
                    }
                }
                pattern.append('$');
                wildcard = Pattern.compile(pattern.toString());
            }
            return new MixinSelector(
                    raw,
                    wildcard,
                    value.toLowerCase(Locale.ROOT),
                    exact);
        }

        /**
         * Non-wildcard matching lower-cases both sides. A plain selector render matches
         * client.WorldRenderMixin through contains, while an exact =a.B matches only a.b, in any
         * case.
         */
        boolean matches(String mixin) {
            if (wildcardPattern != null) {
                return wildcardPattern.matcher(mixin).matches();
            }
            String candidate = mixin.toLowerCase(Locale.ROOT);
            return exact ? candidate.equals(normalized)
                   : candidate.contains(normalized);
        }
    }

    /**
     * jar is null for MISSING and error is set only for ERROR. Each match reads entry -> section
     * -> mixin name.
     */
    record TargetStatus(
            TargetSpec spec,
            Path jar,
            State state,
            List<String> matches,
            String error) {
    }

    record Inspection(RuleSet rules, List<TargetStatus> statuses) {
        boolean needsPatch() {
            return statuses.stream().anyMatch(status -> status.state() == State.NEEDS_PATCH);
        }

        boolean hasErrors() {
            return statuses.stream().anyMatch(status -> status.state() == State.ERROR);
        }

        String describeErrors() {
            StringBuilder builder = new StringBuilder();
            for (TargetStatus status : statuses) {
                if (status.state() == State.ERROR) {
                    builder.append(status.spec().fileName())
                            .append(": ")
                            .append(status.error())
                            .append('\n');
                }
            }
            return builder.toString().trim();
        }

        List<TargetStatus> pending() {
            return statuses.stream()
                    .filter(status -> status.state() == State.NEEDS_PATCH)
                    .toList();
        }

        /**
         * Builds the text for the approval dialog. Each pending JAR is followed by its indented
         * matches, with a blank line between JARs. A list of configured JARs that are not
         * installed comes last, and surrounding whitespace is trimmed.
         */
        String approvalDetails() {
            StringBuilder builder = new StringBuilder();
            for (TargetStatus status : pending()) {
                builder.append(status.spec().fileName()).append('\n');
                for (String match : status.matches()) {
                    builder.append("  - ").append(match).append('\n');
                }
                builder.append('\n');
            }
            List<TargetStatus> absent = statuses.stream()
                    .filter(status -> status.state() == State.MISSING)
                    .toList();
            if (!absent.isEmpty()) {
                builder.append("Configured files not currently installed (no changes):\n");
                for (TargetStatus status : absent) {
                    builder.append("  - ").append(status.spec().fileName()).append('\n');
                }
            }
            return builder.toString().trim();
        }
    }

    record PatchedTarget(
            String displayName,
            Path jar,
            Path backup,
            List<String> removed) {
    }

    /**
     * backupDirectory is null when nothing needed patching, and patched is then empty.
     */
    record PatchResult(
            Inspection inspection,
            List<PatchedTarget> patched,
            Path backupDirectory) {
    }

    private PatchEngine() {
    }

    /**
     * Loads the rules before scanning, creating the file if needed. Throws IOException when mods
     * is absent or the rules are invalid.
     */
    static Inspection inspect(Path minecraftDirectory) throws IOException {
        return inspect(minecraftDirectory, loadRules(minecraftDirectory));
    }

    private static Inspection inspect(
            Path minecraftDirectory,
            RuleSet rules) throws IOException {
        Path modsDirectory = minecraftDirectory.resolve("mods");
        if (!Files.isDirectory(modsDirectory)) {
            throw new IOException("The Minecraft directory does not contain a mods folder: "
                                  + minecraftDirectory);
        }

        List<TargetStatus> statuses = new ArrayList<>();
        // Statuses follow the order in which target names first appear in the rules, one per
        // distinct name.
        for (TargetSpec spec : rules.targets()) {
            Path jar = findTargetJar(modsDirectory, spec.fileName());
            if (jar == null) {
                statuses.add(new TargetStatus(
                        spec,
                        null,
                        State.MISSING,
                        List.of(),
                        null));
                continue;
            }
            statuses.add(analyzeJar(spec, jar));
        }
        return new Inspection(rules, statuses);
    }

    /**
     * Reloads and applies the rules with no approval hash check.
     */
    static PatchResult patch(Path minecraftDirectory) throws IOException {
        return patch(minecraftDirectory, null);
    }

    static PatchResult patch(Path minecraftDirectory,
                             String approvedRuleHash) throws IOException {
        RuleSet rules = loadRules(minecraftDirectory);
        // The rules are reread and compared with the hash shown at approval. HexFormat produces
        // lowercase hex, so the case-insensitive compare also accepts an upper-case copy. Any byte
        // change, even to a comment, aborts before any JAR is touched.
        if (approvedRuleHash != null
            && !approvedRuleHash.equalsIgnoreCase(rules.sha256())) {
            throw new IOException(
                    "The rules file changed after approval. No mod JARs were modified.");
        }

        Inspection inspection = inspect(minecraftDirectory, rules);
        // An unreadable target stops the run before any backup or write happens.
        if (inspection.hasErrors()) {
            throw new IOException("Unreadable target mod: "
                                  + inspection.describeErrors());
        }

        List<TargetStatus> pending = inspection.statuses().stream()
                .filter(status -> status.state() == State.NEEDS_PATCH)
                .toList();
        if (pending.isEmpty()) {
            return new PatchResult(inspection, List.of(), null);
        }

        // Backups are taken before rewriting so that a failed verification can copy the original
        // bytes back.
        Path backupDirectory = minecraftDirectory
                .resolve("xfactor-compatibility-backups")
                .resolve(BACKUP_TIME.format(Instant.now()));
        Files.createDirectories(backupDirectory);

        List<PatchedTarget> patched = new ArrayList<>();
        for (TargetStatus status : pending) {
            Path backup = backupDirectory.resolve(status.jar().getFileName());
            Files.copy(
                    status.jar(),
                    backup,
                    StandardCopyOption.REPLACE_EXISTING,
                    StandardCopyOption.COPY_ATTRIBUTES);

            // Each JAR is rewritten, then rescanned from disk, and must now show no matching
            // mixin. On failure the backup is restored and the run stops. JARs finished earlier in
            // this loop keep their new contents and backups, and no state file is written.
            List<String> removed = rewriteJar(status.spec(), status.jar(), rules.sha256());
            TargetStatus verification = analyzeJar(status.spec(), status.jar());
            if (verification.state() != State.ALREADY_PATCHED) {
                Files.copy(
                        backup,
                        status.jar(),
                        StandardCopyOption.REPLACE_EXISTING);
                throw new IOException("Verification failed after patching "
                                      + status.jar().getFileName());
            }
            patched.add(new PatchedTarget(
                    status.spec().fileName(),
                    status.jar(),
                    backup,
                    removed));
        }

        // A fresh inspection supplies the post-patch states for both the returned result and the
        // state file.
        Inspection finalInspection = inspect(minecraftDirectory, rules);
        writeState(minecraftDirectory, finalInspection, patched, null);
        return new PatchResult(
                finalInspection,
                patched,
                backupDirectory);
    }

    /**
     * Records a failed run in the state file. An IOException while writing is swallowed so it
     * cannot mask the error being reported. A null message falls back to the throwable's toString.
     */
    static void writeFailure(Path minecraftDirectory, Throwable error) {
        try {
            writeState(
                    minecraftDirectory,
                    null,
                    List.of(),
                    Objects.toString(error.getMessage(), error.toString()));
        } catch (IOException ignored) {
        }
    }

    /**
     * The file is read as bytes once, so the hash and the parsed text always come from the same
     * content.
     */
    private static RuleSet loadRules(Path minecraftDirectory) throws IOException {
        Path modsDirectory = minecraftDirectory.resolve("mods");
        if (!Files.isDirectory(modsDirectory)) {
            throw new IOException("The Minecraft directory does not contain a mods folder: "
                                  + minecraftDirectory);
        }

        Path rulesFile = modsDirectory.resolve(RULES_FILE_NAME);
        // A missing rules file is created with the defaults. A directory or other non-regular path
        // with that name is rejected just below.
        if (!Files.exists(rulesFile)) {
            Files.writeString(rulesFile, DEFAULT_RULES, StandardCharsets.UTF_8);
        }
        if (!Files.isRegularFile(rulesFile)) {
            throw new IOException("The patch rules path is not a regular file: "
                                  + rulesFile);
        }

        byte[] data = Files.readAllBytes(rulesFile);
        List<TargetSpec> targets = parseRules(
                new String(data, StandardCharsets.UTF_8),
                rulesFile);
        if (targets.isEmpty()) {
            throw new IOException("The rules file contains no patch rules: " + rulesFile);
        }
        return new RuleSet(rulesFile, sha256(data), targets);
    }

    private static List<TargetSpec> parseRules(String text, Path rulesFile)
            throws IOException {
        Map<String, RuleBuilder> builders = new LinkedHashMap<>();
        // \R splits on any line terminator, and the -1 limit keeps trailing empty strings. As a
        // result, index + 1 is always the physical line number reported in errors.
        String[] lines = text.split("\\R", -1);
        for (int index = 0; index < lines.length; index++) {
            String line = lines[index].trim();
            if (line.isEmpty() || line.startsWith("#")) {
                continue;
            }

            // Only the first colon separates the two parts, so selectors may themselves contain
            // colons. separator < 1 rejects both a missing colon (-1) and a leading one (0). A
            // colon as the last character leaves no selector.
            int separator = line.indexOf(':');
            if (separator < 1 || separator == line.length() - 1) {
                throw ruleError(rulesFile, index + 1,
                        "Expected: mod-file.jar: mixin selector");
            }

            String fileName = unwrapBrackets(line.substring(0, separator).trim());
            String selectorText = unwrapBrackets(line.substring(separator + 1).trim());
            validateFileName(rulesFile, index + 1, fileName);
            if (selectorText.isBlank()) {
                throw ruleError(rulesFile, index + 1, "Mixin selector cannot be empty");
            }
            // Keys are lower-cased, so Mod.jar and mod.jar merge into one target that keeps the
            // first spelling seen. The set drops repeated selector text while preserving order.
            builders.computeIfAbsent(
                            fileName.toLowerCase(Locale.ROOT),
                            ignored -> new RuleBuilder(fileName))
                    .selectors.add(selectorText);
        }

        // Selectors are compiled only after every line has been read, so exceptions raised here
        // carry no line number.
        List<TargetSpec> targets = new ArrayList<>();
        for (RuleBuilder builder : builders.values()) {
            List<MixinSelector> selectors = builder.selectors.stream()
                    .map(MixinSelector::compile)
                    .toList();
            targets.add(new TargetSpec(builder.fileName, selectors));
        }
        return List.copyOf(targets);
    }

    /**
     * Strips one pair of outer brackets and any spaces just inside them, so [ a.jar ] becomes
     * a.jar. [] becomes empty and is then rejected by the callers' blank checks.
     */
    private static String unwrapBrackets(String value) {
        if (value.length() >= 2 && value.startsWith("[") && value.endsWith("]")) {
            return value.substring(1, value.length() - 1).trim();
        }
        return value;
    }

    /**
     * The name must end in .jar in any case and be a bare file name. Slashes, backslashes and ..
     * anywhere in it are rejected, and the platform's own path parsing must return the name
     * unchanged.
     */
    private static void validateFileName(Path rulesFile, int lineNumber,
                                         String fileName) throws IOException {
        String lower = fileName.toLowerCase(Locale.ROOT);
        if (fileName.isBlank() || !lower.endsWith(".jar")) {
            throw ruleError(rulesFile, lineNumber, "Target must be a .jar filename");
        }
        if (fileName.contains("/") || fileName.contains("\\")
            || fileName.contains("..")
            || !Path.of(fileName).getFileName().toString().equals(fileName)) {
            throw ruleError(rulesFile, lineNumber, "Target must be a filename only, not a path");
        }
    }

    private static IOException ruleError(Path rulesFile, int lineNumber,
                                         String message) {
        return new IOException(rulesFile.getFileName()
                               + " line " + lineNumber + ": " + message);
    }

    /**
     * Returns lowercase hex of the raw bytes. The checked exception is rewrapped so callers only
     * deal with IOException.
     */
    private static String sha256(byte[] data) throws IOException {
        try {
            MessageDigest digest = MessageDigest.getInstance("SHA-256");
            return HexFormat.of().formatHex(digest.digest(data));
        } catch (NoSuchAlgorithmException exception) {
            throw new IOException("SHA-256 is unavailable", exception);
        }
    }

    /**
     * Compares names case-insensitively against regular files directly in mods, without descending
     * into subfolders. When several names differ only by case, listing order decides which one is
     * returned.
     */
    private static Path findTargetJar(Path mods, String fileName) throws IOException {
        try (var files = Files.list(mods)) {
            return files.filter(Files::isRegularFile)
                    .filter(path -> path.getFileName().toString()
                            .equalsIgnoreCase(fileName))
                    .findFirst()
                    .orElse(null);
        }
    }

    /**
     * Scans every mixin config in the JAR and gathers matches. Any exception, including a JSON
     * parse failure, yields ERROR together with the matches found so far and the exception's
     * message.
     */
    private static TargetStatus analyzeJar(TargetSpec spec, Path jar) {
        List<String> matches = new ArrayList<>();
        try (ZipFile zip = new ZipFile(jar.toFile())) {
            Enumeration<? extends ZipEntry> entries = zip.entries();
            while (entries.hasMoreElements()) {
                ZipEntry entry = entries.nextElement();
                if (entry.isDirectory() || !MIXIN_JSON.matcher(entry.getName()).matches()) {
                    continue;
                }
                String json;
                try (InputStream input = zip.getInputStream(entry)) {
                    json = new String(input.readAllBytes(), StandardCharsets.UTF_8);
                }
                collectMatches(
                        MiniJson.parse(json),
                        entry.getName(),
                        spec,
                        matches);
            }
            // Having no remaining match counts as patched, whether or not the marker entry is
            // present.
            State state = matches.isEmpty()
                          ? State.ALREADY_PATCHED
                          : State.NEEDS_PATCH;
            return new TargetStatus(spec, jar, state, List.copyOf(matches), null);
        } catch (Exception exception) {
            return new TargetStatus(
                    spec,
                    jar,
                    State.ERROR,
                    List.copyOf(matches),
                    exception.getMessage());
        }
    }

    /**
     * Inspects only a JSON object root, and within it only the string elements of the mixins,
     * client and server arrays. Any other shape is skipped without error.
     */
    private static void collectMatches(
            Object value,
            String entryName,
            TargetSpec spec,
            List<String> output) {
        if (!(value instanceof Map<?, ?> root)) {
            return;
        }
        for (String section : List.of("mixins", "client", "server")) {
            Object node = root.get(section);
            if (!(node instanceof List<?> mixins)) {
                continue;
            }
            for (Object mixin : mixins) {
                if (mixin instanceof String name && spec.matches(name)) {
                    output.add(entryName + " -> " + section + " -> " + name);
                }
            }
        }
    }

    /**
     * Streams the JAR into a temporary sibling file, editing mixin configs and appending a marker,
     * then verifies that file and moves it over the original. The temporary file is deleted on
     * every failure path before the move, so until then the original JAR stays as it was.
     */
    private static List<String> rewriteJar(TargetSpec spec,
                                           Path jar,
                                           String ruleSha256) throws IOException {
        // Creating the file in the same directory keeps the final move on one file system, where
        // an atomic replace can work. A leftover temporary file from an earlier run is deleted
        // first.
        Path temporary = jar.resolveSibling("."
                                            + jar.getFileName()
                                            + ".xfactor-patching.tmp");
        Files.deleteIfExists(temporary);
        List<String> removed = new ArrayList<>();

        try (InputStream fileInput = new BufferedInputStream(
                Files.newInputStream(jar));
             ZipInputStream input = new ZipInputStream(fileInput);
             OutputStream fileOutput = new BufferedOutputStream(
                     Files.newOutputStream(temporary));
             ZipOutputStream output = new ZipOutputStream(fileOutput)) {
            ZipEntry entry;
            while ((entry = input.getNextEntry()) != null) {
                String name = entry.getName();
                if (PATCH_MARKER.equals(name) || SIGNATURE.matcher(name).matches()) {
                    input.closeEntry();
                    continue;
                }

                // Fresh entries copy only the name and time, so ZipOutputStream recomputes sizes
                // and CRCs, which change for edited configs. A negative time means none was
                // recorded.
                ZipEntry copied = new ZipEntry(name);
                if (entry.getTime() >= 0) {
                    copied.setTime(entry.getTime());
                }
                output.putNextEntry(copied);
                if (!entry.isDirectory() && MIXIN_JSON.matcher(name).matches()) {
                    // Mixin configs are buffered whole. Unchanged ones are written back byte for
                    // byte, while changed ones are re-serialized from the edited tree.
                    byte[] bytes = readCurrentEntry(input);
                    Object value = MiniJson.parse(
                            new String(bytes, StandardCharsets.UTF_8));
                    boolean changed = removeMixins(value, name, spec, removed);
                    if (changed) {
                        bytes = MiniJson.write(value)
                                .getBytes(StandardCharsets.UTF_8);
                    }
                    output.write(bytes);
                } else if (!entry.isDirectory()) {
                    // All other files stream straight through, and directory entries get no data.
                    input.transferTo(output);
                }
                output.closeEntry();
                input.closeEntry();
            }

            // The marker records the rules hash and the removed mixins. It is written even when
            // nothing was removed, but that case is rejected below before any move takes place.
            output.putNextEntry(new ZipEntry(PATCH_MARKER));
            output.write(("Patched by X-Factor Compatibility Patcher "
                          + VERSION + '\n'
                          + "Target: " + spec.fileName() + '\n'
                          + "Rules SHA-256: " + ruleSha256 + '\n'
                          + "UTC: " + Instant.now() + '\n'
                          + "Disabled mixins:\n- "
                          + String.join("\n- ", removed) + '\n')
                    .getBytes(StandardCharsets.UTF_8));
            output.closeEntry();
        } catch (Throwable exception) {
            Files.deleteIfExists(temporary);
            throw exception;
        }

        // If nothing was removed, the temporary file is discarded and the original JAR is left
        // unchanged.
        if (removed.isEmpty()) {
            Files.deleteIfExists(temporary);
            throw new IOException("No configured mixins were found while patching "
                                  + jar.getFileName());
        }

        // Reopens the temporary file with ZipFile to confirm that its central directory reads back
        // and contains the marker before it replaces the JAR.
        try (ZipFile verification = new ZipFile(temporary.toFile())) {
            if (verification.size() == 0
                || verification.getEntry(PATCH_MARKER) == null) {
                throw new IOException("The temporary patched JAR failed ZIP verification: "
                                      + temporary);
            }
        } catch (Throwable exception) {
            Files.deleteIfExists(temporary);
            throw exception;
        }

        try {
            Files.move(
                    temporary,
                    jar,
                    StandardCopyOption.ATOMIC_MOVE,
                    StandardCopyOption.REPLACE_EXISTING);
        } catch (AtomicMoveNotSupportedException exception) {
            // Where an atomic replace is unsupported, a plain replacing move is used instead.
            Files.move(
                    temporary,
                    jar,
                    StandardCopyOption.REPLACE_EXISTING);
        }
        return List.copyOf(removed);
    }

    /**
     * ZipInputStream signals end of stream at the end of the current entry, so this collects only
     * that entry's bytes.
     */
    private static byte[] readCurrentEntry(ZipInputStream input) throws IOException {
        ByteArrayOutputStream output = new ByteArrayOutputStream();
        input.transferTo(output);
        return output.toByteArray();
    }

    /**
     * Walks each array from the end so that removing index i never shifts elements not yet
     * visited. removed therefore lists a section's matches in reverse order: with [A, B, C] where
     * A and C match, it records C, then A.
     */
    private static boolean removeMixins(
            Object value,
            String entryName,
            TargetSpec spec,
            List<String> removed) {
        if (!(value instanceof Map<?, ?> root)) {
            return false;
        }
        boolean changed = false;
        for (String section : List.of("mixins", "client", "server")) {
            Object node = root.get(section);
            if (!(node instanceof List<?> mixins)) {
                continue;
            }
            for (int i = mixins.size() - 1; i >= 0; i--) {
                Object mixin = mixins.get(i);
                if (mixin instanceof String name && spec.matches(name)) {
                    removed.add(entryName + " -> " + section + " -> " + name);
                    mixins.remove(i);
                    changed = true;
                }
            }
        }
        return changed;
    }

    /**
     * Overwrites last-result.txt under config on every call, so only the latest run is kept. A
     * null inspection leaves out the rules and status lines.
     */
    private static void writeState(
            Path minecraftDirectory,
            Inspection inspection,
            List<PatchedTarget> patched,
            String error) throws IOException {
        Path configDirectory = minecraftDirectory
                .resolve("config")
                .resolve("xfactor-compatibility-patcher");
        Files.createDirectories(configDirectory);

        StringBuilder builder = new StringBuilder();
        builder.append("X-Factor Compatibility Patcher ")
                .append(VERSION)
                .append('\n');
        builder.append("UTC: ").append(Instant.now()).append('\n');
        if (inspection != null) {
            builder.append("Rules: ").append(inspection.rules().file()).append('\n');
            builder.append("Rules SHA-256: ")
                    .append(inspection.rules().sha256())
                    .append('\n');
        }

        if (error != null) {
            builder.append("Result: FAILED\n");
            builder.append("Error: ").append(error).append('\n');
        } else {
            builder.append("Result: SUCCESS\n");
        }

        for (PatchedTarget target : patched) {
            builder.append("Patched: ")
                    .append(target.displayName())
                    .append('\n');
            builder.append("Backup: ").append(target.backup()).append('\n');
            for (String mixin : target.removed()) {
                builder.append("Disabled: ").append(mixin).append('\n');
            }
        }

        if (inspection != null) {
            for (TargetStatus status : inspection.statuses()) {
                builder.append("Status: ")
                        .append(status.spec().fileName())
                        .append(" = ")
                        .append(status.state())
                        .append('\n');
            }
        }

        Files.writeString(
                configDirectory.resolve("last-result.txt"),
                builder.toString(),
                StandardCharsets.UTF_8);
    }

    /**
     * Accumulates selector text for one target file during parsing and keeps the first-seen
     * spelling of its name.
     */
    private static final class RuleBuilder {
        private final String fileName;
        private final Set<String> selectors = new LinkedHashSet<>();

        private RuleBuilder(String fileName) {
            this.fileName = fileName;
        }
    }
}
