package com.evvenix.android.evvenix;

import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.os.Looper;
import android.view.View;
import android.widget.TextView;

import org.robolectric.Robolectric;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowToast;

import java.time.Duration;
import java.util.function.BooleanSupplier;

/** What the tests do as a user: sign-in state, screens, taps, typing, and waiting for the backend. */
final class Ui {

    /** Stores a signed-in user the way LoginActivity does. */
    static void signIn(String uid, String xtag, String type, String shopId) {
        TestBackend.url();
        RuntimeEnvironment.getApplication().getSharedPreferences("UserDetails", 0).edit()
                .putString("uid", uid).putString("xtag", xtag).putString("user_type", type)
                .putString("shop_id_user", shopId).commit();
    }

    /** The Spice Garden cashier's POS home, once its shop details have arrived. */
    static POS_Home cashierHome() {
        signIn("11", "RAVI01", "Shop Cashier", "101");
        POS_Home home = Robolectric.buildActivity(POS_Home.class).setup().get();
        waitUntil(() -> "101".equals(home.getShopDetails().get("shop_id")));
        return home;
    }

    /** Runs the main looper, and lets the background threads work, until the condition holds. */
    static void waitUntil(BooleanSupplier condition) {
        for (int i = 0; i < 1500 && !condition.getAsBoolean(); i++) {
            idle();
            if (!condition.getAsBoolean()) sleep(10);
        }
        assertTrue("waited in vain", condition.getAsBoolean());
    }

    /** Runs what is due on the main looper and the next frame. */
    static void idle() {
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(20));
    }

    /** Lets a debounce of the given time pass, in real time and on the looper's clock. */
    static void pass(long millis) {
        sleep(millis);
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(millis));
    }

    static void sleep(long millis) {
        try {
            Thread.sleep(millis);
        } catch (InterruptedException e) {
            throw new IllegalStateException(e);
        }
    }

    static void click(View root, int id) {
        root.findViewById(id).performClick();
        idle();
    }

    static void type(View root, int id, String text) {
        ((TextView) root.findViewById(id)).setText(text);
    }

    static String text(View root, int id) {
        return ((TextView) root.findViewById(id)).getText().toString();
    }

    static String toast() {
        return String.valueOf(ShadowToast.getTextOfLatestToast());
    }
}
