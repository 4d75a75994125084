/*
 * Tests FileHasher directly on classes compiled at test time, and through full scans. The direct
 * tests compare the hash maps of variants of one source, with and without debug data, moved to
 * another package, or with one method body changed, to show which kinds stay equal. The scan tests
 * check the class hash fields in the report, the hashes file that maps hidden names back, Maven
 * ids read from pom.properties, and an archive repeated under a second root.
 */
package scan;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertNotEquals;
import static org.junit.jupiter.api.Assertions.assertTrue;

import java.io.ByteArrayInputStream;
import java.io.IOException;
import java.nio.file.Files;
import java.nio.file.Path;
import java.util.ArrayList;
import java.util.EnumSet;
import java.util.List;
import java.util.Map;

import javax.tools.ToolProvider;

import org.junit.jupiter.api.Test;

import com.fasterxml.jackson.databind.JsonNode;

/** The jobs of issue "Hashes". */
class FileHasherTest extends ScanTestSupport {
    private static final String CLASS_HASHES = "sha1JA001 sha1JB001 sha1JC001 sha1JD001 sha1KA001 sha1KB001 "
            + "sha1KC001 sha1KD001 sha1LA001 sha1LB001 sha1LC001 sha1LD001";
    /**
     * One field and two methods; with the implicit constructor the class has three methods: <init>
     * first, then f and g.
     */
    private static final String SOURCE = "package p; public class A { int x; "
            + "public int f(int a) { return a + x; } public int g() { return 1; } }";

    /**
     * Compiles into a fresh temp directory with the system javac and asserts exit code 0; the
     * package name is the text between "package " (eight characters) and the first semicolon, so
     * the source must start that way.
     */
    byte[] compile(String source, String... options) throws IOException {
        Path work = Files.createTempDirectory(dir, "javac");
        Path file = Files.writeString(work.resolve("A.java"), source);
        List<String> args = new ArrayList<>(List.of(options));
        args.addAll(List.of("-d", work.toString(), file.toString()));
        assertEquals(0, ToolProvider.getSystemJavaCompiler().run(null, null, null, args.toArray(new String[0])));
        String pkg = source.substring(8, source.indexOf(';'));
        return Files.readAllBytes(work.resolve(pkg + "/A.class"));
    }
    static Map<HashType,HashResult> hash(byte[] bytes) throws IOException {
        // The name ends in .class and every type is requested, so all class kinds are computed.
        return new FileHasher().hash(new ByteArrayInputStream(bytes), "A.class", EnumSet.allOf(HashType.class));
    }
    static String one(Map<HashType,HashResult> hashes, HashType type) {
        // Valid only for single-valued kinds, whose result is a HashValue.
        return ((HashValue)hashes.get(type)).getHash();
    }
    static List<String> each(Map<HashType,HashResult> hashes, HashType type) {
        List<String> list = new ArrayList<>();
        hashes.get(type).getHashes().forEach(value -> list.add(value.getHash()));
        return list;
    }

    @Test
    void classHashesInDirectoriesAndJars() throws IOException {
        byte[] cls = compile(SOURCE);
        write("tree/A.class", cls);
        write("tree/a.jar", zip("p/A.class", cls));
        write("tree/bad.class", "not a class");
        // hashTypes lists every HashType name, comma-separated.
        JsonNode report = scan("--settings", settings("hashTypes=" + String.join(",",
                EnumSet.allOf(HashType.class).stream().map(Enum::name).toList())), path("tree"));
        JsonNode items = report.get("items");
        for( JsonNode item : List.of(item(items, "A.class"), item(item(items, "a.jar").get("items"), "p/A.class")) ) {
            for( String field : CLASS_HASHES.split(" ") ) {
                assertTrue(item.has(field), field);
            }
        }
        // The bytes of bad.class are not a class, so the item is flagged and counted as the only
        // error.
        assertTrue(item(items, "bad.class").get("hasError").asBoolean());
        assertEquals(1, report.get("stats").get("errors").asInt());
    }

