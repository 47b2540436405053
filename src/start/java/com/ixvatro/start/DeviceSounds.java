// Stand-in for the device's sound library (MediaStore audio and the default-sound settings) under
// Robolectric's media shadows: sounds added here are WAV tones in the app's files, listed by a
// stand-in MediaStore provider (what RingtoneManager queries), set as the default notification /
// alarm / ringtone sound when none is set, and playable: ShadowMediaPlayer is told each source's
// duration from the WAV it reads (asset, file or content URI); sources it can't read don't play.
package com.ixvatro.start;

import android.content.ContentProvider;
import android.content.ContentValues;
import android.content.Context;
import android.database.Cursor;
import android.database.MatrixCursor;
import android.media.MediaPlayer;
import android.net.Uri;
import android.provider.Settings;

import org.robolectric.Robolectric;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowMediaPlayer;
import org.robolectric.shadows.util.DataSource;

import java.io.File;
import java.io.FileDescriptor;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.IOException;
import java.lang.ref.WeakReference;
import java.lang.reflect.Field;
import java.nio.ByteBuffer;
import java.nio.ByteOrder;
import java.nio.channels.FileChannel;
import java.util.ArrayList;
import java.util.Comparator;
import java.util.List;
import java.util.Locale;

public final class DeviceSounds {

	/** One sound of the device's library. */
	public static final class Sound {
		public final long id;
		public final String title, kind;
		public final File file;

		Sound(long id, String title, String kind, File file) {
			this.id = id;
			this.title = title;
			this.kind = kind;
			this.file = file;
		}

		public Uri uri() {
			return Uri.parse("content://media/internal/audio/media/" + id);
		}
	}

	private static final String[] KINDS = {"notification", "alarm", "ringtone"};
	private static final List<Sound> SOUNDS = new ArrayList<>();
	private static final List<WeakReference<MediaPlayer>> PLAYERS = new ArrayList<>();
	private static long nextId = 1;
	private static boolean installed;

	private DeviceSounds() {}

	/** Registers the media library with Robolectric (once per run or test). */
	public static synchronized void install() {
		if (installed) return;
		installed = true;
		SOUNDS.clear();
		PLAYERS.clear();
		nextId = 1;
		Robolectric.setupContentProvider(StandInMediaStore.class, "media");
		DataSource.setFileDescriptorTransform(DeviceSounds::describeFd);
		ShadowMediaPlayer.setMediaInfoProvider(DeviceSounds::mediaInfo);
		ShadowMediaPlayer.setCreateListener((player, shadow) -> {
			synchronized (DeviceSounds.class) {
				PLAYERS.add(new WeakReference<>(player));
			}
		});
	}

	/** Forgets the library (between tests: Robolectric resets the shadows' static state). */
	public static synchronized void reset() {
		installed = false;
		SOUNDS.clear();
		PLAYERS.clear();
	}

	/** Adds a tone of this kind (notification, alarm, ringtone) to the device. */
	public static synchronized Sound add(String kind, String title, int durationMs, int frequencyHz) throws IOException {
		install();
		if (!java.util.Arrays.asList(KINDS).contains(kind)) {
			throw new IllegalArgumentException("kind is notification, alarm or ringtone");
		}
		if (durationMs <= 0 || frequencyHz <= 0 || frequencyHz >= 4000) {
			throw new IllegalArgumentException("duration > 0 ms, 0 < frequency < 4000 Hz");
		}
		Context ctx = RuntimeEnvironment.getApplication();
		File dir = new File(ctx.getFilesDir(), "device-sounds");
		dir.mkdirs();
		long id = nextId++;
		File f = new File(dir, id + ".wav");
		writeTone(f, durationMs, frequencyHz);
		Sound s = new Sound(id, title, kind, f);
		SOUNDS.add(s);
		String setting = kind.equals("notification") ? Settings.System.NOTIFICATION_SOUND
				: kind.equals("alarm") ? Settings.System.ALARM_ALERT : Settings.System.RINGTONE;
		if (Settings.System.getString(ctx.getContentResolver(), setting) == null) {
			Settings.System.putString(ctx.getContentResolver(), setting, s.uri().toString());
		}
		return s;
	}

