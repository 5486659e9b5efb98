package com.cyvoza;


import com.android.billingclient.api.BillingClient;
import com.cyvoza.api.ApiManager;
import com.cyvoza.api.MainData;
import com.cyvoza.stubs.SoundsServer;

import org.robolectric.shadows.ShadowLooper;
import org.robolectric.util.ReflectionHelpers;

import java.time.Duration;
import java.util.function.BooleanSupplier;

/** Test helper: the sounds API stand-in, the app's process-wide state, and waiting on the main looper. */
public final class Sounds {
    public static SoundsServer server;

    /** Starts the stand-in once and points the app's root-URL setting at it, before ApiManager loads. */
    public static void start() throws Exception {
        if (server == null) {
            server = new SoundsServer(0);
            System.setProperty("sounds.api.url", server.url());
        }
        // Robolectric keeps static fields from test to test: start each one as a new process does.
        ReflectionHelpers.setStaticField(ApiManager.class, "context", null);
        ReflectionHelpers.setStaticField(MainData.class, "mInstance", null);
        BillingClient.testReset();
    }

    /** Runs the main looper, its clock going on, until the condition holds; fails after ten seconds. */
    public static void until(BooleanSupplier condition) throws InterruptedException {
        long end = System.currentTimeMillis() + 10_000;
        while (!condition.getAsBoolean()) {
            if (System.currentTimeMillis() > end) throw new AssertionError("timed out waiting");
            ShadowLooper.shadowMainLooper().idleFor(Duration.ofMillis(10));
            Thread.sleep(10);
        }
    }

    private Sounds() {
    }
}
