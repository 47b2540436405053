/*
 * Holds a local date and time as six int fields fixed at construction. They come from the clock,
 * from explicit values, or from a TimSavedState. createSavedState and the TimSavedState
 * constructor form a pair and must use the same six keys. format rebuilds a Calendar from the
 * fields on every call and hands its Date to SimpleDateFormat; toString goes the same way with a
 * fixed pattern.
 */
package com.velneria.timapi;

import com.velneria.timapi.internal.TimSavedState;

import java.text.SimpleDateFormat;
import java.util.Calendar;

/**
 * Local date and time. The month is zero-based (0 is January), as in {@link Calendar}.
 */
public class TimeDate {

	private final int year;
	private final int month;
	private final int day;
	private final int hour;
	private final int minute;
	private final int second;

	/** The current local date and time. */
	public TimeDate() {
		// One Calendar snapshot keeps all six fields from the same instant. Separate clock reads
		// could straddle a change of minute or day.
		Calendar now = Calendar.getInstance();
		this.year = now.get(Calendar.YEAR);
		this.month = now.get(Calendar.MONTH);
		this.day = now.get(Calendar.DAY_OF_MONTH);
		this.hour = now.get(Calendar.HOUR_OF_DAY);
		this.minute = now.get(Calendar.MINUTE);
		this.second = now.get(Calendar.SECOND);
	}

	/**
	 * Values are stored without range checks. format uses a lenient Calendar, so month 12 would
	 * print as January of the next year.
	 */
	public TimeDate(int year, int month, int day, int hour, int minute, int second) {
		this.year = year;
		this.month = month;
		this.day = day;
		this.hour = hour;
		this.minute = minute;
		this.second = second;
	}

	/** Restores what createSavedState wrote. */
	public TimeDate(TimSavedState savedState) {
		// The keys must match those written in createSavedState.
		this(savedState.getInteger("year", 0), savedState.getInteger("month", 0), savedState.getInteger("day", 0),
				savedState.getInteger("hour", 0), savedState.getInteger("minute", 0), savedState.getInteger("second", 0));
	}

	public TimSavedState createSavedState(String name) {
		TimSavedState savedState = new TimSavedState(name);
		savedState.addInteger("year", year);
		savedState.addInteger("month", month);
		savedState.addInteger("day", day);
		savedState.addInteger("hour", hour);
		savedState.addInteger("minute", minute);
		savedState.addInteger("second", second);
		return savedState;
	}

	public int getYear() {
		return year;
	}

	public int getMonth() {
		return month;
	}

	public int getDay() {
		return day;
	}

	public int getHour() {
		return hour;
	}

	public int getMinute() {
		return minute;
	}

	public int getSecond() {
		return second;
	}

	/**
	 * Formats with a {@link SimpleDateFormat} pattern, e.g. "yyyyMMdd" gives "20240131" for
	 * 31 January 2024.
	 */
	public String format(String pattern) {
		Calendar calendar = Calendar.getInstance();
		// clear() drops the milliseconds and the other fields set by getInstance, so equal
		// TimeDates always format alike.
		calendar.clear();
		calendar.set(year, month, day, hour, minute, second);
		// A new SimpleDateFormat is made on each call. It uses the default locale and time zone,
		// the same as the Calendar, so no shift is applied.
		return new SimpleDateFormat(pattern).format(calendar.getTime());
	}

	@Override
	public String toString() {
		// For example, 2024, 0, 31, 9, 5, 7 gives "2024-01-31 09:05:07".
		return format("yyyy-MM-dd HH:mm:ss");
	}
}
