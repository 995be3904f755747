// Small stand-in for the ACS smart-card reader library, written for this project (CCID over USB).
package com.acs.smartcard;

import android.hardware.usb.UsbConstants;
import android.hardware.usb.UsbDevice;
import android.hardware.usb.UsbDeviceConnection;
import android.hardware.usb.UsbEndpoint;
import android.hardware.usb.UsbInterface;
import android.hardware.usb.UsbManager;
import android.hardware.usb.UsbRequest;

import java.io.IOException;
import java.nio.ByteBuffer;
import java.util.Arrays;
import java.util.concurrent.BlockingQueue;
import java.util.concurrent.LinkedBlockingQueue;
import java.util.concurrent.TimeUnit;
import java.util.concurrent.TimeoutException;

public class Reader {
    public static final int CARD_UNKNOWN = 0;
    public static final int CARD_ABSENT = 1;
    public static final int CARD_PRESENT = 2;
    public static final int CARD_WARM_RESET = 2;
    public static final int PROTOCOL_TX = 3;

    public interface OnStateChangeListener {
        void onStateChange(int slotNum, int prevState, int currState);
    }

    private static final int ACS_VENDOR_ID = 0x072F;
    private static final int TIMEOUT_MS = 3000;

    private final UsbManager usbManager;
    private final BlockingQueue<byte[]> replies = new LinkedBlockingQueue<>();
    private final Object exchangeLock = new Object();
    private volatile UsbDevice device;
    private volatile UsbDeviceConnection connection;
    private UsbInterface usbInterface;
    private UsbEndpoint bulkOut;
    private Thread readerThread;
    private volatile OnStateChangeListener stateListener;
    private int state = CARD_UNKNOWN;
    private int sequence;

    public Reader(UsbManager usbManager) {
        this.usbManager = usbManager;
    }

    public boolean isSupported(UsbDevice device) {
        return device != null && device.getVendorId() == ACS_VENDOR_ID;
    }

    public synchronized void open(UsbDevice device) throws IOException {
        close();
        if (!isSupported(device)) throw new IllegalArgumentException("Unsupported device.");
        for (int i = 0; i < device.getInterfaceCount(); i++) {
            UsbInterface intf = device.getInterface(i);
            UsbEndpoint in = null, out = null;
            for (int e = 0; e < intf.getEndpointCount(); e++) {
                UsbEndpoint ep = intf.getEndpoint(e);
                if (ep.getType() != UsbConstants.USB_ENDPOINT_XFER_BULK) continue;
                if (ep.getDirection() == UsbConstants.USB_DIR_IN) in = ep; else out = ep;
            }
            if (in == null || out == null) continue;
            UsbDeviceConnection conn = usbManager.openDevice(device);
            if (conn == null) throw new IOException("Cannot open device.");
            if (!conn.claimInterface(intf, true)) {
                conn.close();
                throw new IOException("Cannot claim interface.");
            }
            usbInterface = intf;
            bulkOut = out;
            replies.clear();
            this.device = device;
            connection = conn;
            UsbEndpoint bulkIn = in;
            readerThread = new Thread(() -> readLoop(conn, bulkIn));
            readerThread.setDaemon(true);
            readerThread.start();
            return;
        }
        throw new IllegalArgumentException("No bulk endpoints.");
    }

    public synchronized void close() {
        UsbDeviceConnection conn = connection;
        connection = null;
        device = null;
        if (readerThread != null) readerThread.interrupt();
        readerThread = null;
        if (conn != null) {
            conn.releaseInterface(usbInterface);
            conn.close();
        }
        state = CARD_UNKNOWN;
    }

    public boolean isOpened() {
        return connection != null;
    }

    public UsbDevice getDevice() {
        return device;
    }

    public void setOnStateChangeListener(OnStateChangeListener listener) {
        stateListener = listener;
    }

    /**
     * The action argument is ignored: every call sends the same power message with no payload. The
     * ACS library instead powers down, cold-resets or warm-resets the card as action asks.
     */
    public byte[] power(int slot, int action) throws IOException {
        return exchange(0x62, slot, new byte[0], 0);
    }

