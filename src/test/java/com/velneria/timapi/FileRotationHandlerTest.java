/*
 * Tests FileRotationHandler on real temporary folders. Publishing a record writes to a per-day log
 * named with the prefix plus yyyyMMdd. A background retention pass then deletes empty old logs,
 * packs the rest into numbered zip archives and trims archives to the retained count. Further
 * tests cover settings read from LogManager properties, the header at the start of a new day's
 * file, and that a separate JVM still exits after logging.
 */
package com.velneria.timapi;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertThrows;
import static org.junit.Assert.assertTrue;

import java.io.ByteArrayInputStream;
import java.io.File;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Date;
import java.util.List;
import java.util.TimeZone;
import java.util.concurrent.TimeUnit;
import java.util.logging.Level;
import java.util.logging.LogManager;
import java.util.logging.LogRecord;
import java.util.zip.ZipFile;

import org.junit.Rule;
import org.junit.Test;
import org.junit.rules.TemporaryFolder;

public class FileRotationHandlerTest {

	@Rule
	public TemporaryFolder tmp = new TemporaryFolder();

	/**
	 * Today's date in the default zone at class load, matching the handler's daily file names in
	 * tests that leave the zone alone.
	 */
	private static final String TODAY = new SimpleDateFormat("yyyyMMdd").format(new Date());

	/** Old log files, oldest first (by name and by time). */
	private static void oldLogs(File dir, String... contents) throws Exception {
		long now = System.currentTimeMillis();
		for (int i = 0; i < contents.length; i++) {
			// Names run from T-20240101.log upward; modification times are one minute apart with
			// the last file newest, so five files span now minus 5 minutes to now minus 1.
			File f = new File(dir, "T-2024010" + (i + 1) + ".log");
			Files.write(f.toPath(), contents[i].getBytes(StandardCharsets.UTF_8));
			f.setLastModified(now - (contents.length - i) * 60_000L);
		}
	}

	private static LogRecord record(Level level, String message) {
		LogRecord record = new LogRecord(level, message);
		record.setLoggerName("test");
		// The single parameter fills {0}, so hello {0} is formatted as hello world.
		record.setParameters(new Object[] {"world"});
		return record;
	}

	private static List<String> entries(File zip) throws Exception {
		List<String> names = new ArrayList<>();
		try (ZipFile zipFile = new ZipFile(zip)) {
			zipFile.stream().forEach(e -> names.add(e.getName()));
		}
		return names;
	}

	/** Waits for the background retention pass to leave exactly these files. */
	private static void awaitFiles(File dir, String... expected) throws Exception {
		Arrays.sort(expected);
		String[] actual = null;
		// Polls up to 200 times at 50 ms, ten seconds in all, ignoring .lck lock files; on timeout
		// the final assertArrayEquals reports the difference.
		for (int i = 0; i < 200; i++) {
			actual = dir.list((d, name) -> !name.endsWith(".lck"));
			Arrays.sort(actual);
			if (Arrays.equals(expected, actual)) {
				return;
			}
			Thread.sleep(50);
		}
		assertArrayEquals(expected, actual);
	}

	@Test
	public void writesDailyFileAndArchivesOlderOnes() throws Exception {
		File dir = tmp.getRoot();
		oldLogs(dir, "a", "", "c", "d", "e");
		FileRotationHandler handler = new FileRotationHandler(dir.getPath(), "T-", null);
		// With two files retained, today's log counts as one, so only T-20240105 stays, and the
		// three remaining non-empty logs fill archives two at a time, giving _1 and _2.
		handler.setRetainFileCount(2);
		handler.setFileCountPerArchive(2);
		handler.setRetainArchiveCount(3);

		handler.publish(record(Level.INFO, "hello {0}"));

		String todayLog = "T-" + TODAY + ".log";
		String zip1 = "T-" + TODAY + "_1.zip";
		String zip2 = "T-" + TODAY + "_2.zip";
		// the empty file is deleted, the others go two per archive, the newest two stay
		awaitFiles(dir, "T-20240105.log", todayLog, zip1, zip2);
		assertEquals(Arrays.asList("T-20240101.log", "T-20240103.log"), entries(new File(dir, zip1)));
		assertEquals(Arrays.asList("T-20240104.log"), entries(new File(dir, zip2)));
		String text = new String(Files.readAllBytes(new File(dir, todayLog).toPath()), StandardCharsets.UTF_8);
		// Each line is a millisecond timestamp, then the level, the logger name and the formatted
		// message.
		assertTrue(text, text.matches("\\d{4}-\\d\\d-\\d\\d \\d\\d:\\d\\d:\\d\\d\\.\\d{3} INFO test: hello world\n"));
		handler.close();
	}

