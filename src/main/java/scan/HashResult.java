package scan;

import java.util.Collection;

/**
 * The hashes of one kind: one for single-valued kinds, one per member for the others.
 */
public interface HashResult {
    Collection<HashValue> getHashes();
}
