package scan;

import java.io.IOException;

/**
 * A file that could not be read, named by its path.
 */
public class FileReadException extends RuntimeException {
    public FileReadException(String path, IOException cause) {
        super("Failed to read " + path + ": " + cause.getMessage(), cause);
    }
}
