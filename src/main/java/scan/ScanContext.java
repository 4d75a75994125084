/*
 * Holds the state shared by one scan: the application, an optional listener that receives
 * submitted items in place of the collector, an optional hash registry, and the SHA-1s of archives
 * already scanned.
 */
package scan;

import java.util.HashSet;
import java.util.Set;

public class ScanContext {
    private ScanApp app;
    private ScanListener listener;
    private HashRegistry hashRegistry;
    /**
     * Starts empty and non-null; setting it to null turns off duplicate-archive skipping in
     * FileVisitor.
     */
    private Set<String> scannedHashes = new HashSet<>();

    public ScanContext(ScanApp app, ScanListener listener) {
        this.app = app;
        this.listener = listener;
    }
    
    public ScanApp getApp() {
        return app;
    }
    public void setApp(ScanApp newApp) {
        app = newApp;
    }
    public ScanListener getListener() {
        return listener;
    }
    public void setListener(ScanListener newListener) {
        this.listener = newListener;
    }

    public HashRegistry getHashRegistry() {
        return hashRegistry;
    }
    public void setHashRegistry(HashRegistry registry) {
        this.hashRegistry = registry;
    }
    public Set<String> getScannedHashes() {
        return this.scannedHashes;
    }
    public void setScannedHashes(Set<String> hashes) {
        this.scannedHashes = hashes;
    }
}
