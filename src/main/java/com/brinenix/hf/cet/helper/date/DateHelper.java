package com.brinenix.hf.cet.helper.date;

import java.text.ParseException;
import java.text.SimpleDateFormat;
import java.util.Calendar;
import java.util.Locale;

/**
 * Calendar helpers for the date pickers.
 */
public class DateHelper {

    /**
     * Parses date with pattern; text that does not match gives today.
     */
    public static Calendar dateToCal(String date, String pattern) {
        Calendar calendar = Calendar.getInstance();
        try {
            // A null date or pattern lands in the catch too and gives now. Text after a matching
            // prefix is ignored by parse.
            calendar.setTime(new SimpleDateFormat(pattern, Locale.getDefault()).parse(date));
        } catch (ParseException | NullPointerException e) {
            e.printStackTrace();
        }
        return calendar;
    }

    /**
     * @return now
     */
    public static Calendar getDateCal() {
        return Calendar.getInstance();
    }
}
