/*
 * Robolectric tests drive the bookshelf activity's settings menu, its title-bar buttons, the RSS
 * dialog and the push-registration path. Each test starts from a shelf opened through Shelf.open,
 * with the Device.Online rule in place. Started screens are read with the activity shadow's
 * getNextStartedActivity, which hands out queued intents in start order. Each tap's intent must
 * therefore be taken before the next tap's intent is checked. Dialogs are read as ShadowDialog's
 * latest dialog, right after the tap that shows them.
 */
package com.lanteria.eduapp.activities;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Dialog;
import android.content.Context;
import android.content.Intent;
import android.content.pm.ActivityInfo;
import android.content.pm.ResolveInfo;
import android.net.ConnectivityManager;
import android.widget.EditText;
import android.widget.ListView;
import android.widget.TextView;

import com.google.android.gcm.GCMRegistrar;
import com.lanteria.eduapp.dialogs.CheckConnectionDialog;
import com.lanteria.eduapp.dialogs.RSSDialog;
import com.lanteria.eduapp.views.RSSItemView;

import java.util.Map;

import library.bookreader.R;

import org.junit.Rule;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowToast;

import testsupport.Device;
import testsupport.Shelf;

/** Around the shelf: the settings menu and title bar (J14), RSS (J16) and push (J18). */
@RunWith(RobolectricTestRunner.class)
public class BookShelfAroundTest {
    /**
     * The rule keeps the device online for every test, and the registration test reads what the
     * rule's server received through online.server().
     */
    @Rule
    public final Device.Online online = new Device.Online();

    /**
     * Every test here starts from a shelf opened with an empty intent, as a plain launch would
     * give it.
     */
    private static BookShelfActivity openShelf() {
        return Shelf.open(new Intent());
    }

    /** Opens the settings menu, taps the row at that position and tells what it started. */
    private static Intent tapMenuRow(BookShelfActivity shelf, int position) {
        // Takes the next queued intent right after the tap, so a row that started nothing gives
        // null, which the offline check below relies on.
        Shelf.tapMenuRow(shelf, position);
        return shadowOf(shelf).getNextStartedActivity();
    }

    /**
     * Checks the target class and the url extra together, since several rows start the same
     * AboutUs screen and differ only in the url they pass.
     */
    private static void assertOpens(Class<?> activity, String url, Intent intent) {
        assertEquals(activity.getName(), intent.getComponent().getClassName());
        assertEquals(url, intent.getStringExtra("url"));
    }

    @Test
    public void menuRowsAndTitleBarOpenTheirScreens() {
        BookShelfActivity shelf = openShelf();
        // Registers one activity for a send intent of type message/rfc822, so the feedback row has
        // a mail app to resolve; the inner intent is then expected to be bound to that package.
        Intent mailApp = new Intent(Intent.ACTION_SEND).setType("message/rfc822");
        ResolveInfo gmail = new ResolveInfo();
        gmail.activityInfo = new ActivityInfo();
        gmail.activityInfo.packageName = "com.example.gmail";
        gmail.activityInfo.name = "com.example.gmail.Compose";
        shadowOf(shelf.getPackageManager()).addResolveInfoForIntent(mailApp, gmail);

        // Rows 0 to 4 and 6 are checked in turn; row 5 signs out, which BookShelfFragmentTest
        // covers.
        assertOpens(AboutUs.class, shelf.getString(R.string.appsetting_abouturl), tapMenuRow(shelf, 0));
        // The feedback row wraps its mail intent in a chooser, and the inner intent is found under
        // EXTRA_INTENT.
        Intent chooser = tapMenuRow(shelf, 1);
        assertEquals(Intent.ACTION_CHOOSER, chooser.getAction());
        Intent mail = chooser.getParcelableExtra(Intent.EXTRA_INTENT);
        assertEquals("com.example.gmail", mail.getPackage());
        assertArrayEquals(new String[] {"feedback@publisher.example"}, mail.getStringArrayExtra(Intent.EXTRA_EMAIL));
        assertEquals(TermsConditions.class.getName(), tapMenuRow(shelf, 2).getComponent().getClassName());
        assertOpens(AboutUs.class, shelf.getString(R.string.appsetting_helpurl), tapMenuRow(shelf, 3));
        assertOpens(AboutUs.class, shelf.getString(R.string.appsetting_imprinturl), tapMenuRow(shelf, 4));
        // Row 6 hands the terms url to a browser as the intent's data, rather than opening a
        // screen in the app.
        Intent browser = tapMenuRow(shelf, 6);
        assertEquals(Intent.ACTION_VIEW, browser.getAction());
        assertEquals(shelf.getString(R.string.appsetting_termsurl), browser.getDataString());

        shelf.findViewById(R.id.titlebar_info).performClick();
        assertEquals(AppInfoActivity.class.getName(),
                shadowOf(shelf).getNextStartedActivity().getComponent().getClassName());
        shelf.findViewById(R.id.home_facebook).performClick();
        assertOpens(AboutUs.class, shelf.getString(R.string.appsetting_facebookurl),
                shadowOf(shelf).getNextStartedActivity());

        // without a network About, Help and Imprint say so instead of opening
        ConnectivityManager cm = (ConnectivityManager) shelf.getSystemService(Context.CONNECTIVITY_SERVICE);
        // Clearing the active network makes the device read as offline for the taps that follow.
        shadowOf(cm).setActiveNetworkInfo(null);
        // Row 3 now starts nothing, so the queue is empty and null comes back; the connection
        // dialog shows instead.
        assertNull(tapMenuRow(shelf, 3));
        Dialog dialog = ShadowDialog.getLatestDialog();
        assertTrue(dialog instanceof CheckConnectionDialog && dialog.isShowing());
    }

