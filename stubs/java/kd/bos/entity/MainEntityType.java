/* Stand-in of the host platform, written from this module's calls. */
package kd.bos.entity;

import kd.bos.dataentity.metadata.clr.DataEntityPropertyCollection;
import kd.bos.entity.property.LongProp;

/** An entity (or an entry's row type) read from the schema; a new one has only the implicit id. */
public class MainEntityType {

    private final String name;
    private final DataEntityPropertyCollection properties = new DataEntityPropertyCollection();
    String displayName;
    String table;

    public MainEntityType(String name) {
        this.name = name;
        this.displayName = name;
        this.table = "t_" + name;
        properties.add(new LongProp("id"));
    }

    public String getName() {
        return name;
    }

    public LocaleText getDisplayName() {
        return new LocaleText(displayName);
    }

    public DataEntityPropertyCollection getProperties() {
        return properties;
    }

    /** The application prefix of the entity number. */
    public String getDBRouteKey() {
        return name.contains("_") ? name.substring(0, name.indexOf('_')) : name;
    }

    public static final class LocaleText {
        private final String value;

        LocaleText(String value) {
            this.value = value;
        }

        public String getLocaleValue() {
            return value;
        }
    }
}
