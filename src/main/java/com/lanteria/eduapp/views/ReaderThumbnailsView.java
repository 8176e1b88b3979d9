/*
 * Shows a horizontal strip of page thumbnails inside a single LinearLayout row. setFiles inflates
 * one cell per image path, keeps each cell's ImageView in a list indexed by page, and sends taps
 * to the Listener as a zero-based page number. goToPage uses that same list to highlight the
 * current page, plus the next one in two-page mode, and scrolls the strip toward it. setFiles must
 * therefore run before highlighting has any effect.
 */
package com.lanteria.eduapp.views;

import android.content.Context;
import android.graphics.Color;
import android.util.AttributeSet;
import android.view.LayoutInflater;
import android.view.View;
import android.widget.FrameLayout;
import android.widget.HorizontalScrollView;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.TextView;

import com.radaee.reader.SDImageLoader;

import java.util.ArrayList;

import library.bookreader.R;

public class ReaderThumbnailsView extends HorizontalScrollView {

    public interface Listener {
        public void onPageChanged(int page);
    }

    /**
     * Fills each thumbnail ImageView from its file path in setFiles.
     */
    private final SDImageLoader mImageLoader = new SDImageLoader();

    private LinearLayout tblRow;

    private Listener listener;

    /**
     * Holds the ImageView of each cell at its page index; goToPage reads it for highlighting and
     * scrolling.
     */
    private ArrayList<View> all_thumb_imgslist = new ArrayList<View>();

    private boolean landscape;

    public ReaderThumbnailsView(final Context context) {
        super(context);
        landscape = true;
        init(context);
    }

    public ReaderThumbnailsView(Context context, AttributeSet attrs) {
        super(context, attrs);
        landscape = true;
        init(context);
    }

    public ReaderThumbnailsView(Context context, AttributeSet attrs, int defStyle) {
        super(context, attrs, defStyle);
        landscape = true;
        init(context);
    }

    /**
     * A HorizontalScrollView takes one direct child, so every cell goes into tblRow rather than
     * into this view.
     */
    private void init(final Context context) {
        setLayoutParams(new FrameLayout.LayoutParams(FrameLayout.LayoutParams.MATCH_PARENT , FrameLayout.LayoutParams.WRAP_CONTENT) );
        setBackgroundColor(Color.WHITE);

        tblRow = new LinearLayout(context);
        addView(tblRow);

        setBackgroundResource(R.drawable.thumbview_bg);
    }

    public void goToPage(int page, boolean twopages) {
        // Pages beyond the loaded thumbnails are ignored, which leaves the previous highlight in
        // place.
        if (page < all_thumb_imgslist.size()) {
            for(View v : all_thumb_imgslist)
                v.setBackgroundResource(R.drawable.thumslider_border_off);

            View selected = all_thumb_imgslist.get(page);
            selected.setBackgroundResource(R.drawable.thumslider_border);

            if(twopages && page + 1 < all_thumb_imgslist.size()){
                View next = all_thumb_imgslist.get(page + 1);
                next.setBackgroundResource(R.drawable.thumslider_border);
            }
            // The offset is the selected cell's width times the page index; for example, page 3
            // with 120-pixel cells scrolls to x = 360.
            scrollTo(selected.getWidth() * page, 0);
        }
    }

    public void setListener(Listener listener) {

        this.listener = listener;
    }

    public void setFiles(final String[] files) {
        all_thumb_imgslist.clear();

        for(int i=0;i < files.length;i++) {
            final View parent = LayoutInflater.from(this.getContext()).inflate(R.layout.thumb_cell, null);
            tblRow.addView(parent, i);
            ImageView imageView = (ImageView) parent.findViewById(R.id.thumb_img);
            all_thumb_imgslist.add(imageView);
            // The tag carries the page index that the click handler reads back.
            imageView.setTag(i);

            //margin for iamge
            LinearLayout.LayoutParams laypara =  (LinearLayout.LayoutParams) imageView.getLayoutParams();
                // Margins group pages into spreads: the cover gets 5 on its right, odd indices get
                // 10 on the left and even ones 10 on the right. So index 1 sits 15 from the cover,
                // indices 1 and 2 touch, and indices 2 and 3 are 20 apart.
                if(i == 0){
                    laypara.setMargins(0, 0, 5, 0);
                    imageView.setLayoutParams(laypara);
                }
            if(i%2!=0){
                laypara.setMargins(10, 0, 0, 0);
                imageView.setLayoutParams(laypara);
            }
            if(i != 0 && i%2==0){
                laypara.setMargins(0, 0, 10, 0);
                imageView.setLayoutParams(laypara);
            }
            mImageLoader.load(files[i], imageView);

            TextView page_count =(TextView) parent.findViewById(R.id.thumb_page);
            if(i == 0){
                page_count.setText(this.getContext().getString(R.string.cover));
            }
            else {
                // Labels are one-based, so index 4 shows 5.
                page_count.setText("" + (i + 1));
            }
            imageView.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    int no;
                    // The page index is recovered from the tag's string form before notifying the
                    // listener; with no listener set, taps do nothing.
                    if(!v.getTag().equals("0")){
                        no = Integer.parseInt(v.getTag().toString().trim());
                    }else {
                        no= 0;
                    }

                    if (listener != null) {
                        listener.onPageChanged(no);
                    }
                }
            });
        }
    }
}
