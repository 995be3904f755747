/*
 * Holds the app's single USB serial link to the washer control board and writes ASCII command
 * strings to it. getInstance creates the object on first use, and the constructor immediately
 * calls connect(). If USB permission is missing, connect requests it and returns, and
 * grantReceiver calls connect again when the system answers. Until a connect succeeds, port stays
 * null and send drops commands with a warning. connect and send are synchronized on the instance,
 * so a write never overlaps opening the port.
 */
package com.example.ws_test4;

import android.app.PendingIntent;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.hardware.usb.UsbDevice;
import android.hardware.usb.UsbDeviceConnection;
import android.hardware.usb.UsbManager;
import android.util.Log;

import androidx.core.content.ContextCompat;

import com.hoho.android.usbserial.driver.UsbSerialDriver;
import com.hoho.android.usbserial.driver.UsbSerialPort;

import java.io.IOException;
import java.nio.charset.StandardCharsets;
import java.util.List;

/**
 * 세척기 제어보드와의 USB 시리얼 연결 (9600 8N1). 앱 전체에서 하나만 쓴다.
 */
public class SerialSingleton implements SerialListener {
    private static final String TAG = "SerialSingleton";
    private static final int BAUD_RATE = 9600;
    private static final int WRITE_TIMEOUT_MS = 2000;

    /**
     * Built from the application context, so the long-lived instance keeps no activity alive.
     */
    private static SerialSingleton instance;

    private final Context context;
    private final UsbManager usbManager;
    private UsbSerialPort port;
    /**
     * Ensures the grant receiver is registered only once across repeated permission requests; it
     * is never unregistered.
     */
    private boolean receiverRegistered = false;

    // USB 권한 허용 결과를 받으면 연결한다.
    private final BroadcastReceiver grantReceiver = new BroadcastReceiver() {
        @Override
        public void onReceive(Context c, Intent intent) {
            if (Constants.INTENT_ACTION_GRANT_USB.equals(intent.getAction())) {
                // A denial is reported as a connect error and no new request is made.
                if (intent.getBooleanExtra(UsbManager.EXTRA_PERMISSION_GRANTED, false)) {
                    connect();
                } else {
                    onSerialConnectError(new IOException("USB permission denied"));
                }
            }
        }
    };

    public static synchronized SerialSingleton getInstance(Context context) {
        if (instance == null) {
            instance = new SerialSingleton(context.getApplicationContext());
        }
        return instance;
    }

    private SerialSingleton(Context context) {
        this.context = context;
        this.usbManager = (UsbManager) context.getSystemService(Context.USB_SERVICE);
        connect();
    }

    private synchronized void connect() {
        List<UsbSerialDriver> drivers = CustomProber.getCustomProber().findAllDrivers(usbManager);
        if (drivers.isEmpty()) {
            onSerialConnectError(new IOException("Washer board not found"));
            return;
        }
        // Only the first driver found and its first port are used.
        UsbSerialDriver driver = drivers.get(0);
        UsbDevice device = driver.getDevice();
        if (!usbManager.hasPermission(device)) {
            // 권한이 없으면 요청하고, 허용되면 receiver 에서 다시 연결
            if (!receiverRegistered) {
                ContextCompat.registerReceiver(context, grantReceiver,
                        new IntentFilter(Constants.INTENT_ACTION_GRANT_USB), ContextCompat.RECEIVER_NOT_EXPORTED);
                receiverRegistered = true;
            }
            // The explicit package keeps the broadcast inside this app, matching the non-exported
            // receiver. FLAG_MUTABLE lets the system add EXTRA_PERMISSION_GRANTED to the intent.
            Intent intent = new Intent(Constants.INTENT_ACTION_GRANT_USB).setPackage(context.getPackageName());
            usbManager.requestPermission(device,
                    PendingIntent.getBroadcast(context, 0, intent, PendingIntent.FLAG_MUTABLE));
            return;
        }
        UsbDeviceConnection connection = usbManager.openDevice(device);
        if (connection == null) {
            onSerialConnectError(new IOException("Cannot open USB device"));
            return;
        }
        UsbSerialPort p = driver.getPorts().get(0);
        try {
            p.open(connection);
            p.setParameters(BAUD_RATE, UsbSerialPort.DATABITS_8, UsbSerialPort.STOPBITS_1, UsbSerialPort.PARITY_NONE);
            // port is assigned only after open and setParameters both succeed, so send never sees
            // a half-configured port.
            port = p;
            onSerialConnect();
        } catch (IOException e) {
            // On a setup failure the port is closed; if that close throws, the raw connection is
            // closed directly. The original error is reported either way.
            try {
                p.close();
            } catch (IOException ignored) {
                connection.close();
            }
            onSerialConnectError(e);
        }
    }

    // 명령 문자열을 그대로(종결문자 없이) 호출한 스레드에서 바로 보낸다.
    public synchronized void send(String command) {
        if (port == null) {
            Log.w(TAG, "No board connected, dropped: " + command);
            return;
        }
        try {
            // Characters outside US-ASCII become '?'. A failed or timed-out write goes to
            // onSerialIoError and leaves port set.
            port.write(command.getBytes(StandardCharsets.US_ASCII), WRITE_TIMEOUT_MS);
        } catch (IOException e) {
            onSerialIoError(e);
        }
    }

    @Override
    public void onSerialConnect() {
        Log.i(TAG, "Serial connected");
    }

    @Override
    public void onSerialConnectError(Exception e) {
        Log.e(TAG, "Serial connect failed", e);
    }

    @Override
    public void onSerialRead(byte[] data) {
        // 수신 데이터는 사용하지 않음
    }

    @Override
    public void onSerialIoError(Exception e) {
        Log.e(TAG, "Serial I/O error", e);
    }
}
