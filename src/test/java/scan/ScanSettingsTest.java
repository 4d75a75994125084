/*
 * Checks how a settings file passed with --settings changes a scan: include and exclude patterns
 * for directories, files and paths, privacy filters that strip paths from reported items, depth
 * and symlink limits, and switches for archive contents, sizes and hashing. Each test builds a
 * tree under the temporary folder, writes the properties file, runs the app through the support
 * helpers and inspects the JSON items and stats.
 */
package scan;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertTrue;

import java.io.IOException;
import java.nio.file.Files;
import java.util.Properties;

import org.junit.jupiter.api.Test;

import com.fasterxml.jackson.databind.JsonNode;

/** The jobs of issue "Settings and filters", run through ScanApp with a settings file. */
class ScanSettingsTest extends ScanTestSupport {

    @Test
    void selectionRules() {
        Properties props = new Properties();
        props.setProperty("f.include", "src/*, lib/**");
        props.setProperty("f.exclude", "**/gen");
        Selection selection = new Selection(props, "f");
        // As the assertions expect, a single * covers one path segment (src/a but not src/a/b), **
        // covers several, and an exclude match gives EXCLUDED even where an include also matches.
        assertEquals(Selection.Match.SELECTED, selection.match("src/a"));
        assertEquals(Selection.Match.NOT_INCLUDED, selection.match("src/a/b"));
        assertEquals(Selection.Match.SELECTED, selection.match("lib/a/b"));
        assertEquals(Selection.Match.EXCLUDED, selection.match("lib/a/gen"));
        // With no f.* keys at all, even the empty path counts as selected.
        assertEquals(Selection.Match.SELECTED, new Selection(new Properties(), "f").match(""));
    }

    @Test
    void directoryAndFileFilters() throws IOException {
        write("tree/top.txt", "t");
        write("tree/skip/s.txt", "s");
        write("tree/src/a.txt", "a");
        write("tree/src/b.log", "b");
        write("tree/lib/x.txt", "x");
        write("tree/lib/inner/y.txt", "y");
        JsonNode items = scan("--settings", settings("directoryFilter.include=src,lib/*\n"
                + "directoryFilter.exclude=skip\nfileFilter.exclude=**.log\n"), path("tree")).get("items");
        assertEquals(2, items.size(), items.toString());
        item(items, "src/a.txt");
        item(items, "lib/inner/y.txt");
    }

    @Test
    void pathPrivacy() throws IOException {
        write("tree/a.txt", "a");
        write("tree/secret/b.txt", "b");
        write("tree/lib/p.jar", zip("x.txt", "x"));
        write("tree/pub.jar", zip("y.txt", "y"));
        JsonNode items = scan("--settings", settings("pathFilter.exclude=a.txt\n"
                + "publicPathFilter.exclude=**/secret/**,**/p.jar\narchivePathFilter.include=**/pub.jar\n"),
                path("tree")).get("items");
        item(items, "pub.jar");
        int hidden = 0;
        // Items hidden from the report lack a path. The one whose sha1 matches an archive built
        // with the same entry as p.jar must be marked proprietary, and each other hidden item must
        // name the path filter as its reason.
        for( JsonNode item : items ) {
            if( !item.has("path") ) {
                hidden++;
                String sha1 = item.get("sha1").asText();
                if( sha1.equals(FileHasher.sha1(zip("x.txt", "x"))) ) {
                    assertTrue(item.get("proprietary").asBoolean());
                } else {
                    assertEquals("not selected by pathFilter", item.get("noPathReason").asText());
                }
            }
        }
        // Exactly three top-level items are expected without a path.
        assertEquals(3, hidden);
    }

    @Test
    void depthAndSymlinkLimits() throws IOException {
        write("tree/top.txt", "t");
        write("tree/a/d.txt", "d");
        write("tree/a/b/c.txt", "c");
        write("other/o.txt", "o");
        Files.createSymbolicLink(dir.resolve("tree/link"), dir.resolve("other"));
        JsonNode report = scan("--settings", settings("maxDepth=2\n"), path("tree"));
        // With maxDepth=2 only top.txt and a/d.txt remain, and the link is counted in stats rather
        // than followed.
        assertEquals(2, report.get("items").size());
        item(report.get("items"), "a/d.txt");
        assertEquals(1, report.get("stats").get("symlinks").asInt());

        // Rewriting the settings file drops maxDepth, and allowing one symlink level lets the scan
        // reach o.txt through the link.
        report = scan("--settings", settings("maxSymlinkDepth=1\n"), path("tree"));
        item(report.get("items"), "link/o.txt");
    }

    @Test
    void switches() throws IOException {
        write("tree/a.jar", zip("x.txt", "x"));
        write("tree/b.zip", zip("y.txt", "y"));
        JsonNode items = scan("--settings", settings("scanJarContents=false\nrecordSizes=false\n"),
                path("tree")).get("items");
        // With scanJarContents off the jar is hashed but not opened, while b.zip is still
        // expanded; recordSizes off removes size from outer files and from archive entries alike.
        JsonNode jar = item(items, "a.jar");
        assertTrue(jar.has("sha1"));
        assertFalse(jar.has("items"));
        assertFalse(jar.has("size"));
        assertFalse(item(item(items, "b.zip").get("items"), "y.txt").has("size"));

        write("tree/c.txt", "c");
        // settings overwrites scan.properties, so the switches from the first scan no longer apply
        // here.
        JsonNode report = scan("--settings", settings("hashContents=false\npathFilter.exclude=c.txt\n"), path("tree"));
        // count includes entries nested inside archives, not only top-level items.
        assertEquals(4, count(report.get("items")));
        assertEquals(2, report.get("stats").get("files").asInt());
    }
}
