/*
 * Turns the files and archives reported by DirectoryWalker into ScanItem records and submits them
 * to a listener or a collector. A record can hold paths, name hashes, sizes, timestamps, content
 * hashes and Maven ids. enterDirectory decides whether to descend and returns either this visitor
 * or a new one with updated depth, symlink depth, path prefix, filter state and collector, so the
 * contents of an archive are reported into its ArchiveItem. Counters go to the shared ScanStats.
 * Runtime errors are reported through ScanHelper, and the partly filled item is still submitted.
 * The walker calls leaveDirectory after each enterDirectory on the same instance, which lets
 * archives announced to the listener be closed and unmounted.
 */
package scan;

import de.schlichtherle.truezip.file.TArchiveDetector;
import de.schlichtherle.truezip.file.TFile;
import de.schlichtherle.truezip.file.TFileInputStream;

import java.io.File;
import java.io.IOException;
import java.io.InputStream;
import java.util.HashMap;
import java.util.Map;
import java.util.Properties;
import java.util.Set;

import org.slf4j.Logger;
import org.slf4j.Marker;
import org.slf4j.MarkerFactory;

class FileVisitor {
    private static final Marker pathsMarker = MarkerFactory.getDetachedMarker("PATHS");
    private final Logger logger;
    private final FileHasher hasher;
    private final PathHasher pathHasher;
    private final ScanSettings settings;
    private final ScanStats stats;
    /**
     * Whether the directory filter selected the current directory; when false, every file directly
     * in it is skipped as NOT_INCLUDED.
     */
    private final boolean filterSelected;
    private final ReportCollector collector;
    /**
     * Number of leading characters of relPath that belong to the enclosing archive's own path plus
     * its '/'; it is 0 outside archives.
     */
    private final int prefixLength;
    /**
     * Raised by each directory outside an archive and by each real archive entered, and compared
     * with settings.maxDepth.
     */
    private final int depth;
    /**
     * Number of symlinked non-archive directories on the current path, compared with
     * settings.maxSymlinkDepth.
     */
    private final int symlinkDepth;
    private final String basePath;
    private final String itemId;
    private final boolean absolutePaths;
    /**
     * Archives this instance announced to the listener; enterDirectory and leaveDirectory run on
     * the same instance, so leaveDirectory finds the entry recorded here.
     */
    private final Map<File,Boolean> visitedArchives = new HashMap<>();
    private final ScanContext context;
    
    /**
     * Same as the full public constructor with absolutePaths set to false.
     */
    public FileVisitor(ScanContext context, ReportCollector collector, String basePath, String itemId, 
            ScanStats stats, FileHasher hasher, PathHasher pathHasher, Logger logger) {
        this(context, collector, basePath, itemId, false, stats, hasher, pathHasher, logger);
    }
    /**
     * Builds ScanSettings from the application configuration held by the context.
     */
    public FileVisitor(ScanContext context, ReportCollector collector, String basePath, String itemId, boolean absolutePaths,
            ScanStats stats, FileHasher hasher, PathHasher pathHasher, Logger logger) {
        this(context, collector, new ScanSettings(context.getApp().getConfiguration()), basePath, itemId, absolutePaths, stats,
                hasher, pathHasher, logger);
    }
    private FileVisitor(ScanContext context, ReportCollector collector, ScanSettings settings, String basePath, String itemId, 
            boolean absolutePaths,
            ScanStats stats, FileHasher hasher, PathHasher pathHasher, Logger logger) {
        // Starts at prefix 0, depth 0 and symlink depth 0; filterSelected is true only if the
        // directory filter selects the empty root path.
        this(context, collector, 0, 0, 0, Selection.Match.SELECTED.equals(settings.directoryFilter.match("")), basePath, itemId, absolutePaths, settings, 
                stats, hasher, pathHasher, logger);
    }

    /**
     * Also used by enterDirectory to create child visitors that share the context, settings, stats
     * and hashers.
     */
    private FileVisitor(ScanContext context, ReportCollector collector, int prefixLength, int depth, int symlinkDepth,
            boolean filterSelected, String basePath, String itemId, boolean absolutePaths, 
            ScanSettings settings, ScanStats stats, FileHasher hasher, PathHasher pathHasher, Logger logger) {
        this.context = context;
        this.collector = collector;
        this.prefixLength = prefixLength;
        this.depth = depth;
        this.symlinkDepth = symlinkDepth;
        this.filterSelected = filterSelected;
        this.basePath = basePath;
        this.itemId = itemId;
        this.absolutePaths = absolutePaths;
        this.settings = settings;
        this.stats = stats;
        this.hasher = hasher;
        this.pathHasher = pathHasher;
        this.logger = logger;
    }

