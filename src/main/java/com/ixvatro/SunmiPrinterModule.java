/*
 * Bridges a React Native app to the built-in Sunmi printer service, exposing status, raw ESC/POS
 * printing, plain text, paper cut and cash drawer calls as promise-returning methods. The
 * constructor starts an asynchronous service bind, and the callback fills printerService and the
 * connected flag once the service answers, so calls made before that are refused. printRawData
 * decodes Base64 bytes and hands them to a byte-by-byte ESC/POS interpreter that gathers printable
 * text in a buffer and turns recognised commands into the matching service calls, flushing the
 * buffered text before each command so text and formatting keep their order.
 */
package com.ixvatro;

import android.os.Handler;
import android.os.Looper;
import android.os.RemoteException;
import android.util.Base64;
import android.util.Log;

import com.facebook.react.bridge.Promise;
import com.facebook.react.bridge.ReactApplicationContext;
import com.facebook.react.bridge.ReactContextBaseJavaModule;
import com.facebook.react.bridge.ReactMethod;
import com.sunmi.peripheral.printer.InnerPrinterCallback;
import com.sunmi.peripheral.printer.InnerPrinterException;
import com.sunmi.peripheral.printer.InnerPrinterManager;
import com.sunmi.peripheral.printer.SunmiPrinterService;

public class SunmiPrinterModule extends ReactContextBaseJavaModule {

    private static final String TAG = "SunmiPrinter";
    /**
     * Set and cleared only by the bind callback; each bridge method checks both this and connected
     * before using it.
     */
    private SunmiPrinterService printerService;
    private boolean connected = false;

    public SunmiPrinterModule(ReactApplicationContext reactContext) {
        super(reactContext);
        bindPrinter();
    }

    @Override
    public String getName() {
        return "SunmiPrinterModule";
    }

    /**
     * Receives the result of bindPrinter; the service reference is valid only between onConnected
     * and onDisconnected.
     */
    private final InnerPrinterCallback callback = new InnerPrinterCallback() {
        @Override
        protected void onConnected(SunmiPrinterService service) {
            printerService = service;
            connected = true;
            Log.i(TAG, "Sunmi printer service connected");
        }
        @Override
        protected void onDisconnected() {
            printerService = null;
            connected = false;
            Log.w(TAG, "Sunmi printer service disconnected, attempting rebind");
            // Schedules a new bind 3000 ms later on the main looper; each disconnect schedules one
            // retry, and a failed bind is only logged, so no further retry follows unless another
            // disconnect or a rebinding method call occurs.
            new Handler(Looper.getMainLooper()).postDelayed(() -> bindPrinter(), 3000);
        }
    };

    /**
     * Only requests the bind; the outcome arrives later through the callback, so connected is
     * still false when this returns, and failures are logged, not thrown.
     */
    private void bindPrinter() {
        try {
            InnerPrinterManager.getInstance().bindService(
                getReactApplicationContext(),
                callback
            );
        } catch (InnerPrinterException e) {
            Log.w(TAG, "bindService failed: " + e.getMessage());
        } catch (Exception e) {
            Log.w(TAG, "bindService unexpected: " + e.getMessage());
        }
    }

    @ReactMethod
    public void getPrinterStatus(Promise promise) {
        // Always resolves, never rejects: a missing service gives NOT_FOUND and a remote failure
        // gives ERROR, so callers branch on the string alone.
        if (!connected || printerService == null) {
            promise.resolve("NOT_FOUND");
            return;
        }
        try {
            // The switch maps the service's numeric state to a fixed status string, for example 4
            // gives PAPER_NOT_FOUND and any value not listed, such as 10, gives UNKNOWN.
            int state = printerService.updatePrinterState();
            String status;
            switch (state) {
                case 0:
                case 1:
                case 8:
                    status = "READY"; break;
                case 2:
                    status = "PREPARING"; break;
                case 3:
                case 9:
                    status = "ABNORMAL"; break;
                case 4:
                    status = "PAPER_NOT_FOUND"; break;
                case 6:
                    status = "COVER_OPEN"; break;
                case 7:
                    status = "PAPER_CUT"; break;
                case 5:
                    status = "OVERHEATED"; break;
                case 505:
                    status = "NOT_FOUND"; break;
                default:
                    status = "UNKNOWN"; break;
            }
            promise.resolve(status);
        } catch (RemoteException e) {
            promise.resolve("ERROR");
        }
    }

