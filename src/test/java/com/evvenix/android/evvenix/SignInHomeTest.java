/*
 * Checks sign-in, the POS home, its drawer and the shop list under Robolectric against
 * TestBackend. Results are read from the app's "UserDetails" shared preferences, toasts, started
 * intents and fragment visibility. signInWith types credentials into a fresh LoginActivity and
 * presses sign in, while the other tests store a signed-in user with signIn or use cashierHome
 * before building the activity they check. assertShown, confirm and assertLoginOpened are shared
 * checks: exactly one visible screen among the home's fragments, confirming the latest alert, and
 * a logout that starts the login and finishes the current activity.
 */
package com.evvenix.android.evvenix;

import static com.evvenix.android.evvenix.Ui.*;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.AlertDialog;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.SharedPreferences;
import android.view.Menu;
import android.view.View;
import android.widget.EditText;
import android.widget.ImageButton;
import android.widget.ListView;
import android.widget.RadioButton;

import androidx.appcompat.widget.Toolbar;
import androidx.fragment.app.Fragment;

import com.evvenix.android.pos.R;
import com.google.android.material.navigation.NavigationView;
import com.google.android.material.tabs.TabLayout;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowLog;

/** Sign-in, the POS home and its drawer, the shop list, and logging out. */
@RunWith(RobolectricTestRunner.class)
public class SignInHomeTest {

    private static SharedPreferences prefs() {
        // Mode 0 is Context.MODE_PRIVATE; the tests read the same file to which the signed-in user
        // is written.
        return RuntimeEnvironment.getApplication().getSharedPreferences("UserDetails", 0);
    }

    private static LoginActivity signInWith(String email, String password) {
        TestBackend.url();
        LoginActivity login = Robolectric.buildActivity(LoginActivity.class).setup().get();
        type(login.getWindow().getDecorView(), R.id.email, email);
        type(login.getWindow().getDecorView(), R.id.password, password);
        // Returns right after the click, and each caller waits with waitUntil for its own outcome.
        click(login.getWindow().getDecorView(), R.id.email_sign_in_button);
        return login;
    }

    @Test
    public void aCashiersRightPasswordOpensTheHome() {
        LoginActivity login = signInWith("cashier@spicegarden.test", "cash123");
        // A successful sign-in finishes the login activity; only then are the saved fields and the
        // started home checked.
        waitUntil(login::isFinishing);
        assertEquals("11", prefs().getString("uid", ""));
        assertEquals("RAVI01", prefs().getString("xtag", ""));
        assertEquals("Shop Cashier", prefs().getString("user_type", ""));
        assertEquals("101", prefs().getString("shop_id_user", ""));
        assertEquals(POS_Home.class.getName(), shadowOf(login).getNextStartedActivity().getComponent().getClassName());
    }

    @Test
    public void aWrongPasswordShowsTheServersMessage() {
        LoginActivity login = signInWith("cashier@spicegarden.test", "wrong");
        // The toast carries the server's message, and no user id is saved.
        waitUntil(() -> toast().equals("Invalid Email or Password"));
        assertFalse(login.isFinishing());
        assertEquals("", prefs().getString("uid", ""));
    }

    @Test
    public void aPasswordWithSymbolsSignsInAndNeitherItNorTheReplyIsKeptOrLogged() {
        // # and % would break an unencoded form, so a successful sign-in shows the password was
        // encoded. The test then checks that no password key is saved and that no LoginActivity
        // log line contains the xtag value from the reply.
        LoginActivity login = signInWith("cashier@teastall.test", "chai#100%");
        waitUntil(login::isFinishing);
        assertEquals("14", prefs().getString("uid", ""));
        assertFalse(prefs().contains("password"));
        for (ShadowLog.LogItem item : ShadowLog.getLogsForTag("LoginActivity")) {
            assertFalse(item.msg, item.msg.contains("KIRAN04"));
        }
    }

    @Test
    public void aUserWhoIsNotShopStaffStaysOnTheSignIn() {
        LoginActivity login = signInWith("owner@shops.test", "owner123");
        // An account whose type is not shop staff gets this toast, and no activity is started.
        waitUntil(() -> toast().equals("Please enter valid credentials"));
        assertFalse(login.isFinishing());
        assertNull(shadowOf(login).getNextStartedActivity());
    }

