/*
 * Robolectric tests of the shelf fragment's login, purchase, download, unpacking, text-mode and
 * delete paths. Each path is reached by touching the first cover of a shelf opened through
 * Shelf.open under the Device.Online rule. The text on the first cell's button tells the shelf's
 * state, such as Login, Download or Read. Background work runs in the app's AsyncTasks, which
 * runUntil and afterRunningTasks wait for. slowServer holds a download halfway by acting as the
 * http proxy until its latch is released. loggedInBefore must run before the shelf is opened,
 * because the application reads the stored login in its onCreate.
 */
package com.lanteria.eduapp.fragments;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;
import static org.robolectric.util.reflector.Reflector.reflector;

import android.app.AlertDialog;
import android.app.Application;
import android.app.Dialog;
import android.app.ProgressDialog;
import android.content.Intent;
import android.content.res.Resources;
import android.os.AsyncTask;
import android.os.Looper;
import android.preference.PreferenceManager;
import android.webkit.WebView;
import android.widget.Button;
import android.widget.EditText;
import android.widget.TextView;

import com.blundell.tutorial.simpleinappbillingv3.ui.PurchasePassportActivity;
import com.lanteria.eduapp.LanteriaApp;
import com.lanteria.eduapp.activities.BookShelfActivity;
import com.lanteria.eduapp.activities.HTMLReaderActivity;
import com.lanteria.eduapp.api.API;
import com.lanteria.eduapp.dialogs.DownloadProgressDialog;
import com.lanteria.eduapp.dialogs.PurchaseLoginDialog;
import com.lanteria.eduapp.tasks.DownloadBookTask;
import com.sun.net.httpserver.HttpServer;

import java.io.File;
import java.io.OutputStream;
import java.net.InetSocketAddress;
import java.nio.file.Files;
import java.time.Duration;
import java.util.List;
import java.util.concurrent.CopyOnWriteArrayList;
import java.util.concurrent.CountDownLatch;
import java.util.concurrent.TimeUnit;
import java.util.concurrent.atomic.AtomicReference;

import library.bookreader.R;
import library.bookreader.api.model.Product;
import library.bookreader.caching.APICache;
import library.bookreader.jpegreader.JpgReaderActivity;

import org.junit.Rule;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.annotation.Config;
import org.robolectric.annotation.Implementation;
import org.robolectric.annotation.Implements;
import org.robolectric.annotation.RealObject;
import org.robolectric.shadows.ShadowActivity;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowResources;
import org.robolectric.shadows.ShadowToast;
import org.robolectric.util.ReflectionHelpers;
import org.robolectric.util.reflector.Direct;
import org.robolectric.util.reflector.ForType;

import testsupport.Device;
import testsupport.Shelf;

/** J5 login / sign out, J6 purchase and J7 download / delete, from the shelf the app opens. */
@RunWith(RobolectricTestRunner.class)
public class BookShelfFragmentTest {

    /**
     * The issue every test works on, which also names the zip and the unpacked folder.
     */
    private static final String ID = "itadmin-2026-01";

    @Rule
    public final Device.Online online = new Device.Online();

    /**
     * Set when a shelf is opened; label, tapCover and openQuestion read it, so a shelf must be
     * opened before any of them is used.
     */
    private BookShelfActivity activity;

    @Test
    public void loginRefusedShowsToastAndDownloadsNothing() {
        openShelf();
        // Without a stored login, the first cover's button reads Login.
        assertEquals("Login", label());
        tapCover(0);
        PurchaseLoginDialog dialog = (PurchaseLoginDialog) ShadowDialog.getLatestDialog();
        ((EditText) dialog.findViewById(R.id.purchaselogin_userid)).setText("reader42");
        // A login with only a user id entered is refused, which the toast below waits for.
        dialog.findViewById(R.id.purchaselogin_login).performClick();

        String refused = activity.getString(R.string.logindetailswrongbook);
        Device.runUntil(() -> refused.equals(ShadowToast.getTextOfLatestToast()));
        // The login dialog stays open for another try.
        assertTrue(dialog.isShowing());
        // Every dialog shown during the test is checked, not just the latest, so no download
        // dialog may have appeared at any point.
        for (Dialog d : ShadowDialog.getShownDialogs()) {
            assertFalse(d instanceof DownloadProgressDialog);
        }
        assertFalse(zip().exists());
        assertFalse(PreferenceManager.getDefaultSharedPreferences(activity).getBoolean("loggedin", false));
    }