    /**
     * Decodes Base64 ESC/POS data and translates it into Sunmi SDK calls
     * (text, styles, alignment, line feed, cut, QR codes, barcodes).
     */
    @ReactMethod
    public void printRawData(String base64Data, Promise promise) {
        if (!connected || printerService == null) {
            // Starts a rebind but still rejects this call, so the caller has to retry after the
            // callback has connected.
            bindPrinter();
            promise.reject("PRINTER_ERROR", "Sunmi Drucker nicht verbunden");
            return;
        }
        try {
            // An invalid Base64 string throws here and is turned into a PRINTER_ERROR rejection by
            // the catch below.
            byte[] raw = Base64.decode(base64Data, Base64.DEFAULT);
            executeEscPos(raw);
            promise.resolve(true);
        } catch (Exception e) {
            Log.e(TAG, "printRawData failed: " + e.getMessage());
            promise.reject("PRINTER_ERROR", "Druckfehler: " + e.getMessage());
        }
    }

    /**
     * Prints plain text followed by a newline, using an initialised printer state.
     */
    @ReactMethod
    public void printText(String text, Promise promise) {
        if (!connected || printerService == null) {
            promise.reject("PRINTER_ERROR", "Sunmi Drucker nicht verbunden");
            return;
        }
        try {
            // Resetting the printer first means styles or alignment left by an earlier
            // printRawData do not carry over into this text.
            printerService.printerInit(null);
            printerService.printText(text + "\n", null);
            promise.resolve(true);
        } catch (Exception e) {
            promise.reject("PRINTER_ERROR", "Druckfehler: " + e.getMessage());
        }
    }

    /** Sends a cut command to the Sunmi printer. */
    @ReactMethod
    public void cutPaper(Promise promise) {
        if (!connected || printerService == null) {
            promise.reject("PRINTER_ERROR", "Sunmi Drucker nicht verbunden");
            return;
        }
        try {
            printerService.cutPaper(null);
            promise.resolve(true);
        } catch (Exception e) {
            promise.reject("PRINTER_ERROR", "Schnittfehler: " + e.getMessage());
        }
    }

    /** Öffnet die Kassenschublade über den Drucker. */
    @ReactMethod
    public void openDrawer(Promise promise) {
        if (!connected || printerService == null) {
            bindPrinter();
            promise.reject("PRINTER_ERROR", "Sunmi Drucker nicht verbunden");
            return;
        }
        try {
            printerService.openDrawer(null);
            promise.resolve(true);
        } catch (Exception e) {
            Log.e(TAG, "openDrawer failed: " + e.getMessage());
            promise.reject("PRINTER_ERROR", "Schubladenfehler: " + e.getMessage());
        }
    }

