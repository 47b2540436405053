/*
 * Bridges JavaScript calls to a USB signing device (TSE) through the WormStore API, and finds
 * candidate sticks with the plain Android USB API without opening a connection. Every device
 * command runs as a job on one worker thread, in the order it was submitted. The jobs share one
 * lazily created store and the keep-alive flag, and a busy timestamp lets new requests fail fast
 * while a job hangs. A typical flow is setupTse on a factory-new stick, then registerClient, then
 * initialize (which caches the TimeAdmin PIN), then signTransaction and getStatus, which reuse
 * that cached PIN for time synchronisation. Failures end as promise rejections, and the German
 * messages are meant for the user.
 */
package com.ixvatro;

import android.app.Notification;
import android.app.NotificationChannel;
import android.app.NotificationManager;
import android.content.Context;
import android.hardware.usb.UsbConstants;
import android.hardware.usb.UsbDevice;
import android.hardware.usb.UsbManager;
import android.util.Base64;
import android.util.Log;

import com.facebook.react.bridge.Arguments;
import com.facebook.react.bridge.Promise;
import com.facebook.react.bridge.ReactApplicationContext;
import com.facebook.react.bridge.ReactContextBaseJavaModule;
import com.facebook.react.bridge.ReactMethod;
import com.facebook.react.bridge.WritableArray;
import com.facebook.react.bridge.WritableMap;
import com.secureflashcard.wormapi.WormExportTarCallback;
import com.secureflashcard.wormapi.WormInformation;
import com.secureflashcard.wormapi.WormInitializationState;
import com.secureflashcard.wormapi.WormStore;
import com.secureflashcard.wormapi.WormStoreAndroidCompat;
import com.secureflashcard.wormapi.WormTransactionResponse;
import com.secureflashcard.wormapi.WormUserId;

import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.nio.charset.StandardCharsets;
import java.text.SimpleDateFormat;
import java.util.Date;
import java.util.Locale;
import java.util.Map;
import java.util.TimeZone;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;

public class TseUsbModule extends ReactContextBaseJavaModule {
    private static final String TAG = "TseUsb";

    // Bekannte USB-Vendor-IDs von TSE-Sticks, zur Erkennung ohne geöffneten Store.
    private static final int[] SWISSBIT_VENDOR_IDS = {13355, 4966, 4976};

    /**
     * May be null if the system returns no USB service; findTseDevice and listDevices check for
     * that before use.
     */
    private final UsbManager usbManager;
    /**
     * A single thread means TSE commands never overlap and run first-in, first-out; invalidate
     * shuts it down after queuing the final close.
     */
    private final ExecutorService executor = Executors.newSingleThreadExecutor();

    /**
     * Created lazily by ensureStore. resetStore sets it back to null, and the next ensureStore
     * then builds a new connection. invalidate closes it for good.
     */
    private WormStore store;
    /**
     * Set only after startKeepAliveService returned without throwing, so a failed start is tried
     * again the next time ensureStore builds a store; invalidate clears it after stopping the
     * service.
     */
    private boolean keepAliveStarted = false;
    // TimeAdmin-PIN aus initialize/setupTse, für spätere Zeit-Synchronisation gemerkt.
    private volatile String cachedTimeAdminPin = null;

    // Schutz gegen einen hängenden TSE-Aufruf: ein blockierter nativer Aufruf
    // sperrt den einfädigen Executor, und alle folgenden TSE-Promises stauen
    // sich dahinter. Dieser Zeitstempel markiert den Beginn des aktuell
    // laufenden Jobs (0 = frei); läuft er länger als BUSY_LIMIT_MS, schlagen
    // neue Anfragen sofort fehl statt zu blockieren.
    private static final long BUSY_LIMIT_MS = 30_000;
    /**
     * Volatile because the worker thread writes it while the bridge thread reads it in
     * rejectIfWedged. Only the job that is currently running is timed, so several queued jobs that
     * each finish within the limit never trip the guard.
     */
    private volatile long busySinceMs = 0;

    public TseUsbModule(ReactApplicationContext reactContext) {
        super(reactContext);
        // The cast yields null if no USB service exists, which the device lookups tolerate.
        this.usbManager = (UsbManager) reactContext.getSystemService(Context.USB_SERVICE);
    }

    @Override
    public String getName() {
        // React Native exposes the module to JavaScript under this string, so callers break if it
        // changes.
        return "TseUsbModule";
    }

