package com.example.ws_test4;

import static org.junit.Assert.assertEquals;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.PendingIntent;
import android.content.Context;
import android.content.Intent;
import android.hardware.usb.UsbConfiguration;
import android.hardware.usb.IUsbSerialReader;
import android.hardware.usb.UsbConstants;
import android.hardware.usb.UsbDevice;
import android.hardware.usb.UsbDeviceConnection;
import android.hardware.usb.UsbEndpoint;
import android.hardware.usb.UsbInterface;
import android.hardware.usb.UsbManager;

import org.robolectric.Robolectric;
import org.robolectric.RuntimeEnvironment;

import org.robolectric.annotation.Implementation;
import org.robolectric.annotation.Implements;
import org.robolectric.shadow.api.Shadow;
import org.robolectric.shadows.ShadowMediaPlayer;
import org.robolectric.shadows.ShadowUsbDeviceConnection;
import org.robolectric.shadows.ShadowUsbManager;
import org.robolectric.shadows.util.DataSource;

import java.io.IOException;
import java.io.InputStream;
import java.lang.reflect.Field;
import java.nio.charset.StandardCharsets;
import java.util.HashMap;
import java.util.Map;

/**
 * The host's part under Robolectric: USB devices plugged into the tablet (the washer board and the
 * other stand-ins), the links the app opens to them, and media info for MediaPlayer.
 */
public final class Host {
    static final Map<String, UsbDeviceConnection> LINKS = new HashMap<>();

    /** Keeps the link the app opens to each device, and the last permission request, so the host can answer them. */
    @Implements(UsbManager.class)
    public static class UsbLinks extends ShadowUsbManager {
        static PendingIntent asked;

        @Implementation
        protected void requestPermission(UsbDevice device, PendingIntent reply) {
            asked = reply;
        }

        @Implementation
        @Override
        protected UsbDeviceConnection openDevice(UsbDevice device) {
            UsbDeviceConnection c = super.openDevice(device);
            LINKS.put(device.getDeviceName(), c);
            return c;
        }
    }

    private Host() { }

    static Context app() {
        return RuntimeEnvironment.getApplication();
    }

    /** A USB device with one interface of the given class holding a bulk IN and a bulk OUT endpoint. */
    static UsbDevice plug(String name, int vendorId, int productId, int interfaceClass, boolean permitted) {
        UsbInterface itf = new UsbInterface(0, 0, null, interfaceClass, 0, 0);
        itf.setEndpoints(new UsbEndpoint[]{
                new UsbEndpoint(0x81, UsbConstants.USB_ENDPOINT_XFER_BULK, 64, 0),
                new UsbEndpoint(0x02, UsbConstants.USB_ENDPOINT_XFER_BULK, 64, 0)});
        UsbConfiguration cfg = new UsbConfiguration(1, null, 0, 0);
        cfg.setInterfaces(new UsbInterface[]{itf});
        UsbDevice device = new UsbDevice.Builder(name, vendorId, productId, 0, 0, 0, null, null, "1.0",
                new UsbConfiguration[]{cfg}, null, false, false, false, false, false).build(new IUsbSerialReader.Stub() {
                    @Override
                    public String getSerial(String packageName) {
                        return "1";
                    }
                });
        UsbManager usb = (UsbManager) app().getSystemService(Context.USB_SERVICE);
        shadowOf(usb).addOrUpdateUsbDevice(device, permitted);
        LINKS.remove(name);
        return device;
    }

    /** Plugs in the washer board (5840:2174) and lets the app open it afresh, as at power-on. */
    static UsbDevice attachBoard() throws Exception {
        Field instance = SerialSingleton.class.getDeclaredField("instance");
        instance.setAccessible(true);
        instance.set(null, null);
        ShadowMediaPlayer.setMediaInfoProvider((DataSource ds) -> new ShadowMediaPlayer.MediaInfo(1000, 0));
        return plug("/dev/bus/usb/001/002", 5840, 2174, UsbConstants.USB_CLASS_CDC_DATA, true);
    }

    /** Opens the screen that the given one started last, as the system would. */
    static <T extends Activity> T next(Activity from, Class<T> expected) {
        Intent intent = shadowOf(from).getNextStartedActivity();
        assertEquals(expected.getName(), intent.getComponent().getClassName());
        return Robolectric.buildActivity(expected, intent).setup().get();
    }

    static ShadowUsbDeviceConnection link(UsbDevice device) {
        UsbDeviceConnection c = LINKS.get(device.getDeviceName());
        return c == null ? null : Shadow.extract(c);
    }

    /** Everything the app has written to the device since the last read, as ASCII. */
    static String received(UsbDevice device) throws IOException {
        ShadowUsbDeviceConnection link = link(device);
        if (link == null) return "";
        InputStream in = link.getOutgoingDataStream();
        byte[] data = new byte[in.available()];
        int n = in.read(data);
        return new String(data, 0, Math.max(n, 0), StandardCharsets.US_ASCII);
    }
}