    /**
     * Walks the buffer once with index i; each branch advances i by the full length of the command
     * it recognised, or by what is left when the command is cut short at the end. Barcode and QR
     * settings live only in local variables, so they reset to their defaults on every call.
     */
    private void executeEscPos(byte[] data) throws RemoteException {
        StringBuilder textBuffer = new StringBuilder(256);
        int i = 0;
        int len = data.length;

        // QR-Code-Puffer: GS ( k sind mehrere Befehle, erst beim Druck ausführen
        int qrModuleSize = 6;
        // Kept as the ESC/POS character code, so the default '1' is the value 49 and is converted
        // to 1 only when the QR code is printed.
        int qrEcLevel    = '1';   // ESC/POS-Zeichen '0'..'3' für die Fehlerkorrekturstufe
        // Holds the QR payload stored by GS ( k function 0x50 until a later function 0x51 prints
        // it.
        String pendingQr = null;

        // Barcode-Puffer: GS H muss VOR GS k gesendet werden
        int barcodeHriPos  = 2;   // 0=Aus, 1=Oben, 2=Unten, 3=Beide
        // Width and height stay in effect for every barcode later in the same buffer until another
        // GS w or GS h changes them.
        int barcodeWidth   = 2;
        int barcodeHeight  = 60;

        // The label lets a truncated barcode or QR header stop the whole parse instead of only
        // leaving the switch.
        parse:
        while (i < len) {
            // Masking makes the signed Java byte an unsigned 0..255 value, so comparisons such as
            // b == 0x1D and the table lookups work for high bytes.
            int b = data[i] & 0xFF;

            // Buffered text is printed before the command runs, so it comes out under the style
            // that was active when it was received.
            if (b == 0x1B && i + 1 < len) { // ESC
                flushText(textBuffer);
                int cmd = data[i + 1] & 0xFF;
                switch (cmd) {
                    case 0x40: // ESC @ – Initialisieren
                        printerService.printerInit(null);
                        i += 2;
                        break;
                    case 0x64: // ESC d n – n Zeilen vorschieben
                        if (i + 2 < len) {
                            int lines = data[i + 2] & 0xFF;
                            if (lines > 0) printerService.lineWrap(lines, null);
                            i += 3;
                        } else { i += 2; }
                        break;
                    case 0x42: // ESC B – bis zu zwei Parameterbytes überspringen
                        // Skips at most two parameter bytes but never past the end: with one byte
                        // left after ESC B, len - 2 - i is 1 and only that byte is skipped.
                        i += 2 + Math.min(2, len - 2 - i);
                        break;
                    case 0x21: // ESC ! mode
                        if (i + 2 < len) {
                            int mode = data[i + 2] & 0xFF;
                            // Bit 0x10 of the mode byte selects value 1 or 2 for style key 1001,
                            // bit 0x20 does the same for key 1000; for mode 0x30 both keys get 1,
                            // for mode 0 both get 2.
                            printerService.setPrinterStyle(1001, (mode & 0x10) != 0 ? 1 : 2);
                            printerService.setPrinterStyle(1000, (mode & 0x20) != 0 ? 1 : 2);
                            i += 3;
                        } else { i += 2; }
                        break;
                    case 0x61: // ESC a n – Ausrichtung
                        if (i + 2 < len) {
                            int align = data[i + 2] & 0xFF;
                            // The alignment byte is passed to the service unchanged, with no range
                            // check.
                            printerService.setAlignment(align, null);
                            i += 3;
                        } else { i += 2; }
                        break;
                    case 0x45: // ESC E n – Fett
                        if (i + 2 < len) {
                            int bold = data[i + 2] & 0xFF;
                            printerService.setPrinterStyle(1002, bold != 0 ? 1 : 2);
                            i += 3;
                        } else { i += 2; }
                        break;
                    case 0x74: // ESC t n – Codepage
                        // The code page byte is consumed and ignored; high bytes are always
                        // decoded with the fixed table further down.
                        i += (i + 2 < len) ? 3 : 2;
                        break;
                    default:
                        i += 2;
                }

            } else if (b == 0x1D && i + 1 < len) { // GS
                flushText(textBuffer);
                int cmd = data[i + 1] & 0xFF;
                switch (cmd) {
                    case 0x56: // GS V m – Schnitt (Befehl und Modusbyte überspringen)
                        // The mode byte is skipped and the same cut call is made whatever mode was
                        // requested.
                        i += (i + 2 < len) ? 3 : 2;
                        printerService.cutPaper(null);
                        break;
                    case 0x48: // GS H n – HRI-Position
                        // Clamped to 0..3, so a byte of 5 becomes 3.
                        if (i + 2 < len) { barcodeHriPos = Math.min(3, Math.max(0, data[i + 2] & 0xFF)); i += 3; }
                        else { i += 2; }
                        break;
                    case 0x77: // GS w n – Barcode-Breite
                        if (i + 2 < len) { barcodeWidth = Math.min(6, Math.max(1, data[i + 2] & 0xFF)); i += 3; }
                        else { i += 2; }
                        break;
                    case 0x68: // GS h n – Barcode-Höhe
                        if (i + 2 < len) { barcodeHeight = Math.max(1, data[i + 2] & 0xFF); i += 3; }
                        else { i += 2; }
                        break;
                    case 0x66: // GS f n – überspringen (kein Sunmi-Äquivalent)
                        i += (i + 2 < len) ? 3 : 2;
                        break;
                    case 0x6B: { // GS k m n Daten – Barcode
                        // A header without the length byte cannot be measured, so parsing stops
                        // there; text already flushed has been printed, and nothing after this
                        // point is printed.
                        if (i + 3 >= len) break parse;
                        int  symbology = data[i + 2] & 0xFF;
                        int  dataLen   = data[i + 3] & 0xFF;
                        int  dataStart = i + 4;
                        // Nur die Form mit Längenbyte (m >= 65) und mindestens einem Datenbyte wird ausgewertet, sonst überspringen.
                        // Die Form mit m < 65 hat kein Längenbyte: ihre Daten enden mit NUL.
                        if (symbology < 65) { int end = i + 3; while (end < len && data[end] != 0) end++; i = end + 1; break; }
                        // A zero length or data running past the end is skipped by the stated
                        // length instead of being printed.
                        if (dataLen < 1 || dataStart + dataLen > len) { i += 2 + 1 + dataLen + 1; break; }
                        int next = dataStart + dataLen;
                        // '{' und das folgende Byte (Code-128-Zeichensatzwahl) überspringen
                        if (dataLen >= 2 && (data[dataStart] & 0xFF) == '{') {
                            dataStart += 2;
                            dataLen   -= 2;
                        }
                        // Only symbology 73 is printed; any other length-prefixed symbology is
                        // consumed by the jump to next without output.
                        if (symbology == 73 && dataLen > 0) { // 73 = Code128
                            // Converts with the platform default charset.
                            String barData = new String(data, dataStart, dataLen);
                            try {
                                printerService.printBarCode(
                                    barData,
                                    8,                     // Code128-Typ in Sunmi-SDK
                                    barcodeHeight,
                                    barcodeWidth,
                                    barcodeHriPos,         // Textposition: 0=Aus,1=Oben,2=Unten,3=Beide
                                    null
                                );
                            } catch (RemoteException e) {
                                // A failed barcode is only logged so the rest of the receipt still
                                // prints.
                                Log.w(TAG, "printBarCode failed: " + e.getMessage());
                            }
                        }
                        i = next; // Kopf (GS k m n) + Daten
                        break;
                    }
                    case 0x28: { // GS ( k – 2D-Barcode (QR Code)
                        // At least six bytes after i are needed to read fn, pL and cn, so a
                        // shorter tail stops the parse.
                        if (i + 5 >= len) break parse;
                        int fn  = data[i + 2] & 0xFF;
                        // pL is little-endian: bytes 0x03 0x00 give 3, bytes 0x00 0x01 give 256.
                        int pL  = (data[i + 3] & 0xFF) | ((data[i + 4] & 0xFF) << 8);
                        // Anything other than a valid function 0x6B block whose data fits the
                        // buffer is skipped by its stated length.
                        if (fn != 0x6B || pL < 1 || i + 4 + pL >= len) { i += 2 + 2 + pL + 1; break; }
                        int cn = data[i + 5] & 0xFF;
                        int ff = data[i + 6] & 0xFF;
                        int qrLen = pL - 2;
                        if (cn == 0x31) {
                            // The byte at i + 7 is taken as the module size as is, with no range
                            // check.
                            if      (ff == 0x43 && qrLen >= 1) { qrModuleSize = data[i + 7] & 0xFF; }
                            else if (ff == 0x45 && qrLen >= 1) { qrEcLevel    = data[i + 7] & 0xFF; }
                            else if (ff == 0x50 && qrLen >= 1) {
                                // pL counts cn, ff and one more byte before the payload, so the
                                // payload is pL - 3 bytes starting at i + 8; pL = 8 gives five
                                // payload bytes.
                                byte[] daten = new byte[qrLen - 1];
                                System.arraycopy(data, i + 8, daten, 0, qrLen - 1);
                                pendingQr = new String(daten);
                            } else if (ff == 0x51 && pendingQr != null) {
                                // Subtracting '0' turns the character into a level: '1' (49) gives
                                // 1, '3' gives 3, and anything below '0' is floored to 0.
                                int ecLevel = Math.max(0, qrEcLevel - '0'); // Zeichen → 0-3
                                try {
                                    printerService.printQRCode(pendingQr, qrModuleSize, ecLevel, null);
                                } catch (RemoteException e) {
                                    Log.w(TAG, "printQRCode failed: " + e.getMessage());
                                }
                                // Clearing the payload means a second print command without a new
                                // store prints nothing.
                                pendingQr = null;
                            }
                        }
                        // Skips GS ( k (3 bytes), the two length bytes and pL data bytes, 5 + pL
                        // in total; pL = 3 moves i by 8.
                        i += 2 + 2 + pL + 1; // GS ( k + pL_L + pL_H + Daten
                        break;
                    }
                    default:
                        i += 2;
                }

            } else if (b == 0x1C && i + 1 < len) { // FS – zwei Bytes überspringen
                i += 2;

            } else if (b == 0x0A) {
                // Newlines stay in the buffer and reach the printer with the next flush.
                textBuffer.append('\n');
                i++;
            } else if (b == 0x0D) {
                // Carriage returns are dropped, since line feeds alone end lines here.
                i++;

            } else if (b >= 0x20 && b <= 0x7E) {
                textBuffer.append((char) b);
                i++;
            } else {
                // CP850 high-byte decoding for German/extended characters
                char sonderzeichen = switch (b) {
                    case 0x80 -> 'Ç'; case 0x81 -> 'ü'; case 0x82 -> 'é';
                    case 0x83 -> 'â'; case 0x84 -> 'ä'; case 0x85 -> 'à';
                    case 0x87 -> 'ç'; case 0x88 -> 'ê'; case 0x89 -> 'ë';
                    case 0x8A -> 'è'; case 0x8B -> 'ï'; case 0x8C -> 'î';
                    case 0x8D -> 'ì'; case 0x8E -> 'Ä'; case 0x90 -> 'É';
                    case 0x99 -> 'Ö'; case 0x9A -> 'Ü'; case 0xA0 -> 'á';
                    case 0xA3 -> 'ú';
                    case 0xE1 -> 'ß'; case 0x93 -> 'ô'; case 0x94 -> 'ö';
                    case 0x95 -> 'ò'; case 0x96 -> 'û'; case 0x97 -> 'ù';
                    default   -> (char) 0;
                };
                // Any byte not in the table, including unhandled control bytes below 0x20, is
                // dropped without output.
                if (sonderzeichen != 0) textBuffer.append(sonderzeichen);
                i++;
            }
        }
        // Prints text left after the last command; without this a receipt ending in plain text
        // would lose its final lines.
        flushText(textBuffer);
    }

    /** Flush accumulated text to the printer and clear the buffer. */
    private void flushText(StringBuilder buf) throws RemoteException {
        // An empty buffer makes no service call, so consecutive commands do not send empty text.
        if (buf.length() == 0) return;
        printerService.printText(buf.toString(), null);
        buf.setLength(0);
    }
}
