package com.example.ws_test4;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.Context;
import android.os.Looper;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowToast;

import java.io.File;
import java.lang.reflect.Field;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.sql.Connection;
import java.sql.DriverManager;
import java.sql.ResultSet;
import java.sql.Statement;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.TimeUnit;

/** PostgresDirectSync against the local PostgreSQL server (127.0.0.1:5432, yoyang). */
@RunWith(RobolectricTestRunner.class)
public class PostgresSyncTest {
    private Context app;
    private File dir;

    @Before
    public void clean() throws Exception {
        app = Host.app();
        dir = app.getExternalFilesDir(null);
        // RESTART IDENTITY resets the id sequences, so the first member stored in a test gets
        // member_id 1.
        q("TRUNCATE yoyang.table1_history, yoyang.members RESTART IDENTITY CASCADE");
    }

    /**
     * Returns "" for statements without a result set. Otherwise columns are joined by "|" and each
     * row ends with ";", so two one-column rows a and b read "a;b;".
     */
    private static String q(String sql) throws Exception {
        try (Connection c = DriverManager.getConnection("jdbc:postgresql://127.0.0.1:5432/yoyang?sslmode=disable",
                "yoyang", "yoyang"); Statement s = c.createStatement()) {
            if (!s.execute(sql)) return "";
            ResultSet r = s.getResultSet();
            int n = r.getMetaData().getColumnCount();
            StringBuilder b = new StringBuilder();
            while (r.next()) for (int i = 1; i <= n; i++) b.append(r.getString(i)).append(i < n ? "|" : ";");
            return b.toString();
        }
    }

    private void config(int port, String password) throws Exception {
        Files.write(new File(dir, "postgres_config.json").toPath(), ("{\"host\":\"127.0.0.1\",\"port\":" + port
                + ",\"dbname\":\"yoyang\",\"user\":\"yoyang\",\"password\":\"" + password
                + "\",\"sslmode\":\"disable\"}").getBytes(StandardCharsets.UTF_8));
    }

    /**
     * Waits up to 20 seconds for an empty task on the private EXEC executor, relying on EXEC to
     * finish earlier sync work first. It then idles the main looper so the result toast is shown.
     */
    private static String drain() throws Exception {
        Field f = PostgresDirectSync.class.getDeclaredField("EXEC");
        f.setAccessible(true);
        ((ExecutorService) f.get(null)).submit(() -> { }).get(20, TimeUnit.SECONDS);
        shadowOf(Looper.getMainLooper()).idle();
        return ShadowToast.getTextOfLatestToast();
    }

    private int pending() {
        File[] files = new File(dir, "postgres_event_pending").listFiles();
        // A missing directory counts as no pending events.
        return files == null ? 0 : files.length;
    }

    @Test
    public void registeredResidentEventLandsOnce() throws Exception {
        SettingsActivity s = Robolectric.buildActivity(SettingsActivity.class).setup().get();
        s.findViewById(R.id.btn_generate_sample_data).performClick();
        User u = new UserDatabaseHelper(app).getAllUsers().get(0);
        config(5432, "yoyang");
        // The same event is sent twice and each send reports one saved, yet only one member row
        // and one history row must exist.
        for (int i = 0; i < 2; i++) {
            PostgresDirectSync.enqueue(app, u.getNfcId(), 3, "2026-02-01 08:30");
            assertEquals("원격 PostgreSQL 저장 완료: 1건", drain());
        }
        assertEquals(0, pending());
        // Only the first ten characters of the birth date are compared.
        assertEquals(u.getNfcId() + "|" + u.getName() + "|" + u.getGender() + "|" + u.getBirthDate().substring(0, 10)
                + "|" + u.getCleaningClass() + "|서울요양원;",
                q("SELECT rfid_uid, full_name, gender, birth_date, cleaning_category, care_center FROM yoyang.members"));
        // The minute-precision time given to enqueue comes back with ":00" seconds.
        assertEquals("1|" + u.getNfcId() + "|3|2026-02-01 08:30:00|" + u.getName() + "|" + u.getGender() + ";",
                q("SELECT member_id, \"History_nfcid\", history_channel, history_time, history_name, history_gender"
                        + " FROM yoyang.table1_history"));
    }

    @Test
    public void missingConfigOrPlaceholderPasswordSendsNothing() throws Exception {
        PostgresDirectSync.enqueue(app, "AB12", 1, "2026-02-01 08:30");
        // With no config file, the first enqueue writes one containing the password marker and
        // sends nothing.
        assertEquals("PostgreSQL 접속 설정 파일을 생성했습니다.", drain());
        File cfg = new File(dir, "postgres_config.json");
        assertTrue(new String(Files.readAllBytes(cfg.toPath()), StandardCharsets.UTF_8).contains("SET_DATABASE_PASSWORD"));
        config(5432, "SET_DATABASE_PASSWORD");
        PostgresDirectSync.retryPending(app);
        assertEquals("postgres_config.json에 DB 비밀번호를 설정해야 합니다.", drain());
        // The refused event stays queued on disk, and nothing reaches the members table.
        assertEquals(1, pending());
        assertEquals("", q("SELECT * FROM yoyang.members"));
    }

    @Test
    public void unreachableServerKeepsEventUntilRetry() throws Exception {
        // Port 1 makes the first send fail, and the event must survive until retryPending runs
        // with the correct port.
        config(1, "yoyang");
        PostgresDirectSync.enqueue(app, "AB12", 2, "2026-02-01 08:30");
        drain();
        assertEquals(1, pending());
        config(5432, "yoyang");
        PostgresDirectSync.retryPending(app);
        assertEquals("원격 PostgreSQL 저장 완료: 1건", drain());
        assertEquals(0, pending());
        // An NFC id with no local resident is stored under the unregistered-user name.
        assertEquals("AB12|2|미등록 사용자;",
                q("SELECT \"History_nfcid\", history_channel, history_name FROM yoyang.table1_history"));
    }
}
