/*
 * Holds one hex hash and serves as a single-valued HashResult: getHashes returns a one-element
 * list of this object.
 */
package scan;

import java.util.Collection;
import java.util.List;

/**
 * One hash, lowercase hex.
 */
public class HashValue implements HashResult {
    private final String hash;

    public HashValue(String hash) {
        this.hash = hash;
    }
    public String getHash() {
        return hash;
    }
    @Override
    public Collection<HashValue> getHashes() {
        return List.of(this);
    }
}
