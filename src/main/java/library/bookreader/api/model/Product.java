/*
 * Maps one book entry from the XML to fields and works out where that book's downloaded content
 * sits on disk. Every path helper builds on getRootDirectory through getUnzipLocation, so all
 * paths share the app data directory for the book's ID. available chooses between the PDF file and
 * the root directory based on the app-wide book format. findHtmlPages must run before
 * getHtmlPages, which throws until then; it scans the book folder once and keeps the list.
 */
package library.bookreader.api.model;

import android.text.TextUtils;
import android.util.Log;

import com.lanteria.eduapp.LanteriaApp;

import java.io.File;
import java.io.Serializable;
import java.util.ArrayList;
import java.util.List;

import org.apache.commons.io.FileUtils;
import org.simpleframework.xml.Attribute;
import org.simpleframework.xml.Element;
import org.simpleframework.xml.Root;

/**
 * Represents a book
 */
@Root
public class Product implements Serializable {
    private static final long serialVersionUID = 1L;
    private static final String TAG = Product.class.getCanonicalName();

    /**
     * Required attribute, so parsing fails without it; it also names every folder and file the
     * path helpers build.
     */
    @Attribute
    public String ID;
    @Element
    public Image image;
    @Element(required = false)
    public Image image_cover;
    @Element(required = false)
    public Image image_preview;
    @Element(required = false)
    public String desc;
    @Element(required = false)
    public String urltoappstore;
    /**
     * Required element; isFree reads its content attribute.
     */
    @Element(name="free")
    public Free free;
    @Element(required = false)
    public String htmlurl;
    @Element(required = false)
    public String pdfurl;
    @Element(required = false)
    public String ref;
    @Element(required = false)
    public String category;
    @Element(required = false)
    public String language;
    @Element(required = false)
    public String group_name;
    @Element(required = false)
    public String price;
    @Element(required = false)
    public String pub_date;
    @Element(required = false)
    public String bookid;

    /**
     * Kept private so callers read it through getLoc, which may substitute locandroid.
     */
    @Element(required = false)
    private String loc;
    @Element(required = false)
    private String locandroid;



    /**
     * Create /dir/$productID/
     */
    public void createUnzipDirectory() {
        // Any existing folder is deleted first, so content unzipped earlier for this ID is lost; a
        // failed mkdirs is only logged.
        File d = new File(getUnzipLocation());
        if (d.exists()) {
            FileUtils.deleteQuietly(d);
        }
        if (!d.mkdirs()) {
            Log.d(TAG, "failed to create unzip directory");
        }
    }

    /**
     * @return The root, /dir/$productID/, where various subfolders exist
     */
    public File getRootDirectory() {
        return LanteriaApp.getDataDirectory(ID);
    }

    /**
     * @return absolute path of the root directory, /dir/$productID
     */
    public String getUnzipLocation() {
        String unzipLocation = getRootDirectory().getAbsolutePath();
        Log.d(TAG, "unzip location " +unzipLocation);
        return unzipLocation;
    }

    /**
     * @return /dir/ + /productid/ + /productid/
     */
    public String getLocation() {
        // For ID "42" this gives the root path followed by "/42/", the folder that findHtmlPages
        // scans.
        return getUnzipLocation() + File.separator + ID + File.separator;
    }

    /**
     * @return productid_cover_.jpg
     */
    public String getCoverName() {
        return ID + "_cover_.jpg";
    }

    /**
     * @return { productdid }.zip
     */
    public String getZipName() {
        return ID + ".zip";
    }

    /**
     * @return /dir/ + /productid/ + /pdfs/ + /productid/ + __.pdf
     */
    public File getFile() {
        // For ID "42": root path + "/42/pdfs/42__.pdf".
        return new File(getUnzipLocation() + File.separator + ID
                + File.separator + "pdfs" + File.separator + ID
                + "__.pdf");
    }
    
    private boolean usingPDFFormat() {
        // Case-sensitive, so only the exact string "pdf" selects the PDF layout.
        return LanteriaApp.getBookFormat().equals("pdf");
    }

    /**
     * @return True if getFile() exists when using the pdf format, otherwise
     *         true if the root directory exists
     */
    public boolean available() {
        if(usingPDFFormat()) {
            return getFile().exists();
        } else {
            return getRootDirectory().exists();
        }
    }

    /**
     * @return <code>true</code> if the content of the book is free.
     */
    public boolean isFree() {
        // Exact, case-sensitive match, so "yes" counts as not free.
        return free.content.equals("YES");
    }


    /**
     * Returns locandroid when it is set and loc is not empty, otherwise loc.
     */
    public String getLoc() {
        if (locandroid != null && !TextUtils.isEmpty(loc)) {
            return locandroid;
        }
        return loc;

    }
    @Root
    public static final class Image implements Serializable {
        private static final long serialVersionUID = 1L;
        @Element(required = false)
        public String loc;
    }
    @Root
    public static final class Free implements Serializable {

        private static final long serialVersionUID = 1L;
        @Attribute
        public String content;
    }

    /**
     * No XML annotation, so it is filled only by findHtmlPages and then reused.
     */
    private List<String> htmlPages;

    /**
     * Generates a list of htmlPages for the current book
     */
    public void findHtmlPages() {
        if (htmlPages == null) {
            File bookDirectory = new File(getUnzipLocation() + File.separator + ID
                    + File.separator);
            List<String> pages = new ArrayList<String>();

            File[] files = bookDirectory.listFiles();
            // If the folder is missing or unreadable, the list stays empty rather than null.
            if (files != null) {
                // The upper bound is the entry count plus 9, so a folder with 3 entries is probed
                // for page1.html to page12.html.
                for (int page = 1; page < files.length + 10; page++) {
                    File pageFile = new File(bookDirectory, String.format("page%d.html", page));
                    if(pageFile.exists()) {
                        Log.d(TAG, "page found: " + pageFile.getAbsolutePath());
                        pages.add(pageFile.getAbsolutePath());
                    } else {
                        Log.d(TAG, "adding empty page");
                        // Gaps keep index i aligned with page(i+1).html, so positions don't shift
                        // when a page file is missing.
                        pages.add("");
                    }
                    
                }
            }
            htmlPages=pages;
        }
    }
    
    public List<String> getHtmlPages() {
        if(htmlPages == null) {
            throw new IllegalStateException();
        }
        return htmlPages;
    }
}
