/*
 * Reads the scan options from Properties with defaults: booleans, two depth limits, the set of
 * hash types and five path filters built by Selection.
 */
package scan;

import java.util.EnumSet;
import java.util.Properties;
import java.util.Set;

/**
 * The scan's settings, each read from the property of the same name; see scan.properties.
 */
class ScanSettings {
    final boolean hashContents;
    final boolean recordSizes;
    final boolean collectMavenIds;
    final boolean scanJarContents;
    final boolean hashNames;
    final boolean hashPaths;
    final boolean hashMavenIds;
    final int maxDepth;
    final int maxSymlinkDepth;
    final Set<HashType> hashTypes = EnumSet.noneOf(HashType.class);
    final Selection directoryFilter;
    final Selection fileFilter;
    final Selection pathFilter;
    final Selection publicPathFilter;
    final Selection archivePathFilter;

    ScanSettings(Properties props) {
        // Boolean.parseBoolean treats anything but "true", in any case, as false, so a value like
        // "yes" turns off a setting whose default is true.
        hashContents = Boolean.parseBoolean(get(props, "hashContents", "true"));
        recordSizes = Boolean.parseBoolean(get(props, "recordSizes", "true"));
        collectMavenIds = Boolean.parseBoolean(get(props, "collectMavenIds", "true"));
        scanJarContents = Boolean.parseBoolean(get(props, "scanJarContents", "true"));
        hashNames = Boolean.parseBoolean(get(props, "hashNames", "false"));
        hashPaths = Boolean.parseBoolean(get(props, "hashPaths", "false"));
        hashMavenIds = Boolean.parseBoolean(get(props, "hashMavenIds", "false"));
        // A non-numeric value makes the constructor throw NumberFormatException.
        maxDepth = Integer.parseInt(get(props, "maxDepth", String.valueOf(Integer.MAX_VALUE)));
        maxSymlinkDepth = Integer.parseInt(get(props, "maxSymlinkDepth", "0"));
        // Each comma-separated name is trimmed and looked up with valueOf, so "CONTENT, BYTECODE"
        // gives both kinds, while an unknown or empty name, as in "CONTENT,,BYTECODE", throws
        // IllegalArgumentException.
        for( String type : get(props, "hashTypes", "CONTENT").split(",") ) {
            hashTypes.add(HashType.valueOf(type.trim()));
        }
        directoryFilter = new Selection(props, "directoryFilter");
        fileFilter = new Selection(props, "fileFilter");
        pathFilter = new Selection(props, "pathFilter");
        publicPathFilter = new Selection(props, "publicPathFilter");
        archivePathFilter = new Selection(props, "archivePathFilter");
    }
    /** A missing or blank property gives the default. */
    private static String get(Properties props, String key, String defaultValue) {
        // Trimming first means a value of only spaces counts as missing.
        String value = props.getProperty(key, "").trim();
        return value.isEmpty() ? defaultValue : value;
    }
}
