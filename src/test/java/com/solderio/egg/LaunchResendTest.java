/*
 * Tests that launching the splash screen resends readings left in the failed Bluetooth data file.
 * The launch reads every line, posts each well-formed one to both the monitor and continuous
 * endpoints, skips malformed ones and empties the file. A line the backend refuses is written back
 * once.
 */
package com.solderio.egg;

import com.solderio.egg.utils.FileUtil;

import org.junit.Test;
import org.robolectric.Robolectric;

import java.io.File;
import java.util.Arrays;
import java.util.Collections;
import java.util.List;
import java.util.Map;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;

public class LaunchResendTest extends AppTestCase {
    /**
     * Comma-separated fields, as the assertions read them: timestamp in ms, username, childId,
     * temperature, t1, t2.
     */
    private static final String LINE = "1500000000123,13800000000,100,37.5,37.4,37.6";

    private File failedFile(String... lines) {
        File file = FileUtil.openOrCreateFile(FileUtil.DATA_DIR + "/" + FileUtil.MAIN_DIR + "/" + FileUtil.FAILED_BLUETOOTH_DATA_FILE);
        // Cleared first so that lines left by another test are not resent.
        FileUtil.clearFile(file);
        for (String line : lines) {
            FileUtil.writeLine(file, line);
        }
        return file;
    }

    private static Map<String, Object> row(List<Map<String, Object>> rows, String temperature) {
        for (Map<String, Object> row : rows) {
            if (temperature.equals(row.get("temperature"))) return row;
        }
        return null;
    }

    @Test
    public void launchResendsEachLineToBothEndpointsSkippingMalformedOnes() {
        // The five-field line and the line prefixed with "x" are malformed and skipped. The last
        // line is LINE with temperature 38.5.
        File file = failedFile(LINE, "1500000000999,13800000000,100,38.0,38.1", "x" + LINE, LINE.replace("37.5", "38.5"));
        Robolectric.buildActivity(SplashActivity.class).setup();
        idle();
        // Every line is consumed, including the skipped ones.
        assertEquals(Collections.emptyList(), FileUtil.readlines(file));
        synchronized (backend) {
            assertEquals(2, backend.monitor.size());
            assertNotNull(row(backend.monitor, "38.5"));
            Map<String, Object> row = row(backend.monitor, "37.5");
            assertEquals(Arrays.asList(1500000000123L, "13800000000", "100", "37.5", "37.4", "37.6"), Arrays.asList(
                    row.get("timestamp"), row.get("username"), row.get("childId"), row.get("temperature"), row.get("t1"), row.get("t2")));
            assertEquals(2, backend.continuous.size());
            assertNotNull(row(backend.continuous, "38.5"));
            row = row(backend.continuous, "37.5");
            // The continuous row drops the milliseconds, so 1500000000123 becomes 1500000000000,
            // and keeps only the temperature.
            assertEquals(Arrays.asList(1500000000000L, "13800000000", "100", "37.5"), Arrays.asList(
                    row.get("timestamp"), row.get("username"), row.get("childId"), row.get("temperature")));
        }
    }

    @Test
    public void aLineTheBackendRefusesGoesBackOnce() {
        File file = failedFile(LINE);
        synchronized (backend) {
            // Every post to the monitor endpoint is refused.
            backend.refused.add("/baby/data/monitorData");
        }
        Robolectric.buildActivity(SplashActivity.class).setup();
        idle();
        // The refused line is back in the file exactly once, not duplicated.
        assertEquals(Collections.singletonList(LINE), FileUtil.readlines(file));
    }
}
