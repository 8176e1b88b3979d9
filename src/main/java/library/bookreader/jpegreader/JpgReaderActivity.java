/*
 * Shows a book stored as page images by wiring a toolbar, a nav bar, a thumbnail strip and a
 * table-of-contents popup to one JpegReaderView through listener callbacks. An
 * EncryptedPageAdapter opened on the book's root directory supplies the pages, thumbnails, table
 * of contents, page text and search hits, and it is closed when the activity is destroyed. Page
 * moves from the popups, nav bar and thumbnails go to the reader. The reader's page-change
 * callback then updates the toolbar and the thumbnail strip. Text mode runs as a separate activity
 * started for a result, and the page it returns is applied back to the reader.
 */
package library.bookreader.jpegreader;

import android.annotation.SuppressLint;
import android.content.ActivityNotFoundException;
import android.content.Intent;
import android.net.Uri;
import android.os.AsyncTask;
import android.os.Bundle;
import android.view.View;

import com.radaee.reader.dialogs.SearchQuickAction;
import com.lanteria.eduapp.activities.AboutUs;
import com.lanteria.eduapp.activities.AppInfoActivity;
import com.lanteria.eduapp.activities.BaseActivity;
import com.lanteria.eduapp.activities.HTMLReaderActivity;
import com.lanteria.eduapp.dialogs.BookmarksDialog;
import com.lanteria.eduapp.views.ReaderNavBarView;
import com.lanteria.eduapp.views.ReaderThumbnailsView;
import com.lanteria.eduapp.views.ReaderToolBarView;
import com.lanteria.eduapp.views.TOCPopupView;

import java.io.File;
import java.util.List;

import library.bookreader.R;
import library.bookreader.api.model.Product;
import library.bookreader.api.model.TOC;

@SuppressLint("NewApi")
public class JpgReaderActivity extends BaseActivity {
    public static final String EXTRA_BOOK = "book";
    /**
     * Request code that lets onActivityResult recognise the reply from the text-mode activity.
     */
    private static final int REQUEST_TEXTMODE = 1;
    private AsyncTask<Void, Void, Void> loader;
    private EncryptedPageAdapter adapter;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        Bundle extras = getIntent().getExtras();
        // The starting intent must carry the Product under EXTRA_BOOK; getExtras returns null when
        // there are no extras, so the activity cannot start without it.
        final Product book = (Product) extras.getSerializable(EXTRA_BOOK);
        // The layout must be set before the findViewById lookups below, or they would find
        // nothing.
        setContentView(R.layout.activity_jpgreader);

        final ReaderToolBarView toolBar = (ReaderToolBarView) findViewById(R.id.jpgreader_toolbar);
        final JpegReaderView reader = (JpegReaderView) findViewById(R.id.main_jpegreader);
        final ReaderNavBarView navBar = (ReaderNavBarView) findViewById(R.id.jpgreader_navbar);
        final ReaderThumbnailsView thumbnails = (ReaderThumbnailsView) findViewById(R.id.jpgreader_thumbnails);
        // The adapter is a field because onDestroy closes it, and it is created before the table
        // of contents because getTOC and getThumb read from it.
        adapter = new EncryptedPageAdapter(this, book.getRootDirectory());

        final TOCPopupView toc = new TOCPopupView(this);
        TOC toctext = adapter.getTOC();
        // The popup asks the adapter for a thumbnail path per page as it needs one, rather than
        // taking all paths up front.
        toc.setTOC(toctext, new TOCPopupView.DataCallback() {
            @Override
            public String getThumbnailPath(int page) {
                return adapter.getThumb(page);
            }
        });
        toc.setListener(new TOCPopupView.Listener() {
            @Override
            public void goToPage(int page) {
                reader.goToPage(page);
            }
        });

