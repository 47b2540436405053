/*
 * Sets up the React Native app process: it builds the React host from the autolinked packages plus
 * PrinterPackage and initialises SumUpState before React Native loads.
 */
package com.ixvatro

import android.app.Application

import com.facebook.react.PackageList
import com.facebook.react.ReactApplication
import com.facebook.react.ReactHost
import com.facebook.react.ReactNativeApplicationEntryPoint
import com.facebook.react.defaults.DefaultReactHost
import com.fenvevo.reader.sdk.api.SumUpState

class MainApplication : Application(), ReactApplication {

  /**
   * The package list is built only on first access to reactHost.
   */
  override val reactHost: ReactHost by lazy {
      val packages = PackageList(this).packages
      packages.add(PrinterPackage())
      DefaultReactHost.getDefaultReactHost(applicationContext, packages)
  }

  override fun onCreate() {
    super.onCreate()
      SumUpState.init(this)
    ReactNativeApplicationEntryPoint.loadReactNative(this)
  }
}