	public static synchronized List<Sound> sounds() {
		return new ArrayList<>(SOUNDS);
	}

	/** The newest media player the app made, or null. */
	public static synchronized MediaPlayer lastPlayer() {
		for (int i = PLAYERS.size() - 1; i >= 0; i--) {
			MediaPlayer p = PLAYERS.get(i).get();
			if (p != null) return p;
		}
		return null;
	}

	/** The media players the app made, with their state, source and volume, oldest first. */
	public static synchronized String players() {
		StringBuilder sb = new StringBuilder();
		for (WeakReference<MediaPlayer> ref : PLAYERS) {
			MediaPlayer p = ref.get();
			if (p == null) continue;
			ShadowMediaPlayer sp = org.robolectric.shadow.api.Shadow.extract(p);
			sb.append(String.format(Locale.ROOT, "player %s %s volume %.2f duration %d ms%n", sp.getState(),
					source(sp), sp.getLeftVolume(), sp.getMediaInfo() != null ? sp.getMediaInfo().duration : -1));
		}
		return sb.length() == 0 ? "no media player" : sb.toString().trim();
	}

	private static String source(ShadowMediaPlayer sp) {
		if (sp.getSourceUri() != null) return sp.getSourceUri().toString();
		return sp.getDataSource() != null ? key(sp.getDataSource()) : "(no source)";
	}

	// ---- media info: durations from the WAV data each source holds ---------------------------

	private static String key(DataSource ds) {
		try {
			Field f = DataSource.class.getDeclaredField("dataSource");
			f.setAccessible(true);
			return (String) f.get(ds);
		} catch (ReflectiveOperationException e) {
			return ds.toString();
		}
	}

	/** A descriptor source is named by what it holds: "wav:<ms>" for a readable WAV, else "fd:?". */
	private static String describeFd(FileDescriptor fd, long offset) {
		try {
			FileChannel ch = new FileInputStream(fd).getChannel();
			ByteBuffer head = ByteBuffer.allocate(4096);
			ch.read(head, offset);
			head.flip();
			int ms = wavDurationMs(head);
			return ms >= 0 ? "wav:" + ms + "@" + offset : "fd:?";
		} catch (IOException e) {
			return "fd:?";
		}
	}

	private static ShadowMediaPlayer.MediaInfo mediaInfo(DataSource ds) {
		String k = key(ds);
		int ms = -1;
		if (k.startsWith("wav:")) {
			ms = Integer.parseInt(k.substring(4, k.indexOf('@')));
		} else {
			File f = fileFor(Uri.parse(k), 0);
			if (f != null) ms = wavDurationMs(f);
		}
		return ms >= 0 ? new ShadowMediaPlayer.MediaInfo(ms, 0) : null;
	}

	/** The file behind a sound URI: file paths, library sounds, default-sound settings. */
	private static File fileFor(Uri uri, int depth) {
		if (uri == null || depth > 2) return null;
		if ("file".equals(uri.getScheme()) || uri.getScheme() == null) {
			return uri.getPath() != null ? new File(uri.getPath()) : null;
		}
		if (!"content".equals(uri.getScheme())) return null;
		if ("settings".equals(uri.getAuthority()) && uri.getPathSegments().size() == 2) {
			String v = Settings.System.getString(RuntimeEnvironment.getApplication().getContentResolver(),
					uri.getLastPathSegment());
			return v != null ? fileFor(Uri.parse(v), depth + 1) : null;
		}
		if ("media".equals(uri.getAuthority())) {
			try {
				long id = Long.parseLong(uri.getLastPathSegment());
				synchronized (DeviceSounds.class) {
					for (Sound s : SOUNDS) if (s.id == id && uri.getPath().startsWith("/internal/")) return s.file;
				}
			} catch (NumberFormatException e) {
				return null;
			}
		}
		return null;
	}

