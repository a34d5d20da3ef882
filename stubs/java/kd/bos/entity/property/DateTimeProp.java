/* Stand-in of the host platform, written from this module's calls. */
package kd.bos.entity.property;

import java.text.ParseException;
import java.text.SimpleDateFormat;
import java.util.Date;

/** A date or date-time field; Strings are read as yyyy-MM-dd or yyyy-MM-dd HH:mm:ss. */
public class DateTimeProp extends SchemaProp {

    public DateTimeProp(String name) {
        super(name);
    }

    @Override
    public Object convert(Object value) {
        if (value instanceof Number) {
            return new Date(((Number) value).longValue());
        }
        if (!(value instanceof String)) {
            return value;
        }
        String s = ((String) value).trim();
        try {
            return s.isEmpty() ? null : new SimpleDateFormat(s.length() <= 10 ? "yyyy-MM-dd" : "yyyy-MM-dd HH:mm:ss").parse(s);
        } catch (ParseException e) {
            throw new IllegalArgumentException(e);
        }
    }
}
