/*
 * Shows the book shelf screen. It downloads the catalog once, groups the products by trimmed
 * category with an extra "all" list, fetches covers on a three-thread pool and collects the IDs of
 * products that are not free. When billing is enabled and available, it then queries prices and
 * ownership for SKUs without a known price. After that, gotoHome builds the shelf fragment from
 * the category chosen by getCat, the price map and the owned map. Settings flags decide which
 * toolbar buttons, logos and banners appear, and push messages registered through GCM are shown as
 * toasts.
 */
package com.lanteria.eduapp.activities;

import android.app.AlertDialog;
import android.app.ProgressDialog;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.IntentFilter;
import android.content.SharedPreferences;
import android.graphics.drawable.BitmapDrawable;
import android.os.AsyncTask;
import android.os.Bundle;
import android.os.Handler;
import android.util.Log;
import android.view.Gravity;
import android.view.View;
import android.view.View.OnClickListener;
import android.view.WindowManager.LayoutParams;
import android.widget.Button;
import android.widget.ImageButton;
import android.widget.ImageView;
import android.widget.PopupWindow;
import android.widget.PopupWindow.OnDismissListener;
import android.widget.TextView;
import android.widget.Toast;

import com.android.vending.billing.util.IabHelper;
import com.android.vending.billing.util.IabResult;
import com.android.vending.billing.util.Inventory;
import com.android.vending.billing.util.SkuDetails;
import com.blundell.tutorial.simpleinappbillingv3.ui.base.BlundellActivity;
import com.google.android.gcm.GCMRegistrar;
import com.lanteria.eduapp.CommonUtilities;
import com.lanteria.eduapp.ConnectionDetector;
import com.lanteria.eduapp.ServerUtilities;
import com.lanteria.eduapp.LanteriaApp;
import com.lanteria.eduapp.WakeLocker;
import com.lanteria.eduapp.api.API;
import com.lanteria.eduapp.dialogs.AlertDialogManager;
import com.lanteria.eduapp.dialogs.CheckConnectionDialog;
import com.lanteria.eduapp.dialogs.RSSDialog;
import com.lanteria.eduapp.fragments.BookShelfFragment;
import com.lanteria.eduapp.views.AdUnitView;
import com.lanteria.eduapp.views.BookView;
import com.lanteria.eduapp.views.MainMenuView;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;
import java.util.concurrent.TimeUnit;

import library.bookreader.R;
import library.bookreader.api.model.Product;

public class BookShelfActivity extends BlundellActivity {
    /**
     * Intent extra with the category to show first; when present, getCat uses it ahead of the
     * saved subject preference.
     */
    public static final String EXTRA_CATEGORY = "category";
    private AlertDialogManager alert = new AlertDialogManager();
    /**
     * The catalog task that is running, if any. It is set when a download starts and cleared in
     * onPostExecute; onPause cancels it while it is set.
     */
    private AsyncTask<Void, Void, HashMap<String, ArrayList<Product>>> loader = null;
    /**
     * Static, so a name and email from an earlier intent are still sent by the GCM server
     * registration when a later intent has no "name" extra.
     */
    public static String name = "";
    public static String email = "";

    protected TextView categoryIndicator;

    private static final String TAG = "Arlen GCM";
    private static final String STATE_IABPRICEMAP = "iabpricemap";
    private static final String STATE_SKULIST = "skulist";
    private static final String EXTRA_MESSAGE = "message";

    private boolean usingAdUnit, rssEnabled, customPopup, disableIab;
    private BookShelfFragment current;
    private String initialCategory;
    private ImageButton popup;
    private AdUnitView adUnit;
    private SharedPreferences prefs;
    /**
     * Catalog keyed by trimmed category, plus an "all" key holding every product. It stays null
     * until a download succeeds; a failed download stores null again, so the next resume retries.
     */
    private HashMap<String, ArrayList<Product>> categories;

    /**
     * IDs of the products that are not free, rebuilt on each download and carried across
     * recreation in the saved state.
     */
    private ArrayList<String> skuList = new ArrayList<String>();
    /**
     * SKU to formatted price from the billing inventory; a SKU already present here is left out of
     * the next query.
     */
    private HashMap<String, String> iabPriceMap = new HashMap<String, String>();
    /**
     * SKU to whether the inventory holds a purchase for it; only SkuHandler fills it.
     */
    private HashMap<String, Boolean> iabOwned = new HashMap<String, Boolean>();

