/*
 * Finds a supported USB smart-card reader, gets USB permission for it, and reads the UID of the
 * card in slot 0, reporting progress, the UID or errors through NfcListener. start() must run
 * before requestRead(), because it creates the permission PendingIntent and registers the receiver
 * that handles permission results and detach events; stop() undoes both and closes the reader. A
 * read reaches startReadInternal by three paths: requestRead when permission is already held, a
 * granted permission broadcast, or the reader reporting a card present. The shared AtomicBoolean
 * reading keeps to one worker thread at a time, so listener callbacks can arrive on that worker
 * thread rather than the main thread.
 */
package com.example.ws_test4;

import android.app.PendingIntent;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.hardware.usb.UsbDevice;
import android.hardware.usb.UsbManager;
import android.os.Build;
import android.util.Log;

import androidx.core.content.ContextCompat;

import com.acs.smartcard.Reader;

import java.util.concurrent.atomic.AtomicBoolean;

public class UsbNfcManager {
    private static final String TAG = "UsbNfcManager";
    /**
     * Private action for the permission result; the PendingIntent in start() sends it to this
     * package, and the receiver filter listens for it.
     */
    private static final String ACTION_USB_PERMISSION = "com.example.ws_test4.USB_PERMISSION";

    public interface NfcListener {
        void onStatus(String statusText);
        void onTagRead(String uid);
        void onError(String errorText);
    }

    private final Context context;
    private final NfcListener listener;
    private final UsbManager usbManager;
    private final Reader reader;
    private PendingIntent permissionIntent;
    /**
     * True while a worker thread is reading; set by compareAndSet in startReadInternal and cleared
     * in that thread's finally block.
     */
    private final AtomicBoolean reading = new AtomicBoolean(false);


    /**
     * Guards unregisterReceiver in stop(), which throws if the receiver was never registered or
     * was already removed.
     */
    private boolean receiverRegistered = false;

    private final BroadcastReceiver receiver = new BroadcastReceiver() {
        public void onReceive(Context context, Intent intent) {
            String action = intent.getAction();
            // If permission is granted and a device is given, a read starts. If permission is
            // denied, a status is sent. If permission is granted but no device is given, nothing
            // is reported.
            if (ACTION_USB_PERMISSION.equals(action)) {
                synchronized (this) {
                    UsbDevice device = intent.getParcelableExtra(UsbManager.EXTRA_DEVICE);
                    if (intent.getBooleanExtra(UsbManager.EXTRA_PERMISSION_GRANTED, false)) {
                        if (device != null) {
                            startReadInternal(device);
                        }
                    } else {
                        listener.onStatus("Permission denied for device " + (device != null ? device.getDeviceName() : "null"));
                    }
                }
            } else if (UsbManager.ACTION_USB_DEVICE_DETACHED.equals(action)) {
                UsbDevice device = intent.getParcelableExtra(UsbManager.EXTRA_DEVICE);
                if (device != null) {
                    try {
                        // Closes the reader only when the detached device is the one it has open;
                        // other USB devices coming and going are ignored.
                        if (reader.getDevice() != null && device.equals(reader.getDevice())) {
                            reader.close();
                            listener.onStatus("Device detached.");
                        }
                    } catch (Exception e) {
                        listener.onError(e.getMessage());
                    }
                }
            }
        }
    };

    public UsbNfcManager(Context context, NfcListener listener) {
        // Holds the application context, so the receiver registration and the PendingIntent are
        // tied to the app rather than to the caller's context.
        this.context = context.getApplicationContext();
        this.listener = listener;
        this.usbManager = (UsbManager) context.getSystemService(Context.USB_SERVICE);
        this.reader = new Reader(usbManager);

        this.reader.setOnStateChangeListener(new Reader.OnStateChangeListener() {
            @Override
            public void onStateChange(int slotNum, int prevState, int currState) {
                Log.d(TAG, "Slot " + slotNum + " changed from " + prevState + " to " + currState);
                // Lets a card placed on an already opened reader start a read without
                // requestRead(); before the first open, getDevice() gives null and nothing
                // happens.
                if (currState == Reader.CARD_PRESENT) {
                     UsbDevice d = reader.getDevice();
                     if (d != null) {
                         startReadInternal(d);
                     }
                }
            }
        });
    }