    /**
     * The close and the stop of the keep-alive service are queued behind any running job, on the
     * worker thread that also starts the service in ensureStore. The worker ends after them.
     */
    @Override
    public void invalidate() {
        // Store-Close läuft auf dem Executor, damit ein noch laufendes TSE-
        // Kommando erst zu Ende läuft, bevor der Store geschlossen wird.
        runOnExecutor(() -> {
            // Runs on the worker thread, so it waits for any queued signing or setup job before
            // closing the connection.
            if (store != null) {
                // Close errors are ignored, so the keep-alive stop below still runs.
                try { store.close(); } catch (Exception ignored) {}
                store = null;
            }
            if (keepAliveStarted) {
                try {
                    WormStoreAndroidCompat.stopKeepAliveService(getReactApplicationContext());
                } catch (Exception ignored) {}
                keepAliveStarted = false;
            }
        });
        // shutdown still lets the cleanup job queued above run, but any runOnExecutor call after
        // this point is refused with RejectedExecutionException.
        executor.shutdown();
        super.invalidate();
    }

    // ---- Gerätesuche (ohne SDK, reines Android-USB-API) -----------------

    private boolean isTseCandidate(UsbDevice device) {
        // A known vendor ID wins at once, without looking at the interfaces.
        for (int vid : SWISSBIT_VENDOR_IDS) {
            if (device.getVendorId() == vid) return true;
        }
        // Fallback: bekannte USB-Device-Class eines Massenspeicher-/TSE-Geräts
        // (8 = Mass Storage). Greift nur, wenn die Vendor-ID nicht bekannt ist.
        for (int i = 0; i < device.getInterfaceCount(); i++) {
            // Any device with a mass-storage interface also counts, so an ordinary USB storage
            // device is reported as a candidate as well.
            if (device.getInterface(i).getInterfaceClass() == UsbConstants.USB_CLASS_MASS_STORAGE) {
                return true;
            }
        }
        return false;
    }

    private UsbDevice findTseDevice() {
        // No USB service means no device, not an error.
        if (usbManager == null) return null;
        Map<String, UsbDevice> deviceList = usbManager.getDeviceList();
        for (UsbDevice device : deviceList.values()) {
            // Returns the first match in the map's iteration order, which follows no preference
            // among several candidates.
            if (isTseCandidate(device)) return device;
        }
        return null;
    }

    @ReactMethod
    public void isAvailable(Promise promise) {
        try {
            // Runs on the bridge thread without queuing or the wedge check. An open store counts
            // as available even if the stick was unplugged since, because store is cleared only
            // after a later command fails.
            boolean available = (store != null) || (findTseDevice() != null);
            promise.resolve(available);
        } catch (Throwable e) {
            // USB-Geräte nicht lesbar → einfach false
            promise.resolve(false);
        }
    }

    @ReactMethod
    public void listDevices(Promise promise) {
        try {
            WritableArray out = Arguments.createArray();
            if (usbManager != null) {
                Map<String, UsbDevice> deviceList = usbManager.getDeviceList();
                for (UsbDevice device : deviceList.values()) {
                    if (!isTseCandidate(device)) continue;
                    WritableMap m = Arguments.createMap();
                    // getProductName can be null, and then the generic label is used.
                    String name = device.getProductName() != null ? device.getProductName() : "USB-TSE";
                    m.putString("name", name);
                    m.putInt("vendorId", device.getVendorId());
                    m.putInt("productId", device.getProductId());
                    // This is the system's USB device path, not the product name.
                    m.putString("deviceName", device.getDeviceName());
                    out.pushMap(m);
                }
            }
            promise.resolve(out);
        } catch (Throwable e) {
            // Unlike isAvailable, a read failure here rejects instead of resolving false.
            promise.reject("TSE_USB_ERROR", "Geräteliste konnte nicht gelesen werden: " + e.getMessage());
        }
    }

    // ---- Store + Keep-Alive ---------------------------------------------

    private WormStore ensureStore() {
        // A cached store is returned without probing it, so a dead connection shows up only as an
        // exception in the caller, which then uses resetStore and retries.
        if (store != null) return store;
        Context ctx = getReactApplicationContext();
        // If creation throws, store stays null, the keep-alive block is skipped and the exception
        // reaches the calling job.
        store = WormStoreAndroidCompat.createWormStore(ctx);

        // Keep-Alive-Service mit eigenem Benachrichtigungskanal einmalig starten.
        if (!keepAliveStarted) {
            try {
                // The channel must exist before the notification below uses the same channel ID;
                // creating it again with an existing ID does not duplicate it.
                NotificationChannel channel = new NotificationChannel(
                        "makeorder-tse", "Kassensicherung (TSE)",
                        NotificationManager.IMPORTANCE_LOW);
                channel.setDescription("Hält die Verbindung zum TSE-Stick aufrecht");
                NotificationManager nm = (NotificationManager) ctx.getSystemService(Context.NOTIFICATION_SERVICE);
                nm.createNotificationChannel(channel);

                // The channel ID has to match the one created above, and setOngoing keeps the user
                // from swiping the notification away while the service runs.
                Notification notification = new Notification.Builder(ctx, "makeorder-tse")
                        .setContentTitle("Kassensicherung (TSE) aktiv")
                        .setContentText("Verbindung zum TSE-Stick wird gehalten")
                        .setSmallIcon(ctx.getApplicationInfo().icon)
                        .setOngoing(true)
                        .build();
                WormStoreAndroidCompat.startKeepAliveService(ctx, 40182652, notification);
                // Reached only if the start call returned normally.
                keepAliveStarted = true;
            } catch (Throwable e) {
                // Ein Fehler hier verhindert nicht, dass der Store selbst
                // funktioniert, also nur loggen statt werfen.
                Log.w(TAG, "TSE-Keep-Alive-Service nicht gestartet: " + e.getMessage());
            }
        }
        return store;
    }