    /**
     * Joins with a single '/' and returns the other part unchanged when either part is null or
     * empty, so ("base","a/b") gives "base/a/b" and ("","x") gives "x".
     */
    private String joinPath(String prefix, String suffix) {
        if( prefix == null || prefix.isEmpty() ) {
            return suffix;
        }
        if( suffix == null || suffix.isEmpty() ) {
            return prefix;
        }
        final StringBuilder buff = new StringBuilder();
        buff.append( prefix );
        buff.append( '/' );
        buff.append( suffix );
        return buff.toString();
    }
    private String qualifyPath(String relPath) {
        return joinPath(this.basePath,relPath);
    }
    private String displayPath(File file, String relPath) {
        // In absolutePaths mode, log and error messages show the file's absolute path; otherwise
        // they show relPath prefixed with basePath.
        return this.absolutePaths ? file.getAbsolutePath() : qualifyPath(relPath);
    }
    
    private void handleError(File file, Exception err, ScanItem item, String relPath) {
        ScanHelper.reportError(stats, err, item, displayPath(file,relPath), logger);
    }
    public File[] listFiles(File file) {
        // In absolutePaths mode, TFile directories are listed with the NULL archive detector, so
        // archive files among the children are treated as plain files rather than entered.
        if( this.absolutePaths && file instanceof TFile ) {
            return ((TFile)file).listFiles(TArchiveDetector.NULL);
        } else {
            return file.listFiles();
        }
    }

    public void visitFile(File fileToVisit, int level, String relPath) throws IOException {
        ScanItem item = null;
        try {
            TFile file = (TFile)fileToVisit;
            // For names the archive detector recognises, unless the directory filter excludes the
            // path, opening and closing a stream checks that the archive can be read.
            if( file.getArchiveDetector().getScheme(file.getName()) != null && !Selection.Match.EXCLUDED.equals( settings.directoryFilter.match(relPath) ) ) {
                try {
                    new TFileInputStream(fileToVisit).close();
                } catch( IOException e ) {
                    stats.unreadableArchives.incrementAndGet();
                    // The item is created before the throw so that the finally block still submits
                    // it, with its path only when the archive path filter selects it.
                    item = new ArchiveItem();
                    // the path is only recorded when the archive path is selected
                    if( this.settings.archivePathFilter.match( qualifyPath(relPath) ) == Selection.Match.SELECTED ) {
                        setItemPath( item, relPath );
                    }
                    throw new FileReadException(displayPath(fileToVisit,relPath), e);
                }
            }
            Selection.Match rule;
            // When the enclosing directory was not selected, the file filter is not consulted at
            // all.
            if( this.filterSelected ) {
                rule = this.settings.fileFilter.match(relPath);
            } else {
                rule = Selection.Match.NOT_INCLUDED;
            }
            if( !Selection.Match.SELECTED.equals(rule) ) {
                logger.debug("Not visiting {}, {}", displayPath(fileToVisit,relPath), rule);
                return;
            }
            logger.debug("Visiting {}",displayPath(fileToVisit,relPath));

            // The path is kept only if pathFilter selects the archive-relative path and
            // publicPathFilter selects the base-qualified path. If the path is dropped and
            // contents are not hashed, nothing is worth recording, so the file is skipped before
            // it is counted.
            boolean includePath = this.settings.pathFilter.match(stripBasePath(relPath)) == Selection.Match.SELECTED;
            if( includePath ) {
                includePath = this.settings.publicPathFilter.match(qualifyPath(relPath)) == Selection.Match.SELECTED;
            }
            if( !includePath && !this.settings.hashContents ) {
                return;
            }
            this.stats.files.incrementAndGet();
            if( relPath.endsWith(".class") ) {
                this.stats.classFiles.incrementAndGet();
            }
            item = new ScanItem();
            // Testing hook: the exception is caught below, reported as an error, and the new item
            // is still submitted with its error flag set.
            if( debug ) {
                throw new RuntimeException("InsightFileVisitor.visitFile error on "+relPath);
            }
            // In absolutePaths mode, files at depth 0 are marked as dependencies and carry the
            // upstream item id.
            if( this.absolutePaths && this.depth <= 0 ) {
                item.setDependency(true);
                item.setId(this.itemId);
            }
            if( includePath ) {
                setItemPath(item, relPath);
            } else {
                // An item without a path records the pathFilter's reason instead.
                setItemPathReason(item,this.settings.pathFilter.reason());
            }
            final boolean requiresProtection = (includePath && !this.settings.hashPaths);
            // With hashNames on, the name hash is added unless the path is stored in plain text:
            // hashPaths off with the path included omits it, while hashPaths on always adds it.
            if( this.settings.hashNames && !requiresProtection ) {
                setNameHash(item, file);
            }
            if( this.settings.recordSizes ) {
                setItemSize(item, file);
            }
            item.setLastModified(file.lastModified());
            if( this.settings.hashContents ) {
                addContentHashes(item, file, relPath);
            }
        } catch( RuntimeException err ) {
            // Only runtime exceptions are handled here: they are counted, logged, and mark the
            // item as errored.
            handleError(fileToVisit, err, item, relPath);
        } finally {
            // Runs on every exit, including the early returns where item is still null, which
            // submitItem ignores.
            submitItem(item);
        }
    }

