/*
 * Converts a Gregorian date to lunar month, day and leap flag once, in the constructor, using
 * android.icu ChineseCalendar, then formats them from the fixed tables. getTermString2 separately
 * checks whether the date falls on one of the two solar terms of its Gregorian month.
 */
package cn.bridera.album.util;

import android.content.Context;
import android.icu.util.ChineseCalendar;

import java.util.Calendar;
import java.util.Date;
import java.util.TimeZone;

/**
 * 农历日期和节气
 */
public class LunarUtils {

	private static final String[] MONTHS = { "正", "二", "三", "四", "五", "六", "七", "八", "九", "十", "冬", "腊" };
	/**
	 * The tens prefix is chosen by lunarDay / 10.
	 */
	private static final String[] TENS = { "初", "十", "廿", "三" };
	/**
	 * The units are chosen by lunarDay % 10; index 0 holds "十" for days ending in zero.
	 */
	private static final String[] DIGITS = { "十", "一", "二", "三", "四", "五", "六", "七", "八", "九" };
	private static final String[] TERMS = { "小寒", "大寒", "立春", "雨水", "惊蛰", "春分", "清明", "谷雨", "立夏", "小满", "芒种", "夏至",
			"小暑", "大暑", "立秋", "处暑", "白露", "秋分", "寒露", "霜降", "立冬", "小雪", "大雪", "冬至" };
	// 各节气距小寒的分钟数
	private static final int[] TERM_MINUTES = { 0, 21208, 42467, 63836, 85337, 107014, 128867, 150921, 173149, 195551,
			218072, 240693, 263343, 285989, 308563, 331033, 353350, 375494, 397447, 419210, 440795, 462224, 483532, 504758 };

	/**
	 * Kept to read the Gregorian year, month and day for the term lookup.
	 */
	private final Calendar solar = Calendar.getInstance();
	private final int lunarMonth;
	private final int lunarDay;
	private final boolean leap;

	public LunarUtils(Date date, Context context) {
		solar.setTime(date);
		ChineseCalendar lunar = new ChineseCalendar(date);
		// ICU months are 0-based, so +1 gives 1 to 12, and getLunarMonthString subtracts 1 again
		// to index MONTHS.
		lunarMonth = lunar.get(ChineseCalendar.MONTH) + 1;
		lunarDay = lunar.get(ChineseCalendar.DAY_OF_MONTH);
		// A value of 1 marks a leap month, which adds the "闰" prefix.
		leap = lunar.get(ChineseCalendar.IS_LEAP_MONTH) == 1;
	}

	public int getLunarMonth() {
		return lunarMonth;
	}

	public int getLunarDay() {
		return lunarDay;
	}

	public String getLunarMonthString() {
		return (leap ? "闰" : "") + MONTHS[lunarMonth - 1];
	}

	public String getSLunarDayString() {
		// Days 10 and 20 are spelled out because the table formula would give "十十" and "廿十".
		if (lunarDay == 10) return "初十";
		if (lunarDay == 20) return "二十";
		if (lunarDay == 30) return "三十";
		// Example: day 23 gives TENS[2] "廿" + DIGITS[3] "三" = "廿三"; day 5 gives "初五".
		return TENS[lunarDay / 10] + DIGITS[lunarDay % 10];
	}

	/**
	 * 当天是节气时返回节气名，否则返回空串
	 */
	public String getTermString2() {
		int year = solar.get(Calendar.YEAR);
		int month = solar.get(Calendar.MONTH);
		// Each Gregorian month is checked against two terms: month 0 (January) tries TERMS[0] and
		// TERMS[1], and month 11 tries TERMS[22] and TERMS[23].
		for (int n = month * 2; n <= month * 2 + 1; n++) {
			Calendar term = Calendar.getInstance(TimeZone.getTimeZone("UTC"));
			// The term's instant is a per-year base plus its minute offset from TERM_MINUTES,
			// computed in UTC.
			term.setTimeInMillis((long) (31556925974.7 * (year - 1900)) + TERM_MINUTES[n] * 60000L - 2208549300000L);
			// Only the day of month is compared; solar uses the default time zone while term uses
			// UTC.
			if (term.get(Calendar.DAY_OF_MONTH) == solar.get(Calendar.DAY_OF_MONTH)) {
				return TERMS[n];
			}
		}
		return "";
	}
}