    @Test
    public void anEmptyFieldShowsItsError() {
        LoginActivity login = signInWith("cashier@spicegarden.test", "");
        EditText password = login.findViewById(R.id.password);
        // The empty password is flagged on its own field, and nothing is started.
        assertEquals("This field is required", String.valueOf(password.getError()));
        assertNull(shadowOf(login).getNextStartedActivity());
    }

    @Test
    public void homeShowsTheShopAndUserAndOpensEachScreen() {
        POS_Home home = cashierHome();
        View root = home.getWindow().getDecorView();
        // The drawer header fills in once the shop details arrive, so the wait comes before the
        // assertions.
        waitUntil(() -> text(root, R.id.side_nav_shop_name).equals("Spice Garden"));
        assertEquals("RAVI01", text(root, R.id.header_text_toolbar));
        assertEquals("( Shop Cashier )", text(root, R.id.header_text_toolbar_2));
        assertEquals("RAVI01", text(root, R.id.side_nav_shop_xtag));
        assertEquals("Shop Cashier", text(root, R.id.side_nav_shop_user_type));
        TabLayout tabs = home.findViewById(R.id.pos_sliding_tabs);
        assertEquals("Product Listing", tabs.getTabAt(0).getText().toString());
        assertEquals("Customer Details", tabs.getTabAt(1).getText().toString());

        Menu menu = ((NavigationView) home.findViewById(R.id.side_navigation_menu)).getMenu();
        // The fine-dining and QSR menu items show only after the shop's display settings load; the
        // admin test below finds them hidden for another shop.
        waitUntil(() -> menu.findItem(R.id.fine_dining).isVisible());
        assertTrue(menu.findItem(R.id.qsr_kot).isVisible());

        menu.performIdentifierAction(R.id.history_page, 0);
        assertShown(home, pos_invoice_history.class);
        // History screens hide the billing pager. Choosing QSR brings the pager back and sets the
        // mode to 1, and the home page sets it back to 0.
        assertEquals(View.GONE, home.findViewById(R.id.pos_view_pager).getVisibility());
        menu.performIdentifierAction(R.id.fine_dining, 0);
        assertShown(home, FineDiningOrder.class);
        menu.performIdentifierAction(R.id.history_page_kot, 0);
        assertShown(home, FineDiningKotHistory.class);
        menu.performIdentifierAction(R.id.qsr_kot, 0);
        idle();
        assertEquals(View.VISIBLE, home.findViewById(R.id.pos_view_pager).getVisibility());
        assertEquals("QSR Bill", text(root, R.id.billing_mode_title));
        assertEquals(1, home.getQsrStatus());
        menu.performIdentifierAction(R.id.home_page, 0);
        idle();
        assertEquals("POS Billing", text(root, R.id.billing_mode_title));
        assertEquals(0, home.getQsrStatus());
    }

    @Test
    public void aShopWithNoAddressOpensAndARecreatedHomeKeepsOneOfEachScreen() {
        // signIn stores a user whose shop has no address before the home is built.
        signIn("14", "KIRAN04", "Shop Cashier", "103");
        ActivityController<POS_Home> controller = Robolectric.buildActivity(POS_Home.class).setup();
        waitUntil(() -> text(controller.get().getWindow().getDecorView(), R.id.side_nav_shop_name).equals("Tea Stall"));
        // Recreating the activity must reuse the restored fragments rather than add new ones, so
        // exactly one invoice-history fragment exists afterwards, and it can still be shown.
        controller.recreate();
        POS_Home home = controller.get();
        waitUntil(() -> text(home.getWindow().getDecorView(), R.id.side_nav_shop_name).equals("Tea Stall"));
        int histories = 0;
        for (Fragment fragment : home.getSupportFragmentManager().getFragments()) {
            if (fragment instanceof pos_invoice_history) histories++;
        }
        assertEquals(1, histories);
        ((NavigationView) home.findViewById(R.id.side_navigation_menu)).getMenu().performIdentifierAction(R.id.history_page, 0);
        assertShown(home, pos_invoice_history.class);
    }

