/*
 * Application subclass whose onCreate starts crash reporting and the API cache, notes whether the
 * com.android.vending package is installed, and fills static fields (package name, storage
 * setting, Android ID, model, version string, display language, book format) that the static
 * getters return. It also moves a data directory from the old external-storage location to one
 * under Android/data/<package> when only the old one exists. It then creates the new directory if
 * it is missing, and either failing ends startup with a RuntimeException. The static getters and
 * path helpers read these fields, so before onCreate runs they give null, or paths that contain
 * the text null. Instance methods supply the bookshelf activity class, a new DRMProvider and a new
 * purchase login dialog.
 */
package com.lanteria.eduapp;

import android.app.Application;
import android.content.Context;
import android.content.pm.PackageInfo;
import android.content.pm.PackageManager;
import android.os.Build;
import android.os.Environment;
import android.provider.Settings;
import android.util.Log;
import android.view.View;

import com.lanteria.eduapp.activities.BaseActivity;
import com.lanteria.eduapp.activities.BookShelfActivity;
import com.lanteria.eduapp.dialogs.PurchaseLoginDialog;

import java.io.File;
import java.io.IOException;
import java.util.Locale;

import library.bookreader.R;
import library.bookreader.api.model.Product;
import library.bookreader.caching.APICache;
import library.bookreader.drm.DRMProvider;

import org.acra.ACRA;
import org.acra.annotation.ReportsCrashes;
import org.apache.commons.io.FileUtils;

@ReportsCrashes(formKey = "",
        formUri = "http://www.bugsense.com/api/acra?api_key=YOUR_API_KEY")
public class LanteriaApp extends Application {

    private static final String TAG = LanteriaApp.class.getCanonicalName();
    private static String DeviceLanguage;
    private static String AndroidVersion;

    private static String PhoneModel;
    private static String deviceId;
    private static String bookFormat;

    private static String packageName;
    private static String storagePath;

    /**
     * Starts true and is set false only by onCreate when the package lookup fails, so it reads
     * true before onCreate has run.
     */
    private static boolean vendingAvailable = true;

    public static boolean getVendingAvailable() {
        return vendingAvailable;
    }

    @Override
    public void onCreate() {
        super.onCreate();
        ACRA.init(this);
        APICache.init(this);


        try {
            // check that Vending is installed
            getPackageManager().getPackageInfo("com.android.vending", 0);
        } catch (PackageManager.NameNotFoundException e) {
            Log.d(TAG, "vending not available");
            vendingAvailable = false;
        }


        // Both must be set before getOldDataDirectory and getDataDirectory are called below, since
        // both paths are built from them.
        packageName = getPackageName();
        storagePath = getString(R.string.appsetting_storagepath);
        deviceId = Settings.Secure.getString(getContentResolver(), Settings.Secure.ANDROID_ID);
        PhoneModel = Build.MODEL;

        try {
            PackageInfo pInfo = this.getPackageManager().getPackageInfo(packageName, 0);
            AndroidVersion = "" + pInfo.versionCode;
            AndroidVersion = AndroidVersion + ".0" + ".0" + ".0";
        } catch (PackageManager.NameNotFoundException e) {
            e.printStackTrace();
        }

        DeviceLanguage = Locale.getDefault().getDisplayLanguage();

        // The move must come before the mkdirs check. While dataDir does not exist yet, the old
        // directory becomes it, so its issues stay where the app looks for them; a failed move
        // aborts startup.
        File oldDataDir = getOldDataDirectory();
        File dataDir = getDataDirectory();

        if (oldDataDir.exists() && !dataDir.exists()) {
            Log.d(TAG, "moving data directory from " + oldDataDir.getAbsolutePath() + " to "
                    + dataDir.getAbsolutePath());
            try {
                FileUtils.moveDirectory(oldDataDir, dataDir);
            } catch (IOException e) {
                throw new RuntimeException("Failed to move old data dir", e);
            }
        }

        // Runs after the move so a moved directory is kept as it is; mkdirs also creates missing
        // parents, and a false result aborts startup.
        if (!dataDir.exists()) {
            if (!dataDir.mkdirs()) {
                throw new RuntimeException("failed to create data directory");
            }
        }


        bookFormat = getString(R.string.appsetting_bookformat);
    }

    public static boolean checkExternalStorage() {
        boolean doExternalStorageExists = false;
        String externalStorageState = Environment.getExternalStorageState();
        // Only the plain mounted state counts; a read-only mount or any other state gives false.
        if (externalStorageState.equals(Environment.MEDIA_MOUNTED)) {
            doExternalStorageExists = true;
        }
        return doExternalStorageExists;
    }

    public static String getDeviceLanguage() {
        return DeviceLanguage;
    }

    public static String getAndroidVersion() {
        return AndroidVersion;
    }

    public static String getPhoneModel() {
        return PhoneModel;
    }

    public static String getAndroidId() {
        return deviceId;
    }

    public static String getDataFilePath(String name) {
        return new File(getDataDirectory(), name).getAbsolutePath();
    }

    public static String getDataDirectoryPath(String name) {
        return new File(getDataDirectory(), name + "/").getAbsolutePath();
    }

    public static File getOldDataDirectory() {
        // E.g. storagePath "books" gives <external storage>/.books, a hidden folder at the storage
        // root.
        return new File(Environment.getExternalStorageDirectory() + "/." + storagePath + "/");
    }

    public static File getDataDirectory() {
        // Same hidden folder name but under Android/data/<packageName>, e.g. <external
        // storage>/Android/data/<packageName>/.books for storagePath "books".
        return new File(Environment.getExternalStorageDirectory() + "/Android/data/" + packageName
                + "/" + "." + storagePath + "/");
    }

    public static final File getDataDirectory(String subDirectory) {
        return new File(getDataDirectory(), subDirectory + "/");
    }

    public View getPopupView(Context context) {
        return null;
    }

    public Class<? extends BaseActivity> getHomePage() {
        return null;
    }

    public Class<? extends BaseActivity> getBookShelf() {
        return BookShelfActivity.class;
    }

    public static String getBookFormat() {
        return bookFormat;
    }

    /**
     * Returns a new provider on each call; nothing is cached here.
     */
    public DRMProvider getDRMProvider() {
        return new DRMProvider();
    }

    public PurchaseLoginDialog getLoginDialog(Context context, Product product, String price,
                                              PurchaseLoginDialog.Listener listener) {
        return new PurchaseLoginDialog(context, product, price, listener);
    }
}
