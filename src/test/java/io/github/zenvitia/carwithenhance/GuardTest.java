/*
 * Covers the guard period after QQ Music resumes, when the module plays back the title the session
 * resumed with if the title drifts. guarding runs auto-play and the first play command against a
 * session playing 晴天, then waits for the guard to start.
 */
package io.github.zenvitia.carwithenhance;

import static org.junit.Assert.assertEquals;

import android.app.Application;
import android.media.session.MediaController;
import android.os.Bundle;

import com.tencent.qqmusic.third.api.contract.IQQMusicApi;

import de.robv.android.xposed.XposedHelpers;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

@RunWith(RobolectricTestRunner.class)
public class GuardTest {

    /** Resumes QQ Music's session, playing 晴天 with that queue, and waits for the guard to begin. */
    private static MediaController guarding(String... queue) throws Throwable {
        Application app = Host.start(HookEntry.PKG);
        MediaController session = Host.qqSession(app, "晴天", queue);
        XposedHelpers.callMethod(ra.a.b(), "d", ResumeFix.QQ, true);
        XposedHelpers.callMethod(new IQQMusicApi.Stub.Proxy(), "execute", "playSongMidAtIndex", new Bundle());
        // The guard starts on a background thread, so the test waits for its log line.
        Host.await("进入守护期");
        return session;
    }

    @Test
    public void aDriftedTitleIsPlayedBackAtMostThreeTimes() throws Throwable {
        MediaController session = guarding();

        // With an empty queue there is no item to skip to, so the title stays drifted and the
        // module retries until the three-attempt cap.
        Host.play(session, "七里香");
        Host.await("纠正次数达上限");
        assertEquals(1, Host.count("第 1 次纠回 晴天"));
        assertEquals(1, Host.count("第 3 次纠回 晴天"));
    }

    @Test
    public void aDriftedTitleIsSkippedBackToInTheQueue() throws Throwable {
        MediaController session = guarding("晴天", "七里香");

        // The queue lets skipToQueueItem set the title back to 晴天, so one correction is enough.
        Host.play(session, "七里香");
        // Waiting for the resume thread to end ensures the guard's closing line has been logged.
        Host.join("cwe-resume");
        assertEquals(1, Host.count("第 1 次纠回 晴天"));
        assertEquals(1, Host.count("守护期结束，最终 title=晴天"));
    }
}