    /**
     * Idles first so pending fragment transactions commit. Then every fragment whose class name
     * does not start with Pos_ must be hidden exactly when it is not the requested screen, and the
     * assertion message names the failing fragment.
     */
    private static void assertShown(POS_Home home, Class<? extends Fragment> screen) {
        idle();
        for (Fragment fragment : home.getSupportFragmentManager().getFragments()) {
            if (!fragment.getClass().getSimpleName().startsWith("Pos_")) {
                assertEquals(fragment.getClass().getSimpleName(), fragment.getClass() != screen, fragment.isHidden());
            }
        }
    }

    @Test
    public void displayStatusHidesTheShopsTurnedOffScreens() {
        signIn("12", "MEENA02", "Shop Admin", "102");
        POS_Home home = Robolectric.buildActivity(POS_Home.class).setup().get();
        Menu menu = ((NavigationView) home.findViewById(R.id.side_navigation_menu)).getMenu();
        // For shop 102 the three fine-dining entries are hidden, while invoice history stays
        // visible.
        waitUntil(() -> !menu.findItem(R.id.fine_dining).isVisible());
        assertFalse(menu.findItem(R.id.qsr_kot).isVisible());
        assertFalse(menu.findItem(R.id.history_page_kot).isVisible());
        assertTrue(menu.findItem(R.id.history_page).isVisible());
    }

    @Test
    public void logOutFromTheDrawer() {
        POS_Home home = cashierHome();
        ((NavigationView) home.findViewById(R.id.side_navigation_menu)).getMenu().performIdentifierAction(R.id.logout, 0);
        confirm();
        assertEquals("", prefs().getString("uid", ""));
        assertLoginOpened(home);
    }

    private static void confirm() {
        // Takes the most recent alert dialog and presses its positive button, then idles so the
        // resulting work runs; with no alert shown, the call on a null dialog fails the test.
        AlertDialog dialog = ShadowAlertDialog.getLatestAlertDialog();
        dialog.getButton(DialogInterface.BUTTON_POSITIVE).performClick();
        idle();
    }

    private static void assertLoginOpened(android.app.Activity activity) {
        // Waits until some activity has been started, then checks that it is the login and that
        // the current activity is finishing.
        waitUntil(() -> shadowOf(activity).peekNextStartedActivity() != null);
        assertEquals(LoginActivity.class.getName(), shadowOf(activity).getNextStartedActivity().getComponent().getClassName());
        assertTrue(activity.isFinishing());
    }

    @Test
    public void shopListOpensThePickedShopAndLogsOut() {
        // The owner is saved with an empty shop id and starts at the shop list.
        signIn("13", "ARJUN03", "Shop Owner", "");
        POS_Shop_List shops = Robolectric.buildActivity(POS_Shop_List.class).setup().get();
        ListView list = shops.findViewById(R.id.listView);
        waitUntil(() -> list.getAdapter() != null);
        assertEquals(2, list.getAdapter().getCount());
        // getView builds a fresh row for position 1; checking its radio button runs the row's
        // listener, which starts the home with that shop's id.
        RadioButton second = list.getAdapter().getView(1, null, list).findViewById(R.id.pos_radio_button1);
        assertEquals("Mango Mart", second.getText().toString());
        second.setChecked(true);
        Intent opened = shadowOf(shops).getNextStartedActivity();
        assertEquals(POS_Home.class.getName(), opened.getComponent().getClassName());
        assertEquals("102", opened.getStringExtra("shop_id"));

        Toolbar toolbar = shops.findViewById(R.id.pos_toolbar);
        // Clicks every ImageButton in the toolbar, which includes the one that opens the logout
        // prompt; the same confirmation then signs the user out.
        for (int i = 0; i < toolbar.getChildCount(); i++) {
            if (toolbar.getChildAt(i) instanceof ImageButton) toolbar.getChildAt(i).performClick();
        }
        confirm();
        assertEquals("", prefs().getString("uid", ""));
        assertLoginOpened(shops);
    }
}
