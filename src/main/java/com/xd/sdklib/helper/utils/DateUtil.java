/*
 * Computes a whole-year age from a birth date embedded in an ID string. It returns -1 for empty
 * input, an unsupported length, an unparsable date or a birth date later than now.
 */
package com.xd.sdklib.helper.utils;

import android.text.TextUtils;

import java.text.ParseException;
import java.text.SimpleDateFormat;
import java.util.Calendar;
import java.util.Date;

public class DateUtil {
    /**
     * Subtracts the birth year from the current year, then takes one off if this year's birthday
     * has not arrived yet. For example, birth year 2000 and current year 2024 give 24; if the
     * months match and today's day is 19 against a birth day of 20, the age drops to 23.
     */
    private static int getAgeByDate(Date date) {

        Calendar cal = Calendar.getInstance();

        long timeCurrent = cal.getTimeInMillis();

        if (timeCurrent - date.getTime() < 0) {
            return -1;
        }

        int yearCurrent = cal.get(Calendar.YEAR);
        int monthCurrent = cal.get(Calendar.MONTH);
        int dayCurrent = cal.get(Calendar.DAY_OF_MONTH);


        // The same Calendar is reused, so the current fields must be read before setTime
        // overwrites them.
        cal.setTime(date);
        int yearBirth = cal.get(Calendar.YEAR);
        int monthBirth = cal.get(Calendar.MONTH);
        int dayBirth = cal.get(Calendar.DAY_OF_MONTH);

        int age = yearCurrent - yearBirth;

        if (monthCurrent <= monthBirth) {
            if (monthCurrent == monthBirth) {
                // monthCurrent == monthBirth
                if (dayCurrent < dayBirth) {
                    // dayCurrent < dayBirth
                    age--;
                }
            } else {
                // monthCurrent < monthBirth
                age--;
            }
        }

        return age;
    }

    public static int getAgeByIDNumber(String IDNumber) {
        if (TextUtils.isEmpty(IDNumber)) {
            return -1;
        }
        String dateStr = "";
        // The 15-character form holds a six-digit yyMMdd at offsets 6 to 11, so "19" is prefixed
        // to it. The 18-character form holds yyyyMMdd at offsets 6 to 13.
        if (IDNumber.length() == 15) {
            dateStr = "19" + IDNumber.substring(6, 12);
        } else if (IDNumber.length() == 18) {
            dateStr = IDNumber.substring(6, 14);
        } else {
            return -1;
        }

        //格式化日期
        SimpleDateFormat myFormatter = new SimpleDateFormat("yyyyMMdd");
        Date date;
        try {
            date = myFormatter.parse(dateStr);
            return getAgeByDate(date);
        } catch (ParseException e) {
            return -1;
        }
    }
}
