/*
 * Checks how QQ Music play commands are handled once auto-play has started. With a QQ session
 * present, the first play command is kept from the player and the session is resumed with play().
 * Later play commands are dropped, and other commands such as getCurrentSong pass. With no
 * session, the first command is held and let through once when the wait ends.
 */
package io.github.zenvitia.carwithenhance;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import android.app.Application;
import android.os.Bundle;

import com.tencent.qqmusic.third.api.contract.IQQMusicApi;

import de.robv.android.xposed.XposedHelpers;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

import java.util.List;

@RunWith(RobolectricTestRunner.class)
public class PlayCommandTest {

    @Test
    public void theFirstPlayCommandResumesTheSessionAndLaterOnesAreDropped() throws Throwable {
        Application app = Host.start(HookEntry.PKG);
        Host.qqSession(app, "晴天");
        IQQMusicApi.Stub.Proxy qq = new IQQMusicApi.Stub.Proxy();
        XposedHelpers.callMethod(ra.a.b(), "d", ResumeFix.QQ, true);

        XposedHelpers.callMethod(qq, "execute", "playSongMidAtIndex", new Bundle());
        // The resume runs on a background thread, so the test waits for its success line.
        Host.await("续播 play() 成功");
        XposedHelpers.callMethod(qq, "executeAsync", "playSongMid", new Bundle(), null);
        XposedHelpers.callMethod(qq, "execute", "getCurrentSong", new Bundle());

        // The executeAsync call is counted as the second play command and logged as dropped.
        assertEquals(1, Host.count("[playSongMid] 第 2 条 —— 已丢弃"));
        // Only getCurrentSong arrived: neither play command reached the player.
        assertEquals(List.of("getCurrentSong"), qq.received);
    }

    @Test
    public void withNoQqSessionTheFirstCommandGoesThroughOnceWhenTheWaitEnds() throws Throwable {
        Host.start(HookEntry.PKG);
        IQQMusicApi.Stub.Proxy qq = new IQQMusicApi.Stub.Proxy();
        XposedHelpers.callMethod(ra.a.b(), "d", ResumeFix.QQ, true);

        XposedHelpers.callMethod(qq, "execute", "playSongMidAtIndex", new Bundle());
        // Right after the call nothing has arrived, so the command is held, not passed at once.
        assertTrue(qq.received.isEmpty());
        Host.await("原始命令已放行");
        assertEquals(List.of("playSongMidAtIndex"), qq.received);
    }
}
