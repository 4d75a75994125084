package scan;

import java.util.ArrayList;
import java.util.List;

/**
 * A .zip or .jar; it collects its entries unless a listener receives them.
 */
public class ArchiveItem extends ScanItem implements ReportCollector {
    private boolean proprietary;
    private List<ScanItem> items;

    public void setProprietary(boolean proprietary) {
        this.proprietary = proprietary;
    }
    @Override
    public void addItem(ScanItem item) {
        if( items == null ) {
            items = new ArrayList<>();
        }
        items.add(item);
    }
}
