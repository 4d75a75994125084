/*
 * Hashes a file's bytes with SHA-1 and, for class files, also builds text forms of the class
 * declaration, fields and methods with ASM and hashes those. hash streams the bytes into one
 * digest; when a .class name comes with any kind beyond CONTENT, it keeps the bytes and runs
 * addClassHashes twice over one ClassReader, once with names as stored and once through the NOPKG
 * remapper. ClassTexts collects the texts in declaration order, each turns a list into one hash
 * per member, and join builds the whole-class texts. Only requested kinds reach the result map.
 */
package scan;

import java.io.IOException;
import java.io.InputStream;
import java.io.PrintWriter;
import java.io.StringWriter;
import java.nio.charset.StandardCharsets;
import java.security.MessageDigest;
import java.security.NoSuchAlgorithmException;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.EnumMap;
import java.util.HashMap;
import java.util.HexFormat;
import java.util.List;
import java.util.Map;
import java.util.Set;

import org.objectweb.asm.ClassReader;
import org.objectweb.asm.ClassVisitor;
import org.objectweb.asm.FieldVisitor;
import org.objectweb.asm.MethodVisitor;
import org.objectweb.asm.Opcodes;
import org.objectweb.asm.commons.ClassRemapper;
import org.objectweb.asm.commons.Remapper;
import org.objectweb.asm.util.Textifier;
import org.objectweb.asm.util.TraceMethodVisitor;

/**
 * Computes the SHA-1 of a file's bytes and, for a class file, the hashes of its parts with debug
 * information left out. The NOPKG_ kinds strip every class name of its package.
 */
class FileHasher {
    /**
     * Drops everything up to the last slash of an internal name, so "java/lang/Object" becomes
     * "Object" and "p/A$B" becomes "A$B"; a name without a slash stays whole because lastIndexOf
     * gives -1 and the substring starts at 0.
     */
    private static final Remapper NOPKG = new Remapper(Opcodes.ASM9) {
        @Override
        public String map(String internalName) {
            return internalName.substring(internalName.lastIndexOf('/') + 1);
        }
    };

    public Map<HashType,HashResult> hash(InputStream stream, String name, Set<HashType> types) throws IOException {
        Map<HashType,HashResult> results = new EnumMap<>(HashType.class);
        MessageDigest content = digest();
        // Set.of(CONTENT).containsAll(types) holds when types is empty or just CONTENT, so a class
        // file is parsed only when some class kind is requested; for any other name classKinds
        // stays false.
        boolean classKinds = name.endsWith(".class") && !Set.of(HashType.CONTENT).containsAll(types);
        byte[] bytes = null;
        if( classKinds ) {
            // ClassReader needs the whole array, so the bytes are kept and also fed to the content
            // digest; other files are streamed in 64 KiB pieces.
            bytes = stream.readAllBytes();
            content.update(bytes);
        } else {
            byte[] buffer = new byte[65536];
            for( int count; (count = stream.read(buffer)) > 0; ) {
                content.update(buffer, 0, count);
            }
        }
        // The content digest is always computed but stored only when CONTENT is requested.
        if( types.contains(HashType.CONTENT) ) {
            results.put(HashType.CONTENT, new HashValue(hex(content.digest())));
        }
        if( classKinds ) {
            ClassReader reader = new ClassReader(bytes);
            addClassHashes(reader, "", types, results);
            // The same reader is visited a second time; the prefix selects both the remapper and
            // the NOPKG_ enum names.
            addClassHashes(reader, "NOPKG_", types, results);
        }
        return results;
    }

