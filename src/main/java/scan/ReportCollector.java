package scan;

/**
 * Receives the items found at one level: the report's top level or an archive.
 */
public interface ReportCollector {
    void addItem(ScanItem item);
}
