/*
 * Tests MainActivity's main screen under Robolectric against the default shared preferences. It
 * covers how stored settings are shown, the validating edit dialogs, the proxy type list, the
 * authentication toggle, the about dialog's rate and share intents, managed dialogs opened with
 * showDialog, and several public methods. The helpers build a fully set-up activity and read a
 * TextView's text. They press a dialog button and idle the main looper so posted listeners run.
 * They also drive an edit dialog by typing into its view and pressing the positive button. STORE
 * is the data the rate, share and pro-download intents are expected to carry.
 */
package com.jalratec.proxymanager;

import static com.jalratec.proxymanager.ProxyTest.drawnResource;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.AlertDialog;
import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.os.Looper;
import android.preference.PreferenceManager;
import android.view.View;
import android.widget.EditText;
import android.widget.ListView;
import android.widget.TextView;
import android.widget.ToggleButton;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowToast;

/** The main screen: what it shows, its edit dialogs, authentication, about and the managed dialog. */
@RunWith(RobolectricTestRunner.class)
public class MainActivityTest {
    private static final String STORE = "https://market.android.com/details?id=com.jalratec.proxymanager";
    private final Context context = RuntimeEnvironment.getApplication();
    private final SharedPreferences prefs = PreferenceManager.getDefaultSharedPreferences(context);

    private MainActivity start() {
        return Robolectric.buildActivity(MainActivity.class).setup().get();
    }

    private String text(MainActivity activity, int id) {
        return ((TextView) activity.findViewById(id)).getText().toString();
    }

    /**
     * Idling runs work the click posted to the main looper, so later assertions see the saved
     * values and the toasts.
     */
    private void click(AlertDialog dialog, int button) {
        dialog.getButton(button).performClick();
        shadowOf(Looper.getMainLooper()).idle();
    }

    /**
     * The dialog's custom view is expected to be the EditText itself, because the shadow's view is
     * cast to EditText directly.
     */
    private void edit(MainActivity activity, int icon, String value) {
        activity.findViewById(icon).performClick();
        AlertDialog dialog = ShadowAlertDialog.getLatestAlertDialog();
        ((EditText) shadowOf(dialog).getView()).setText(value);
        click(dialog, AlertDialog.BUTTON_POSITIVE);
    }

    /** The start command: the manifest's launcher activity opens on the stored settings. */
    @Test
    public void launcherShowsStoredSettings() {
        // Port and user are left unset to check the "not set" placeholder. The six-letter password
        // shows as eight asterisks, so its length is not revealed.
        prefs.edit().putString("host", "203.0.113.22").putString("password", "secret")
                .putString("proxyType", "socks5").putBoolean("isAuth", true).commit();
        // Taking the intent from the package manager exercises the manifest's launcher entry, and
        // the cast checks that the entry resolves to MainActivity.
        Intent launch = context.getPackageManager().getLaunchIntentForPackage(context.getPackageName());
        MainActivity activity = (MainActivity) Robolectric.buildActivity(MainActivity.class, launch).setup().get();

        assertEquals("203.0.113.22", text(activity, R.id.host_hint));
        assertEquals("not set", text(activity, R.id.port_hint));
        assertEquals("not set", text(activity, R.id.user_hint));
        assertEquals("********", text(activity, R.id.pass_hint));
        // The type is stored as "socks5" but shown upper case. isAuth being true makes the user
        // row visible.
        assertEquals("SOCKS5", text(activity, R.id.proxy_type_hint));
        assertEquals(View.VISIBLE, activity.findViewById(R.id.show_auth_user).getVisibility());
    }

    @Test
    public void editDialogsSaveValidValuesOnly() {
        MainActivity activity = start();
        // Both a bad host and a bad port are expected to raise this same message.
        String invalid = activity.getString(R.string.invalidhost);
        edit(activity, R.id.edit_host, "203.0.113.22");
        edit(activity, R.id.edit_port, "3128");
        assertEquals("203.0.113.22", text(activity, R.id.host_hint));
        assertEquals("3128", text(activity, R.id.port_hint));

        // A host name rather than a dotted numeric address is refused with a toast, and the stored
        // host stays as it was.
        edit(activity, R.id.edit_host, "proxy.example");
        assertEquals(invalid, ShadowToast.getTextOfLatestToast());
        // Resetting means the port's toast is checked on its own rather than left over from the
        // host; "80a" fails because it is not all digits.
        ShadowToast.reset();
        edit(activity, R.id.edit_port, "80a");
        assertEquals(invalid, ShadowToast.getTextOfLatestToast());
        assertEquals("203.0.113.22", prefs.getString("host", ""));
        assertEquals("3128", prefs.getString("port", ""));

        // Nothing rejects user or password here. The password is stored exactly as typed, but the
        // hint masks it.
        edit(activity, R.id.edit_user, "alice");
        edit(activity, R.id.edit_pass, "secret");
        assertEquals("alice", text(activity, R.id.user_hint));
        assertEquals("secret", prefs.getString("password", ""));
        assertEquals("********", text(activity, R.id.pass_hint));
    }

