package com.velneria.timapi.protocol;

/**
 * Date and time as the protocol carries them. The month is zero-based (0 = January).
 */
public class TimeDate {
	private final int year, month, day, hour, minute, second;

	public TimeDate(int year, int month, int day, int hour, int minute, int second) {
		this.year = year;
		this.month = month;
		this.day = day;
		this.hour = hour;
		this.minute = minute;
		this.second = second;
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
}
