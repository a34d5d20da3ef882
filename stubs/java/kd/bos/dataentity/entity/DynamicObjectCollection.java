/* Stand-in of the host platform, written from this module's calls. */
package kd.bos.dataentity.entity;

import java.util.ArrayList;

import kd.bos.entity.MainEntityType;

/** Rows of an entry (with its row type), or a standalone list of objects. */
public class DynamicObjectCollection extends ArrayList<DynamicObject> {

    private final MainEntityType itemType;

    public DynamicObjectCollection() {
        this(null);
    }

    public DynamicObjectCollection(MainEntityType itemType) {
        this.itemType = itemType;
    }

    /** Adds and returns a new row of the entry's type. */
    public DynamicObject addNew() {
        DynamicObject row = new DynamicObject(itemType);
        add(row);
        return row;
    }
}