    public FileVisitor enterDirectory(File folderToVisit, int level, String relPath) throws IOException {
        ArchiveItem archive = null;
        try {
            // allowChildren, computed before the root override, becomes the child visitor's
            // filterSelected; dirMatch alone decides whether to enter.
            Selection.Match dirMatch = this.settings.directoryFilter.match( relPath );
            boolean allowChildren = Selection.Match.SELECTED.equals(dirMatch);
            if( relPath.isEmpty() ) {
                // always dive in to the root directory
                dirMatch = Selection.Match.SELECTED;
            }
            // Only EXCLUDED directories are skipped. NOT_INCLUDED ones are still entered so that
            // deeper subdirectories get their own match, but their direct files are skipped.
            if( Selection.Match.EXCLUDED.equals(dirMatch) ) {
                logger.debug("Not entering {}, {}",this.displayPath(folderToVisit,relPath),dirMatch);
                return null;
            }

            TFile folder = (TFile)folderToVisit;
            if( !folder.isArchive() || Selection.Match.SELECTED.equals(dirMatch)) {
                logger.debug("Scanning {}...",this.displayPath(folderToVisit,relPath));
            }

            // The child state starts as a copy of this visitor's state, and the branches below
            // adjust it.
            int folderPrefix = this.prefixLength;
            int folderDepth = this.depth;
            int folderSymDepth = this.symlinkDepth;
            ReportCollector folderCollector = collector;
            // A symlinked plain directory raises the symlink depth; a symlinked archive is only
            // counted.
            if( isSymlink(folder,relPath) ) {
                logger.debug("Detected symlink {}", this.displayPath(folderToVisit,relPath));
                if( !folder.isArchive() ) {
                    folderSymDepth++;
                }
                this.stats.symlinks.incrementAndGet();
            }
            
            // The same path rebuilt with the NULL detector, so isFile() reports whether the entry
            // is actually a regular file and not a directory whose name looks like an archive.
            TFile realFile = new TFile(folder.getParentFile(),folder.getName(),TArchiveDetector.NULL);
            if( folder.isArchive() && realFile.isFile() ) {
                // Each real archive adds one depth level, including archives nested in other
                // archives.
                folderDepth++;
                if( Selection.Match.SELECTED.equals(dirMatch) ) { // always dive into the root archive
                    logger.info(pathsMarker, "Scanning {}...",this.displayPath(folderToVisit,relPath));

                    this.stats.archives.incrementAndGet();
                    archive = new ArchiveItem();
                    // folderDepth is at most 1 only when nothing above was entered. When the scan
                    // root is itself the archive, depth goes from 0 to 1; an archive inside the
                    // root directory reaches 2.
                    if( folderDepth <= 1 ) {
                        archive.setDependency(this.absolutePaths);
                    }
                    if( this.itemId != null && folderDepth <= 1 ) {
                        // only record the upstream item ID for the root and first level archives
                        archive.setId(this.itemId);
                    }

                    final boolean includePath = (this.settings.archivePathFilter.match(qualifyPath(relPath)) == Selection.Match.SELECTED);
                    if( includePath ) {
                        setItemPath(archive,relPath);
                    }
                    final boolean requiresProtection = (includePath && !this.settings.hashPaths);
                    if( this.settings.hashNames && !requiresProtection ) {
                        setNameHash(archive,folder);
                    }
                    // An archive whose qualified path is excluded by publicPathFilter is flagged
                    // proprietary.
                    final boolean proprietary = (this.settings.publicPathFilter.match(qualifyPath(relPath)) == Selection.Match.EXCLUDED);
                    if( proprietary ) {
                        archive.setProprietary(true);
                    }
                    if( this.settings.recordSizes ) {
                        setItemSize(archive,folder);
                    }
                    archive.setLastModified(folder.lastModified());
                    if( this.settings.hashContents ) {
                        addContentHashes(archive,folder,relPath);
                        // The context's set of archive SHA-1s is shared across the scan. A hash
                        // already present submits this archive as a reference item and skips its
                        // contents, without calling enterArchive. A new hash is added, so later
                        // copies are skipped.
                        Set<String> scannedHashes = this.context.getScannedHashes();
                        if( scannedHashes != null ) {
                            if( scannedHashes.contains(archive.getSha1()) ) {
                                logger.debug("Adding reference to file {} with a hash of {} that has already been scanned", 
                                        archive.getPath(), archive.getSha1());
                                submitItem(archive);
                                return null;
                            } else {
                                scannedHashes.add(archive.getSha1());
                            }
                        }
                    }
                    if( this.settings.collectMavenIds ) {
                        addMavenIds(archive,folder);
                    }
                    // With a listener, the archive is announced through enterArchive and
                    // remembered for leaveDirectory; without one, it is submitted to the current
                    // collector at once. Either way, it then becomes the collector for its
                    // contents.
                    recordArchive(archive,folderToVisit);
                    folderPrefix = 0;
                    folderCollector = archive;
                    // For "lib/a.jar" (9 characters) the prefix is 10, so a child
                    // "lib/a.jar/x.class" is stripped to "x.class".
                    if( relPath.length() > 0 ) {
                        folderPrefix = relPath.length() + 1;
                    }
                    // Jar archives are recorded but not entered unless scanJarContents is set.
                    if( relPath.endsWith(".jar") && !this.settings.scanJarContents ) {
                        // skip traversing the jar files
                        return null;
                    }
                }
            } else if( folder.getEnclArchive() == null ) {
                this.stats.directories.incrementAndGet();
                // directories inside an archive don't increase the depth
                folderDepth++;
            }

            // The limits are checked after the archive item is recorded, so an archive beyond
            // maxDepth is still reported, just not entered.
            if( folderDepth > this.settings.maxDepth ) {
                logger.info("Not recursing into {}, maximum scan depth reached",this.displayPath(folderToVisit,relPath));
                return null;
            }
            if( folderSymDepth > this.settings.maxSymlinkDepth ) {
                logger.info("Not recursing into {}, maximum symlink depth reached",this.displayPath(folderToVisit,relPath));
                return null;
            }

            //only create a new context if traversing deeper or changing collectors
            if( folderCollector != this.collector 
                    || folderDepth != this.depth 
                    || folderSymDepth != this.symlinkDepth 
                    || allowChildren != this.filterSelected ) {
                // A directory inside an archive that keeps the same depth, collector and filter
                // result reuses this visitor and its prefixLength.
                return new FileVisitor(this.context, folderCollector, folderPrefix, folderDepth, folderSymDepth,
                        allowChildren, this.basePath, this.itemId, this.absolutePaths, this.settings, 
                        this.stats, this.hasher, this.pathHasher, logger);
            } else if( debug ) {
                throw new RuntimeException("InsightFileVisitor.enterDirectory error on "+relPath);
            } else {
                return this;
            }
        } catch( RuntimeException err ) {
            // After an error, this visitor is returned so the directory's contents are still
            // walked.
            handleError(folderToVisit, err, archive, relPath);
            return this;
        }
    }

