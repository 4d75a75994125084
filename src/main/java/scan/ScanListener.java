package scan;

import java.io.File;
import java.io.IOException;

/**
 * Hears items as they are found, in place of the collectors; an archive's entries come between
 * enterArchive and leaveArchive.
 */
public interface ScanListener {
    void enterArchive(ArchiveItem archive, File file) throws IOException;
    void addItem(ScanItem item) throws IOException;
    void leaveArchive(File file) throws IOException;
}
