package com.ixvatro

import android.os.Bundle
import android.util.Log
import android.view.KeyEvent

import com.facebook.react.ReactActivity
import com.facebook.react.ReactActivityDelegate
import com.facebook.react.bridge.Arguments
import com.facebook.react.defaults.DefaultNewArchitectureEntryPoint
import com.facebook.react.defaults.DefaultReactActivityDelegate
import com.facebook.react.modules.core.DeviceEventManagerModule
import com.velneria.timapi.TerminalAndroid

/**
 * Forwards key-up events to JavaScript as "onKeyUp" so JS can read hardware key input, including
 * barcode-scanner style Enter-terminated input.
 */
class MainActivity : ReactActivity() {

  override fun onCreate(savedInstanceState: Bundle?) {
    super.onCreate(savedInstanceState)
    try {
      // A failure here is only logged, so the activity still starts without the terminal
      // integration. Runs after super.onCreate.
      TerminalAndroid.onCreate(this)
    } catch (t: Throwable) {
      Log.e("WorldlineTimModule", "TerminalAndroid.onCreate failed", t)
    }
  }

  /**
   * Returns the name of the main component registered from JavaScript. This is used to schedule
   * rendering of the component.
   */
  override fun getMainComponentName(): String = "IxvaTro"

  /**
   * Returns the instance of the [ReactActivityDelegate]. We use [DefaultReactActivityDelegate]
   * which allows you to enable New Architecture with a single boolean flags [fabricEnabled]
   */
  override fun createReactActivityDelegate(): ReactActivityDelegate =
      DefaultReactActivityDelegate(this, mainComponentName, DefaultNewArchitectureEntryPoint.fabricEnabled)

  override fun onKeyUp(keyCode: Int, event: KeyEvent?): Boolean {
    if (event != null) {
      try {
        // Events that arrive before React has a current context are not sent.
        val reactContext = reactHost?.currentReactContext
        if (reactContext != null) {
          val params = Arguments.createMap()
          if (keyCode == KeyEvent.KEYCODE_ENTER) {
            params.putString("key", "Enter")
          } else {
            // Get char
            val char = event.unicodeChar.toChar()
            params.putString("key", char.toString())
          }
          params.putDouble("timestamp", System.currentTimeMillis().toDouble())
          params.putInt("keyCode", keyCode)

          reactContext
            .getJSModule(DeviceEventManagerModule.RCTDeviceEventEmitter::class.java)
            .emit("onKeyUp", params)
        }
      } catch (e: Exception) {}
    }
    // Default handling always runs; emitting to JS does not consume the key.
    return super.onKeyUp(keyCode, event)
  }
}
