/*
 * Stand-in for QQ Music's API binder as the car link app holds it. The car link app sends the
 * player its commands through Stub.Proxy; here a command that reaches the proxy's body is kept in
 * received, which stands for the player.
 */
package com.tencent.qqmusic.third.api.contract;

import android.os.Bundle;

import java.util.List;
import java.util.concurrent.CopyOnWriteArrayList;

public interface IQQMusicApi {

    abstract class Stub {
        public static class Proxy {
            /** The commands that reached QQ Music, in order. */
            public final List<String> received = new CopyOnWriteArrayList<>();

            public Bundle execute(String action, Bundle params) {
                received.add(action);
                return new Bundle();
            }

            public void executeAsync(String action, Bundle params, Object callback) {
                received.add(action);
            }
        }
    }
}