    public void leaveDirectory(File folderToVisit, int level, String relPath) throws IOException {
        // Closes the listener's archive scope first, then unmounts the TrueZIP file system once
        // its contents have been visited.
        unmountArchive(folderToVisit);

        TFile folder = (TFile)folderToVisit;
        ScanHelper.unmount(folder, logger, displayPath(folderToVisit,relPath));
    }
    
    private boolean isSymlink(TFile file, String relPath) {
        // Entries inside archives never count as symlinks. Otherwise the parent is canonicalised
        // and the name reattached, so only the last component can differ. For example, /data/link
        // pointing to /data/real canonicalises to a different path and counts as a link.
        if( file.getEnclArchive() != null ) {
            return false;
        }
        try {
            File cursor = file.getAbsoluteFile().getParentFile();
            // A file with no parent, such as a filesystem root, is compared as it is.
            if( cursor == null ) {
                cursor = file;
            } else {
                cursor = new File(cursor.getCanonicalFile(),file.getName());
            }
            return !cursor.getCanonicalFile().equals(cursor.getAbsoluteFile());
        } catch( IOException ex ) {
            logger.warn("Failed to test {} for symlink: {}",
                    displayPath(file,relPath),ex.getMessage());
            logger.debug("Error details", ex);
            // An I/O failure is logged and treated as not a link.
            return false;
        }
    }
    
