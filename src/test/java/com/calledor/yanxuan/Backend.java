/*
 * Support code shared by the Robolectric tests. start launches the local backend server once per
 * JVM and waits until it accepts connections. The idle methods step the main looper while the
 * app's background work finishes, and the reflection helpers reset the app's static state between
 * tests. Tests call start before building any activity, so the app's requests have somewhere to
 * go.
 */
package com.calledor.yanxuan;

import android.os.Looper;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import androidx.core.content.FileProvider;

import com.calledor.yanxuan.util.Network;

import okhttp3.OkHttpClient;

import java.io.File;
import java.lang.reflect.Field;
import java.net.Socket;
import java.util.Map;
import java.time.Duration;
import java.util.function.BooleanSupplier;

import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

/**
 * Test helpers: the backend stand-in, once per JVM, and idling until the app gets somewhere. The
 * stand-in runs in a process of its own: Robolectric's security providers break the JDK's TLS server.
 */
public final class Backend {
    /**
     * Null until the first start; once set, later calls in the same JVM reuse the running process.
     */
    private static Process ms_server;

    public static void start() throws Exception {
        if (ms_server != null) {
            return;
        }
        // The child runs on the same JDK with the test classes on its classpath and gets the key
        // store settings passed through, so it can serve TLS on port 443. Its output goes to
        // target/backend.log.
        ms_server = new ProcessBuilder(System.getProperty("java.home") + "/bin/java", "-cp", "target/test-classes",
                "-Djavax.net.ssl.keyStore=" + System.getProperty("javax.net.ssl.keyStore"),
                "-Djavax.net.ssl.keyStorePassword=" + System.getProperty("javax.net.ssl.keyStorePassword"),
                "backend.BackendServer", "stubs/server/data").redirectErrorStream(true)
                .redirectOutput(new File("target/backend.log")).start();
        Runtime.getRuntime().addShutdownHook(new Thread(ms_server::destroy));
        // Up to 100 connection attempts 100 ms apart, about 10 s, until port 443 on the loopback
        // address accepts.
        for (int i = 0; i < 100; i++) {
            try (Socket socket = new Socket("127.0.0.1", 443)) {
                return;
            } catch (Exception e) {
                Thread.sleep(100);
            }
        }
        throw new IllegalStateException("backend stand-in did not start, see target/backend.log");
    }

    /** A private field of the app's, made accessible: tests reset the app's static state through it. */
    public static Field field(Class<?> type, String name) throws Exception {
        Field field = type.getDeclaredField(name);
        field.setAccessible(true);
        return field;
    }

    public static void setStatic(Class<?> type, String name, Object value) throws Exception {
        // A null receiver works here because the field is static.
        field(type, name).set(null, value);
    }

    /** FileProvider keeps its roots for the process, but each Robolectric test has a data dir of its own. */
    public static void forgetFileProviderRoots() throws Exception {
        ((Map<?, ?>) field(FileProvider.class, "sCache").get(null)).clear();
    }

    /** Runs the main looper (and its clock) in steps while background threads work, until done. */
    public static void idleUntil(String what, BooleanSupplier done) {
        // Each round advances the looper clock by 100 ms and sleeps 20 ms of real time. So 300
        // rounds allow 30 s of simulated time and about 6 s of wall time. The check runs before
        // each round, so an already-true condition costs no idling.
        for (int i = 0; i < 300 && !done.getAsBoolean(); i++) {
            shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(100));
            try {
                Thread.sleep(20);
            } catch (InterruptedException e) {
                throw new RuntimeException(e);
            }
        }
        assertTrue("timed out waiting for " + what, done.getAsBoolean());
    }

    /** Runs the app's requests still in flight, and what they lead to, to the end: none of it reaches the next test. */
    public static void settle() throws Exception {
        OkHttpClient client = (OkHttpClient) field(Network.class, "ms_client").get(null);
        // The client is null until the app has made a request. Otherwise the wait lasts until no
        // calls are running and the main looper's next-task time is zero, meaning nothing is
        // scheduled.
        idleUntil("the app's requests", () -> (client == null || client.dispatcher().runningCallsCount() == 0)
                && shadowOf(Looper.getMainLooper()).getNextScheduledTaskTime().isZero());
    }

    /** Runs what the main looper has due now. */
    public static void idle() {
        shadowOf(Looper.getMainLooper()).idle();
    }

    /** The first TextView under root showing text, or null. */
    public static TextView findText(View root, String text) {
        // contentEquals compares characters, so styled text matches too. The search is depth first
        // and returns the first match in child order.
        if (root instanceof TextView && text.contentEquals(((TextView) root).getText())) {
            return (TextView) root;
        }
        if (root instanceof ViewGroup) {
            for (int i = 0; i < ((ViewGroup) root).getChildCount(); i++) {
                TextView found = findText(((ViewGroup) root).getChildAt(i), text);
                if (found != null) {
                    return found;
                }
            }
        }
        return null;
    }
}