    /**
     * Created only when billing is not disabled by the app setting; loadData reaches it only under
     * the same condition.
     */
    private IabHelper IABHelper;
    private PopupWindow pw = null;
    private boolean subject_selected = false, all_issue_load = true;
    private AsyncTask<Void, Void, Void> mRegisterTask;
    /**
     * Shared with AdUnitView; onPause removes its messages that carry the AdUnitView class name as
     * token.
     */
    private Handler handler = new Handler();

    @Override
    protected void onRestoreInstanceState(Bundle savedInstanceState) {
        subject_selected = savedInstanceState.getBoolean("subject_list");
        all_issue_load = savedInstanceState.getBoolean("all_issue");
        // Restored prices let getSkus skip SKUs that were priced before recreation.
        skuList = (ArrayList<String>) savedInstanceState.getSerializable(STATE_SKULIST);
        iabPriceMap = (HashMap<String, String>) savedInstanceState.getSerializable(STATE_IABPRICEMAP);
        super.onRestoreInstanceState(savedInstanceState);
    }

    @Override
    protected void onSaveInstanceState(Bundle outState) {
        outState.putBoolean("subject_list", subject_selected);
        outState.putBoolean("all_issue", all_issue_load);
        outState.putSerializable(STATE_SKULIST, skuList);
        outState.putSerializable(STATE_IABPRICEMAP, iabPriceMap);
        super.onSaveInstanceState(outState);
    }

    /**
     * Runs on every resume. It downloads only while categories is null; otherwise it just rebuilds
     * the shelf fragment from the cached map.
     */
    private synchronized void loadData() {
        // Cover downloads run on three worker threads; doInBackground shuts the pool down and
        // waits for it.
        final ExecutorService executor = Executors.newFixedThreadPool(3);
        if (categories == null) {
            loader = new AsyncTask<Void, Void, HashMap<String, ArrayList<Product>>>() {
                // Shared by the callbacks and handed to getSkus, so SkuHandler can dismiss it too.
                private ProgressDialog pd;

                @Override
                protected void onCancelled() {
                    super.onCancelled();
                    // A failure while dismissing is swallowed, so cancellation never throws from
                    // here.
                    try {
                        pd.dismiss();
                    } catch (Exception e) {
                    }
                }

                @Override
                protected void onPreExecute() {
                    super.onPreExecute();
                    pd = ProgressDialog.show(BookShelfActivity.this, getResources().getString(R.string.appsetting_name), getResources().getString(R.string.dialog_loading));
                    // Back can dismiss the dialog, but no cancel listener is set, so the download
                    // keeps running.
                    pd.setCancelable(true);
                }

                @Override
                protected HashMap<String, ArrayList<Product>> doInBackground(Void... params) {
                    // Runs on a worker thread. A null package leaves the result null, which
                    // onPostExecute treats as no catalog.
                    library.bookreader.api.model.Package rawdata = API.getData(getString(R.string.appsetting_xmlurl));
                    // Cleared first, so a reload does not add the same IDs twice.
                    skuList.clear();
                    HashMap<String, ArrayList<Product>> result = null;
                    if (rawdata != null) {
                        result = new HashMap<String, ArrayList<Product>>();
                        ArrayList<Product> all = new ArrayList<Product>();
                        result.put("all", all);
                        // Example: product A with category " math " and product B with no category
                        // give {"all": [A, B], "math": [A]}; B is listed only under "all".
                        for (Product book : rawdata.Store) {
                            if (book.category != null) {
                                String cat = book.category.trim();
                                ArrayList<Product> category = result.get(cat);
                                if (category == null) {
                                    Log.d(TAG, "new category " + cat);
                                    category = new ArrayList<Product>();
                                    result.put(cat, category);
                                }
                                category.add(book);
                            }

                            // A cover download is queued for every product, whether or not it has
                            // a category.
                            executor.submit(new BookCoverDownloadRunnable(book));
                            if (book.available()) {
                                book.findHtmlPages();
                            }
                            all.add(book);
                            // Free products get no SKU, so their prices are never queried.
                            if (!book.isFree())
                                skuList.add(book.ID);
                        }
                    }
                    // shutdown stops new submissions. The wait of 600000 ms (ten minutes) holds
                    // the result until every cover finishes or the time runs out. An interrupt
                    // from cancel(true) ends the wait early.
                    executor.shutdown();
                    try {
                        executor.awaitTermination(600000, TimeUnit.MILLISECONDS);
                    } catch (InterruptedException e) {
                        e.printStackTrace();
                    }
                    // loading done now.
                    return result;
                }

                @Override
                protected void onPostExecute(
                        HashMap<String, ArrayList<Product>> result) {
                    // When the task was cancelled, onCancelled has already dismissed the dialog; a
                    // finishing activity gets no fragment.
                    if (isCancelled() || isFinishing()) {
                        return;
                    } else {
                        // Stored even when null, so loadData downloads again on the next resume.
                        categories = result;

                        // List the items that are available for purchase
                        if (result == null) {
                            showError("no catalog");
                        } else if (!disableIab && LanteriaApp.getVendingAvailable()) {
                            // With setup already done, the query starts at once; otherwise it
                            // starts only after a successful setup.
                            if (IABHelper.isSetupDone())
                                getSkus(pd);
                            else
                                IABHelper.startSetup(new IabHelper.OnIabSetupFinishedListener() {
                                    @Override
                                    public void onIabSetupFinished(IabResult result) {
                                        Log.d(TAG, "IabSetup result " + result.getMessage());
                                        if (result.isSuccess()) {
                                            getSkus(pd);
                                        }
                                    }
                                });
                        } else {
                            // Billing is off or unavailable, so the shelf is shown at once without
                            // prices.
                            gotoHome();
                        }
                        // Dismissed right away, even while setup or the SKU query is still
                        // pending; SkuHandler later dismisses the same dialog.
                        pd.dismiss();
                        // Cleared, so onPause has no finished task to cancel.
                        loader = null;
                    }
                }
            };
            loader.execute();
        } else {
            gotoHome();
        }
    }

