/*
 * Keeps the running Application in a volatile static field and applies the stored theme mode when
 * the process starts.
 */
package org.fenbenia.android;

import android.app.Application;

public final class ClientApplication extends Application {
    private static volatile ClientApplication instance;

    static ClientApplication instance() {
        return instance;
    }

    @Override
    public void onCreate() {
        super.onCreate();
        instance = this;
        Appearance.persistSystemMode(this, Appearance.mode(this));
    }
}
