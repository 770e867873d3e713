/*
 * Stand-in for the seanlin LunarCalendar library class, written from its caller in this project
 * (quasalor.admedfx.tables.LunarHolidays): a GregorianCalendar that also gives the day of the
 * Chinese lunar month of its current date, handed on to icu4j's ChineseCalendar.
 */
package others.seanlin.lunar;

import com.ibm.icu.util.ChineseCalendar;
import com.ibm.icu.util.TimeZone;
import com.ibm.icu.util.ULocale;
import java.util.GregorianCalendar;

public class LunarCalendar extends GregorianCalendar {

    private static final long serialVersionUID = 1L;

    /** month is 0-based, as in GregorianCalendar: (2019, 2, 21) is 21 March 2019. */
    public LunarCalendar(int year, int month, int day) {
        super(year, month, day);
    }

    /** The day (1-30) of the Chinese lunar month on this calendar's current date. */
    public int getLunarDay() {
        ChineseCalendar chinese = new ChineseCalendar(TimeZone.getTimeZone(getTimeZone().getID()), ULocale.ROOT);
        chinese.setTimeInMillis(getTimeInMillis());
        return chinese.get(ChineseCalendar.DAY_OF_MONTH);
    }
}
