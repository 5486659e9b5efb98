package com.cyvoza;

import com.android.billingclient.api.BillingClient;
import com.cyvoza.api.ApiManager;
import com.cyvoza.api.MainData;
import com.cyvoza.api.ManagerUICallback;
import com.cyvoza.stubs.SoundsServer;

import org.robolectric.shadows.ShadowLooper;
import org.robolectric.util.ReflectionHelpers;

import java.time.Duration;
import java.util.List;

/** Test helper: the sounds API stand-in, the app's process-wide state, and waiting on the main looper. */
public final class Sounds {
    public static SoundsServer server;

    /** Starts the stand-in once and points the app's root-URL setting at it, before ApiManager loads. */
    public static void start() throws Exception {
        if (server == null) {
            server = new SoundsServer(0);
            System.setProperty("sounds.api.url", server.url());
        }
        restart();
        BillingClient.testReset();
    }

    /** Robolectric keeps static fields from test to test: the app's state starts as a new process's does. */
    public static void restart() {
        ReflectionHelpers.setStaticField(ApiManager.class, "context", null);
        ReflectionHelpers.setStaticField(MainData.class, "mInstance", null);
    }

    /** Runs the main looper, its clock going on, until the condition holds; fails after ten seconds. */
    public static void until(Condition condition) throws Exception {
        long end = System.currentTimeMillis() + 10_000;
        while (!condition.holds()) {
            if (System.currentTimeMillis() > end) throw new AssertionError("timed out waiting");
            ShadowLooper.shadowMainLooper().idleFor(Duration.ofMillis(10));
            Thread.sleep(10);
        }
    }

    /** What one UserManager call delivered: a result, a list, or an error. */
    public static class Answer<T> extends ManagerUICallback<T> {
        volatile boolean done;
        public T single;
        public List<T> list;
        public Exception error;

        @Override public void onSingleResult(T result) { single = result; done = true; }
        @Override public void onMultipleResult(List<T> result) { list = result; done = true; }
        @Override public void onError(Exception ex) { error = ex; done = true; }

        public Answer<T> await() throws Exception {
            until(() -> done);
            return this;
        }
    }

    public interface Condition {
        boolean holds() throws Exception;
    }

    private Sounds() {
    }
}
