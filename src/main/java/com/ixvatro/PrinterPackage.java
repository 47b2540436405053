package com.ixvatro;

import com.facebook.react.ReactPackage;
import com.facebook.react.bridge.NativeModule;
import com.facebook.react.bridge.ReactApplicationContext;

import java.util.ArrayList;
import java.util.List;

/**
 * The app's own native modules, added by MainApplication to the autolinked packages: payment, sound, the two
 * printers, the card-UID reader and the TSE stick.
 */
public class PrinterPackage implements ReactPackage {

    @Override
    public List<NativeModule> createNativeModules(ReactApplicationContext reactContext) {
        List<NativeModule> modules = new ArrayList<>();
        modules.add(new SumUpModule(reactContext));
        modules.add(new SoundModule(reactContext));
        modules.add(new USBPrinterModule(reactContext));
        modules.add(new SunmiPrinterModule(reactContext));
        modules.add(new AcrCcidModule(reactContext));
        modules.add(new TseUsbModule(reactContext));
        return modules;
    }
}
