/*
 * Wraps a QuickAction popup that lists table-of-contents entries, each with a thumbnail, and
 * reports the chosen entry to a Listener as a zero-based page.
 */
package com.lanteria.eduapp.views;

import android.content.Context;

import com.radaee.reader.ActionItem;
import com.radaee.reader.QuickAction;

import java.util.ArrayList;

import library.bookreader.api.model.TOC;

public class TOCPopupView extends QuickAction {

    public interface DataCallback {
        public String getThumbnailPath(int pageNo);
    }

    public interface Listener {
        public void goToPage(int pageNo);
    }

    private Listener listener;

    public TOCPopupView(final Context context) {
        super(context, 0);

        setOnActionItemClickListener(new OnActionItemClickListener() {

            @Override
            public void onItemClick(QuickAction source, int pos, int actionId) {
                // Action ids hold the one-based page from the TOC, so id 5 becomes page 4.
                if(listener != null)
                    listener.goToPage(actionId - 1);
            }
        });

        setOnDismissListener(new QuickAction.OnDismissListener() {
            @Override
            public void onDismiss() {
                TOCPopupView.this.dismiss();
            }
        });
    }

    public void setTOC(TOC toc, final DataCallback dataCallback) {
        ArrayList<ActionItem> items = new ArrayList<ActionItem>();

        // A TOC without pages leaves the popup unchanged.
        if(toc.pages == null) return;
        for(int page = 0; page < toc.pages.size(); page++) {
            TOC.PageDescription pd = toc.pages.get(page);
            // The thumbnail lookup is zero-based, while the entry keeps the one-based page as its
            // action id; items appended on earlier calls stay in the popup.
            String pth = dataCallback.getThumbnailPath(pd.page - 1);
            items.add(new ActionItem(pd.page, pd.content, pth));
            addActionItem(items.get(page));
        }
    }

    public void setListener(Listener listener) {
        this.listener = listener;
    }
}
