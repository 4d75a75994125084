/*
 * Runs ScanApp end to end on files written under a test directory and checks the JSON report:
 * per-file size, time and hash, archive nesting in both output modes, absolute paths with --id,
 * the hashes file, error flags and counts, and the exit code and output on bad input.
 */
package scan;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertTrue;

import java.io.IOException;
import java.nio.file.Files;
import java.nio.file.Path;
import java.util.List;

import org.junit.jupiter.api.Test;

import com.fasterxml.jackson.databind.JsonNode;

import de.schlichtherle.truezip.zip.ZipKeyException;

/** The jobs of issue "Build, start and report", run through ScanApp. */
class ScanAppTest extends ScanTestSupport {

    @Test
    void directoryScanReportsEachFile() throws IOException {
        Path text = write("tree/a.txt", "hello\n");
        write("tree/sub/B.class", "not parsed by default");
        JsonNode report = scan(path("tree"));

        JsonNode a = item(report.get("items"), "a.txt");
        // "hello\n" is six bytes, and its SHA-1 must equal FileHasher.sha1 of the same text.
        assertEquals(6, a.get("size").asLong());
        assertEquals(Files.getLastModifiedTime(text).toMillis(), a.get("lastModified").asLong());
        assertEquals(FileHasher.sha1("hello\n"), a.get("sha1").asText());
        item(report.get("items"), "sub/B.class");
        JsonNode stats = report.get("stats");
        // Two files; the directories counted are tree and sub; B.class counts as a class file,
        // though with the default CONTENT only its bytes are hashed.
        assertEquals(2, stats.get("files").asInt());
        assertEquals(2, stats.get("directories").asInt());
        assertEquals(1, stats.get("classFiles").asInt());
    }

    @Test
    void nestedArchivesHoldTheirEntries() throws IOException {
        byte[] outer = zip("x.txt", "x", "inner.jar", zip("p/C.class", "c"));
        write("tree/lib/outer.zip", outer);
        JsonNode zip = item(scan(path("tree")).get("items"), "lib/outer.zip");
        // The archive's size and hash are those of its stored bytes.
        assertEquals(outer.length, zip.get("size").asLong());
        assertEquals(FileHasher.sha1(outer), zip.get("sha1").asText());
        item(zip.get("items"), "x.txt");
        item(item(zip.get("items"), "inner.jar").get("items"), "p/C.class");

        String root = path("tree/lib/outer.zip");
        // Scanning the archive itself as the root still lists its two entries, x.txt and
        // inner.jar.
        assertEquals(2, item(scan(root).get("items"), root).get("items").size());
    }

    @Test
    void streamKeepsArchiveNesting() throws IOException {
        write("tree/a.zip", zip("in.txt", "i"));
        List<String> lines = run(0, "--stream", path("tree")).lines().toList();
        // Four lines: the archive, its entry, the end marker and the stats, which count one file.
        assertEquals(4, lines.size());
        assertTrue(lines.get(0).startsWith("{\"archive\":{\"path\":\"a.zip\""), lines.get(0));
        assertTrue(lines.get(1).startsWith("{\"item\":{\"path\":\"in.txt\""), lines.get(1));
        assertEquals("{\"end\":\"archive\"}", lines.get(2));
        assertTrue(lines.get(3).startsWith("{\"stats\":{\"files\":1,"), lines.get(3));
    }

    @Test
    void absolutePathsMarkTheRootAsDependency() throws Throwable {
        write("tree/a.jar", zip("x.txt", "x"));
        write("b.jar", zip("y.txt", "y"));
        write("c.txt", "c");
        JsonNode[] report = new JsonNode[1];
        String log = logOf(() -> report[0] = scan("--absolute", "--id", "I1", path("tree"), path("b.jar"), path("c.txt")));
        JsonNode items = report[0].get("items");

        JsonNode inTree = item(items, "a.jar");
        // a.jar, found inside the tree, is given no entries and no id.
        assertFalse(inTree.has("items"));
        assertFalse(inTree.has("id"));
        JsonNode rootArchive = item(items, path("b.jar"));
        // Archives and files named directly as roots carry the --id value and are marked as
        // dependencies.
        assertEquals("I1", rootArchive.get("id").asText());
        assertTrue(rootArchive.get("dependency").asBoolean());
        item(rootArchive.get("items"), "y.txt");
        JsonNode rootFile = item(items, path("c.txt"));
        assertEquals("I1", rootFile.get("id").asText());
        assertTrue(rootFile.get("dependency").asBoolean());
        assertTrue(log.contains("Scanning " + path("b.jar")), log);
    }

    @Test
    void hashesFileMapsContentToFullPath() throws IOException {
        write("tree/sub/a.txt", "a");
        Path hashes = dir.resolve("hashes.json");
        scan("--hashes", hashes.toString(), path("tree"));
        JsonNode registry = JSON.readTree(hashes.toFile());
        // The registry holds the absolute path under the content hash of "a".
        assertEquals(path("tree/sub/a.txt"), registry.get(FileHasher.sha1("a")).get(0).asText());
    }

    @Test
    void errorsAreFlaggedAndCounted() throws Throwable {
        Files.createDirectories(dir.resolve("tree"));
        // A dangling symlink named .jar is reported with an error and counted both as an
        // unreadable archive and as an error.
        Files.createSymbolicLink(dir.resolve("tree/lost.jar"), dir.resolve("missing"));
        JsonNode report = scan(path("tree"));
        assertTrue(item(report.get("items"), "lost.jar").get("hasError").asBoolean());
        assertEquals(1, report.get("stats").get("unreadableArchives").asInt());
        assertEquals(1, report.get("stats").get("errors").asInt());

        write("tree/a.txt", "a");
        write("tree/sub/b.txt", "b");
        FileVisitor.setDebug(true);
        try {
            report = scan(path("tree"));
        } finally {
            FileVisitor.setDebug(false);
        }
        // With the flag on, the test expects all three items, lost.jar, a.txt and sub/b.txt, to be
        // flagged and counted.
        assertEquals(3, report.get("items").size());
        report.get("items").forEach(item -> assertTrue(item.get("hasError").asBoolean()));
        assertEquals(3, report.get("stats").get("errors").asInt());

        ScanStats stats = new ScanStats();
        ScanItem item = new ScanItem();
        // A ZipKeyException inside the cause chain is logged as a warning about an encrypted file
        // and still counted.
        Exception encrypted = new FileScanException("s.zip/x", new IOException(new ZipKeyException("no key")));
        String log = logOf(() -> ScanHelper.reportError(stats, encrypted, item, "s.zip/x",
                org.slf4j.LoggerFactory.getLogger(FileVisitor.class)));
        assertTrue(log.contains("WARN") && log.contains("Skipping encrypted file s.zip/x"), log);
        assertEquals(1, stats.errors.get());
    }

    @Test
    void missingPathAndNoPath() throws IOException {
        JsonNode report = scan(path("missing"));
        assertEquals(0, report.get("items").size());
        assertEquals(0, report.get("stats").get("files").asInt());
        // Without arguments usage prints only to standard error, so the captured output is empty.
        assertEquals("", run(2));
    }
}
