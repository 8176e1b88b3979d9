/*
 * Shows a grid of books taken from the fragment arguments and acts on taps in each cell: it opens
 * a local copy, reads the book online, hands a remote PDF to another app, or fetches the book.
 * Fetching goes through checkLoginBeforeDownload. That method downloads at once when the DRM
 * status, a just-finished purchase or the owned map allows it, and otherwise shows a login dialog
 * that can log in or start a purchase activity. A download runs DownloadBookTask under a progress
 * dialog and then DecompressTask, whose shared callback refreshes the grid and offers to open the
 * book. The book list and the price and owned maps are read again from the arguments on every
 * resume.
 */
package com.lanteria.eduapp.fragments;

import android.app.Activity;
import android.app.AlertDialog;
import android.app.ProgressDialog;
import android.content.ActivityNotFoundException;
import android.content.DialogInterface;
import android.content.Intent;
import android.net.Uri;
import android.os.AsyncTask;
import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AdapterView;
import android.widget.ArrayAdapter;
import android.widget.GridView;
import android.widget.Toast;

import com.blundell.tutorial.simpleinappbillingv3.ui.PurchasePassportActivity;
import com.radaee.reader.activities.PDFReaderActivity;
import com.lanteria.eduapp.ConnectionDetector;
import com.lanteria.eduapp.LanteriaApp;
import com.lanteria.eduapp.activities.WebViewActivity;
import com.lanteria.eduapp.api.API;
import com.lanteria.eduapp.dialogs.CheckConnectionDialog;
import com.lanteria.eduapp.dialogs.DownloadProgressDialog;
import com.lanteria.eduapp.dialogs.PurchaseLoginDialog;
import com.lanteria.eduapp.tasks.DecompressTask;
import com.lanteria.eduapp.tasks.DownloadBookTask;
import com.lanteria.eduapp.views.BookView;

import java.io.File;
import java.io.IOException;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;

import library.bookreader.R;
import library.bookreader.api.model.Product;
import library.bookreader.drm.DRMProvider;
import library.bookreader.jpegreader.JpgReaderActivity;

import org.apache.commons.io.FileUtils;

public class BookShelfFragment extends BaseFragment {

    private static final String TAG = BookShelfFragment.class.getCanonicalName();

    public static final boolean ALLBOOKSFREE = false;

    /**
     * Argument keys read in onResume: a serialized ArrayList of Product, a map from book ID to
     * price text, and a map from book ID to owned flag.
     */
    public static final String EXTRA_BOOKS = "books";
    public static final String EXTRA_PRICEMAP = "prices";
    public static final String EXTRA_OWNEDMAP = "ownedmap";

    private GridView gv;
    private ArrayList<Product> books;

    /**
     * Replaced on each downloadBook call; the task callbacks read this field when they run, not a
     * captured local.
     */
    private DownloadProgressDialog download;
    /**
     * Both maps are keyed by book ID and are replaced as a whole in onResume by the maps stored in
     * the arguments.
     */
    private HashMap<String, String> iabPriceMap = new HashMap<>();
    private HashMap<String, Boolean> iabOwnedMap = new HashMap<>();
    /**
     * Set when the purchase activity is launched, so onActivityResult can still find the book when
     * the result comes back without an intent.
     */
    private String skubeingpurchased;
    public static final int REQUEST_PASSPORT_PURCHASE = 2012;
    /**
     * After unpacking, the book's HTML pages are located and the grid is redrawn so the cell shows
     * the local copy, and then the user is asked whether to open it.
     */
    private DecompressTask.Callback decompressCallback = new DecompressTask.Callback() {
        @Override
        public void onDecompressFinished(Product book) {
            book.findHtmlPages();
            invalidateLibrary();
            askToOpenBook(book,book.getLocation());
        }
    };

    /**
     * An ID missing from the owned map counts as not owned.
     */
    private boolean isOwned(String sku){
        boolean owned = false;
        if(iabOwnedMap.containsKey(sku)){
            owned = iabOwnedMap.get(sku);
        }
        return owned;
    }