    private static void addClassHashes(ClassReader reader, String prefix, Set<HashType> types,
            Map<HashType,HashResult> results) {
        ClassTexts texts = new ClassTexts();
        // SKIP_DEBUG drops line numbers, local variable names and source file attributes, so a
        // class compiled with -g and one compiled with -g:none give the same texts.
        reader.accept(prefix.isEmpty() ? texts : new ClassRemapper(texts, NOPKG), ClassReader.SKIP_DEBUG);
        List<String> methods = new ArrayList<>();
        for( int i = 0; i < texts.signatures.size(); i++ ) {
            StringWriter code = new StringWriter();
            texts.code.get(i).print(new PrintWriter(code));
            // Each method text is its signature line followed by the Textifier listing of its
            // instructions; index i of signatures and code belongs to the same method.
            methods.add(texts.signatures.get(i) + "\n" + code);
        }
        Map<String,HashResult> kinds = new HashMap<>();
        kinds.put("TYPE", new HashValue(sha1(texts.type)));
        kinds.put("FIELD", each(texts.fields));
        kinds.put("METHOD_SIGNATURE", each(texts.signatures));
        kinds.put("METHOD", each(methods));
        // SIGNATURE leaves out instruction listings, so changing a method body alters BYTECODE and
        // METHOD but not SIGNATURE or METHOD_SIGNATURE.
        kinds.put("SIGNATURE", new HashValue(sha1(join(texts.type, texts.fields, texts.signatures))));
        kinds.put("BYTECODE", new HashValue(sha1(join(texts.type, texts.fields, methods))));
        kinds.forEach((kind, result) -> {
            // Every kind name here has a HashType with and without the NOPKG_ prefix; a name
            // lacking one would make valueOf throw IllegalArgumentException.
            HashType type = HashType.valueOf(prefix + kind);
            if( types.contains(type) ) {
                results.put(type, result);
            }
        });
    }
    private static HashResult each(List<String> texts) {
        List<HashValue> values = new ArrayList<>();
        for( String text : texts ) {
            values.add(new HashValue(sha1(text)));
        }
        // The lambda is the HashResult: getHashes returns the per-member hashes in declaration
        // order.
        return () -> values;
    }
    private static String join(String type, List<String> fields, List<String> methods) {
        return type + "\n" + String.join("\n", fields) + "\n" + String.join("\n", methods);
    }

    /** The texts of a class's declaration and members, in the order the class declares them. */
    private static class ClassTexts extends ClassVisitor {
        String type;
        final List<String> fields = new ArrayList<>();
        final List<String> signatures = new ArrayList<>();
        final List<Textifier> code = new ArrayList<>();

        ClassTexts() {
            super(Opcodes.ASM9);
        }
        @Override
        public void visit(int version, int access, String name, String signature, String superName, String[] interfaces) {
            // A public class p.A extending Object gives "33 p/A java/lang/Object []", or "33 A
            // Object []" through the remapper.
            type = access + " " + name + " " + superName + " " + Arrays.toString(interfaces);
        }
        @Override
        public FieldVisitor visitField(int access, String name, String descriptor, String signature, Object value) {
            fields.add(access + " " + name + " " + descriptor);
            // Returning null skips the field's annotations and attributes.
            return null;
        }
        @Override
        public MethodVisitor visitMethod(int access, String name, String descriptor, String signature, String[] exceptions) {
            signatures.add(access + " " + name + " " + descriptor + " " + Arrays.toString(exceptions));
            Textifier printer = new Textifier();
            code.add(printer);
            // The TraceMethodVisitor writes this method's instructions into the printer just
            // added, which keeps code in step with signatures.
            return new TraceMethodVisitor(printer);
        }
    }

    static String sha1(String text) {
        return sha1(text.getBytes(StandardCharsets.UTF_8));
    }
    static String sha1(byte[] bytes) {
        return hex(digest().digest(bytes));
    }
    private static String hex(byte[] digest) {
        return HexFormat.of().formatHex(digest);
    }
    /**
     * A fresh MessageDigest per call, so no digest state is shared between calls; SHA-1 is
     * required of every Java platform, so the exception is not expected.
     */
    private static MessageDigest digest() {
        try {
            return MessageDigest.getInstance("SHA-1");
        } catch( NoSuchAlgorithmException e ) {
            throw new IllegalStateException(e);
        }
    }
}
