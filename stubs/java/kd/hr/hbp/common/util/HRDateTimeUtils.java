/* Stand-in of the host platform, written from this module's calls. */
package kd.hr.hbp.common.util;

import java.text.ParseException;
import java.text.SimpleDateFormat;
import java.time.ZoneId;
import java.util.Date;

public class HRDateTimeUtils {
    private static final String[] PATTERNS = {"yyyy-MM-dd HH:mm:ss", "yyyy-MM-dd", "yyyy/MM/dd HH:mm:ss", "yyyy/MM/dd"};

    /** 2999-12-31. */
    public static Date getSysMaxDate() {
        return Date.from(java.time.LocalDate.of(2999, 12, 31).atStartOfDay(ZoneId.systemDefault()).toInstant());
    }

    /** Whether the day of {@code a} is before the day of {@code b} (false when either is null). */
    public static boolean dayBefore(Date a, Date b) {
        return a != null && b != null && day(a).isBefore(day(b));
    }

    public static Date parseDate(String s, String pattern) throws ParseException {
        SimpleDateFormat format = new SimpleDateFormat(pattern);
        format.setLenient(false);
        return format.parse(s);
    }

    /** A date in one of the forms yyyy-MM-dd[ HH:mm:ss] or yyyy/MM/dd[ HH:mm:ss]. */
    public static Date parseDate(String s) throws ParseException {
        for (String pattern : PATTERNS) {
            try {
                return parseDate(s, pattern);
            } catch (ParseException e) {
                // next form
            }
        }
        throw new ParseException("Unparseable date: " + s, 0);
    }

    private static java.time.LocalDate day(Date d) {
        return d.toInstant().atZone(ZoneId.systemDefault()).toLocalDate();
    }
}
