/*
 * Checks SoundModule against fake device sounds. Listing returns the notification and alarm sounds
 * sorted by title, and each play ends the previous player so that one sound runs at a time. When
 * the bundled asset can't be read, the alert falls back to the device notification sound.
 */
package com.ixvatro;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotEquals;
import static org.junit.Assert.assertNull;
import static org.robolectric.Shadows.shadowOf;

import android.content.res.AssetFileDescriptor;
import android.media.MediaPlayer;

import com.ixvatro.start.DeviceSounds;

import org.json.JSONArray;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowMediaPlayer;
import org.robolectric.shadows.ShadowMediaPlayer.State;
import org.robolectric.shadows.util.DataSource;

import java.io.IOException;

@RunWith(RobolectricTestRunner.class)
public class SoundModuleTest {

	private AppHarness app;
	private SoundModule sound;
	private DeviceSounds.Sound bell;

	@Before
	public void start() throws Exception {
		app = AppHarness.start();
		sound = app.module(SoundModule.class);
		// Three sounds of different kinds with durations 400, 1500 and 900 ms; the durations let
		// the assertions tell which sound a player was given.
		DeviceSounds.add("notification", "Chime", 400, 880);
		bell = DeviceSounds.add("alarm", "Bell", 1500, 660);
		DeviceSounds.add("ringtone", "Ring", 900, 440);
	}

	/**
	 * Shadow of the most recently created player, which after each play call is the one under
	 * test.
	 */
	private static ShadowMediaPlayer last() {
		return shadowOf(DeviceSounds.lastPlayer());
	}

	@Test
	public void playsOneSoundAtATime() throws Exception {
		JSONArray list = app.call(sound::getDeviceRingtones).array();
		// Two of the three sounds come back: the ringtone-kind Ring is left out, and Bell sorts
		// before Chime.
		assertEquals(2, list.length());
		assertEquals("Bell", list.getJSONObject(0).getString("title"));
		assertEquals(bell.uri().toString(), list.getJSONObject(0).getString("uri"));
		assertEquals("Chime", list.getJSONObject(1).getString("title"));

		sound.playAlert(0.5);
		MediaPlayer alert = DeviceSounds.lastPlayer();
		assertEquals(State.STARTED, last().getState());
		assertNull(last().getSourceUri()); // the bundled asset, by descriptor
		assertEquals(0.5f, last().getLeftVolume(), 0);

		sound.playRingtone(bell.uri().toString(), 0.8);
		// Starting the ringtone released the alert's player, taking it to END.
		assertEquals(State.END, shadowOf(alert).getState());
		assertEquals(bell.uri(), last().getSourceUri());
		assertEquals(State.STARTED, last().getState());

		sound.playSystemNotification(0.3);
		// The system notification plays from the alarm alert setting, and its 1500 ms duration
		// shows that the setting resolved to Bell.
		assertEquals("content://settings/system/alarm_alert", last().getSourceUri().toString());
		assertEquals(1500, last().getMediaInfo().duration);
		app.pumpUntil(() -> false, 200);
		sound.stopSound();
		assertEquals(State.END, last().getState());

		// a sound the device doesn't have: nothing plays
		sound.playRingtone("content://media/internal/audio/media/99", 1);
		assertNotEquals(State.STARTED, last().getState());
	}

	@Test
	public void alertFallsBackToTheNotificationSound() throws IOException {
		AssetFileDescriptor afd = RuntimeEnvironment.getApplication().getAssets().openFd("alert.wav");
		// Makes the player throw when it is given the bundled alert.wav descriptor, so playAlert
		// has to take its fallback path.
		ShadowMediaPlayer.addException(
				DataSource.toDataSource(afd.getFileDescriptor(), afd.getStartOffset(), afd.getLength()),
				new IOException("unreadable"));
		afd.close();
		sound.playAlert(1);
		assertEquals(State.STARTED, last().getState());
		assertEquals("content://settings/system/notification_sound", last().getSourceUri().toString());
		assertEquals(400, last().getMediaInfo().duration);
	}
}