    /** Fehlermeldung eines Throwable, ersatzweise sein Klassenname. */
    private static String wormMessage(Throwable e) {
        String m = e.getMessage();
        // Example: a NullPointerException with no message yields "NullPointerException", and an
        // exception whose message is "timeout" yields "timeout".
        return (m != null && !m.isEmpty()) ? m : e.getClass().getSimpleName();
    }

    /** Verwirft nach einem Fehler die gemerkte Live-Verbindung, damit der
     *  nächste Aufruf frisch reconnected statt den toten Stand
     *  weiterzureichen. */
    private void resetStore() {
        if (store != null) {
            // The connection may already be dead, so close errors are swallowed. keepAliveStarted
            // stays true, so the next ensureStore opens a store but does not restart the service.
            try { store.close(); } catch (Throwable ignored) {}
            store = null;
        }
    }

    /** Blockiert neue Anfragen, solange ein früherer TSE-Job hängt. Liefert
     *  true, wenn sie bereits rejected wurden (Caller muss dann returnen). */
    private boolean rejectIfWedged(Promise promise) {
        // The volatile field is read once, so the zero check and the elapsed-time check use the
        // same value.
        long since = busySinceMs;
        // Example: a job that started at 1,000,000 ms and is checked at 1,031,000 ms gives 31,000
        // > 30,000, so the request is rejected. The hung job is not cancelled, and once it returns
        // the field goes back to 0 and requests pass again.
        if (since > 0 && System.currentTimeMillis() - since > BUSY_LIMIT_MS) {
            promise.reject("TSE_WEDGED",
                    "TSE-Verbindung hängt (Stick reagiert seit über 30 Sekunden nicht) — "
                            + "Stick neu einstecken oder die Kasse neu starten.");
            return true;
        }
        return false;
    }

    /** Führt einen TSE-Auftrag auf dem seriellen Worker-Thread aus und
     *  markiert diesen als "beschäftigt" für den Wedged-Guard. */
    private void runOnExecutor(final Runnable job) {
        executor.execute(() -> {
            // Stamped when the job actually starts, not when it is queued, so waiting time in the
            // queue does not count toward the limit.
            busySinceMs = System.currentTimeMillis();
            try {
                job.run();
            } finally {
                // Cleared in finally, so a job that throws does not leave the module marked as
                // wedged.
                busySinceMs = 0;
            }
        });
    }

    // ---- TSE-Kommunikation (läuft auf dem Executor-Thread) --------------

    // ISO-8601 in UTC mit literalem 'Z'.
    private static final String ISO_PATTERN = "yyyy-MM-dd'T'HH:mm:ss'Z'";
    private static String iso(long unixSeconds) {
        // A new formatter is made on every call because SimpleDateFormat is not thread-safe.
        SimpleDateFormat f = new SimpleDateFormat(ISO_PATTERN, Locale.US);
        f.setTimeZone(TimeZone.getTimeZone("UTC"));
        // Seconds are widened to milliseconds in long arithmetic. Example: 86400 becomes
        // "1970-01-02T00:00:00Z".
        return f.format(new Date(unixSeconds * 1000L));
    }

    private static String hex(byte[] data) {
        // A null input gives an empty string rather than an exception.
        if (data == null) return "";
        StringBuilder sb = new StringBuilder(data.length * 2);
        // Formatter treats a negative byte as unsigned for %X, so the bytes 0x0A and 0xFF give
        // "0AFF", always two uppercase digits per byte.
        for (byte b : data) sb.append(String.format(Locale.US, "%02X", b));
        return sb.toString();
    }

    /** Standard-Base64 (mit '=' / '+' / '/') ohne Zeilenumbrüche. */
    private static String b64(byte[] data) {
        if (data == null) return "";
        // NO_WRAP keeps long keys and signatures on one line; an empty array also gives "".
        return Base64.encodeToString(data, Base64.NO_WRAP);
    }

