package com.velvotra.app;

import static org.robolectric.Shadows.shadowOf;

import android.app.Application;
import android.app.Service;
import android.content.Intent;
import android.os.Looper;

import org.robolectric.Robolectric;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowInstrumentation;

import java.lang.reflect.Field;
import java.util.HashMap;
import java.util.Map;

/**
 * The host's part that Robolectric leaves out: a started service runs, one instance per class
 * until it stops itself, as Android runs it. Also clears the app's process-wide state between
 * tests, which a fresh process would not have.
 */
final class Host {
    private final Map<String, Service> services = new HashMap<>();
    private int startId;

    /** Runs every service start that the app has asked for since the last call. */
    void deliver() {
        Application app = RuntimeEnvironment.getApplication();
        Intent i;
        while ((i = shadowOf(app).getNextStartedService()) != null) {
            String cls = i.getComponent().getClassName();
            Service s = services.get(cls);
            if (s != null && shadowOf(s).isStoppedBySelf()) { s.onDestroy(); s = null; }
            if (s == null) {
                try {
                    s = Robolectric.buildService(Class.forName(cls).asSubclass(Service.class), i).create().get();
                } catch (ClassNotFoundException e) { throw new AssertionError(e); }
                services.put(cls, s);
            }
            s.onStartCommand(i, 0, ++startId);
        }
        shadowOf(Looper.getMainLooper()).idle();
    }

    @SuppressWarnings("unchecked")
    <T extends Service> T service(Class<T> cls) { return (T) services.get(cls.getName()); }

    /** A device that a finger works is in touch mode, which lists keep their scroll position by. */
    static void touchMode() { ShadowInstrumentation.getInstrumentation().setInTouchMode(true); }

    static void reset() throws Exception {
        Field db = Db.class.getDeclaredField("instance");
        db.setAccessible(true);
        db.set(null, null);
        DownloadService.queue.clear();
        DownloadService.running = false;
        DownloadService.cancel = false;
        DownloadService.error = "";
        QuranPlayerService.active = false;
        QuranPlayerService.paused = false;
        QuranPlayerService.shuffle = false;
        QuranPlayerService.repeatOne = false;
        QuranPlayerService.error = "";
        QuranPlayerService.listener = null;
        System.clearProperty("velvotra.cdn");
    }
}
