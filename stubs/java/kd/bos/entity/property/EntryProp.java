/* Stand-in of the host platform, written from this module's calls. */
package kd.bos.entity.property;

import kd.bos.dataentity.metadata.ICollectionProperty;
import kd.bos.entity.MainEntityType;

/** An entry (rows of its item type); also used for attachment fields. */
public class EntryProp extends SchemaProp implements ICollectionProperty {

    private final MainEntityType itemType;

    public EntryProp(String name, MainEntityType itemType) {
        super(name);
        this.itemType = itemType;
    }

    @Override
    public MainEntityType getItemType() {
        return itemType;
    }
}