    @Test
    public void purchaseRefusedByBillingShowsFailure() {
        openShelf();
        tapCover(0);
        // The login dialog's purchase button must read Buy.
        Button buy = (Button) ShadowDialog.getLatestDialog().findViewById(R.id.purchaselogin_purchase);
        assertEquals("Buy", buy.getText().toString());
        buy.performClick();

        // The buy tap starts PurchasePassportActivity for a result, with the issue id passed as
        // the sku.
        ShadowActivity.IntentForResult request = shadowOf(activity).getNextStartedActivityForResult();
        assertEquals(PurchasePassportActivity.class.getName(), request.intent.getComponent().getClassName());
        assertEquals(ID, request.intent.getStringExtra("sku"));
        // The purchase screen is run for real and waited on until it finishes.
        PurchasePassportActivity purchase =
                Robolectric.buildActivity(PurchasePassportActivity.class, request.intent).setup().get();
        Device.runUntil(purchase::isFinishing);

        // Its result code and intent are passed back to the shelf by hand, as the system would do
        // for a started-for-result activity.
        shadowOf(activity).receiveResult(request.intent, shadowOf(purchase).getResultCode(),
                shadowOf(purchase).getResultIntent());
        Device.runUntil(() -> "Failed to purchase issue".equals(ShadowToast.getTextOfLatestToast()));
        assertFalse(zip().exists());
    }

    @Test
    public void downloadUnpacksAndOpensTheReader() throws Exception {
        loggedInBefore();
        openShelf();
        assertEquals("Download", label());
        tapCover(0);
        // Keeps the last DownloadProgressDialog among all shown dialogs, since other dialogs may
        // have been shown after it.
        DownloadProgressDialog download = null;
        for (Dialog d : ShadowDialog.getShownDialogs()) {
            download = d instanceof DownloadProgressDialog ? (DownloadProgressDialog) d : download;
        }
        assertEquals("ITAdmin 01/2026", shadowOf(download).getTitle());

        // By the time the open question appears, the download dialog has closed.
        AlertDialog question = openQuestion();
        assertFalse(download.isShowing());
        // Integer division gives whole KB, so a 10,300-byte zip would give 10, and that figure
        // must appear in the progress text.
        long kb = new File("stubs/www/epaper/issues/" + ID + ".zip").length() / 1024;
        TextView progress = (TextView) download.findViewById(R.id.downloadprogress_text);
        assertTrue(progress.getText().toString(), progress.getText().toString().contains(kb + " KB"));
        // The .db file under ID/ID shows that the zip was unpacked, and the zip itself is gone
        // afterwards.
        assertTrue(new File(LanteriaApp.getDataDirectory(), ID + "/" + ID + "/" + ID + ".db").exists());
        assertFalse(zip().exists());

        question.getButton(AlertDialog.BUTTON_POSITIVE).performClick();
        // Idling the main looper runs the Yes click's work before the started intent is read.
        shadowOf(Looper.getMainLooper()).idle();
        Intent started = shadowOf(activity).getNextStartedActivity();
        assertEquals(JpgReaderActivity.class.getName(), started.getComponent().getClassName());
        assertEquals(ID, ((Product) started.getSerializableExtra("book")).ID);
    }