    /**
     * Queries only SKUs without a known price. Prices restored from saved state are therefore not
     * fetched again after recreation. With none left to query, the shelf shows at once.
     */
    private void getSkus(ProgressDialog pd) {
        List<String> neededSKUs = new ArrayList<String>();
        for (String sku : skuList) {
            if (!iabPriceMap.containsKey(sku)) {
                Log.d(TAG, sku);
                neededSKUs.add(sku);
            }
        }

        // Example: skuList [a, b, c] with a restored price for a queries only [b, c]; with all
        // three priced, the shelf is shown without a query.
        if (neededSKUs.size() > 0) {
            Log.d(TAG, "getting SKU details for " + skuList.size() + " products");
            try {
                // The query is asynchronous, and SkuHandler builds the shelf when it finishes. If
                // the helper throws IllegalStateException, nothing here calls gotoHome.
                IABHelper.queryInventoryAsync(true, neededSKUs, new SkuHandler(pd));
            } catch (IllegalStateException exception) {
                // Do nothing
            }
        } else {
            gotoHome();
        }
    }

    /**
     * Order of choice: the intent extra, then the subject saved by ChangeSubjectActivity, then
     * "all". Example: no extra and a saved "science" give "science".
     */
    public String getCat() {
        String category_subject = initialCategory;
        if (category_subject == null) {
            category_subject = prefs.getString(ChangeSubjectActivity.PREF_CATEGORY, null);
        }
        if (category_subject == null) {
            category_subject = "all";
        }
        return category_subject;
    }

    /**
     * Needs categories to be set. A category missing from the catalog passes a null book list to
     * the fragment. Nothing is committed once the activity is finishing.
     */
    private void gotoHome() {
        if (!isFinishing()) {
            current = new BookShelfFragment();
            Bundle args = new Bundle();
            args.putSerializable(BookShelfFragment.EXTRA_BOOKS, categories.get(getCat()));
            args.putSerializable(BookShelfFragment.EXTRA_PRICEMAP, iabPriceMap);
            args.putSerializable(BookShelfFragment.EXTRA_OWNEDMAP, iabOwned);
            current.setArguments(args);
            getSupportFragmentManager().beginTransaction().replace(R.id.fragmentcontainer, current).commit();
        }
    }