        toolBar.setListener(new ReaderToolBarView.Listener() {
            @Override
            public void back() {
                onBackPressed();
            }

            @Override
            public void help() {
                Intent info = new Intent(JpgReaderActivity.this, AppInfoActivity.class);
                startActivity(info);
            }

            @Override
            public void showTableOfContents(View v) {
                toc.show(v);
            }

            @Override
            public void showSearch(View v) {
                // A new search popup is built on every tap; the adapter's search returns page
                // numbers, and picking one moves the reader there.
                new SearchQuickAction(JpgReaderActivity.this, new SearchQuickAction.SearchInterface() {
                    @Override
                    public List<Integer> searchForTermInText(String query) {
                        return adapter.search(query);
                    }

                    @Override
                    public void onPageSelected(int pageNumber) {
                        reader.goToPage(pageNumber);
                    }

                    @Override
                    public String getThumbnailPath(int pageNo) {
                        return adapter.getThumb(pageNo);
                    }

                    @Override
                    public String getPageText(int pageIndex) {
                        return adapter.getPageText(pageIndex);
                    }
                }).show(v);

            }

            @Override
            public void switchToTextMode() {
                Intent text = new Intent(JpgReaderActivity.this, HTMLReaderActivity.class);
                text.putExtra(HTMLReaderActivity.EXTRA_BOOK, book);
                // Passing the current page lets text mode open at the same place, and the same
                // extra key carries the page back in the result.
                text.putExtra(HTMLReaderActivity.EXTRA_CURRENTPAGE, reader.getCurrentPage());
                startActivityForResult(text, REQUEST_TEXTMODE);
            }

            @Override
            public void bookmark() {

                // Bookmarks live in bookmarks.db inside the book's own directory, and the dialog
                // asks the reader for the current page through the provider rather than taking a
                // fixed value.
                new BookmarksDialog(JpgReaderActivity.this,
                        new BookmarksDialog.BookmarksProvider() {
                            @Override
                            public int getCurrentPage() {
                                return reader.getCurrentPage();
                            }
                        },
                        new File(book.getRootDirectory(), "bookmarks.db")
                                .getAbsolutePath()).show();

            }

            @Override
            public void addAnnotation() {
            }
        });

        reader.setListener(new JpegReaderView.Listener() {
            @Override
            public void onPageChanged(int page, int pairPage) {
                // pairPage is always page + 1, so the toolbar asks the reader whether a spread is
                // shown.
                toolBar.onPageChanged(page, reader.isTwoPage());
                // The thumbnail strip follows the same page and spread state as the toolbar.
                thumbnails.goToPage(page, reader.isTwoPage());
            }

            @Override
            public void onLinkClicked(Uri link) {
                // The check is case-sensitive, so a link ending in ".PDF" takes the other branch.
                // A matching link is passed whole as the encoded url query parameter of the viewer
                // address, which is then shown in the AboutUs screen.
                if (link.toString().endsWith(".pdf")) {
                    Uri googleUrl = Uri.parse("http://docs.google.com/viewer").buildUpon()
                            .appendQueryParameter("url", link.toString()).build();
                    Intent pub = new Intent(JpgReaderActivity.this, AboutUs.class);
                    pub.putExtra(AboutUs.EXTRA_URL, googleUrl.toString());
                    pub.putExtra(AboutUs.EXTRA_DISABLELINKS, true);
                    pub.putExtra(AboutUs.EXTRA_DISABLEFILTER, "drive.google.com");
                    startActivity(pub);
                } else {
                    // Any other link goes to whichever installed app handles ACTION_VIEW for it;
                    // without one, nothing happens.
                    Intent intent = new Intent(Intent.ACTION_VIEW);
                    intent.setData(link);
                    try {
                        startActivity(intent);
                    } catch (ActivityNotFoundException e) {
                        e.printStackTrace();
                    }
                }
            }
        });
        navBar.setListener(new ReaderNavBarView.Listener() {
            @Override
            public void onThumbnailsChange(boolean on) {
                // GONE rather than INVISIBLE, so a hidden strip takes no layout space.
                thumbnails.setVisibility(on ? View.VISIBLE : View.GONE);
            }

            @Override
            public void goToPreviousPage() {
                reader.flipPrev();
            }

            @Override
            public void goToNextPage() {
                reader.flipNext();
            }

            @Override
            public void goToLastPage() {
                reader.flipLast();
            }

            @Override
            public void goToFirstPage() {
                reader.flipFirst();
            }
        });
        thumbnails.setListener(new ReaderThumbnailsView.Listener() {
            @Override
            public void onPageChanged(int index) {
                reader.goToPage(index);
            }
        });

        // The adapter is attached only after every listener is in place, and the thumbnail strip
        // gets its file list from the same adapter.
        reader.setAdapter(adapter);
        thumbnails.setFiles(adapter.getThumbs());
    }

    @Override
    protected void onDestroy() {
        super.onDestroy();
        // The adapter is released here, so no callback may use it after the activity is destroyed.
        adapter.close();
    }

    /**
     * The reader is looked up again because onCreate keeps it only in a local, and a result
     * without a page extra sends the reader to page 0.
     */
    @Override
    protected void onActivityResult(int requestCode, int resultCode, Intent data) {
        super.onActivityResult(requestCode, resultCode, data);
        // text mode hands back the page it ended on
        if (requestCode == REQUEST_TEXTMODE && resultCode == RESULT_OK) {
            ((JpegReaderView) findViewById(R.id.main_jpegreader))
                    .goToPage(data.getIntExtra(HTMLReaderActivity.EXTRA_CURRENTPAGE, 0));
        }
    }
}