    /** Selbsttest nur, wenn er fehlt oder überfällig ist. */
    private void runSelfTestIfNeeded(WormStore store, String clientId) {
        boolean needed;
        // The info handle is closed before the self-test runs, so at most one info handle is open
        // at a time here.
        WormInformation info = store.info();
        try {
            // A test is needed either when none has passed yet or when the time until the next
            // required test has reached zero or gone below it.
            needed = !info.hasPassedSelfTest() || info.timeUntilNextSelfTest() <= 0;
        } finally { info.close(); }
        if (needed) store.tse_runSelfTest(clientId);
    }

    /** TimeAdmin-Zeitabgleich, wenn die TSE keine gültige Zeit hat. */
    private void syncTimeIfNeeded(WormStore store, String timeAdminPin) {
        boolean valid;
        WormInformation info = store.info();
        try {
            // The TSE's valid-time flag is read and the handle released before any login happens.
            valid = info.hasValidTime();
        } finally { info.close(); }

        // With a valid time no login is made, so a missing PIN only matters when the time is
        // invalid.
        if (valid) return;
        if (timeAdminPin == null || timeAdminPin.isEmpty()) {
            // This exception reaches the caller's catch and becomes that method's rejection, or in
            // getStatus it becomes a failed attempt.
            throw new RuntimeException("TSE-Zeit ist nicht gesetzt und keine TimeAdmin-PIN "
                    + "hinterlegt — bitte in den TSE-Einstellungen die TimeAdmin-PIN eintragen.");
        }
        // The PIN is sent as ASCII bytes, and the TSE time is set from the device clock in Unix
        // seconds.
        store.user_login(WormUserId.WORM_USER_TIME_ADMIN, timeAdminPin.getBytes(StandardCharsets.US_ASCII));
        try {
            store.tse_updateTime(System.currentTimeMillis() / 1000);
        } finally {
            // The logout runs even if the update throws, and its own failure is ignored so it
            // cannot hide the update error.
            try { store.user_logout(WormUserId.WORM_USER_TIME_ADMIN); } catch (Exception ignored) {}
        }
    }

    /** Prüft, ob die Kassen-ID auf der TSE registriert ist. Ist die Liste
     *  nicht lesbar, wird von einer Registrierung ausgegangen. */
    private boolean isClientRegistered(WormStore store, String clientId) {
        try {
            String[] clients = store.tse_listRegisteredClients();
            for (String client : clients) {
                // The match is an exact, case-sensitive string comparison.
                if (clientId.equals(client)) return true;
            }
            return false;
        } catch (Throwable e) {
            Log.w(TAG, "Client-Liste nicht lesbar: " + e.getMessage());
            return true;
        }
    }

    // ---- React-Methoden für den TSE-Flow --------------------------------

