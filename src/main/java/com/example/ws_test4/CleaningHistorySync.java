/*
 * Reads an exported cleaning-history CSV from a content Uri on a new background thread and passes
 * the RF_ID, channel and date of each data row to PostgresDirectSync.enqueue. Only the application
 * context is captured, so the thread does not hold on to the calling screen.
 */
package com.example.ws_test4;

import android.content.Context;
import android.net.Uri;

import java.io.BufferedReader;
import java.io.InputStream;
import java.io.InputStreamReader;
import java.nio.charset.StandardCharsets;

/**
 * Sends every row of an exported cleaning-history CSV to PostgresDirectSync.
 */
public final class CleaningHistorySync {

    private CleaningHistorySync() {}

    public static void enqueue(Context context, Uri uri) {
        Context app = context.getApplicationContext();
        new Thread(() -> {
            try (InputStream in = app.getContentResolver().openInputStream(uri);
                 BufferedReader reader = new BufferedReader(new InputStreamReader(in, StandardCharsets.UTF_8))) {
                reader.readLine(); // BOM + 헤더
                String line;
                while ((line = reader.readLine()) != null) {
                    // 번호,RF_ID,성명,성별,세척분류,세척채널,세척일시 : 채널과 일시는 끝에서 읽는다
                    String[] f = line.split(",", -1);
                    // Rows with fewer than seven fields are skipped; for "2,A1,name,남,틀니,2,when",
                    // f[1] is "A1", the channel parses to 2 and f[6] is the date.
                    if (f.length < 7) continue;
                    PostgresDirectSync.enqueue(app, f[1], Integer.parseInt(f[f.length - 2].trim()), f[f.length - 1]);
                }
            } catch (Exception e) {
                // Any exception, including a non-numeric channel, ends the whole read and is only
                // printed.
                e.printStackTrace();
            }
        }).start();
    }
}
