package com.velneria.timapi;

import java.io.PrintWriter;
import java.io.StringWriter;
import java.text.SimpleDateFormat;
import java.util.Date;
import java.util.logging.Formatter;
import java.util.logging.LogRecord;

/**
 * Formats each log record as one line: time, level, logger name and message, e.g.
 * "2024-01-31 09:30:15.123 INFO com.velneria.timapi: connected". A thrown exception's stack trace
 * follows on its own lines.
 */
public class SimpleLineLogFormatter extends Formatter {

	public SimpleLineLogFormatter() {
	}

	@Override
	public String format(LogRecord record) {
		StringBuilder sb = new StringBuilder();
		sb.append(new SimpleDateFormat("yyyy-MM-dd HH:mm:ss.SSS").format(new Date(record.getMillis())));
		sb.append(' ').append(record.getLevel().getName());
		sb.append(' ').append(record.getLoggerName());
		sb.append(": ").append(formatMessage(record)).append('\n');
		if (record.getThrown() != null) {
			StringWriter trace = new StringWriter();
			record.getThrown().printStackTrace(new PrintWriter(trace));
			sb.append(trace);
		}
		return sb.toString();
	}
}
