// Small stand-in replacement of the usb-serial driver, written for this project.
package com.hoho.android.usbserial.driver;

import android.hardware.usb.UsbConstants;
import android.hardware.usb.UsbDevice;
import android.hardware.usb.UsbDeviceConnection;
import android.hardware.usb.UsbEndpoint;
import android.hardware.usb.UsbInterface;

import java.io.IOException;
import java.util.Collections;
import java.util.List;

public class CdcAcmSerialDriver implements UsbSerialDriver {
    private final UsbDevice device;
    private final UsbSerialPort port;

    public CdcAcmSerialDriver(UsbDevice device) {
        this.device = device;
        this.port = new CdcAcmSerialPort();
    }

    @Override
    public UsbDevice getDevice() {
        return device;
    }

    /**
     * Always a single port, created once in the constructor; the usb-serial library can list more
     * than one port for a device with several CDC functions.
     */
    @Override
    public List<UsbSerialPort> getPorts() {
        return Collections.singletonList(port);
    }

    private class CdcAcmSerialPort implements UsbSerialPort {
        private static final int REQTYPE_HOST_TO_DEVICE = 0x21;
        private static final int SET_LINE_CODING = 0x20;
        private static final int CONTROL_TIMEOUT_MS = 5000;

        private UsbDeviceConnection connection;
        private UsbInterface controlInterface;
        private UsbInterface dataInterface;
        private UsbEndpoint writeEndpoint;

        @Override
        public void open(UsbDeviceConnection connection) throws IOException {
            if (this.connection != null) {
                throw new IOException("Already open");
            }
            if (connection == null) {
                throw new IOException("Connection is null");
            }
            UsbInterface data = null;
            UsbInterface control = null;
            UsbEndpoint out = null;
            for (int i = 0; i < device.getInterfaceCount(); i++) {
                UsbInterface iface = device.getInterface(i);
                if (iface.getInterfaceClass() == UsbConstants.USB_CLASS_COMM && control == null) {
                    control = iface;
                }
                UsbEndpoint bulkIn = null;
                UsbEndpoint bulkOut = null;
                for (int j = 0; j < iface.getEndpointCount(); j++) {
                    UsbEndpoint ep = iface.getEndpoint(j);
                    if (ep.getType() != UsbConstants.USB_ENDPOINT_XFER_BULK) {
                        continue;
                    }
                    if (ep.getDirection() == UsbConstants.USB_DIR_IN) {
                        bulkIn = ep;
                    } else {
                        bulkOut = ep;
                    }
                }
                if (data == null && bulkIn != null && bulkOut != null) {
                    data = iface;
                    out = bulkOut;
                }
            }
            if (data == null || out == null) {
                throw new IOException("No CDC data interface with a bulk OUT endpoint");
            }
            if (control == null) {
                control = data;
            }
            if (control != data && !connection.claimInterface(control, true)) {
                throw new IOException("Cannot claim control interface");
            }
            if (!connection.claimInterface(data, true)) {
                if (control != data) {
                    connection.releaseInterface(control);
                }
                throw new IOException("Cannot claim data interface");
            }
            this.connection = connection;
            this.controlInterface = control;
            this.dataInterface = data;
            this.writeEndpoint = out;
        }

        @Override
        public void setParameters(int baudRate, int dataBits, int stopBits, int parity) throws IOException {
            UsbDeviceConnection c = requireOpen();
            // Any stopBits other than STOPBITS_1 is sent as CDC format 2 (two stop bits), whereas
            // the library also accepts 1.5 stop bits and sends that as format 1.
            byte charFormat = (byte) (stopBits == STOPBITS_1 ? 0 : 2);
            byte[] lineCoding = {
                    (byte) baudRate, (byte) (baudRate >> 8), (byte) (baudRate >> 16), (byte) (baudRate >> 24),
                    charFormat, (byte) parity, (byte) dataBits
            };
            int len = c.controlTransfer(REQTYPE_HOST_TO_DEVICE, SET_LINE_CODING, 0,
                    controlInterface.getId(), lineCoding, lineCoding.length, CONTROL_TIMEOUT_MS);
            if (len < 0) {
                throw new IOException("SET_LINE_CODING failed: " + len);
            }
        }

        @Override
        public void write(byte[] src, int timeoutMs) throws IOException {
            UsbDeviceConnection c = requireOpen();
            int offset = 0;
            while (offset < src.length) {
                int n = c.bulkTransfer(writeEndpoint, src, offset, src.length - offset, timeoutMs);
                if (n <= 0) {
                    throw new IOException("Write failed after " + offset + " of " + src.length + " bytes");
                }
                offset += n;
            }
        }

        @Override
        public void close() throws IOException {
            UsbDeviceConnection c = requireOpen();
            c.releaseInterface(dataInterface);
            if (controlInterface != dataInterface) {
                c.releaseInterface(controlInterface);
            }
            c.close();
            connection = null;
            controlInterface = null;
            dataInterface = null;
            writeEndpoint = null;
        }

        private UsbDeviceConnection requireOpen() throws IOException {
            if (connection == null) {
                throw new IOException("Port not open");
            }
            return connection;
        }
    }
}