    @ReactMethod
    public void initialize(String devicePath, String adminPin, String timeAdminPin,
                           String clientId, Promise promise) {
        // The wedge check runs before argument validation, so a hung stick rejects even calls with
        // a missing client ID.
        if (rejectIfWedged(promise)) return;
        if (clientId == null || clientId.isEmpty()) {
            promise.reject("TSE_NO_CLIENT_ID",
                    "Kassen-ID fehlt. Bitte in den TSE-Einstellungen die Kassen-ID "
                            + "dieser Kasse eintragen.");
            return;
        }
        // Only a non-empty PIN replaces the cache, so a call with an empty PIN keeps the earlier
        // cached value. The time step below uses this call's argument, not the cache.
        if (timeAdminPin != null && !timeAdminPin.isEmpty()) {
            this.cachedTimeAdminPin = timeAdminPin;
        }
        runOnExecutor(() -> {
            try {
                WormStore store;
                WormInformation info;
                // Either opening the store or reading info may fail on a stale connection. After
                // one reset the second attempt is final, and a second failure goes to the outer
                // catch.
                try {
                    store = ensureStore();
                    info = store.info();
                } catch (Throwable first) {
                    // Einmal sauber neu verbinden — der nächste ensureStore() baut
                    // die Verbindung frisch auf.
                    resetStore();
                    store = ensureStore();
                    info = store.info();
                }
                WormInitializationState state;
                byte[] serial;
                long certExpires;
                long alreadySigned;
                // All needed fields are copied out before the handle is closed, because the later
                // steps open their own info handles.
                try {
                    state = info.initializationState();
                    serial = info.tseSerialNumber();
                    certExpires = info.certificateExpirationDate();
                    alreadySigned = info.createdSignatures();
                } finally {
                    info.close();
                }

                // The state checks come before the self-test and time sync, so an unset or retired
                // stick is reported without any further commands being sent.
                if (state == WormInitializationState.WORM_INIT_UNINITIALIZED) {
                    promise.reject("TSE_NOT_SETUP",
                            "TSE ist fabrikneu und noch nicht eingerichtet. In den TSE-Einstellungen "
                                    + "»TSE einrichten« ausführen (einmalig, setzt PIN/PUK und registriert "
                                    + "die Kassen-ID).");
                    return;
                }
                if (state == WormInitializationState.WORM_INIT_DECOMMISSIONED) {
                    promise.reject("TSE_DECOMMISSIONED",
                            "Diese TSE wurde ausser Betrieb genommen (decommissioned) und kann "
                                    + "nicht mehr signieren.");
                    return;
                }

                // The order is self-test, then time, then the registration check; a throw from
                // either of the first two ends in TSE_INIT_ERROR.
                runSelfTestIfNeeded(store, clientId);
                syncTimeIfNeeded(store, timeAdminPin);

                if (!isClientRegistered(store, clientId)) {
                    promise.reject("TSE_CLIENT_NOT_REGISTERED",
                            "Kassen-ID »" + clientId + "« ist auf dieser TSE NICHT registriert. "
                                    + "In den TSE-Einstellungen »Kassen-ID registrieren« ausführen "
                                    + "(Admin-PIN nötig).");
                    return;
                }

                WritableMap result = Arguments.createMap();
                result.putString("serialNumber", hex(serial));
                // The count is passed to JavaScript as an int through the cast.
                result.putInt("signatureCounter", (int) alreadySigned);
                // certificateExpirationDate is treated as Unix seconds, like every other time
                // given to iso.
                result.putString("certificateExpiresAt", iso(certExpires));
                promise.resolve(result);
            } catch (Throwable e) {
                Log.e(TAG, "TSE initialize fehlgeschlagen", e);
                promise.reject("TSE_INIT_ERROR",
                        "TSE-Initialisierung fehlgeschlagen: " + wormMessage(e) + diagnostics());
            }
        });
    }

    /** Richtet einen FABRIKNEUEN Stick erstmalig ein (tse_setup: setzt
     *  PUK/PINs und registriert die Kassen-ID). */
    @ReactMethod
    public void setupTse(String puk, String adminPin, String timeAdminPin,
                         String clientId, Promise promise) {
        if (rejectIfWedged(promise)) return;
        if (clientId == null || clientId.isEmpty()) {
            promise.reject("TSE_NO_CLIENT_ID", "Kassen-ID fehlt.");
            return;
        }
        // Only lengths are checked, not whether the characters are digits. Example: PUK "123456"
        // with PINs "12345" passes, while an admin PIN "1234" is rejected.
        if (puk == null || puk.length() != 6
                || adminPin == null || adminPin.length() != 5
                || timeAdminPin == null || timeAdminPin.length() != 5) {
            promise.reject("TSE_BAD_CREDENTIALS",
                    "PUK muss 6-stellig sein, Admin-PIN und TimeAdmin-PIN je 5-stellig.");
            return;
        }
        runOnExecutor(() -> {
            try {
                // Unlike initialize, there is no reconnect retry here, so a stale store fails the
                // setup and the user must try again.
                WormStore store = ensureStore();

                WormInformation preInfo = store.info();
                WormInitializationState state;
                try {
                    state = preInfo.initializationState();
                } finally {
                    preInfo.close();
                }

                // Any state other than uninitialized is refused, including a decommissioned stick.
                if (state != WormInitializationState.WORM_INIT_UNINITIALIZED) {
                    promise.reject("TSE_ALREADY_SETUP",
                            "Diese TSE ist bereits eingerichtet — »TSE einrichten« ist nur für fabrikneue Sticks.");
                    return;
                }

                // Selbsttest vor dem Setup; ein Fehlschlag ist bei fabrikneuen
                // Sticks erwartet und wird nur geloggt.
                try { store.tse_runSelfTest(clientId); } catch (Throwable e) {
                    Log.i(TAG, "Selbsttest vor Setup (erwartet fehlgeschlagen): " + wormMessage(e));
                }

                // The arguments are the fixed seed declared below, the ASCII PUK, the admin PIN,
                // the TimeAdmin PIN and the client ID that gets registered.
                store.tse_setup(SETUP_SEED,
                        puk.getBytes(StandardCharsets.US_ASCII),
                        adminPin.getBytes(StandardCharsets.US_ASCII),
                        timeAdminPin.getBytes(StandardCharsets.US_ASCII),
                        clientId);

                try {
                    // The newly set TimeAdmin PIN is used right away to give the stick a valid
                    // time.
                    syncTimeIfNeeded(store, timeAdminPin);
                } finally {
                    // An ADMIN logout is attempted whether or not the sync throws, and its failure
                    // is ignored so it cannot replace a sync error.
                    try { store.user_logout(WormUserId.WORM_USER_ADMIN); } catch (Exception ignored) {}
                }
                // The cache is updated only after setup and time sync both succeeded, so later
                // signing can sync time without calling initialize.
                cachedTimeAdminPin = timeAdminPin;

                WormInformation postInfo = store.info();
                WritableMap result = Arguments.createMap();
                try {
                    // The values are read into the map before the finally closes the handle.
                    result.putString("serialNumber", hex(postInfo.tseSerialNumber()));
                    result.putString("certificateExpiresAt", iso(postInfo.certificateExpirationDate()));
                } finally {
                    postInfo.close();
                }
                promise.resolve(result);
            } catch (Throwable e) {
                Log.e(TAG, "TSE setup fehlgeschlagen", e);
                promise.reject("TSE_SETUP_ERROR",
                        "TSE-Einrichtung fehlgeschlagen: " + wormMessage(e) + diagnostics());
            }
        });
    }