    @Test
    void classHashProperties() throws IOException {
        Map<HashType,HashResult> plain = hash(compile(SOURCE, "-g:none"));
        Map<HashType,HashResult> debug = hash(compile(SOURCE, "-g"));
        // -g adds debug attributes, so the content hashes differ while BYTECODE, built with debug
        // data skipped, stays equal.
        assertNotEquals(one(plain, HashType.CONTENT), one(debug, HashType.CONTENT));
        assertEquals(one(plain, HashType.BYTECODE), one(debug, HashType.BYTECODE));

        // Compiled with javac's default debug settings, so it differs from plain in both package
        // and debug data; the NOPKG kinds still match.
        Map<HashType,HashResult> moved = hash(compile(SOURCE.replace("package p;", "package q;")));
        for( HashType type : List.of(HashType.NOPKG_BYTECODE, HashType.NOPKG_SIGNATURE, HashType.NOPKG_TYPE) ) {
            assertEquals(one(plain, type), one(moved, type));
        }
        assertEquals(each(plain, HashType.NOPKG_METHOD), each(moved, HashType.NOPKG_METHOD));
        assertNotEquals(one(plain, HashType.TYPE), one(moved, HashType.TYPE));
        assertNotEquals(one(plain, HashType.BYTECODE), one(moved, HashType.BYTECODE));

        Map<HashType,HashResult> changed = hash(compile(SOURCE.replace("a + x", "a - x"), "-g:none"));
        List<String> methods = each(plain, HashType.METHOD);
        List<String> changedMethods = each(changed, HashType.METHOD);
        assertEquals(3, methods.size());
        // Index 1 is f, whose body changed; index 2 is g, untouched.
        assertNotEquals(methods.get(1), changedMethods.get(1));
        assertEquals(methods.get(2), changedMethods.get(2));
        assertNotEquals(one(plain, HashType.BYTECODE), one(changed, HashType.BYTECODE));
        // The signature kinds leave out code, so a body change does not alter them.
        assertEquals(one(plain, HashType.SIGNATURE), one(changed, HashType.SIGNATURE));
        assertEquals(each(plain, HashType.METHOD_SIGNATURE), each(changed, HashType.METHOD_SIGNATURE));
    }

    @Test
    void hiddenNamesMapBack() throws IOException {
        write("tree/a.jar", zip("META-INF/maven/g/a/pom.properties", "groupId=g\nartifactId=a\nversion=1"));
        Path hashes = dir.resolve("hashes.json");
        JsonNode jar = scan("--settings", settings("hashPaths=true\nhashNames=true\nhashMavenIds=true\n"),
                "--hashes", hashes.toString(), path("tree")).get("items").get(0);
        JsonNode registry = JSON.readTree(hashes.toFile());
        // With hashing on, path, nameSha1 and each id are hashes, and the hashes file maps each
        // back to its clear text.
        assertEquals("a.jar", registry.get(jar.get("path").asText()).get(0).asText());
        assertEquals("a.jar", registry.get(jar.get("nameSha1").asText()).get(0).asText());
        assertEquals("g:a:1", registry.get(jar.get("ids").get(0).asText()).get(0).asText());
    }

    @Test
    void mavenIds() throws IOException {
        write("tree/two.jar", zip("META-INF/maven/g/a/pom.properties", "groupId=g\nartifactId=a\nversion=1",
                "META-INF/maven/g/b/pom.properties", "groupId=g\nartifactId=b\n"));
        JsonNode ids = item(scan(path("tree")).get("items"), "two.jar").get("ids");
        List<String> list = new ArrayList<>();
        ids.forEach(id -> list.add(id.asText()));
        list.sort(null);
        // The ids are sorted first so the test does not depend on their order; the pom without a
        // version yields "g:b:".
        assertEquals(List.of("g:a:1", "g:b:"), list);
    }

    @Test
    void repeatedArchiveIsAReference() throws IOException {
        byte[] jar = zip("x.txt", "x");
        write("one/a.jar", jar);
        write("two/b.jar", jar);
        JsonNode items = scan(path("one"), path("two")).get("items");
        assertTrue(item(items, "a.jar").has("items"));
        JsonNode again = item(items, "b.jar");
        // The same jar bytes under a second root are listed without entries, carrying only the
        // content hash.
        assertFalse(again.has("items"));
        assertEquals(FileHasher.sha1(jar), again.get("sha1").asText());
    }
}