    /**
     * Shows only the products of the current category that report available(). It needs categories
     * to be set, and it throws when the category is missing from the catalog.
     */
    private void goToMyIssues() {
        current = new BookShelfFragment();
        Bundle args = new Bundle();
        ArrayList<Product> books = categories.get(getCat());
        if (books == null)
            throw new IllegalStateException("bad category");
        ArrayList<Product> availablebooks = new ArrayList<Product>();
        for (Product book : books) {
            if (book.available())
                availablebooks.add(book);
        }
        args.putSerializable(BookShelfFragment.EXTRA_BOOKS, availablebooks);
        args.putSerializable(BookShelfFragment.EXTRA_PRICEMAP, iabPriceMap);
        args.putSerializable(BookShelfFragment.EXTRA_OWNEDMAP, iabOwned);
        current.setArguments(args);
        getSupportFragmentManager().beginTransaction().replace(R.id.fragmentcontainer, current).commit();
    }

    @Override
    protected void onResume() {
        super.onResume();
        // With a cached catalog this only rebuilds the fragment, so the shelf is recreated on
        // every resume.
        loadData();
        if (usingAdUnit) // using ad unit
            AdUnitView.setupAdUnit(this, handler, adUnit);
    }

    @Override
    protected void onPause() {
        super.onPause();
        //Canceling the background task
        if (loader != null) {
            loader.cancel(true);
        }
        // Stops ad unit callbacks posted with this token; onResume sets the ad unit up again.
        handler.removeCallbacksAndMessages(AdUnitView.class.getCanonicalName());
    }