    /** Kurze Diagnose-Zeile zum Anhängen an Fehlermeldungen. Sie zeigt auf
     *  dem Gerät (ohne Logcat), in welchem Zustand die TSE ist, wenn eine
     *  Operation scheitert (PIN/PUK geändert, Selbsttest, Zeit, Kassen). */
    private String diagnostics() {
        // The field is copied once and this runs on the worker thread inside catch blocks. Without
        // a store the suffix is empty.
        WormStore s = store;
        if (s == null) return "";
        try {
            WormInformation info = s.info();
            try {
                StringBuilder d = new StringBuilder("\n\n[Diagnose] Stick-Status: ")
                        .append(info.initializationState())
                        .append(" · TSE").append(info.isTSEv2() ? "2" : "1")
                        .append(" · FW ").append(info.softwareVersion())
                        .append("\nAdmin-PUK geändert: ").append(info.hasChangedAdminPuk() ? "JA" : "nein")
                        .append(" · Admin-PIN: ").append(info.hasChangedAdminPin() ? "JA" : "nein")
                        .append(" · TimeAdmin-PIN: ").append(info.hasChangedTimeAdminPin() ? "JA" : "nein")
                        .append(" · TimeAdmin-PUK: ").append(info.hasChangedTimeAdminPuk() ? "JA" : "nein")
                        .append("\nSelbsttest OK: ").append(info.hasPassedSelfTest() ? "ja" : "NEIN")
                        .append(" · Zeit gültig: ").append(info.hasValidTime() ? "ja" : "NEIN")
                        .append(" · registrierte Kassen: ").append(info.registeredClients());
                // The text starts with two line breaks, so it can be appended directly to a
                // rejection message.
                return d.toString();
            } finally {
                info.close();
            }
        } catch (Throwable nd) {
            // A failing read returns a note instead of throwing, so the original rejection is
            // still delivered.
            return "\n\n[Diagnose nicht lesbar: " + wormMessage(nd) + "]";
        }
    }

    /** Registriert die Kassen-ID mit Admin-Login auf der TSE. */
    @ReactMethod
    public void registerClient(String adminPin, String clientId, Promise promise) {
        if (rejectIfWedged(promise)) return;
        if (clientId == null || clientId.isEmpty()) {
            promise.reject("TSE_NO_CLIENT_ID", "Kassen-ID fehlt.");
            return;
        }
        if (adminPin == null || adminPin.isEmpty()) {
            promise.reject("TSE_NO_ADMIN_PIN", "Admin-PIN fehlt.");
            return;
        }
        runOnExecutor(() -> {
            try {
                WormStore store = ensureStore();
                // If login fails, for example with a wrong PIN, control goes straight to the catch
                // and no logout is attempted.
                store.user_login(WormUserId.WORM_USER_ADMIN,
                        adminPin.getBytes(StandardCharsets.US_ASCII));
                try {
                    store.tse_registerClient(clientId);
                } finally {
                    // The logout runs whether or not registration succeeded, and its errors are
                    // ignored.
                    try { store.user_logout(WormUserId.WORM_USER_ADMIN); } catch (Exception ignored) {}
                }
                promise.resolve(true);
            } catch (Throwable e) {
                Log.e(TAG, "TSE registerClient fehlgeschlagen", e);
                promise.reject("TSE_REGISTER_ERROR",
                        "Kassen-ID konnte nicht registriert werden: " + wormMessage(e) + diagnostics());
            }
        });
    }