    @Test
    public void answeringNoRelabelsTheIssueAndItsCoverOpensItWithTextMode() throws Exception {
        loggedInBefore();
        openShelf();
        tapCover(0);
        // Answering No leaves the issue downloaded, so its label turns to Read.
        openQuestion().getButton(AlertDialog.BUTTON_NEGATIVE).performClick();
        Device.runUntil(() -> "Read".equals(label()));

        tapCover(0);
        // Tapping the now readable cover starts the JPEG reader, and its text-mode button starts
        // HTMLReaderActivity for a result.
        JpgReaderActivity reader = Robolectric.buildActivity(JpgReaderActivity.class,
                shadowOf(activity).getNextStartedActivity()).setup().get();
        reader.findViewById(R.id.readertoolbar_textmode).performClick();
        HTMLReaderActivity text = Robolectric.buildActivity(HTMLReaderActivity.class,
                shadowOf(reader).getNextStartedActivityForResult().intent).setup().get();
        WebView page = (WebView) text.findViewById(R.id.htmlreader_webview);
        assertTrue(shadowOf(page).getLastLoadedUrl().endsWith("/" + ID + "/page1.html"));
    }

    @Test
    @Config(shadows = ShadowBillingOn.class)
    public void withBillingOnTheShelfShowsWithoutGooglePlayAndWithNothingToPrice() {
        // no Google Play here
        openShelf();
        // Billing is switched on by the shadow but vending is unavailable, and the shelf still
        // opens showing Login.
        assertEquals("Login", label());

        // with Google Play, on a catalog of free issues alone (as cached) no price is asked for
        ReflectionHelpers.setStaticField(LanteriaApp.class, "vendingAvailable", true);
        // A cached catalog holding one free issue replaces the app's catalog, so the shelf has
        // nothing to price.
        APICache.putStringForURL(activity.getString(R.string.appsetting_xmlurl), "<package><Store>"
                + "<product ID=\"free\"><image/><free content=\"YES\"/></product></Store></package>");
        openShelf();
        // The grid holds that single issue.
        assertEquals(1, Shelf.grid(activity).getAdapter().getCount());
    }

    /** appsetting_disableiab as a white label with in-app billing sets it: "false". */
    @Implements(Resources.class)
    public static class ShadowBillingOn extends ShadowResources {
        /**
         * The real Resources instance behind this shadow, used to reach the unshadowed getString.
         */
        @RealObject
        private Resources resources;

        @Implementation
        protected String getString(int id) {
            // Only appsetting_disableiab is answered with "false"; any other id goes to the real
            // method through the reflector.
            return id == R.string.appsetting_disableiab ? "false"
                    : reflector(ResourcesReflector.class, resources).getString(id);
        }

        @ForType(Resources.class)
        interface ResourcesReflector {
            @Direct
            String getString(int id);
        }
    }

    /** Serves the issue's zip as the app's proxy: its first 8 KB at once, the rest once released. */
    private static HttpServer slowServer(CountDownLatch release) throws Exception {
        // Serves the same stub zip that the usual server hands out.
        byte[] body = Files.readAllBytes(new File("stubs/www/epaper/issues/" + ID + ".zip").toPath());
        // Port 0 on the loopback address picks a free port.
        HttpServer slow = HttpServer.create(new InetSocketAddress("127.0.0.1", 0), 0);
        slow.createContext("/", ex -> {
            // The full length is announced in the headers, so the client can show progress against
            // it.
            ex.sendResponseHeaders(200, body.length);
            OutputStream out = ex.getResponseBody();
            // The first 8192 bytes go out at once, giving the client something on disk and a
            // progress to show.
            out.write(body, 0, 8192);
            out.flush();
            try {
                // Waits up to 30 seconds for the test's release, then sends the rest; if the
                // client has gone, the failure is swallowed.
                release.await(30, TimeUnit.SECONDS);
                out.write(body, 8192, body.length - 8192);
            } catch (Exception ignored) {
                // the client went away
            }
            ex.close();
        });
        slow.start();
        // Pointing the proxy port at this server routes the app's download requests to it.
        System.setProperty("http.proxyPort", Integer.toString(slow.getAddress().getPort()));
        return slow;
    }

