/*
 * Builds the reader's top toolbar from a layout, forwards each button tap to a Listener and shows
 * the current page number. init inflates the layout, looks up the buttons and labels, wires click
 * handlers, writes an initial page label and then applies on/off settings read from string
 * resources. Taps that arrive before setListener are dropped, because each handler checks for a
 * null listener. After construction, onPageChanged is the only way the page text changes.
 */
package com.lanteria.eduapp.views;

import android.content.Context;
import android.graphics.Typeface;
import android.util.AttributeSet;
import android.view.View;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.RelativeLayout;
import android.widget.TextView;

import library.bookreader.R;

public class ReaderToolBarView extends RelativeLayout {

    public interface Listener {
        public void back();
        public void help();
        public void switchToTextMode();
        public void bookmark();
        public void showTableOfContents(final View anchor);
        public void showSearch(final View anchor);
        public void addAnnotation();
    }

    private Listener listener;

    /**
     * Shows the page label text built by onPageChanged.
     */
    private TextView pageNo;

    public ReaderToolBarView(Context context, AttributeSet attrs, int defStyle) {
        super(context, attrs, defStyle);
        init(context);
    }

    public ReaderToolBarView(Context context, AttributeSet attrs) {
        super(context, attrs);
        init(context);
    }

    public ReaderToolBarView(Context context) {
        super(context);
        init(context);
    }

    private void init(Context context) {
        // Inflating into this view attaches the layout's children here, so the findViewById
        // lookups below search the inflated toolbar.
        inflate(context, R.layout.view_readertoolbar, this);

        pageNo = (TextView)findViewById(R.id.page_no);

        ImageView back = (ImageView)findViewById(R.id.readertoolbar_back);
        LinearLayout bookmark = (LinearLayout)findViewById(R.id.readertoolbar_bookmark);
        LinearLayout tableOfContent = (LinearLayout)findViewById(R.id.readertoolbar_tablecontents);
        LinearLayout textMode = (LinearLayout)findViewById(R.id.readertoolbar_textmode);
        LinearLayout search = (LinearLayout)findViewById(R.id.readertoolbar_search);
        LinearLayout annotation = (LinearLayout)findViewById(R.id.readertoolbar_annotation);
        LinearLayout help = (LinearLayout)findViewById(R.id.readertoolbar_help);

        TextView bookmarkLabel = (TextView)findViewById(R.id.readertoolbar_bookmark_label);
        TextView tableOfContentsLabel = (TextView)findViewById(R.id.readertoolbar_tablecontents_label);
        TextView textModeLabel = (TextView)findViewById(R.id.readertoolbar_textmode_label);
        TextView searchLabel = (TextView)findViewById(R.id.readertoolbar_search_label);
        TextView annotationLabel = (TextView)findViewById(R.id.readertoolbar_annotation_label);
        TextView helpLabel = (TextView)findViewById(R.id.readertoolbar_help_label);

        // Loads the font from the app's assets each time a toolbar is constructed; only the page
        // label uses it.
        Typeface tf = Typeface.createFromAsset(context.getAssets(), "fonts/helvetica_normal.ttf");
        pageNo.setTypeface(tf);
        // Shows "Page: 1" until the host reports a real page.
        onPageChanged(0, false);
        back.setOnClickListener(new OnClickListener() {
            @Override
            public void onClick(View v) {
                if(listener != null)
                    listener.back();
            }
        });
        textMode.setOnClickListener(new OnClickListener() {
            @Override
            public void onClick(View v) {
                if(listener != null)
                    listener.switchToTextMode();
            }
        });
        bookmark.setOnClickListener(new OnClickListener() {
            @Override
            public void onClick(View v) {
                if(listener != null)
                    listener.bookmark();
            }
        });

        // Search and table of contents pass the tapped view along, so the listener can anchor a
        // popup to it.
        search.setOnClickListener(new OnClickListener() {
            @Override
            public void onClick(View v) {
                if(listener != null)
                    listener.showSearch(v);
            }
        });

        tableOfContent.setOnClickListener(new OnClickListener() {
            @Override
            public void onClick(View v) {
                if(listener != null)
                    listener.showTableOfContents(v);
            }
        });

        annotation.setOnClickListener(new OnClickListener() {
            @Override
            public void onClick(View v) {
                if(listener != null)
                    listener.addAnnotation();
            }
        });
        help.setOnClickListener(new OnClickListener() {
            @Override
            public void onClick(View v) {
                if(listener != null)
                    listener.help();
            }
        });

        // Each setting is a string resource parsed with Boolean.parseBoolean, so any text other
        // than "true" in any letter case counts as false.
        boolean showBack = Boolean.parseBoolean(context.getString(R.string.appsetting_homeontoolbar));
        boolean showHelp = Boolean.parseBoolean(context.getString(R.string.appsetting_helpontoolbar));
        boolean showLabels = Boolean.parseBoolean(context.getString(R.string.appsetting_labelsontoolbar));
        boolean allowAnnotations = Boolean.parseBoolean(context.getString(R.string.appsetting_allowannotations));
        boolean hasTextMode = Boolean.parseBoolean(context.getString(R.string.appsetting_hastextmode));
        boolean showPageNumber = Boolean.parseBoolean(context.getString(R.string.appsetting_pagenumberontoolbar));

        // Back, help and labels are only ever switched on here; when their setting is false they
        // keep whatever visibility the layout gives them.
        if (showBack)
            back.setVisibility(View.VISIBLE);
        if (showHelp)
            help.setVisibility(View.VISIBLE);
        if (showLabels) {
            bookmarkLabel.setVisibility(View.VISIBLE);
            tableOfContentsLabel.setVisibility(View.VISIBLE);
            textModeLabel.setVisibility(View.VISIBLE);
            searchLabel.setVisibility(View.VISIBLE);
            annotationLabel.setVisibility(View.VISIBLE);
            helpLabel.setVisibility(View.VISIBLE);
        }
        // Page number, annotation and text mode work the other way: they are removed with GONE
        // when their setting is false, so they take no space.
        if(!showPageNumber)
            pageNo.setVisibility(View.GONE);

        if(!allowAnnotations)
            annotation.setVisibility(View.GONE);
        if(!hasTextMode)
            textMode.setVisibility(View.GONE);
    }

    /**
     * The page is zero-based and shown one-based; in two-page mode, page 4 reads "Page: 5 - 6".
     */
    public void onPageChanged(int page, boolean isTwoPage) {
        if(!isTwoPage)
            pageNo.setText("Page: " + (page+1));
        else
            pageNo.setText("Page: " + (page+1) + " - " + (page+2));
    }

    /**
     * Replaces any earlier listener; passing null makes all toolbar taps no-ops.
     */
    public void setListener(Listener listener) {
        this.listener = listener;
    }
}