    @ReactMethod
    public void getStatus(Promise promise) {
        // Apart from this guard, getStatus never rejects; every failure resolves with initialized
        // false.
        if (rejectIfWedged(promise)) return;
        runOnExecutor(() -> {
            WritableMap result = Arguments.createMap();
            try {
                // Without an open store, the method does not open one, and only reports whether a
                // candidate device is plugged in.
                if (store == null) {
                    // Noch keine TSE-Verbindung aktiv — nur das Gerätevorhandensein melden.
                    result.putBoolean("initialized", false);
                    UsbDevice device = findTseDevice();
                    if (device != null) {
                        // This is a placeholder serial made from the USB IDs. Example: vendor 4660
                        // and product 22136 give "USB:4660:22136".
                        result.putString("serialNumber", "USB:" + device.getVendorId() + ":" + device.getProductId());
                    }
                } else {
                    // Ein abgezogener Stick lässt die gemerkte Verbindung stehen
                    // und info() wirft. Nach einem Wurf einmal neu verbinden,
                    // statt direkt als "nicht bereit" zu melden.
                    boolean ok = false;
                    Throwable lastError = null;
                    // At most two passes are made, and the resetStore in the catch makes the
                    // second ensureStore open a fresh connection.
                    for (int attempt = 0; attempt < 2 && !ok; attempt++) {
                        try {
                            WormStore store = ensureStore();
                            // Without a cached PIN, no sync is attempted, so a stick without a
                            // valid time reports initialized false.
                            if (cachedTimeAdminPin != null) {
                                // If the sync throws, for example because the TimeAdmin PIN is
                                // wrong, that pass counts as failed and the store is reset.
                                syncTimeIfNeeded(store, cachedTimeAdminPin);
                            }
                            WormInformation info = store.info();
                            try {
                                // initialized = komplett signierbereit (initialisiert
                                // + Selbsttest bestanden + gültige Zeit).
                                boolean ready = info.initializationState() == WormInitializationState.WORM_INIT_INITIALIZED
                                        && info.hasPassedSelfTest()
                                        && info.hasValidTime();
                                result.putBoolean("initialized", ready);
                                result.putString("serialNumber", hex(info.tseSerialNumber()));
                                result.putInt("signatureCounter", (int) info.createdSignatures());
                                result.putString("certificateExpiresAt", iso(info.certificateExpirationDate()));
                            } finally { info.close(); }
                            ok = true;
                        } catch (Throwable e) {
                            lastError = e;
                            resetStore();
                        }
                    }
                    // After two failed passes only initialized false is returned, without a serial
                    // or counter.
                    if (!ok) {
                        Log.w(TAG, "TSE-Status nicht lesbar: " + wormMessage(lastError));
                        result.putBoolean("initialized", false);
                    }
                }
                promise.resolve(result);
            } catch (Throwable e) {
                // Reached for errors outside the retry loop, such as a failing USB lookup, and
                // still resolves rather than rejecting.
                result.putBoolean("initialized", false);
                promise.resolve(result);
            }
        });
    }