    @Test
    public void cancelledDownloadDeletesTheZip() throws Exception {
        loggedInBefore();
        openShelf();
        CountDownLatch release = new CountDownLatch(1);
        HttpServer slow = slowServer(release);
        try {
            tapCover(0);
            DownloadProgressDialog download = (DownloadProgressDialog) ShadowDialog.getLatestDialog();
            TextView progress = (TextView) download.findViewById(R.id.downloadprogress_text);
            // Waits until part of the zip is on disk and the progress shows its " of " form, so
            // the cancel comes in the middle of the download.
            Device.runUntil(() -> zip().length() > 0 && progress.getText().toString().contains(" of "));

            // Cancelling deletes the partial zip and closes the dialog straight away.
            download.findViewById(R.id.downloadprogress_cancel).performClick();
            assertFalse(zip().exists());
            assertFalse(download.isShowing());
            // Releasing the server lets the blocked download task end, and afterRunningTasks then
            // waits for it and runs its results.
            release.countDown();
            afterRunningTasks();
        } finally {
            // The server is stopped even when an assertion fails, which frees its port.
            slow.stop(0);
        }
        assertFalse(zip().exists());
        // No unpacked folder may appear after the late end of the cancelled download.
        assertFalse(new File(LanteriaApp.getDataDirectory(), ID).exists());
        for (Dialog d : ShadowDialog.getShownDialogs()) {
            assertFalse(d.isShowing());
        }
    }

    @Test
    public void unpackingThatEndsAfterTheShelfIsGoneAsksNothing() throws Exception {
        loggedInBefore();
        // The controller is kept so the shelf can be taken through pause, stop and destroy later.
        ActivityController<BookShelfActivity> shelf = Robolectric.buildActivity(BookShelfActivity.class);
        activity = Shelf.open(shelf);
        CountDownLatch release = new CountDownLatch(1), unpack = new CountDownLatch(1);
        HttpServer slow = slowServer(release);
        try {
            tapCover(0);
            // the unpacking waits behind this task, so the shelf goes first
            new AsyncTask<Void, Void, Void>() {
                @Override
                protected Void doInBackground(Void... params) {
                    try {
                        unpack.await(30, TimeUnit.SECONDS);
                    } catch (InterruptedException e) {
                        throw new AssertionError(e);
                    }
                    return null;
                }
            }.execute();
            release.countDown();
            // Once the unpacking's ProgressDialog is up, the shelf is destroyed before the
            // unpacking can finish.
            Device.runUntil(() -> ShadowDialog.getLatestDialog() instanceof ProgressDialog);
            shelf.pause().stop().destroy();
            // Releasing the blocker lets the unpacking run with the shelf already gone.
            unpack.countDown();
            afterRunningTasks();
        } finally {
            slow.stop(0);
        }
        // The unpacking still completes on disk.
        assertTrue(new File(LanteriaApp.getDataDirectory(), ID + "/" + ID + "/" + ID + ".db").exists());
        // no question followed the unpacking's own dialog
        assertTrue(ShadowAlertDialog.getLatestAlertDialog() instanceof ProgressDialog);
    }

    @Test
    public void downloadProgressReachesTheCallerOnTheMainThread() {
        // A thread-safe list, since a progress call made off the main thread would add to it while
        // the test thread reads it.
        List<Boolean> onMainThread = new CopyOnWriteArrayList<>();
        AtomicReference<Product> done = new AtomicReference<>();
        // The first issue of the catalog at the app's catalog url.
        Product book = API.getData(RuntimeEnvironment.getApplication().getString(R.string.appsetting_xmlurl)).Store.get(0);
        new DownloadBookTask(new DownloadBookTask.Callback() {
            @Override
            public void onDownloadComplete(Product book) {
                done.set(book);
            }

            @Override
            public void onProgressChanged(int contentLength, int downloadedBytes) {
                // Records whether each progress call runs on the main looper.
                onMainThread.add(Looper.myLooper() == Looper.getMainLooper());
            }
        }, book).execute();
        Device.runUntil(() -> done.get() != null);
        // There must be at least one progress call, and none of them off the main thread.
        assertFalse(onMainThread.isEmpty());
        assertFalse(onMainThread.contains(false));
    }

