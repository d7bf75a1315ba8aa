package unnamed;

import java.util.Vector;

/**
 * A {@link CatalogEntry} queued for download by {@link GameTuusinUtil}; every entry of the pending
 * lists in SystemData is made as one, so the finders hand it back under this name.
 */
public class PendingLoad extends CatalogEntry {
    public static PendingLoad findByKey(final Vector list, final int key) {
        return (PendingLoad) CatalogEntry.findByKey(list, key);
    }

    public static PendingLoad findByName(final Vector list, final String name) {
        return (PendingLoad) CatalogEntry.findByName(list, name);
    }
}
