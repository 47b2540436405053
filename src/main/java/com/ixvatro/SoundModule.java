/*
 * Plays one sound at a time for React Native through one shared MediaPlayer field: a bundled alert
 * asset, a ringtone from a URI, or the default alarm sound. It also lists notification and alarm
 * ringtones for the JS side. Each play method first calls stopSound, which stops and releases any
 * current player and clears the field, and then creates a new player. A completion listener
 * releases that player and clears the field when playback ends. Playback failures are only
 * printed, while the ringtone listing reports through its Promise.
 */
package com.ixvatro;

import android.content.res.AssetFileDescriptor;
import android.database.Cursor;
import android.media.MediaPlayer;
import android.media.RingtoneManager;
import android.net.Uri;

import com.facebook.react.bridge.Arguments;
import com.facebook.react.bridge.Promise;
import com.facebook.react.bridge.ReactApplicationContext;
import com.facebook.react.bridge.ReactContextBaseJavaModule;
import com.facebook.react.bridge.ReactMethod;
import com.facebook.react.bridge.WritableArray;
import com.facebook.react.bridge.WritableMap;

public class SoundModule extends ReactContextBaseJavaModule {

  private final ReactApplicationContext reactContext;
  /**
   * Holds the only live player, or null when nothing is playing or after completion or stopSound.
   * Each play method replaces it, so starting a new sound cuts off the previous one.
   */
  private MediaPlayer mediaPlayer;

  SoundModule(ReactApplicationContext context) {
    super(context);
    this.reactContext = context;
  }

  @Override
  public String getName() {
    return "SoundModule";
  }

  // --- Custom Bundle Alert ---
  @ReactMethod
  public void playAlert(double volume) {
    try {
      // Stopping first releases the previous player before the field is overwritten; otherwise
      // that player would be orphaned and keep playing alongside the new one.
      stopSound();
      
      // Bundled asset
      AssetFileDescriptor afd = reactContext.getAssets().openFd("alert.wav");
      mediaPlayer = new MediaPlayer();
      // openFd yields a region inside the packaged file, so the start offset and length must be
      // passed along with the descriptor.
      mediaPlayer.setDataSource(
        afd.getFileDescriptor(),
        afd.getStartOffset(),
        afd.getLength()
      );
      afd.close();
      
      // The same value goes to both the left and right channels, cast straight from the JS number,
      // so 0.5 gives equal half gain on each side.
      mediaPlayer.setVolume((float)volume, (float)volume);
      mediaPlayer.setOnCompletionListener(mp -> {
        mp.release();
        mediaPlayer = null;
      });
      // prepare is required here because setDataSource leaves the player unprepared;
      // MediaPlayer.create in the other paths returns an already prepared player.
      mediaPlayer.prepare();
      mediaPlayer.start();
      return;
    } catch (Exception e) {
      // Fallback - Android System Notification Ton
      try {
        // Releases the bundled player if it was created before the failure.
        stopSound();
        // Any failure in the bundled path, such as a missing asset or a prepare error, lands here
        // and switches to the default notification sound.
        Uri notificationSound = RingtoneManager.getDefaultUri(RingtoneManager.TYPE_NOTIFICATION);
        // create returns null when the URI cannot be played, so nothing starts and the field stays
        // null.
        mediaPlayer = MediaPlayer.create(reactContext, notificationSound);
        if (mediaPlayer != null) {
          mediaPlayer.setVolume((float)volume, (float)volume);
          mediaPlayer.setOnCompletionListener(mp -> {
            mp.release();
            mediaPlayer = null;
          });
          mediaPlayer.start();
        }
      } catch (Exception fallbackError) {
        fallbackError.printStackTrace();
      }
    }
  }

  // --- Custom Ringtone (from URI) ---
  @ReactMethod
  public void playRingtone(String ringtoneUri, double volume) {
    try {
      stopSound();
      
      Uri uri = Uri.parse(ringtoneUri);
      // Accepts the uri strings that getDeviceRingtones returns; if create yields null, the call
      // ends without sound or error.
      mediaPlayer = MediaPlayer.create(reactContext, uri);
      if (mediaPlayer != null) {
        mediaPlayer.setVolume((float)volume, (float)volume);
        mediaPlayer.setOnCompletionListener(mp -> {
          mp.release();
          mediaPlayer = null;
        });
        mediaPlayer.start();
      }
    } catch (Exception e) {
      e.printStackTrace();
    }
  }

  // --- Get Device Ringtones ---
  @ReactMethod
  public void getDeviceRingtones(Promise promise) {
    try {
      WritableArray ringtones = Arguments.createArray();
      RingtoneManager manager = new RingtoneManager(reactContext);
      // The type flags are ORed so the cursor covers both notification and alarm sounds in one
      // list.
      manager.setType(RingtoneManager.TYPE_NOTIFICATION | RingtoneManager.TYPE_ALARM);
      Cursor cursor = manager.getCursor();
      
      while (cursor.moveToNext()) {
        WritableMap ringtone = Arguments.createMap();
        String title = cursor.getString(RingtoneManager.TITLE_COLUMN_INDEX);
        // The cursor position is mapped back to a content URI by the same manager, so the cursor
        // and the manager must stay paired.
        String uri = manager.getRingtoneUri(cursor.getPosition()).toString();
        
        ringtone.putString("title", title);
        ringtone.putString("uri", uri);
        ringtones.pushMap(ringtone);
      }
      
      // When no ringtones are found, the promise resolves with an empty array rather than
      // rejecting.
      promise.resolve(ringtones);
    } catch (Exception e) {
      promise.reject("RINGTONE_ERROR", e.getMessage());
    }
  }

  // --- Android System Notification (default alarm sound) ---
  @ReactMethod
  public void playSystemNotification(double volume) {
    try {
      stopSound();
      
      Uri alarmSound = RingtoneManager.getDefaultUri(RingtoneManager.TYPE_ALARM);
      mediaPlayer = MediaPlayer.create(reactContext, alarmSound);
      if (mediaPlayer != null) {
        mediaPlayer.setVolume((float)volume, (float)volume);
        mediaPlayer.setOnCompletionListener(mp -> {
          mp.release();
          mediaPlayer = null;
        });
        mediaPlayer.start();
      }
    } catch (Exception e) {
      e.printStackTrace();
    }
  }

  @ReactMethod
  public void stopSound() {
    // Does nothing when no player exists, so the play methods can call it unconditionally.
    if (mediaPlayer != null) {
      try {
        if (mediaPlayer.isPlaying()) {
          mediaPlayer.stop();
        }
        // Errors from stop or release are swallowed so that the field is still cleared below.
        mediaPlayer.release();
      } catch (Exception e) {
        // Ignore
      }
      mediaPlayer = null;
    }
  }
}
