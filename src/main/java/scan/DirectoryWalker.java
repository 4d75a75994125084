/*
 * Walks a file tree depth-first and hands each directory and file to a FileVisitor. For each
 * directory, the visitor decides which visitor handles the children, or returns null so they are
 * skipped. Directories are entered, listed through the visitor, recursed into, and then left in a
 * finally block; plain files are only visited. Relative paths are joined with '/' and start from
 * the empty string at the root.
 */
package scan;

import java.io.File;
import java.io.IOException;
import java.util.ArrayList;
import java.util.Collections;
import java.util.List;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

class DirectoryWalker {
    private Logger logger = LoggerFactory.getLogger(DirectoryWalker.class);
    /**
     * Set after the first self-reference warning, so that warning is logged at most once per
     * walker instance.
     */
    private boolean selfRefWarned = false;
    
    /**
     * Does nothing for a null visitor or for a root that does not exist; otherwise the root is
     * walked at level 0 with an empty relative path.
     */
    public void scanTree(File root, FileVisitor visitor) throws IOException {
        if( visitor == null ) {
            return;
        }
        if( root.exists() ) {
            walk(root,visitor,0,"");
        }
    }
    
    private void walk(File file, FileVisitor visitor, int level, String relPath) throws IOException {
        if( file.isDirectory() ) {
            // A null child visitor skips the directory's contents, but leaveDirectory still runs
            // because of the finally block.
            FileVisitor childVisitor = visitor.enterDirectory(file,level,relPath);
            try {
                if( childVisitor != null ) {
                    List<File> files = listEntries(childVisitor, file);
                    if( !files.isEmpty() ) {
                        int childLevel = level + 1;
                        // Children of the root get bare names, so "lib" is followed by
                        // "lib/a.jar".
                        String childPrefix = relPath.length() > 0 ? relPath + '/' : "";
                        for( File child : files ) {
                            walk(child, childVisitor, childLevel, childPrefix+child.getName());
                        }
                    }
                }
            } finally {
                visitor.leaveDirectory(file,level,relPath);
            }
        } else {
            visitor.visitFile(file,level,relPath);
        }
    }
    private List<File> listEntries(FileVisitor visitor, File file) {
        File[] list = visitor.listFiles(file);
        if( list == null || list.length <= 0 ) {
            return Collections.emptyList();
        }
        List<File> files = new ArrayList<>();
        for( File entry : list ) {
            // An entry whose absolute path equals the directory's own is dropped, which stops the
            // recursion from revisiting the same directory.
            if( !entry.getAbsolutePath().equals(file.getAbsolutePath()) ) {
                files.add(entry);
            } else if( !this.selfRefWarned ) {
                logger.warn("Located self-reference while scanning {}.  "
                        + "Typically caused by archives containing folders named C: or similar, "
                        + "some paths may be ignored.", entry.getAbsolutePath());
                this.selfRefWarned = true;
            }
        }
        return files;
    }
}
