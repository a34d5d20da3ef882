/* Stand-in of the host platform, written from this module's calls. */
package kd.bos.dataentity.metadata;

import kd.bos.entity.MainEntityType;

/** An entry: a collection of rows of its item type. */
public interface ICollectionProperty extends IDataEntityProperty {
    MainEntityType getItemType();
}