    @Test
    public void proxyTypeListPreselectsAndStoresLowerCase() {
        // The stored "socks4" is expected to preselect position 1, so position 2 is socks5. The
        // positive button stores the choice in lower case and shows it upper case.
        prefs.edit().putString("proxyType", "socks4").commit();
        MainActivity activity = start();
        activity.findViewById(R.id.edit_proxy_type).performClick();
        AlertDialog dialog = ShadowAlertDialog.getLatestAlertDialog();
        ListView list = dialog.getListView();
        assertEquals(1, list.getCheckedItemPosition());
        list.setItemChecked(2, true);
        click(dialog, AlertDialog.BUTTON_POSITIVE);
        assertEquals("socks5", prefs.getString("proxyType", ""));
        assertEquals("SOCKS5", text(activity, R.id.proxy_type_hint));
    }

    @Test
    public void authenticationToggleAndRowShowOrHideTheRows() {
        MainActivity activity = start();
        ToggleButton toggle = activity.findViewById(R.id.auth_toggle);
        // With isAuth unset, the authentication rows start hidden.
        assertEquals(View.GONE, activity.findViewById(R.id.show_auth_pwd).getVisibility());

        // A toggle click sets isAuth, shows the user row, password row and line_d, and switches
        // the toggle background to the on drawable.
        toggle.performClick();
        assertTrue(prefs.getBoolean("isAuth", false));
        for (int id : new int[] {R.id.show_auth_user, R.id.show_auth_pwd, R.id.line_d}) {
            assertEquals(View.VISIBLE, activity.findViewById(id).getVisibility());
        }
        assertEquals(R.drawable.on, drawnResource(toggle));

        // Clicking the whole row also flips authentication, here turning it back off.
        activity.findViewById(R.id.show_enable_auth).performClick();
        assertFalse(prefs.getBoolean("isAuth", true));
        for (int id : new int[] {R.id.show_auth_user, R.id.show_auth_pwd, R.id.line_d}) {
            assertEquals(View.GONE, activity.findViewById(id).getVisibility());
        }
        assertEquals(R.drawable.off, drawnResource(toggle));
    }

    @Test
    public void aboutShowsTheVersionAndOffersRateAndShare() {
        MainActivity activity = start();
        // The about dialog's version line is expected to read "Version 1.0".
        activity.findViewById(R.id.about_linear).performClick();
        View view = shadowOf(ShadowAlertDialog.getLatestAlertDialog()).getView();
        assertEquals("Version 1.0", ((TextView) view.findViewById(R.id.version)).getText().toString());

        view.findViewById(R.id.rate).performClick();
        // getNextStartedActivity removes intents in the order they were started, so each click's
        // intent is checked on its own.
        Intent rate = shadowOf(activity).getNextStartedActivity();
        assertEquals(Intent.ACTION_VIEW, rate.getAction());
        assertEquals(STORE, rate.getDataString());

        view.findViewById(R.id.share).performClick();
        Intent chooser = shadowOf(activity).getNextStartedActivity();
        assertEquals(Intent.ACTION_CHOOSER, chooser.getAction());
        // Share is wrapped in a chooser. The real send intent is in EXTRA_INTENT, and its text
        // contains STORE.
        Intent share = chooser.getParcelableExtra(Intent.EXTRA_INTENT);
        assertTrue(share.getStringExtra(Intent.EXTRA_TEXT).contains(STORE));
    }

    @Test
    public void managedDialogOffersBuyOrCancelAndFinishes() {
        MainActivity buyer = start();
        // Dialog 3 shows a generic error. Its positive button opens the store page using http
        // rather than https, and it finishes the activity.
        buyer.showDialog(3);
        AlertDialog dialog = ShadowAlertDialog.getLatestAlertDialog();
        assertEquals("Application Error: Unknown reason.", shadowOf(dialog).getMessage().toString());
        click(dialog, AlertDialog.BUTTON_POSITIVE);
        assertEquals("http://market.android.com/details?id=com.jalratec.proxymanager",
                shadowOf(buyer).getNextStartedActivity().getDataString());
        assertTrue(buyer.isFinishing());

        MainActivity canceller = start();
        // Dialog 1 with its negative button starts nothing but still finishes the activity.
        canceller.showDialog(1);
        click(ShadowAlertDialog.getLatestAlertDialog(), AlertDialog.BUTTON_NEGATIVE);
        assertNull(shadowOf(canceller).getNextStartedActivity());
        assertTrue(canceller.isFinishing());
    }

    @Test
    public void publicCalls() {
        MainActivity activity = start();
        activity.gotoProDownload();
        assertEquals(STORE + ".pro", shadowOf(activity).getNextStartedActivity().getDataString());
        // No such store app is installed in Robolectric, so this returns false.
        assertFalse(activity.isAmazonAppstoreInstalled());

        // Trace: fresh preferences give true. Setting first_run to false alone still gives true,
        // and only a stored orig_provider turns the result false.
        assertTrue(activity.isFirstTimeRunning());
        prefs.edit().putBoolean("first_run", false).commit();
        assertTrue(activity.isFirstTimeRunning());
        prefs.edit().putString("orig_provider", "a,b").commit();
        assertFalse(activity.isFirstTimeRunning());

        // Trace: a valid address with an empty port passes, port "80a" fails, and an octet of 256
        // fails even with port 80.
        prefs.edit().putString("host", "203.0.113.22").putString("port", "").commit();
        assertTrue(activity.checkProxySettings());
        prefs.edit().putString("port", "80a").commit();
        assertFalse(activity.checkProxySettings());
        prefs.edit().putString("host", "256.0.113.22").putString("port", "80").commit();
        assertFalse(activity.checkProxySettings());
    }
}