	@Test
	public void keepsOnlyRetainedArchivesAndDropsLogsWhenArchivingIsOff() throws Exception {
		File dir = tmp.newFolder("limit");
		oldLogs(dir, "a", "b", "c", "d");
		FileRotationHandler handler = new FileRotationHandler(dir.getPath(), "T-", null);
		// One retained file leaves only today's log; the four old logs make two archives of two,
		// and with one archive kept, _1 ends up holding the newest pair, 03 and 04.
		handler.setRetainFileCount(1);
		handler.setFileCountPerArchive(2);
		handler.setRetainArchiveCount(1);
		handler.publish(record(Level.INFO, "x"));
		// a full archive is replaced by a new one when only one may be kept
		String zip1 = "T-" + TODAY + "_1.zip";
		awaitFiles(dir, "T-" + TODAY + ".log", zip1);
		assertEquals(Arrays.asList("T-20240103.log", "T-20240104.log"), entries(new File(dir, zip1)));

		File off = tmp.newFolder("off");
		oldLogs(off, "a", "b");
		// An archive from an earlier day, to show that it is removed as well when archiving is
		// off.
		Files.write(new File(off, "T-20231231_1.zip").toPath(), new byte[] {1, 2, 3});
		FileRotationHandler offHandler = new FileRotationHandler(off.getPath(), "T-", null);
		offHandler.setRetainFileCount(1);
		// Zero files per archive turns archiving off.
		offHandler.setFileCountPerArchive(0);
		offHandler.publish(record(Level.INFO, "x"));
		// with archiving off, old logs and old archives are deleted
		awaitFiles(off, "T-" + TODAY + ".log");

		// Zero is refused for the retained file count, while for the other two settings only
		// negatives are refused.
		assertThrows(IllegalArgumentException.class, () -> offHandler.setRetainFileCount(0));
		assertThrows(IllegalArgumentException.class, () -> offHandler.setFileCountPerArchive(-1));
		assertThrows(IllegalArgumentException.class, () -> offHandler.setRetainArchiveCount(-1));
	}

	@Test
	public void readsLogManagerProperties() throws Exception {
		File dir = new File(tmp.getRoot(), "made/by/handler");
		String config = "com.velneria.timapi.FileRotationHandler.prefix=P-\n"
				+ "com.velneria.timapi.FileRotationHandler.directory=" + dir.getPath().replace("\\", "/") + "\n"
				+ "com.velneria.timapi.FileRotationHandler.retainFileCount=0\n"
				+ "com.velneria.timapi.FileRotationHandler.level=WARNING\n";
		LogManager.getLogManager().readConfiguration(new ByteArrayInputStream(config.getBytes(StandardCharsets.ISO_8859_1)));
		try {
			FileRotationHandler handler = new FileRotationHandler();
			assertTrue(dir.isDirectory());
			// A configured retainFileCount of 0 is raised to 1, where the setter would throw.
			assertEquals(1, handler.getRetainFileCount());
			handler.publish(record(Level.INFO, "dropped"));
			handler.publish(record(Level.WARNING, "kept"));
			String text = new String(Files.readAllBytes(new File(dir, "P-" + TODAY + ".log").toPath()), StandardCharsets.UTF_8);
			assertTrue(text, text.endsWith(" WARNING test: kept\n") && !text.contains("dropped"));

			LogManager.getLogManager().readConfiguration(new ByteArrayInputStream(
					"com.velneria.timapi.FileRotationHandler.formatter=no.such.Formatter\n".getBytes(StandardCharsets.ISO_8859_1)));
			// An unknown formatter class makes even the explicit constructor throw, so it reads
			// the configuration as well.
			assertThrows(ClassNotFoundException.class, () -> new FileRotationHandler(dir.getPath(), "P-", null));
		} finally {
			// Reloads the default configuration so that these properties don't reach other tests.
			LogManager.getLogManager().readConfiguration();
		}
	}

	/** An application that logs one record through the handler and then lets its main thread end. */
	public static class LogOneRecord {
		public static void main(String[] args) throws Exception {
			// Runs in a child JVM, and nothing here closes the handler.
			new FileRotationHandler(args[0], "T-", null).publish(record(Level.INFO, "one"));
		}
	}

	@Test
	public void applicationEndsAfterLogging() throws Exception {
		Process java = new ProcessBuilder(new File(System.getProperty("java.home"), "bin/java").getPath(),
				"-cp", System.getProperty("java.class.path"), LogOneRecord.class.getName(), tmp.getRoot().getPath())
				.inheritIO().start();
		try {
			// A JVM exits after main returns only when no non-daemon thread is left, so this fails
			// if the handler's background work keeps one alive.
			assertTrue("the JVM has not ended", java.waitFor(30, TimeUnit.SECONDS));
			assertEquals(0, java.exitValue());
		} finally {
			// Ends the child if it is still running after the wait.
			java.destroyForcibly();
		}
	}

	@Test
	public void newDayFileStartsWithHeader() throws Exception {
		TimeZone zone = TimeZone.getDefault();
		try {
			FileRotationHandler handler = new FileRotationHandler(tmp.getRoot().getPath(), "T-", null);
			handler.setNewFileHeader("header");
			// Etc/GMT+12 is UTC minus twelve hours, since the sign in these zone ids is inverted.
			TimeZone.setDefault(TimeZone.getTimeZone("Etc/GMT+12"));
			handler.publish(record(Level.INFO, "day one"));
			// 26 hours further east the local day is another one
			TimeZone.setDefault(TimeZone.getTimeZone("Etc/GMT-14"));
			handler.publish(record(Level.INFO, "day two"));
			// The name is built under GMT-14, the day the second record was written to.
			File day2 = new File(tmp.getRoot(), "T-" + new SimpleDateFormat("yyyyMMdd").format(new Date()) + ".log");
			String text = new String(Files.readAllBytes(day2.toPath()), StandardCharsets.UTF_8);
			// The header is a formatted line of its own ahead of the first record in the new day's
			// file, and day one's record is not in it.
			assertTrue(text, text.matches("[^\n]* header\n[^\n]* day two\n"));
			handler.close();
		} finally {
			TimeZone.setDefault(zone);
		}
	}
}
