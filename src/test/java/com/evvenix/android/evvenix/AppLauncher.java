/*
 * Builds POS_Home, lets the queued main-thread work run, and follows a started LoginActivity, if
 * that is the next activity, by building it from the same intent. It then prints the visible views
 * of whichever screen it ended on as an indented tree, one line per view.
 */
package com.evvenix.android.evvenix;

import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.Intent;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;

/**
 * The app's start here (README): brings the backend stand-in up on 127.0.0.1, launches POS_Home
 * in Robolectric against it and prints the screen where it lands. Not a test; run it with
 * mvn test -Dtest=AppLauncher.
 */
@RunWith(RobolectricTestRunner.class)
public class AppLauncher {

    @Test
    public void start() {
        System.out.println("Backend stand-in up at " + TestBackend.url());
        Activity screen = Robolectric.buildActivity(POS_Home.class).setup().get();
        Ui.idle();
        // Robolectric only records started activities, so the launcher must build the login screen
        // from the recorded intent itself.
        Intent next = shadowOf(screen).getNextStartedActivity();
        if (next != null && next.getComponent().getClassName().equals(LoginActivity.class.getName())) {
            screen = Robolectric.buildActivity(LoginActivity.class, next).setup().get();
        }
        System.out.println("POS_Home launched; the app shows " + screen.getClass().getSimpleName() + ":");
        print(screen.findViewById(android.R.id.content), "  ");
    }

    private static void print(View view, String indent) {
        // A TextView, and so also a Button or EditText, prints its text in quotes and its hint in
        // brackets when a hint is set.
        String label = view instanceof TextView ? " \"" + ((TextView) view).getText() + "\"" + (((TextView) view).getHint() != null ? " (" + ((TextView) view).getHint() + ")" : "") : "";
        // A hidden view is not printed, but its children are still walked, so a visible child of a
        // GONE container still appears.
        if (view.getVisibility() == View.VISIBLE) System.out.println(indent + view.getClass().getSimpleName() + label);
        for (int i = 0; view instanceof ViewGroup && i < ((ViewGroup) view).getChildCount(); i++) print(((ViewGroup) view).getChildAt(i), indent + "  ");
    }
}