	private static int wavDurationMs(File f) {
		if (!f.isFile()) return -1;
		try (FileInputStream in = new FileInputStream(f)) {
			ByteBuffer head = ByteBuffer.allocate(4096);
			in.getChannel().read(head, 0);
			head.flip();
			return wavDurationMs(head);
		} catch (IOException e) {
			return -1;
		}
	}

	/** Duration of a RIFF/WAVE PCM stream from its fmt and data chunks, or -1. */
	static int wavDurationMs(ByteBuffer b) {
		b.order(ByteOrder.LITTLE_ENDIAN);
		if (b.remaining() < 12 || b.getInt(0) != 0x46464952 || b.getInt(8) != 0x45564157) return -1;
		int pos = 12, byteRate = 0;
		while (pos + 8 <= b.limit()) {
			int id = b.getInt(pos), size = b.getInt(pos + 4);
			if (id == 0x20746d66 && pos + 16 <= b.limit()) byteRate = b.getInt(pos + 8 + 8); // "fmt "
			if (id == 0x61746164) return byteRate > 0 ? (int) (size * 1000L / byteRate) : -1; // "data"
			if (size < 0) return -1;
			pos += 8 + size + (size & 1);
		}
		return -1;
	}

	private static void writeTone(File f, int durationMs, int hz) throws IOException {
		int rate = 8000;
		int samples = (int) ((long) rate * durationMs / 1000);
		ByteBuffer b = ByteBuffer.allocate(44 + samples * 2).order(ByteOrder.LITTLE_ENDIAN);
		b.putInt(0x46464952).putInt(36 + samples * 2).putInt(0x45564157);
		b.putInt(0x20746d66).putInt(16).putShort((short) 1).putShort((short) 1).putInt(rate).putInt(rate * 2)
				.putShort((short) 2).putShort((short) 16);
		b.putInt(0x61746164).putInt(samples * 2);
		for (int i = 0; i < samples; i++) b.putShort((short) (Math.sin(2 * Math.PI * hz * i / rate) * 12000));
		try (FileOutputStream out = new FileOutputStream(f)) {
			out.write(b.array());
		}
	}

	/** Stand-in for the device's MediaStore audio tables (internal volume: the device's sounds). */
	public static class StandInMediaStore extends ContentProvider {
		@Override public boolean onCreate() { return true; }

		@Override public Cursor query(Uri uri, String[] projection, String selection, String[] args, String order) {
			String[] cols = projection != null ? projection : new String[] {"_id", "title", "title_key"};
			MatrixCursor c = new MatrixCursor(cols);
			if (!uri.getPath().startsWith("/internal/audio/media")) return c;
			List<Sound> rows = sounds();
			rows.sort(Comparator.comparing(s -> s.title.toLowerCase(Locale.ROOT)));
			for (Sound s : rows) {
				if (!matches(s, selection)) continue;
				Object[] row = new Object[cols.length];
				for (int i = 0; i < cols.length; i++) {
					String col = cols[i];
					row[i] = col.equals("_id") ? (Object) s.id
							: col.equals("title") ? s.title
							: col.equals("title_key") ? s.title.toLowerCase(Locale.ROOT)
							: col.equals("_data") ? s.file.getPath()
							: col.startsWith("is_") ? (col.equals("is_" + s.kind) ? 1 : 0)
							: col.startsWith("\"") ? col.substring(1, col.length() - 1) : null;
				}
				c.addRow(row);
			}
			return c;
		}

		/** Answers selections of the form (is_a=1 or is_b=1); no selection matches every sound. */
		private static boolean matches(Sound s, String selection) {
			if (selection == null || !selection.contains("is_")) return true;
			return selection.replace(" ", "").contains("is_" + s.kind + "=1");
		}

		@Override public String getType(Uri uri) { return "audio/x-wav"; }
		@Override public Uri insert(Uri uri, ContentValues values) { return null; }
		@Override public int delete(Uri uri, String selection, String[] args) { return 0; }
		@Override public int update(Uri uri, ContentValues values, String selection, String[] args) { return 0; }
	}
}
