package scan;

import de.schlichtherle.truezip.file.TFile;
import de.schlichtherle.truezip.file.TFileInputStream;

import java.io.IOException;
import java.io.InputStream;

/**
 * Size and bytes of a file as stored; for an archive, also one inside another, its raw bytes.
 */
class FileUtil {
    public static long size(TFile file) {
        return file.toNonArchiveFile().length();
    }
    public static InputStream open(TFile file) throws IOException {
        return new TFileInputStream(file.toNonArchiveFile());
    }
}