    /**
     * Does nothing when the book is already available locally. For example, a book with a paid
     * status, justPurchased false and no true entry in the owned map goes to the login dialog,
     * while a FREE book downloads straight away. Both branches need a connection and show
     * CheckConnectionDialog without one.
     */
    private void checkLoginBeforeDownload(final Product book, final boolean justPurchased) {
        if (!book.available()) {
            DRMProvider.BookStatus bookStatus = getExtendedApplication().getDRMProvider().getBookStatus(book);
            if (bookStatus == DRMProvider.BookStatus.FREE || bookStatus == DRMProvider.BookStatus.OWNED || justPurchased || isOwned(book.ID)) {
                if (ConnectionDetector.isConnectedToInternet(getActivity())) {
                    downloadBook(book);
                } else {
                    new CheckConnectionDialog(getActivity()).show();
                }
            } else {
                if (ConnectionDetector.isConnectedToInternet(getActivity())) {
                    // The price passed to the dialog is looked up by book ID and is null when the
                    // map has no entry for it.
                    getExtendedApplication().getLoginDialog(getActivity(),
                                                            book,
                                                            iabPriceMap.get(book.ID),
                                                            new PurchaseLoginDialog.Listener() {
                                                                @Override
                                                                public void login(final PurchaseLoginDialog dialog, String[] params) {

                                                                    // The login runs on a background thread. The
                                                                    // progress dialog cannot be cancelled, so the user
                                                                    // cannot act while the request is pending.
                                                                    new AsyncTask<String[], Void, Boolean>() {

                                                                        ProgressDialog pd = new ProgressDialog(getActivity());

                                                                        @Override
                                                                        protected void onPreExecute() {
                                                                            pd.setCancelable(false);
                                                                            pd.show();
                                                                        }

                                                                        @Override
                                                                        protected Boolean doInBackground(String[]... s) {
                                                                            return API.login(book, s[0]);
                                                                        }

                                                                        @Override
                                                                        protected void onPostExecute(Boolean b) {
                                                                            // On success the cells are redrawn, because the
                                                                            // book's status may have changed, before the
                                                                            // download starts. On failure the login dialog stays
                                                                            // open so the user can try again.
                                                                            if (b) {
                                                                                dialog.dismiss();
                                                                                gv.invalidateViews();
                                                                                downloadBook(book);
                                                                            } else {
                                                                                Toast.makeText(getActivity(), getString(R.string.logindetailswrongbook), Toast.LENGTH_LONG).show();
                                                                            }
                                                                            // The progress dialog is closed in both outcomes.
                                                                            pd.dismiss();
                                                                        }
                                                                    }.execute(params);
                                                                }

                                                                @Override
                                                                public void purchase(Product book) {
                                                                    // The result of this activity comes back in
                                                                    // onActivityResult under REQUEST_PASSPORT_PURCHASE.
                                                                    Intent intent = new Intent(getActivity(), PurchasePassportActivity.class);
                                                                    intent.putExtra("sku",book.ID);
                                                                    startActivityForResult(intent, REQUEST_PASSPORT_PURCHASE);
                                                                    skubeingpurchased = book.ID;

                                                                }
                                                            })
                         .show();
                } else {
                    new CheckConnectionDialog(getActivity()).show();
                }
            }
        }
    }