    /**
     * preferredProtocols is ignored and nothing reaches the card. The ACS library negotiates a
     * protocol and returns the one chosen; here the only effect is the exception when the reader
     * is closed.
     */
    public void setProtocol(int slot, int preferredProtocols) {
        if (!isOpened()) throw new IllegalStateException("Reader is not opened.");
    }

    public int transmit(int slot, byte[] sendBuffer, int sendBufferLength,
                        byte[] recvBuffer, int recvBufferLength) throws IOException {
        byte[] reply = exchange(0x6F, slot, sendBuffer, sendBufferLength);
        if (reply == null) throw new IOException("No response from card.");
        if (reply.length > recvBufferLength) throw new IOException("Receive buffer too small.");
        System.arraycopy(reply, 0, recvBuffer, 0, reply.length);
        return reply.length;
    }

    // 보낸 메시지와 같은 bSeq 의 RDR_to_PC_DataBlock 을 기다린다. 시간 초과나 오류 상태면 null.
    private byte[] exchange(int type, int slot, byte[] data, int length) throws IOException {
        synchronized (exchangeLock) {
            UsbDeviceConnection conn = connection;
            if (conn == null) throw new IllegalStateException("Reader is not opened.");
            byte seq = (byte) sequence++;
            byte[] msg = new byte[10 + length];
            msg[0] = (byte) type;
            for (int i = 0; i < 4; i++) msg[1 + i] = (byte) (length >> (8 * i));
            msg[5] = (byte) slot;
            msg[6] = seq;
            System.arraycopy(data, 0, msg, 10, length);
            replies.clear();
            if (conn.bulkTransfer(bulkOut, msg, msg.length, TIMEOUT_MS) < 0) {
                throw new IOException("Cannot send to reader.");
            }
            long end = System.currentTimeMillis() + TIMEOUT_MS;
            try {
                byte[] reply;
                while ((reply = replies.poll(end - System.currentTimeMillis(), TimeUnit.MILLISECONDS)) != null) {
                    if (reply[6] != seq) continue;
                    return (reply[7] & 0x40) != 0 ? null : Arrays.copyOfRange(reply, 10, reply.length);
                }
            } catch (InterruptedException e) {
                Thread.currentThread().interrupt();
            }
            return null;
        }
    }

    private void readLoop(UsbDeviceConnection conn, UsbEndpoint in) {
        UsbRequest request = new UsbRequest();
        if (!request.initialize(conn, in)) return;
        try {
            byte[] type;
            while ((type = read(conn, request, 1)) != null) {
                if (type[0] == 0x50) {
                    byte[] slotState = read(conn, request, 1);
                    if (slotState == null) return;
                    notifyState((slotState[0] & 1) != 0 ? CARD_PRESENT : CARD_ABSENT);
                    continue;
                }
                byte[] rest = read(conn, request, 9);
                if (rest == null) return;
                int length = (rest[0] & 0xFF) | (rest[1] & 0xFF) << 8 | (rest[2] & 0xFF) << 16 | (rest[3] & 0xFF) << 24;
                byte[] payload = length > 0 ? read(conn, request, length) : new byte[0];
                if (payload == null) return;
                if (type[0] != (byte) 0x80) continue;
                byte[] message = new byte[10 + length];
                message[0] = type[0];
                System.arraycopy(rest, 0, message, 1, 9);
                System.arraycopy(payload, 0, message, 10, length);
                replies.offer(message);
            }
        } finally {
            request.close();
        }
    }

    // 정확히 n 바이트를 읽는다. 연결이 닫히거나 오류면 null.
    private byte[] read(UsbDeviceConnection conn, UsbRequest request, int n) {
        ByteBuffer buffer = ByteBuffer.allocate(n);
        if (conn != connection || !request.queue(buffer)) return null;
        while (conn == connection) {
            try {
                UsbRequest done = conn.requestWait(500);
                if (done == null) return null;
                if (done == request) return conn == connection ? buffer.array() : null;
            } catch (TimeoutException ignored) { }
        }
        return null;
    }

    private void notifyState(int newState) {
        int prev;
        synchronized (this) {
            prev = state;
            state = newState;
        }
        OnStateChangeListener l = stateListener;
        if (l != null && prev != newState) l.onStateChange(0, prev, newState);
    }
}
