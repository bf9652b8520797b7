/*
 * Builds the POS home under Robolectric with nobody signed in, checks that it starts the sign-in
 * screen, then builds that screen from the same intent and finds its e-mail, password and sign-in
 * button views.
 */
package com.evvenix.android.evvenix;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.robolectric.Shadows.shadowOf;

import android.content.Intent;

import com.evvenix.android.pos.R;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;

@RunWith(RobolectricTestRunner.class)
public class StartTest {

    @Test
    public void homeWithNobodySignedInOpensTheSignInScreen() {
        // Sets pos.domain to the test backend, started on first use, before any activity is built.
        TestBackend.url();
        POS_Home home = Robolectric.buildActivity(POS_Home.class).setup().get();
        Intent next = shadowOf(home).getNextStartedActivity();
        assertEquals(LoginActivity.class.getName(), next.getComponent().getClassName());

        LoginActivity login = Robolectric.buildActivity(LoginActivity.class, next).setup().get();
        assertNotNull(login.findViewById(R.id.email));
        assertNotNull(login.findViewById(R.id.password));
        assertNotNull(login.findViewById(R.id.email_sign_in_button));
    }
}
