/*
 * Checks that only an auto-play start for QQ Music makes the module hold back QQ Music's next play
 * command. After d for another player the command reaches the proxy; after d for ResumeFix.QQ it
 * does not.
 */
package io.github.zenvitia.carwithenhance;

import static org.junit.Assert.assertEquals;

import android.os.Bundle;

import com.tencent.qqmusic.third.api.contract.IQQMusicApi;

import de.robv.android.xposed.XposedHelpers;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

import java.util.List;

@RunWith(RobolectricTestRunner.class)
public class AutoPlayWindowTest {

    @Test
    public void autoPlayOfQqOpensTheWindowAndOfAnotherPlayerDoesNot() throws Throwable {
        Host.start(HookEntry.PKG);
        IQQMusicApi.Stub.Proxy qq = new IQQMusicApi.Stub.Proxy();

        XposedHelpers.callMethod(ra.a.b(), "d", "com.netease.cloudmusic", true);
        XposedHelpers.callMethod(qq, "execute", "playSongMidAtIndex", new Bundle());
        assertEquals(List.of("playSongMidAtIndex"), qq.received);

        XposedHelpers.callMethod(ra.a.b(), "d", ResumeFix.QQ, true);
        XposedHelpers.callMethod(qq, "execute", "playSongMidAtIndex", new Bundle());
        // Still one entry: the second playSongMidAtIndex never reached the proxy.
        assertEquals(1, qq.received.size());
    }
}