    private void addMavenIds(ScanItem item, TFile file) {
        // Reads each META-INF/maven/<group>/<artifact>/pom.properties inside the archive and adds
        // one MavenId per file, using empty strings for missing keys. A file that fails to read is
        // logged and skipped without stopping the rest.
        File mavenDir = new TFile(file,"META-INF/maven");
        File[] groups = mavenDir.listFiles();
        if( groups == null ) {
            return;
        }
        for( File group : groups ) {
            File[] artifacts = group.listFiles();
            if( artifacts == null ) {
                continue;
            }
            for( File artifact : artifacts ) {
                TFile pom = new TFile(artifact,"pom.properties");
                if( pom.isFile() ) {
                    try {
                        InputStream fs = new TFileInputStream(pom);
                        try {
                            Properties props = new Properties();
                            props.load(fs);
                            MavenId mid = MavenId.maven(props.getProperty("groupId", ""), 
                                    props.getProperty("artifactId", ""), 
                                    props.getProperty("version",""));
                            // With hashMavenIds set, the id is replaced by its hash from the path
                            // hasher and the context's registry.
                            if( this.settings.hashMavenIds ) {
                                mid.setId(this.pathHasher.hashId(
                                        mid.getId(),this.context.getHashRegistry()));
                            }
                            item.addId(mid);
                        } finally {
                            fs.close();
                        }
                    } catch( IOException e ) {
                        logger.warn("Failed to read {}: {}", pom, e.getMessage());
                        logger.debug("Error details", e);
                    }
                }
            }
        }
    }
    private void setItemPath(ScanItem item, String relPath) {
        // The stored path is relative to the enclosing archive and is hashed when hashPaths is
        // set.
        String path = stripBasePath(relPath);
        if( this.settings.hashPaths ) {
            path = this.pathHasher.hashPath(path,this.context.getHashRegistry());
        }
        item.setPath(path);
    }
    private String stripBasePath(String relPath) {
        String path;
        // An empty relPath (the scan root) maps to basePath; otherwise the archive prefix is cut
        // off.
        if( relPath.length() <= 0 ) {
            path = this.basePath;
        } else {
            path = relPath.substring(this.prefixLength);
        }
        return path;
    }
    private void setItemPathReason(ScanItem item, String reason) {
        item.setNoPathReason(reason);
    }
    private void setItemSize(ScanItem item, TFile file) {
        item.setSize(FileUtil.size(file));
    }
    private void setNameHash(ScanItem item, TFile folder) {
        item.setNameSha1(this.pathHasher.hashName(
            folder.getName(),this.context.getHashRegistry()));
    }
    private void addContentHashes(ScanItem item, TFile folder, String relPath) {
        // Any failure, checked or unchecked, is rethrown as a FileScanException, so visitFile and
        // enterDirectory handle it as a runtime error.
        try {
            ScanHelper.computeHashes(item, folder, this.hasher, this.settings.hashTypes);
            // When a hash registry is present, the content SHA-1 is registered against the
            // base-qualified path.
            if( this.context.getHashRegistry() != null ) {
                this.context.getHashRegistry().addFileHash(item.getSha1(),qualifyPath(relPath));
            }
        } catch (Exception ex) {
            throw new FileScanException(displayPath(folder,relPath), ex);
        }
    }
    
    private void recordArchive(ArchiveItem item, File file) throws IOException {
        if( this.context.getListener() != null ) {
            this.visitedArchives.put(file, true);
            this.context.getListener().enterArchive(item, file);
        } else {
            submitItem(item);
        }
    }
    private void unmountArchive(File file) throws IOException {
        // Only archives this instance announced get leaveArchive; every other directory passes
        // through untouched.
        if( this.context.getListener() != null && this.visitedArchives.containsKey(file)) {
            this.context.getListener().leaveArchive(file);
            this.visitedArchives.remove(file);
        }
    }
    /**
     * Submit the item.  Access to the listener, if configured, and collector instances must be mutually exclusive.
     */
    private void submitItem(ScanItem item) throws IOException {
        if( item == null ) {
            return;
        }
        
        if( this.context.getListener() != null ) {
            this.context.getListener().addItem(item);
        } else {
            // The lock is the collector object itself, so any other code adding to the same
            // collector has to lock on it too.
            synchronized(this.collector) {
                this.collector.addItem(item);
            }
        }
    }

    //debug and testing settings
    private static boolean debug = false;
    /**
     * Static, so it affects every visitor. When true, visitFile throws for each selected file, and
     * enterDirectory throws whenever it would return itself.
     */
    public static void setDebug(boolean newDebug) {
        debug = newDebug;
    }
}
