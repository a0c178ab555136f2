// Stand-in for LeanCloud's AVObject: no cloud service is reached, so its fields go nowhere and a save succeeds.
package com.avos.avoscloud;

import android.os.Handler;
import android.os.Looper;

public class AVObject {

    public AVObject(String className) {
    }

    public void put(String key, Object value) {
    }

    /** Reports done(null) on the main thread. */
    public void saveInBackground(final SaveCallback callback) {
        new Handler(Looper.getMainLooper()).post(new Runnable() {
            @Override
            public void run() {
                callback.done(null);
            }
        });
    }
}