    @Test
    public void longPressDeletesADownloadedIssue() throws Exception {
        File root = new File(LanteriaApp.getDataDirectory(), ID);
        // A downloaded issue is faked as an ID/ID folder holding one page file, which is enough
        // for the shelf to label it Read.
        assertTrue(new File(root, ID).mkdirs());
        assertTrue(new File(root, ID + "/page1.jpg").createNewFile());
        openShelf();
        assertEquals("Read", label());

        // A 2000 ms touch counts as a long press, while tapCover's 10 ms counts as a tap.
        Shelf.touchCover(activity, 0, 2000);
        AlertDialog confirm = ShadowAlertDialog.getLatestAlertDialog();
        assertEquals(activity.getString(R.string.doyouwanttodeletethisissue), shadowOf(confirm).getMessage());
        // Confirming deletes the issue's folder, and the label goes back to Login.
        confirm.getButton(AlertDialog.BUTTON_POSITIVE).performClick();
        Device.runUntil(() -> "Login".equals(label()));
        assertFalse(root.exists());
    }

    @Test
    public void signOutFromMenuRelabelsTheShelf() {
        loggedInBefore();
        openShelf();
        assertEquals("Download", label());

        // Row 5 of the settings menu signs out.
        Shelf.tapMenuRow(activity, 5);

        assertEquals(activity.getString(R.string.loggedout), ShadowToast.getTextOfLatestToast());
        Device.runUntil(() -> "Login".equals(label()));
        assertFalse(PreferenceManager.getDefaultSharedPreferences(activity).getBoolean("loggedin", false));
    }

    /** The owner of a past login: "loggedin" stored, then the app starts and reads it. */
    private static void loggedInBefore() {
        // Stores "loggedin" and then reruns the application's onCreate, so the flag is read as on
        // a fresh start.
        Application app = RuntimeEnvironment.getApplication();
        PreferenceManager.getDefaultSharedPreferences(app).edit().putBoolean("loggedin", true).commit();
        app.onCreate();
    }

    private void openShelf() {
        activity = Shelf.open(new Intent());
    }

    /** Waits for the question that follows the unpacking. */
    private AlertDialog openQuestion() {
        // Waits until the latest alert carries the open-issue message, since other alerts such as
        // the unpacking's progress come before it.
        String question = activity.getString(R.string.doyouwanttoopenthisissue);
        Device.runUntil(() -> ShadowAlertDialog.getLatestAlertDialog() != null
                && question.equals(shadowOf(ShadowAlertDialog.getLatestAlertDialog()).getMessage()));
        return ShadowAlertDialog.getLatestAlertDialog();
    }

    private String label() {
        // Advances the main looper by 20 ms so that pending relabels run before the text is read.
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(20));
        // Reads the download_btn text of the grid's first cell.
        return ((Button) Shelf.grid(activity).getChildAt(0).findViewById(R.id.download_btn)).getText().toString();
    }

    private void tapCover(int position) {
        // A 10 ms touch counts as a tap.
        Shelf.touchCover(activity, position, 10);
    }

    /** Waits until the app's serial AsyncTasks so far have ended, then runs their results. */
    private static void afterRunningTasks() throws InterruptedException {
        // The marker task queues behind the app's tasks on the serial executor, so its countdown
        // means every earlier task has finished its background work.
        CountDownLatch done = new CountDownLatch(1);
        new AsyncTask<Void, Void, Void>() {
            @Override
            protected Void doInBackground(Void... params) {
                done.countDown();
                return null;
            }
        }.execute();
        // Gives up after 30 seconds rather than hang the run.
        assertTrue(done.await(30, TimeUnit.SECONDS));
        // Idling the main looper then runs the results of those tasks.
        shadowOf(Looper.getMainLooper()).idle();
    }

    private static File zip() {
        // The downloaded zip sits in the data directory under the issue id.
        return new File(LanteriaApp.getDataDirectory(), ID + ".zip");
    }
}
