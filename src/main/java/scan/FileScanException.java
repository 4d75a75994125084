package scan;

/**
 * A file that could not be scanned, named by its path.
 */
public class FileScanException extends RuntimeException {
    public FileScanException(String path, Exception cause) {
        super("Failed to scan " + path + ": " + cause, cause);
    }
}
