/*
 * Static helpers for FileVisitor: unmounting TrueZIP archives, reporting scan errors with separate
 * handling for encrypted entries, filling a ScanItem's hash fields from a FileHasher, and
 * computing relative paths.
 */
package scan;

import de.schlichtherle.truezip.file.TFile;
import de.schlichtherle.truezip.file.TVFS;
import de.schlichtherle.truezip.zip.ZipCryptoException;
import de.schlichtherle.truezip.zip.ZipKeyException;

import java.io.File;
import java.io.IOException;
import java.io.InputStream;
import java.util.Collection;
import java.util.Map;
import java.util.Set;

import org.slf4j.Logger;

class ScanHelper {
    
    public static void unmount(TFile file, Logger logger, String display) {
        // Only archives are unmounted, and a failure is logged as a warning rather than thrown, so
        // leaving a directory does not fail because of it.
        if( file.isArchive() ) {
            try {
                TVFS.umount(file);
            } catch (IOException ex) {
                logger.warn("Failed to unmount {}: {}", display,ex.getMessage());
                logger.debug("Errors details",ex);
            }
        }
    }
    
    public static void reportError(ScanStats stats, Exception err, ScanItem item, String display, Logger logger) {
        // Every error is counted. An encryption error anywhere in the cause chain logs only a
        // warning; any other error logs its message and stack trace at error level. A non-null
        // item is flagged as errored.
        stats.errors.incrementAndGet();
        if( isEncrypted(err) ) {
            logger.warn("Skipping encrypted file {}", display);
            logger.debug("Error details:", err);
        } else {
            logger.error( err.getMessage() );
            logger.error("Error details:", err);
        }

        if( item != null ) {
            item.setHasError();
        }
    }
    
    private static boolean isEncrypted(Throwable err) {
        // Checks the exception and then each cause in turn until a match is found or the chain
        // ends.
        do {
            // TrueZIP reports an encrypted entry it has no key for as a ZipKeyException.
            if( err instanceof ZipCryptoException || err instanceof ZipKeyException ) {
                return true;
            }
            err = err.getCause();
        } while( err != null );
        return false;
    }

    public static void computeHashes(ScanItem item, TFile file, FileHasher hasher, 
            Set<HashType> hashTypes)  throws Exception {
        // The stream is closed in finally even if hashing or a setter fails. A hash type missing
        // from the results leaves its field null. Single-value types go through hashValue and
        // multi-value types through hashValues.
        InputStream stream = FileUtil.open(file);
        try {
            Map<HashType,HashResult> results = hasher.hash(stream, file.getName(), hashTypes);
            item.setSha1(hashValue(results.get(HashType.CONTENT)));
            item.setSha1JA001(hashValue(results.get(HashType.BYTECODE)));
            item.setSha1JB001(hashValue(results.get(HashType.SIGNATURE)));
            item.setSha1JC001(hashValue(results.get(HashType.NOPKG_BYTECODE)));
            item.setSha1JD001(hashValue(results.get(HashType.NOPKG_SIGNATURE)));

            item.setSha1KA001(hashValue(results.get(HashType.TYPE)));
            item.setSha1KB001(hashValues(results.get(HashType.FIELD)));
            item.setSha1KC001(hashValues(results.get(HashType.METHOD_SIGNATURE)));
            item.setSha1KD001(hashValues(results.get(HashType.METHOD)));
            
            item.setSha1LA001(hashValue(results.get(HashType.NOPKG_TYPE)));
            item.setSha1LB001(hashValues(results.get(HashType.NOPKG_FIELD)));
            item.setSha1LC001(hashValues(results.get(HashType.NOPKG_METHOD_SIGNATURE)));
            item.setSha1LD001(hashValues(results.get(HashType.NOPKG_METHOD)));
        } finally {
            stream.close();
        }
    }
    private static String hashValue(HashResult result) {
        // Single-value results are cast to HashValue to read their hash string.
        return result != null ? ((HashValue)result).getHash() : null;
    }
    private static String[] hashValues(HashResult results) {
        // Returns null for both a missing result and an empty one, never an empty array; otherwise
        // the hashes are returned in the collection's iteration order.
        String[] list = null;
        if( results != null ) {
            Collection<HashValue> values = results.getHashes();
            if( !values.isEmpty() ) {
                list = new String[values.size()];
                int count = 0;
                for( HashValue v : values ) {
                    list[count++] = v.getHash();
                }
            }
        }
        return list;
    }

    /**
     * Returns the path of the file relative to the base, or null if the base
     * is not one of its parents.  Without a base, or for a relative file, the
     * file's own path is returned.
     */
    public static String relativePath(File file, File base) {
        if( file == null ) {
            return null;
        }
        if( base == null || !file.isAbsolute() ) {
            return file.getPath();
        }
        if( !base.isAbsolute() ) {
            base = base.getAbsoluteFile();
        }
        // Climbs from the file toward the root, prepending each name. For file /a/b/c with base
        // /a, it builds "c" and then "b/c", and stops when dir equals /a. A file equal to its base
        // yields the empty string.
        String relPath = "";
        File dir = file.getAbsoluteFile();
        while( !base.equals(dir) ) {
            String name = dir.getName();
            dir = dir.getParentFile();
            if( dir == null ) {
                // did not encounter base in the parent path, can't return a relative path
                return null;
            }
            if( relPath.isEmpty() ) {
                relPath = name;
            } else {
                relPath = name +'/'+ relPath;
            }
        }
        return relPath;
    }
}