    @ReactMethod
    public void signTransaction(String processType, String transactionData, String clientId, Promise promise) {
        if (rejectIfWedged(promise)) return;
        if (clientId == null || clientId.isEmpty()) {
            promise.reject("TSE_NO_CLIENT_ID", "Kassen-ID fehlt.");
            return;
        }
        runOnExecutor(() -> {
            // A value of -1 means no transaction was started. It survives into the second pass, so
            // a started transaction is finished there and not opened a second time.
            long processId = -1;
            long startTime = 0;
            Throwable lastError = null;

            for (int attempt = 0; attempt < 2; attempt++) {
                WormTransactionResponse startResponse = null;
                WormTransactionResponse finishResponse = null;
                try {
                    WormStore store = ensureStore();

                    // A missing cached PIN together with an invalid TSE time throws here and uses
                    // up one of the two passes.
                    runSelfTestIfNeeded(store, clientId);
                    syncTimeIfNeeded(store, cachedTimeAdminPin);

                    // Eine bereits gestartete Transaktion wird im zweiten Versuch
                    // nur noch abgeschlossen, nicht neu gestartet.
                    if (processId < 0) {
                        // The transaction starts with empty data and an empty type, and the real
                        // payload and processType are sent only at finish.
                        startResponse = store.transaction_start(clientId, new byte[0], "");
                        // The number and start time are saved before finish, so a retry after a
                        // failed finish can still report them.
                        processId = startResponse.transactionNumber();
                        startTime = startResponse.logTime();
                    }
                    // The payload is the UTF-8 bytes of the JavaScript string.
                    byte[] payload = transactionData.getBytes(StandardCharsets.UTF_8);
                    finishResponse = store.transaction_finish(
                            clientId, processId, payload, processType);

                    WormInformation info = store.info();
                    String serialNumber;
                    String publicKey;
                    try {
                        serialNumber = hex(info.tseSerialNumber());
                        publicKey = b64(info.tsePublicKey());
                    } finally { info.close(); }

                    WritableMap out = Arguments.createMap();
                    // The numbers are passed to JavaScript as ints through the casts.
                    out.putInt("transactionNumber", (int) processId);
                    out.putInt("signatureCounter", (int) finishResponse.signatureCounter());
                    // Zeiten sowohl als ISO-Text als auch als Unixzeit-Sekunden.
                    out.putString("startTime", iso(startTime));
                    out.putString("logTime", iso(finishResponse.logTime()));
                    // WritableMap has no putLong, so the Unix seconds are passed as doubles.
                    out.putDouble("startTimeUnix", startTime);
                    out.putDouble("logTimeUnix", finishResponse.logTime());
                    out.putString("signatureAlgorithm", WormStore.signatureAlgorithm());
                    out.putString("signatureValue", b64(finishResponse.signature()));
                    out.putString("publicKey", publicKey);
                    out.putString("serialNumber", serialNumber);
                    promise.resolve(out);
                    // Returning here skips the second pass, and the finally still closes both
                    // responses.
                    return;
                } catch (Throwable e) {
                    lastError = e;
                    Log.w(TAG, "TSE-Signatur Versuch " + (attempt + 1) + " fehlgeschlagen: " + wormMessage(e));
                    // Nur die gemerkte Verbindung verwerfen — der nächste Versuch verbindet frisch.
                    resetStore();
                } finally {
                    // TSE-Response-Wrapper in jedem Fall freigeben.
                    if (startResponse != null) try { startResponse.close(); } catch (Exception ignored) {}
                    // Both responses are closed after every pass, successful or failed, and close
                    // errors are ignored.
                    if (finishResponse != null) try { finishResponse.close(); } catch (Exception ignored) {}
                }
            }
            // Reached only after both passes threw, so lastError is set at this point.
            Log.e(TAG, "TSE-Signatur endgültig fehlgeschlagen", lastError);
            // Verbindung für den nächsten Aufruf wieder öffnen.
            try { ensureStore(); } catch (Throwable ignored) {}
            // Because ensureStore was just called, diagnostics can usually read the stick state
            // from the reopened connection.
            promise.reject("TSE_SIGN_ERROR",
                    "TSE-Signatur fehlgeschlagen: " + wormMessage(lastError) + diagnostics());
        });
    }

    // Seed für tse_setup.
    private static final byte[] SETUP_SEED = "SwissbitSwissbit".getBytes(StandardCharsets.US_ASCII);

    @ReactMethod
    public void exportTar(Promise promise) {
        if (rejectIfWedged(promise)) return;
        runOnExecutor(() -> {
            try {
                WormStore store = ensureStore();

                // App-specific external storage is used when available, with the internal files
                // directory as the fallback.
                File outDir = getReactApplicationContext().getExternalFilesDir(null);
                if (outDir == null) outDir = getReactApplicationContext().getFilesDir();
                // The stamp uses the device's default time zone, unlike iso, which formats in UTC.
                SimpleDateFormat stamp = new SimpleDateFormat("yyyyMMdd-HHmmss", Locale.US);
                File outFile = new File(outDir, "tse-export-" + stamp.format(new Date()) + ".tar");

                // The file is created or truncated before the export starts, and if the export
                // fails, whatever was written is left in place.
                FileOutputStream fos = new FileOutputStream(outFile);
                // A one-element array lets the anonymous callback record a write error that the
                // outer code can read.
                final IOException[] writeError = {null};
                WormExportTarCallback callback = new WormExportTarCallback() {
                    @Override
                    public int onNewData(byte[] data) {
                        try {
                            fos.write(data);
                            // A return of 0 follows a successful write of the chunk.
                            return 0;
                        } catch (IOException e) {
                            writeError[0] = e;
                            // After a write failure the callback returns 1 and keeps the exception
                            // to be rethrown after the export call.
                            return 1;
                        }
                    }
                };
                try {
                    store.export_tar(callback);
                } finally {
                    // The callback and the stream are both closed even if export_tar throws.
                    callback.close();
                    fos.close();
                }
                // A write error is rethrown even when export_tar returned normally, so a partially
                // written file is not reported as success.
                if (writeError[0] != null) throw writeError[0];

                // Resolves with the absolute path of the written tar file.
                promise.resolve(outFile.getAbsolutePath());
            } catch (Throwable e) {
                Log.e(TAG, "TSE-Export fehlgeschlagen", e);
                promise.reject("TSE_EXPORT_ERROR", "TSE-Export fehlgeschlagen: " + wormMessage(e));
            }
        });
    }
}
