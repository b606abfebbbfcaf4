/* Stand-in for the Kingdee Cosmic platform (kd.bos): the rows of an entry (or of a query result), linked to
 * the row that owns them. */
package kd.bos.dataentity.entity;

import java.util.ArrayList;

import kd.bos.dataentity.metadata.dynamicobject.DynamicObjectType;

public class DynamicObjectCollection extends ArrayList<DynamicObject> {

    private static final long serialVersionUID = 1L;

    private final transient DynamicObjectType itemType;
    private final transient DynamicObject owner;

    public DynamicObjectCollection(DynamicObjectType itemType, DynamicObject owner) {
        this.itemType = itemType;
        this.owner = owner;
    }

    public DynamicObjectType getItemType() {
        return itemType;
    }

    public DynamicObject addNew() {
        DynamicObject row = new DynamicObject(itemType);
        row.setParent(owner);
        row.set("seq", size() + 1);
        add(row);
        return row;
    }
}