    /**
     * The task is built before the dialog so the cancel listener can reach it. The dialog is shown
     * before the task starts, so progress updates always find a dialog.
     */
    private void downloadBook(final Product book) {

        final DownloadBookTask downloadTask = new DownloadBookTask(new DownloadBookTask.Callback() {
            @Override
            public void onDownloadComplete(Product book) {
                // Unpacking starts only after the archive has fully arrived and the progress
                // dialog is gone.
                download.dismiss();
                new DecompressTask(getActivity(), decompressCallback, book).execute();
            }

            @Override
            public void onProgressChanged(final int length, final int downloaded) {
                // getActivity() is null once the fragment is detached, and then the progress
                // update is dropped. Otherwise the dialog is updated on the UI thread.
                Activity a = getActivity();
                if (a != null) {
                    a.runOnUiThread(new Runnable() {
                        @Override
                        public void run() {
                            download.setProgress(length, downloaded);
                        }
                    });
                }
            }
        }, book);

        download = new DownloadProgressDialog(getActivity(), new DownloadProgressDialog.Listener() {
            @Override
            public void onDownloadCancelled() {
                // Cancelling removes the partly downloaded archive from the data directory before
                // stopping the task with interruption, so a later attempt begins from an empty
                // file.
                File zip_file = new File(LanteriaApp.getDataDirectory(), book.getZipName());
                if (zip_file.exists()) {
                    zip_file.delete();
                }
                downloadTask.cancel(true);
                download.dismiss();
            }

        }, book);

        download.show();
        // After showing, the dialog window is fixed at 600 pixels wide with its height wrapping
        // the content.
        download.getWindow()
                .setLayout(600, ViewGroup.LayoutParams.WRAP_CONTENT);
        downloadTask.execute();
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {

        // The layout's root must be a GridView for this cast; it is inflated without a parent and
        // returned as the fragment's view.
        gv = (GridView) inflater.inflate(R.layout.fragment_bookshelf, null);
        gv.setOnItemClickListener(new AdapterView.OnItemClickListener() {
            @Override
            public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
                // Which tells which part of the tapped BookView was hit, and the switch acts on
                // that part.
                BookView.Which which = ((BookView) view).getWhich();
                final Product book = (Product) parent.getItemAtPosition(position);
                switch (which) {
                    case Download:
                        // A book with a local copy opens at once; otherwise the download path
                        // checks its status and login first.
                        if (book.available()) {
                            viewBook(book,book.getLocation());
                        } else {
                                checkLoginBeforeDownload(book, false);
                            }
                        break;
                    case ReadOnline:
                        Intent i = new Intent(getActivity(),WebViewActivity.class);
                        // The dialog title is the description with every "//b1" removed.
                        i.putExtra(WebViewActivity.EXTRA_TITLE,book.desc.replaceAll("//b1",""));
                        i.putExtra(WebViewActivity.EXTRA_URL,book.htmlurl);
                        i.putExtra(WebViewActivity.EXTRA_DISPLAYWIDGET,true);
                        startActivity(i);
                        break;
                    case DownloadPDF:
                        // When no installed app can show the PDF link, the exception is only
                        // printed and the user sees nothing.
                        try {
                            Intent browserIntent = new Intent(Intent.ACTION_VIEW);
                            browserIntent.addCategory(Intent.CATEGORY_BROWSABLE);
                            browserIntent.setDataAndType(Uri.parse(book.pdfurl.trim()), "application/pdf");
                            startActivity(browserIntent);
                        } catch (ActivityNotFoundException e) {
                            e.printStackTrace();
                        }
                        break;
                }
            }
        });


        gv.setOnItemLongClickListener(new AdapterView.OnItemLongClickListener() {
            @Override
            public boolean onItemLongClick(AdapterView<?> parent, View view, int position, long id) {
                final Product book = (Product) parent.getItemAtPosition(position);
                // A long press acts only when the unpacked directory exists. It returns true in
                // every case, which consumes the press so the tap handler does not also fire.
                final File f = new File(book.getUnzipLocation());
                if (f.exists()) {
                    AlertDialog.Builder builder = new AlertDialog.Builder(getActivity());
                    builder.setMessage(getString(R.string.doyouwanttodeletethisissue))
                            .setCancelable(false)
                            .setPositiveButton(android.R.string.yes, new DialogInterface.OnClickListener() {
                                public void onClick(DialogInterface dialog, int id) {
                                    dialog.dismiss();
                                    try {
                                        // A failed delete is rethrown as an unchecked exception;
                                        // after a successful delete the grid is redrawn so the
                                        // cell no longer shows a local copy.
                                        FileUtils.deleteDirectory(f);
                                    } catch (IOException e) {
                                        throw new RuntimeException(e);
                                    }
                                    ((ArrayAdapter) gv.getAdapter()).notifyDataSetChanged();
                                }
                            })
                            .setNegativeButton(android.R.string.no, new DialogInterface.OnClickListener() {

                                public void onClick(DialogInterface dialog, int id) {
                                    dialog.dismiss();
                                }
                            });
                    AlertDialog alert = builder.create();
                    alert.show();
                }
                return true;
            }
        });

        return gv;
    }


    private void askToOpenBook(final Product book, final String fileLocation) {
        // the shelf may have been left while the issue was unpacked
        if (getActivity() == null) {
            return;
        }
        // Posting to the UI thread lets the dialog be built whatever thread delivers the
        // decompress callback.
        getActivity().runOnUiThread(new Runnable() {
            @Override
            public void run() {

                AlertDialog alertDialog = new AlertDialog.Builder(getActivity()).create();
                alertDialog.setMessage(getString(R.string.doyouwanttoopenthisissue));
                alertDialog.setTitle(getResources().getString(R.string.appsetting_name));
                alertDialog.setButton(AlertDialog.BUTTON_POSITIVE, getString(android.R.string.yes),
                        new DialogInterface.OnClickListener() {
                            public void onClick(DialogInterface dialog, int which) {
                                dialog.dismiss();
                                viewBook(book,fileLocation);

                            }
                        });
                alertDialog.setButton(
                        AlertDialog.BUTTON_NEGATIVE,
                        getString(android.R.string.no),
                        new DialogInterface.OnClickListener() {
                            public void onClick(DialogInterface dialog, int which) {
                                dialog.dismiss();
                            }
                        });
                alertDialog.show();

            }
        });
    }