    public static boolean showTopLogo(Context context) {
        return getAppSettingBool(context, R.string.appsetting_showtoplogo);
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        // setup UI
        setContentView(R.layout.activity_homepage);
        categoryIndicator = (TextView) findViewById(R.id.bottombar_category);

        // find data from intent
        initialCategory = getIntent().getStringExtra(EXTRA_CATEGORY);
        // name and email are replaced only when the intent carries a "name" extra; otherwise the
        // static values from before stay.
        if (getIntent().hasExtra("name")) {
            name = getIntent().getStringExtra("name");
            email = getIntent().getStringExtra("email");
        }

        // Read once; loadData checks it again before it touches the helper.
        disableIab = getAppSettingBool(R.string.appsetting_disableiab);
        if (!disableIab) {
            // create IAB helper
            IABHelper = new IabHelper(this, getString(R.string.appsetting_iabkey));
            IABHelper.enableDebugLogging(true);
        }
        prefs = getSharedPreferences("Default", MODE_PRIVATE);
        Button allIssues, changeSubject, myIssues;
        allIssues = (Button) findViewById(R.id.all_issues);
        changeSubject = (Button) findViewById(R.id.change_sub);
        myIssues = (Button) findViewById(R.id.my_issues);
        // Registers the push message receiver that onDestroy unregisters.
        showNotification();

        if (!showTopLogo(this)) {
            ImageView logo = (ImageView) findViewById(R.id.titlebar_logo);
            logo.setVisibility(View.GONE);
        }
        if (getAppSettingBool(R.string.appsetting_showbottomlogo)) {
            ImageView logo = (ImageView) findViewById(R.id.bottombar_logo);
            logo.setVisibility(View.VISIBLE);
        }
        // The shelf opens on "all issues", so that button starts selected and, further down, gets
        // its active background.
        allIssues.setSelected(true);
        if (getAppSettingBool(R.string.appsetting_showallissues)) {
            allIssues.setOnClickListener(new OnClickListener() {
                @Override
                public void onClick(View v) {
                    // Each of the three button handlers sets one active and two inactive
                    // backgrounds and moves the selected state, so the buttons act as a
                    // single-choice group.
                    changeSubject.setBackgroundResource(R.drawable.change_subject_inactive);
                    allIssues.setBackgroundResource(R.drawable.all_issues_active);
                    myIssues.setBackgroundResource(R.drawable.my_issues_inactive);
                    changeSubject.setSelected(false);
                    myIssues.setSelected(false);
                    allIssues.setSelected(true);
                    gotoHome();
                }
            });
        } else {
            allIssues.setVisibility(View.GONE);
        }
        if (getAppSettingBool(R.string.appsetting_showmyissues)) {
            myIssues.setOnClickListener(new OnClickListener() {
                @Override
                public void onClick(View arg0) {
                    changeSubject.setBackgroundResource(R.drawable.change_subject_inactive);
                    allIssues.setBackgroundResource(R.drawable.all_issues_inactive);
                    myIssues.setBackgroundResource(R.drawable.my_issues_active);
                    changeSubject.setSelected(false);
                    allIssues.setSelected(false);
                    myIssues.setSelected(true);
                    goToMyIssues();
                }
            });
        } else {
            myIssues.setVisibility(View.GONE);
        }
        if (getAppSettingBool(R.string.appsetting_showchangecategory)) {
            changeSubject.setOnClickListener(new OnClickListener() {
                @Override
                public void onClick(View arg0) {
                    changeSubject.setBackgroundResource(R.drawable.change_subject_active);
                    allIssues.setBackgroundResource(R.drawable.all_issues_inactive);
                    myIssues.setBackgroundResource(R.drawable.my_issues_inactive);
                    changeSubject.setSelected(true);
                    myIssues.setSelected(false);
                    allIssues.setSelected(false);
                    // The picker saves the subject and starts a new BookShelfActivity, which reads
                    // it through getCat.
                    Intent intent = new Intent(BookShelfActivity.this, ChangeSubjectActivity.class);
                    intent.setFlags(Intent.FLAG_ACTIVITY_NO_ANIMATION);
                    startActivity(intent);
                }
            });
        } else {
            changeSubject.setVisibility(View.GONE);
        }

        // Banner
        ImageView banner = (ImageView) findViewById(R.id.home_banner);
        adUnit = (AdUnitView) findViewById(R.id.home_adunit);
        boolean usingStaticBanner = getAppSettingBool(R.string.appsetting_usestaticbanner);
        usingAdUnit = getAppSettingBool(R.string.appsetting_useadunit);
        rssEnabled = getAppSettingBool(R.string.appsetting_enablerssreader);
        boolean facebookButtonEnabled = getAppSettingBool(R.string.appsetting_showfacebookontoolbar);
        customPopup = getAppSettingBool(R.string.appsetting_custompopup);
        // With neither setting, both views are hidden. When both are set, the ad unit takes
        // priority over the static banner.
        if (!usingStaticBanner && !usingAdUnit) {
            banner.setVisibility(View.GONE);
            adUnit.setVisibility(View.GONE);
        } else if (usingAdUnit) // using ad unit
        {
            Log.d(TAG, "using ad unit");
            banner.setVisibility(View.GONE);
        } else // using static banner
        {
            adUnit.setVisibility(View.GONE);
            banner.setOnClickListener(new OnClickListener() {
                @Override
                public void onClick(View arg0) {
                    // The customer web page opens only with a connection; otherwise a connection
                    // dialog is shown.
                    if (ConnectionDetector.isConnectedToInternet(BookShelfActivity.this)) {
                        Intent intent = new Intent(BookShelfActivity.this, AboutUs.class);
                        intent.putExtra(AboutUs.EXTRA_URL, getString(R.string.appsetting_customerweburl));
                        startActivity(intent);
                    } else {
                        new CheckConnectionDialog(BookShelfActivity.this).show();
                    }
                }
            });
        }
        allIssues.setBackgroundResource(R.drawable.all_issues_active);
        // Set title bar buttons
        ImageButton info = (ImageButton) findViewById(R.id.titlebar_info);
        // This flag is parsed from the string resource directly, not through getAppSettingBool.
        if (!Boolean.parseBoolean(getString(R.string.appsetting_showinfoicon))) {
            info.setVisibility(View.GONE);
        }
        popup = (ImageButton) findViewById(R.id.setting);

        ImageButton rss = (ImageButton) findViewById(R.id.home_rss);
        if (rssEnabled) {
            rss.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    new RSSDialog(BookShelfActivity.this).show();
                }
            });
        } else {
            rss.setVisibility(View.GONE);
        }
        info.setOnClickListener(new OnClickListener() {
            @Override
            public void onClick(View arg0) {
                Intent intent = new Intent(BookShelfActivity.this, AppInfoActivity.class);
                startActivity(intent);
            }
        });
        popup.setOnClickListener(new OnClickListener() {
            @Override
            public void onClick(View v) {
                showSettingsMenu();
            }
        });

        if (getAppSettingBool(R.string.appsetting_hidecategorybar))
            findViewById(R.id.bookshelf_categorybar).setVisibility(View.GONE);
        ImageView facebook = (ImageView) findViewById(R.id.home_facebook);
        if (facebookButtonEnabled) {
            facebook.setOnClickListener(new OnClickListener() {
                @Override
                public void onClick(View v) {
                    Intent i = new Intent(BookShelfActivity.this, AboutUs.class);
                    String url = getString(R.string.appsetting_facebookurl);
                    i.putExtra(AboutUs.EXTRA_URL, url);
                    startActivity(i);
                }
            });
        } else {
            facebook.setVisibility(View.GONE);
        }
        getWindow().setFlags(LayoutParams.FLAG_TRANSLUCENT_STATUS, LayoutParams.FLAG_TRANSLUCENT_STATUS);
    }

    /**
     * Runs from the popup's dismiss listener, so pw is null whenever no menu is showing.
     */
    private void hidePopUp() {
        pw.dismiss();
        pw = null;
    }

    /**
     * The menu view comes from the application when the custom popup setting is on, otherwise it
     * is a MainMenuView. Only MainMenuView is given the window, so it can close the menu itself.
     */
    private void showSettingsMenu() {
        View view;
        if(customPopup) {
            view = getExtendedApplication().getPopupView(this);
        }
        else {
            view = new MainMenuView(this);
        }
        pw = new PopupWindow(view, LayoutParams.WRAP_CONTENT, LayoutParams.WRAP_CONTENT);
        if (!customPopup) {
            MainMenuView mainMenuView = (MainMenuView)view;
            mainMenuView.setPopUpWindow(pw);
        }
        // A background drawable, together with focusable and touchable, lets touches outside the
        // popup and the back key dismiss it.
        pw.setBackgroundDrawable(new BitmapDrawable());
        pw.setTouchable(true);
        pw.setFocusable(true);
        pw.setOnDismissListener(new OnDismissListener() {
            @Override
            public void onDismiss() {
                hidePopUp();
            }
        });

        // Anchored to the top right of the window and pushed down by the settingsoffset dimension.
        pw.showAtLocation(popup, Gravity.RIGHT | Gravity.TOP, 0, getResources().getDimensionPixelSize(R.dimen.settingsoffset));
    }

    private void showError(final String err) {
        // Posted to the UI thread, so it can be called from any thread. The shown message is fixed
        // text.
        runOnUiThread(new Runnable() {
            @Override
            public void run() {
                AlertDialog.Builder builder = new AlertDialog.Builder(BookShelfActivity.this);
                builder.setTitle(getResources().getString(R.string.appsetting_name));
                builder.setMessage("Please check your internet connection").setCancelable(false).setPositiveButton("Ok", new DialogInterface.OnClickListener() {
                    public void onClick(DialogInterface dialog, int id) {
                        dialog.dismiss();
                    }
                });
                AlertDialog alert = builder.create();
                alert.show();
            }
        });
    }

    @Override
    protected void onDestroy() {
        // Cancel AsyncTask
        if (mRegisterTask != null)
            mRegisterTask.cancel(true);
        // Wrapped in a try because showNotification returns before registering the receiver when
        // the device check fails, and unregistering a receiver that is not registered throws.
        try {
            unregisterReceiver(mHandleMessageReceiver);
            GCMRegistrar.onDestroy(this);
        } catch (Exception e) {
        }
        super.onDestroy();
    }

    /**
     * With no GCM registration ID, registration is requested under the configured sender ID. With
     * an ID that is not yet on the server, a background task sends the ID, name and email. When
     * the device check fails, nothing is registered, not even the receiver.
     */
    public void showNotification() {
        // Make sure the device has the proper dependencies.
        try {
            GCMRegistrar.checkDevice(this);
        } catch (UnsupportedOperationException ex) {
            ex.printStackTrace();
            return;
        }
        // Make sure the manifest was properly set
        GCMRegistrar.checkManifest(this);
        // Registered before the ID check, so messages are shown on every path past the device and
        // manifest checks.
        registerReceiver(mHandleMessageReceiver, new IntentFilter(CommonUtilities.DISPLAY_MESSAGE_ACTION));
        // Get GCM registration id
        final String regId = GCMRegistrar.getRegistrationId(this);
        // Check if regid already presents
        if (regId.equals("")) {
            // Register with GCM
            GCMRegistrar.register(this, getString(R.string.appsetting_gcmsenderid));
        } else {
            // Device is already registered on GCM
            if (GCMRegistrar.isRegisteredOnServer(this)) {
                // Skips registration.
            } else {
                final Context activity = this;
                mRegisterTask = new AsyncTask<Void, Void, Void>() {
                    @Override
                    protected Void doInBackground(Void... params) {
                        // Sends the name and email given at registration along with the id.
                        ServerUtilities.register(activity, name, email, regId);
                        return null;
                    }
                    @Override
                    protected void onPostExecute(Void result) {
                        // Cleared when done, so onDestroy cancels only a task that is still
                        // running.
                        mRegisterTask = null;
                    }
                };
                mRegisterTask.execute(null, null, null);
            }
        }
    }

    /**
     * Receiving push messages
     */
    private final BroadcastReceiver mHandleMessageReceiver = new BroadcastReceiver() {
        @Override
        public void onReceive(Context context, Intent intent) {
            String newMessage = intent.getExtras().getString(EXTRA_MESSAGE);
            // Waking up mobile if it is sleeping
            WakeLocker.acquire(getApplicationContext());
            // Display the message on the screen
            Toast.makeText(getApplicationContext(), "New Message: " + newMessage, Toast.LENGTH_LONG).show();
            // Releasing wake lock
            WakeLocker.release();
        }
    };

    /**
     * Downloads one product's cover on the loader's pool; a null product is rejected when the task
     * is built, not later on the worker thread.
     */
    private class BookCoverDownloadRunnable implements Runnable {
        private final Product book;

        public BookCoverDownloadRunnable(Product book) {
            if (book == null)
                throw new IllegalArgumentException();
            this.book = book;
        }

        @Override
        public void run() {
            BookView.downloadCover(book);
        }
    }

    public void setBottomBarText(String text) {
        // Sets the category text in the bottom bar.
        categoryIndicator.setText(text);
    }

    /**
     * Fills the price and owned maps from the inventory query, then builds the shelf.
     */
    private class SkuHandler implements IabHelper.QueryInventoryFinishedListener {
        private final ProgressDialog pd;

        public SkuHandler(ProgressDialog pd) {
            this.pd = pd;
        }

        @Override
        public void onQueryInventoryFinished(IabResult result,
                                             Inventory inventory) {
            Log.d(TAG, "get inventory response" + result.getMessage());
            if (result.isSuccess()) {
                // Walks the whole skuList, not only the SKUs just queried; a SKU with no details
                // in the inventory is added to neither map.
                for (int i = 0; i < skuList.size(); i++) {
                    String sku = skuList.get(i);
                    Log.d(TAG, "getting sku details for " + sku);
                    SkuDetails productDetails = inventory.getSkuDetails(sku);
                    if (productDetails != null) {
                        Log.d(TAG, "Product" + productDetails.toString());
                        String product = productDetails.getSku();
                        iabPriceMap.put(product, productDetails.getPrice());
                        boolean owned = inventory.hasPurchase(product);
                        iabOwned.put(sku, owned);
                        if (owned) {
                            Log.d(TAG, "sku " + sku + " is owned");
                        } else {
                            Log.d(TAG, "sku " + sku + " is not owned");
                        }
                    }
                }
            }
            // Runs whether or not the query succeeded; on failure the shelf shows with the prices
            // known so far.
            gotoHome();
            if (pd != null) {
                pd.dismiss();
            }
        }
    }

    public void invalidateLibrary() {
        // current is null until gotoHome or goToMyIssues has built a fragment.
        current.invalidateLibrary();
    }
}
