/*
 * Parses the command line, then walks each given path with a FileVisitor through a
 * DirectoryWalker, all visitors sharing one ScanContext, one collector list and one ScanStats.
 * Without --stream the collected items and the stats are printed at the end as one pretty JSON
 * object; with --stream a listener prints lines as items are found, and only the stats line is
 * written after the walk. With --hashes a HashRegistry is placed in the context and written to the
 * given file once all paths are done.
 */
package scan;

import de.schlichtherle.truezip.file.TFile;

import java.io.File;
import java.io.IOException;
import java.io.PrintStream;
import java.io.Reader;
import java.nio.file.Files;
import java.nio.file.Paths;
import java.util.ArrayList;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.Properties;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

import com.fasterxml.jackson.annotation.JsonAutoDetect;
import com.fasterxml.jackson.annotation.PropertyAccessor;
import com.fasterxml.jackson.databind.ObjectMapper;

/**
 * The start: scans each PATH and prints the report as JSON on standard output. Logs go to
 * standard error.
 */
public class ScanApp {
    private static final String USAGE = "usage: java -jar scan.jar [--settings FILE] [--hashes FILE] "
            + "[--absolute] [--id ITEM] [--stream] PATH...";
    private final Properties configuration = new Properties();
    /**
     * Field visibility ANY lets Jackson write private fields, such as those of ScanItem that have
     * no getter.
     */
    private final ObjectMapper mapper = new ObjectMapper()
            .setVisibility(PropertyAccessor.FIELD, JsonAutoDetect.Visibility.ANY);

    public static void main(String[] args) throws IOException {
        System.exit(new ScanApp().run(args, System.out));
    }

    /** The settings read from --settings FILE; empty without it, so every default applies. */
    public Properties getConfiguration() {
        return configuration;
    }

    int run(String[] args, PrintStream out) throws IOException {
        String hashesFile = null;
        String itemId = null;
        boolean absolutePaths = false;
        boolean stream = false;
        List<String> paths = new ArrayList<>();
        for( int i = 0; i < args.length; i++ ) {
            String arg = args[i];
            // An option that takes a value but comes last falls through to usage.
            boolean hasValue = i + 1 < args.length;
            // Paths and options may be mixed in any order.
            if( !arg.startsWith("--") ) {
                paths.add(arg);
            } else if( arg.equals("--absolute") ) {
                absolutePaths = true;
            } else if( arg.equals("--stream") ) {
                stream = true;
            } else if( hasValue && arg.equals("--settings") ) {
                // Settings load at once into configuration; a second --settings adds to the keys
                // of the first and overwrites any it repeats.
                try( Reader reader = Files.newBufferedReader(Paths.get(args[++i])) ) {
                    configuration.load(reader);
                }
            } else if( hasValue && arg.equals("--hashes") ) {
                hashesFile = args[++i];
            } else if( hasValue && arg.equals("--id") ) {
                itemId = args[++i];
            } else {
                // An unknown option stops before any scan and gives exit code 2.
                return usage();
            }
        }
        if( paths.isEmpty() ) {
            return usage();
        }

        Logger logger = LoggerFactory.getLogger(FileVisitor.class);
        List<ScanItem> items = new ArrayList<>();
        ReportCollector collector = items::add;
        ScanStats stats = new ScanStats();
        ScanContext context = new ScanContext(this, stream ? streamTo(out) : null);
        if( hashesFile != null ) {
            context.setHashRegistry(new HashRegistry());
        }
        FileHasher hasher = new FileHasher();
        PathHasher pathHasher = new PathHasher();
        File workDir = new File("").getAbsoluteFile();
        for( String path : paths ) {
            TFile root = new TFile(path).getNormalizedAbsoluteFile();
            String basePath = ScanHelper.relativePath(root, workDir);
            // When relativePath gives null, the path is reported as typed.
            if( basePath == null ) {
                basePath = path;
            }
            FileVisitor visitor = new FileVisitor(context, collector, basePath, itemId, absolutePaths,
                    stats, hasher, pathHasher, logger);
            new DirectoryWalker().scanTree(root, visitor);
        }

        // In stream mode the items were printed as they came, so only the stats follow.
        if( stream ) {
            line(out, "stats", stats);
        } else {
            // LinkedHashMap keeps items ahead of stats in the output.
            Map<String,Object> report = new LinkedHashMap<>();
            report.put("items", items);
            report.put("stats", stats);
            out.println(mapper.writerWithDefaultPrettyPrinter().writeValueAsString(report));
        }
        if( hashesFile != null ) {
            // The registry is a TreeMap of TreeSets, so the file lists hashes and their clear
            // texts in sorted order.
            mapper.writerWithDefaultPrettyPrinter().writeValue(new File(hashesFile), context.getHashRegistry());
        }
        out.flush();
        return 0;
    }

    private static int usage() {
        System.err.println(USAGE);
        // Prints only to standard error, so standard output stays empty.
        return 2;
    }

    /**
     * Writes each item as one line of JSON when it is found: {"item":...}; an archive's entries
     * stand between its line {"archive":...} and the line {"end":"archive"}.
     */
    private ScanListener streamTo(PrintStream out) {
        return new ScanListener() {
            @Override
            public void enterArchive(ArchiveItem archive, File file) throws IOException {
                line(out, "archive", archive);
            }
            @Override
            public void addItem(ScanItem item) throws IOException {
                line(out, "item", item);
            }
            @Override
            public void leaveArchive(File file) throws IOException {
                line(out, "end", "archive");
            }
        };
    }
    private void line(PrintStream out, String key, Object value) throws IOException {
        // No pretty printer here, so each object is exactly one line.
        out.println(mapper.writeValueAsString(Map.of(key, value)));
    }
}