    @Test
    public void rssButtonListsTheFeed() {
        BookShelfActivity shelf = openShelf();
        shelf.findViewById(R.id.home_rss).performClick();
        RSSDialog dialog = (RSSDialog) ShadowDialog.getLatestDialog();
        ListView list = (ListView) dialog.findViewById(R.id.rss_list);
        // The feed loads in the background, so the looper is run until the list has been given an
        // adapter.
        Device.runUntil(() -> list.getAdapter() != null);

        // The count of three and the texts of the second item come from the feed that the online
        // rule's server supplies.
        assertEquals(3, list.getAdapter().getCount());
        // A null convertView makes the adapter build a fresh RSSItemView for position 1.
        RSSItemView item = (RSSItemView) list.getAdapter().getView(1, null, list);
        assertEquals("Network monitoring in practice",
                ((TextView) item.findViewById(R.id.rssitem_title)).getText().toString());
        assertEquals("The February issue covers network monitoring.",
                ((TextView) item.findViewById(R.id.rssitem_description)).getText().toString());
        // Only the year is required in the date text, so its exact format is not pinned.
        assertTrue(((TextView) item.findViewById(R.id.rssitem_date)).getText().toString().contains("2026"));
    }

    @Test
    public void unrecordedRegistrationIsPostedWithTheRegisteredDetailsAndTheOutcomeShown() {
        Context app = RuntimeEnvironment.getApplication();
        // as after a registration with the push service that the app's server has not recorded
        app.getSharedPreferences(GCMRegistrar.PREFERENCES, 0).edit()
                .putString(GCMRegistrar.PROPERTY_REG_ID, "device-42").commit();
        // Registering starts the shelf with the name and email as extras, and the shelf posts them
        // together with the stored registration id.
        RegisterActivity register = Robolectric.buildActivity(RegisterActivity.class).setup().get();
        ((EditText) register.findViewById(R.id.txtName)).setText("Anna");
        ((EditText) register.findViewById(R.id.txtEmail)).setText("anna@example.org");
        register.findViewById(R.id.btnRegister).performClick();

        // The intent that RegisterActivity queued is handed to Shelf.open, so the shelf receives
        // the same extras.
        Shelf.open(shadowOf(register).getNextStartedActivity());
        // The toast marks the end of the post, so the server's record is read only after it
        // appears.
        Device.runUntil(() -> ("New Message: Device registered on the server")
                .equals(ShadowToast.getTextOfLatestToast()));

        // Index 0 is the first registration the rule's server recorded during this test.
        Map<String, String> posted = online.server().getRegistrations().get(0);
        assertEquals("device-42", posted.get("regId"));
        assertEquals("Anna", posted.get("name"));
        assertEquals("anna@example.org", posted.get("email"));
    }
}