    public void start() {
        int flags = 0;
        // From Android 12 on, a mutability flag is required. It must be mutable so the system can
        // add EXTRA_DEVICE and EXTRA_PERMISSION_GRANTED, and from Android 14 on a mutable one must
        // name its package.
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.S) {
            flags = PendingIntent.FLAG_MUTABLE;
        } else {
            flags = PendingIntent.FLAG_UPDATE_CURRENT;
        }

        permissionIntent = PendingIntent.getBroadcast(context, 0, new Intent(ACTION_USB_PERMISSION).setPackage(context.getPackageName()), flags);

        IntentFilter filter = new IntentFilter();
        filter.addAction(ACTION_USB_PERMISSION);
        filter.addAction(UsbManager.ACTION_USB_DEVICE_DETACHED);

        // Not exported, so other apps cannot deliver to it, while the system's detach broadcast
        // and this app's own permission broadcast still arrive.
        ContextCompat.registerReceiver(context, receiver, filter, ContextCompat.RECEIVER_NOT_EXPORTED);
        receiverRegistered = true;
    }

    public void stop() {
        if (receiverRegistered) {
            try {
                // Any failure here is swallowed, so stop() always goes on to close the reader.
                context.unregisterReceiver(receiver);
                receiverRegistered = false;
            } catch (Exception ignored) {}
        }
        try {
            if (reader != null) {
                reader.close();
            }
        } catch (Exception ignored) {}
    }

    /**
     * Uses only the first supported device in the device list, then returns. Without permission,
     * the read continues later in the receiver once the user answers. permissionIntent is set only
     * by start().
     */
    public void requestRead() {
        listener.onStatus("Scanning for reader...");
        // Check all devices
        for (UsbDevice device : usbManager.getDeviceList().values()) {
            if (reader.isSupported(device)) {
                 // Found a supported device
                 if (usbManager.hasPermission(device)) {
                     startReadInternal(device);
                 } else {
                     usbManager.requestPermission(device, permissionIntent);
                 }
                 return;
            }
        }
        listener.onStatus("No supported reader found.");
    }


    /**
     * Each call starts a new thread, unless a read is still running, so that a card-present notice
     * during a read starts no second one. The reader stays open between reads until detach or stop().
     */
    private void startReadInternal(UsbDevice device) {
        // A second request while a read runs is dropped without any status, which covers the case
        // of a card-present event firing during a read.
        if (!reading.compareAndSet(false, true)) return;
        new Thread(() -> {
            try {
                // Open the reader if not already open
                if (!reader.isOpened()) {
                    // Opened once and left open for later reads; only detach or stop() closes it.
                    reader.open(device);
                }

                // Ensure status update
                listener.onStatus("Reading...");

                // Power on the card (Slot 0)
                byte[] atr = reader.power(0, Reader.CARD_WARM_RESET);
                // A null ATR ends the read here, and the finally block still clears the reading
                // flag.
                if (atr == null) {
                    listener.onStatus("Failed to power on card or no card present.");
                    return;
                }

                // Set Protocol
                reader.setProtocol(0, Reader.PROTOCOL_TX);

                // Command to get UID: FF CA 00 00 00
                byte[] command = {(byte)0xFF, (byte)0xCA, 0x00, 0x00, 0x00};
                // The buffer holds the UID followed by the two status bytes.
                byte[] response = new byte[300];

                // Transmit
                int responseLength = reader.transmit(0, command, command.length, response, response.length);

                // Example: a 4-byte UID answer is UID plus 90 00, so responseLength is 6 and bytes
                // 0 to 3 become the UID passed to onTagRead.
                if (responseLength >= 2) {
                    if (response[responseLength - 2] == (byte)0x90 && response[responseLength - 1] == (byte)0x00) {
                        byte[] uidHex = new byte[responseLength - 2];
                        System.arraycopy(response, 0, uidHex, 0, responseLength - 2);
                        String uid = Hex.toHexString(uidHex);
                        listener.onTagRead(uid);
                        return;
                    }
                }

                // Reached when the answer is shorter than two bytes or its last two bytes are not
                // 90 00.
                listener.onError("Failed to read NFC UID.");

            } catch (Exception e) {
                // getMessage() can be null, and that null is passed to onError as is.
                listener.onError(e.getMessage());
            } finally {
                reading.set(false);
            }
        }).start();
    }
}
