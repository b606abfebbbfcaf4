/* Stand-in for the Kingdee Cosmic platform (kd.bos): deep copies of data rows, optionally without their ids. */
package kd.bos.dataentity.entity;

import kd.bos.dataentity.metadata.IDataEntityProperty;
import kd.bos.entity.property.EntryProp;

public class CloneUtils {

    private final boolean clearPrimaryKeyValue;

    /**
     * Ignores onlyDbProperty, whereas the platform class copies only stored properties when it is
     * true.
     */
    public CloneUtils(boolean onlyDbProperty, boolean clearPrimaryKeyValue) {
        this.clearPrimaryKeyValue = clearPrimaryKeyValue;
    }

    public Object clone(DynamicObject source) {
        DynamicObject copy = source.copy(false);
        if (clearPrimaryKeyValue) {
            clearIds(copy);
        }
        return copy;
    }

    private static void clearIds(DynamicObject row) {
        row.set("id", 0L);
        for (IDataEntityProperty prop : row.getDataEntityType().getProperties()) {
            if (prop instanceof EntryProp) {
                row.getDynamicObjectCollection(prop.getName()).forEach(CloneUtils::clearIds);
            }
        }
    }
}
