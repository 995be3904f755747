/*
 * Callbacks reporting serial connection results, received bytes and I/O errors to an implementer.
 */
package com.example.ws_test4;

import java.io.IOException;

public interface SerialListener {
    /**
     * Implementations may throw IOException while handling a successful connection.
     */
    void onSerialConnect() throws IOException;
    void onSerialConnectError(Exception e);
    void onSerialRead(byte[] data);
    void onSerialIoError(Exception e);
}
