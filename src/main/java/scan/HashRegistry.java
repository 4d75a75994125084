package scan;

import java.util.TreeMap;
import java.util.TreeSet;

/**
 * Maps each hash to the clear texts it stands for: full paths for content hashes, and the names,
 * paths and ids that PathHasher hides.
 */
public class HashRegistry extends TreeMap<String,TreeSet<String>> {
    public void addFileHash(String sha1, String path) {
        add(sha1, path);
    }
    public void add(String hash, String clearText) {
        // A content hash is null when CONTENT is not among the hash types.
        if( hash != null ) {
            computeIfAbsent(hash, k -> new TreeSet<>()).add(clearText);
        }
    }
}