    /**
     * The reader gets the file path under "pdf", the name of the book's file under "TOC", and the
     * whole Product under "book".
     */
    private void viewPDF(final Product b,final String fileLocation) {
        Intent intent = new Intent(getActivity(), PDFReaderActivity.class);
        intent.putExtra("pdf", fileLocation);
        intent.putExtra("TOC", b.getFile()
                .getName());
        intent.putExtra("book", b);
        startActivity(intent);
    }

    private void viewJPGBook(final Product b) {
        Intent intent = new Intent(getActivity(), JpgReaderActivity.class);
        intent.putExtra(JpgReaderActivity.EXTRA_BOOK, b);
        startActivity(intent);
    }


    /**
     * The format is one app-wide setting, not a property of each book. Anything other than "pdf"
     * goes to the JPG reader, which gets only the book and not fileLocation.
     */
    private void viewBook(final Product book, final String fileLocation) {
        if (LanteriaApp.getBookFormat().equals("pdf")) {
            viewPDF(book,fileLocation);
        } else {
            viewJPGBook(book);
        }
    }


    /**
     * A null list leaves the grid's current adapter in place. Resource -1 is never inflated
     * because getView builds or reuses a BookView itself, passing the book's price (null when it
     * is not in the map), the DRM provider and its owned flag.
     */
    private void setupGrid(List<Product> books) {
        if (books != null) {
            ArrayAdapter<Product> adapter = new ArrayAdapter<Product>(getActivity(), -1, books) {
                @Override
                public View getView(int position, View convertView, ViewGroup parent) {
                    BookView view;
                    if (convertView != null) {
                        view = (BookView) convertView;
                    } else {
                        view = new BookView(getContext());
                    }
                    Product book = getItem(position);
                    view.setBook(book, iabPriceMap.get(book.ID), getExtendedApplication().getDRMProvider(),isOwned(book.ID));
                    return view;
                }
            };
            gv.setAdapter(adapter);
        }
    }

    /**
     * A new adapter is built on every resume from the argument values, so changes made elsewhere
     * to those stored objects show up here.
     */
    @Override
    public void onResume() {
        super.onResume();
        books = (ArrayList<Product>) getArguments()
                .getSerializable(EXTRA_BOOKS);
        iabPriceMap = (HashMap<String, String>) getArguments()
                .get(EXTRA_PRICEMAP);
        iabOwnedMap = (HashMap<String, Boolean>) getArguments()
                .get(EXTRA_OWNEDMAP);
        setupGrid(books);
    }

    @Override
    public void onActivityResult(int requestCode, int resultCode, Intent data) {
        super.onActivityResult(requestCode, resultCode, data);
        // Results for other request codes are ignored. A successful purchase that returns no
        // intent falls back to the remembered SKU.
        if (REQUEST_PASSPORT_PURCHASE == requestCode) {
            if (Activity.RESULT_OK == resultCode) {
                if(data==null){
                    dealWithSuccessfulPurchase(skubeingpurchased);
                } else {
                    dealWithSuccessfulPurchase(data.getStringExtra("sku"));
                }
            } else {
                dealWithFailedPurchase();
            }
        }
    }

    /**
     * A SKU that matches no book does nothing. Each match calls checkLoginBeforeDownload with
     * justPurchased true, which skips the DRM and ownership check and goes straight to
     * downloading.
     */
    private void dealWithSuccessfulPurchase(String sku) {
        for(final Product book:books){
            if(book.ID.equals(sku)){
                Toast.makeText(getActivity(), "Issue purchased", Toast.LENGTH_SHORT).show();
                checkLoginBeforeDownload(book,true);
            }
        }
    }

    private void dealWithFailedPurchase() {
        Toast.makeText(getActivity(), "Failed to purchase issue", Toast.LENGTH_SHORT).show();
    }

    /**
     * The adapter is null until setupGrid has run with a non-null list, and then nothing is
     * redrawn.
     */
    public void invalidateLibrary() {
        ArrayAdapter<?> adapter = (ArrayAdapter) gv.getAdapter();
        if (adapter != null) {
            adapter.notifyDataSetChanged();
        }
    }
}
