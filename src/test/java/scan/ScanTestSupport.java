/*
 * Shared helpers for the scan tests: they lay out files and in-memory zip archives under a
 * per-test temporary folder, write the settings file, run ScanApp with its output captured, and
 * search or count items in the parsed JSON report. Subclasses call write and zip to build inputs,
 * settings and path to form arguments, then scan to get the report root.
 */
package scan;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.fail;

import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.PrintStream;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Path;
import java.util.zip.ZipEntry;
import java.util.zip.ZipOutputStream;

import org.junit.jupiter.api.function.Executable;
import org.junit.jupiter.api.io.TempDir;

import com.fasterxml.jackson.databind.JsonNode;
import com.fasterxml.jackson.databind.ObjectMapper;

/** Builds trees and archives in a temporary folder and runs ScanApp on them. */
abstract class ScanTestSupport {
    static final ObjectMapper JSON = new ObjectMapper();
    /**
     * JUnit injects a fresh temporary folder for each test, so files written by one test do not
     * appear in another.
     */
    @TempDir
    Path dir;

    Path write(String path, byte[] data) throws IOException {
        Path file = dir.resolve(path);
        // Parent folders are created first so nested paths like tree/a/b/c.txt can be written in
        // one call.
        Files.createDirectories(file.getParent());
        return Files.write(file, data);
    }
    Path write(String path, String text) throws IOException {
        return write(path, text.getBytes(StandardCharsets.UTF_8));
    }
    /** name, content, name, content...; a content may be a String or a byte[]. */
    static byte[] zip(Object... entries) throws IOException {
        ByteArrayOutputStream bytes = new ByteArrayOutputStream();
        // Closing the stream at the end of the try block writes the archive's central directory;
        // the bytes form a complete zip only after that, which is why toByteArray comes last.
        try( ZipOutputStream zip = new ZipOutputStream(bytes) ) {
            // Arguments must come in name/content pairs; an odd count reads past the end of the
            // array.
            for( int i = 0; i < entries.length; i += 2 ) {
                zip.putNextEntry(new ZipEntry((String)entries[i]));
                Object data = entries[i + 1];
                zip.write(data instanceof byte[] ? (byte[])data : ((String)data).getBytes(StandardCharsets.UTF_8));
            }
        }
        return bytes.toByteArray();
    }
    String settings(String properties) throws IOException {
        // Every call writes the same scan.properties, replacing whatever an earlier call in the
        // test wrote.
        return write("scan.properties", properties).toString();
    }
    String path(String name) {
        return dir.resolve(name).toString();
    }

    String run(int status, String... args) throws IOException {
        ByteArrayOutputStream out = new ByteArrayOutputStream();
        // The exit status is asserted before the output is returned; the stream flushes
        // automatically and uses UTF-8 to match the decoding below.
        assertEquals(status, new ScanApp().run(args, new PrintStream(out, true, StandardCharsets.UTF_8)));
        return out.toString(StandardCharsets.UTF_8);
    }
    JsonNode scan(String... args) throws IOException {
        // Only a zero status is accepted, and the whole standard output is parsed as one JSON
        // document.
        return JSON.readTree(run(0, args));
    }
    /** What the scan writes on standard error while it runs. */
    static String logOf(Executable scan) throws Throwable {
        PrintStream err = System.err;
        ByteArrayOutputStream log = new ByteArrayOutputStream();
        System.setErr(new PrintStream(log, true));
        // Restoring the original stream in finally keeps later output on the real stderr even if
        // the scan throws.
        try {
            scan.execute();
        } finally {
            System.setErr(err);
        }
        return log.toString();
    }

    /** The item with this path among items. */
    static JsonNode item(JsonNode items, String path) {
        for( JsonNode item : items ) {
            // asText(null) yields null for items without a path field, so hidden items never
            // match.
            if( path.equals(item.path("path").asText(null)) ) {
                return item;
            }
        }
        // fail always throws, and its generic return type lets it stand as the return value.
        return fail("no item " + path + " in " + items);
    }
    static int count(JsonNode items) {
        int count = 0;
        for( JsonNode item : items ) {
            // Each item counts itself plus everything under its items array; a leaf's missing
            // items node iterates as empty, so a zip with two entries counts 3.
            count += 1 + count(item.path("items"));
        }
        return count;
    }
}
