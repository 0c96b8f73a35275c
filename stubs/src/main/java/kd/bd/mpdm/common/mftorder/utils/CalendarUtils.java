// Stands in for the base library's CalendarUtils: work days read from the org's production calendar (mpdm_calendar).
package kd.bd.mpdm.common.mftorder.utils;

import java.text.SimpleDateFormat;
import java.util.Comparator;
import java.util.Date;
import java.util.List;
import java.util.Map;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.servicehelper.BusinessDataServiceHelper;
import kd.bos.servicehelper.basedata.BaseDataServiceHelper;

public class CalendarUtils {

    /**
     * The first work day (datetype "1") on or after the date's day; null where the org has no
     * calendar or its calendar holds no row for that day. Kept in {@code cache} by org and day.
     */
    public static Date getRecentleWorkDateNew(DynamicObject org, Date date, Map<String, Date> cache) {
        String day = day(date);
        String key = org.getPkValue() + "_" + day;
        if (cache.containsKey(key)) {
            return cache.get(key);
        }
        Date workDate = null;
        for (DynamicObject calendar : BusinessDataServiceHelper.load("mpdm_calendar", "entryentity",
                BaseDataServiceHelper.getBaseDataFilter("mpdm_calendar", (Long) org.getPkValue()).toArray())) {
            List<DynamicObject> days = calendar.getDynamicObjectCollection("entryentity");
            if (days.stream().anyMatch(row -> day.equals(day(row.getDate("workdate"))))) {
                workDate = days.stream()
                        .filter(row -> "1".equals(row.getString("datetype"))
                                && day(row.getDate("workdate")).compareTo(day) >= 0)
                        .map(row -> row.getDate("workdate")).min(Comparator.naturalOrder()).orElse(null);
            }
        }
        cache.put(key, workDate);
        return workDate;
    }

    public static boolean compateDateAccurateDay(Date date, Date other) {
        return day(date).equals(day(other));
    }

    private static String day(Date date) {
        return new SimpleDateFormat("yyyyMMdd").format(date);
    }
}
