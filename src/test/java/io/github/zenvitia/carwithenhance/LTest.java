/*
 * Checks L's file log. A line logged before init is not written; init writes a line naming the
 * file. Each line ends with a level letter and the message, and an error adds the exception's
 * simple class name and message. Once the file exceeds 512 KB, the next line moves it to
 * carwith_enhance.log.1 and starts a new file.
 */
package io.github.zenvitia.carwithenhance;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import android.app.Application;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

import java.io.File;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.util.Arrays;
import java.util.List;

@RunWith(RobolectricTestRunner.class)
public class LTest {

    @Test
    public void writesLinesToTheFileAndRollsItOverPast512Kb() throws Exception {
        Application app = RuntimeEnvironment.getApplication();
        File file = new File(app.getExternalFilesDir(null), "carwith_enhance.log");
        // Logged before init, so it is absent from the three lines read below.
        L.i("before init");
        L.init(app);
        L.w("warned");
        L.e("failed", new IllegalStateException("bad state"));

        List<String> lines = Files.readAllLines(file.toPath());
        assertEquals(3, lines.size());
        assertTrue(lines.get(0).endsWith(" I 日志文件: " + file.getAbsolutePath()));
        assertTrue(lines.get(1).endsWith(" W warned"));
        assertTrue(lines.get(2).endsWith(" E failed :: IllegalStateException: bad state"));

        // 512 × 1024 + 1 = 524289 bytes, one byte past the limit.
        byte[] big = new byte[512 * 1024 + 1];
        Arrays.fill(big, (byte) 'x');
        Files.write(file.toPath(), big);
        L.i("after roll");

        // Same length as written: the old file moved to .1 whole, without the new line appended.
        assertEquals(big.length, new File(file.getParentFile(), "carwith_enhance.log.1").length());
        lines = Files.readAllLines(file.toPath(), StandardCharsets.UTF_8);
        assertEquals(1, lines.size());
        assertTrue(lines.get(0).endsWith(" I after roll"));
    }
}
