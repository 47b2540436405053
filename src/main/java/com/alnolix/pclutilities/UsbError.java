/*
 * Stores the latest USB error as an Event and tells registered listeners about each change through
 * PropertyChangeSupport, under the property name "error". setInfo replaces the stored event and
 * fires the change. Each EventListener then posts the notification to the main thread, where it is
 * split into type, device and message for subclasses to handle. The stored event starts as
 * USB_NO_ERROR with no device and no message.
 */
package com.alnolix.pclutilities;

import android.hardware.usb.UsbDevice;
import android.os.Handler;
import android.os.Looper;
import android.util.Log;

import androidx.core.util.Pair;

import java.beans.PropertyChangeEvent;
import java.beans.PropertyChangeListener;
import java.beans.PropertyChangeSupport;

/**
 * UsbError
 */
public class UsbError {
    /**
     * UsbErrorListener
     */
    public static abstract class EventListener implements PropertyChangeListener {
        /** Handler on the main thread */
        private final Handler mHandler = new Handler(Looper.getMainLooper());

        /**
         * {@inheritDoc}
         */
        @Override
        public final void propertyChange(PropertyChangeEvent evt) {
            // Delivery goes through the main looper, so overrides run on the UI thread whatever
            // thread called setInfo; the new value of the change is the event that is handed on.
            mHandler.post(new Runnable() {
                @Override
                public void run() {
                    onUsbErrorEvent((Event)evt.getNewValue());
                }
            });
        }

        /**
         * By default this unpacks the event and forwards it to the three-argument overload; a
         * subclass may override either method.
         */
        protected void onUsbErrorEvent(Event error) {
            onUsbErrorEvent(error.getType(), error.getDevice(), error.getMessage());
        }

        protected void onUsbErrorEvent(Type type, UsbDevice device, String message) {
            // Do Nothing
        }
    }

    /** Tag for trace */
    private static final String TAG = "PCLUTIL_2.23.00-UsbError";
    /** Listeners */
    private PropertyChangeSupport mPropertyChangeSupport = new PropertyChangeSupport(this);
    /** Last event */
    private Event mEvent = new Event(Type.USB_NO_ERROR,null, null);

    /**
     * Add an event listener
     * @param listener Listener
     */
    public void addEventListener(EventListener listener) {
        mPropertyChangeSupport.addPropertyChangeListener(listener);
    }

    /**
     * Remove an event listener
     * @param listener Listener
     */
    public void removeEventListener(EventListener listener) {
        mPropertyChangeSupport.removePropertyChangeListener(listener);
    }

    void setInfo(Type errorType, UsbDevice device, String message) {
        Event error = new Event(errorType, device, message);
        Log.w(TAG, error.toString());
        setInfo(error);
    }

    void setInfo(Event error) {
        // PropertyChangeSupport fires nothing when the old and new values are non-null and equal,
        // and Pair equality compares its members, so setting the same type, device and message
        // twice in a row notifies no listener.
        Event oldEvent = mEvent;
        mEvent = error;
        mPropertyChangeSupport.firePropertyChange("error", oldEvent, error);
    }

    public Event getInfo() {
        return mEvent;
    }

    /**
     * Event
     */
    public static class Event extends Pair<Type, Pair<UsbDevice, String>> {
        /**
         * The device and message are kept as a nested pair inside the type pair; the getters below
         * read them back as first, second.first and second.second.
         */
        public Event(Type type, UsbDevice device, String message) {
            super(type, new Pair<UsbDevice, String>(device, message));
        }

        public Type getType() {
            return first;
        }

        public UsbDevice getDevice() {
            return second.first;
        }

        public String getMessage() {
            return second.second;
        }
    }

    /**
     * Error type
     */
    public enum Type {
        USB_NO_ERROR,
        USB_HAS_NOT_PERMISSION,
        USB_CAN_NOT_READ,
        USB_NO_RESPONSE,
        USB_RESPONSE_TOO_LONG,
    }
}
