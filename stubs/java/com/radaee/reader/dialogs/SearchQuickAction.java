/*
 * Stand-in for the PDF SDK's SearchQuickAction (com.radaee.reader.dialogs), which no registry
 * serves: a popup with a search field that lists the pages holding the term, each with its
 * thumbnail and the text around the term; a tap on a page selects it and closes the popup.
 */
package com.radaee.reader.dialogs;

import android.content.Context;
import android.view.View;
import android.widget.Button;
import android.widget.EditText;
import android.widget.LinearLayout;

import com.radaee.reader.ActionItem;
import com.radaee.reader.QuickAction;

import java.util.List;

import library.bookreader.R;

public class SearchQuickAction extends QuickAction {

    public interface SearchInterface {
        List<Integer> searchForTermInText(String query);

        void onPageSelected(int pageNumber);

        String getThumbnailPath(int pageNo);

        String getPageText(int pageIndex);
    }

    private static final int SNIPPET = 30;

    public SearchQuickAction(final Context context, final SearchInterface search) {
        super(context, 0);

        LinearLayout bar = new LinearLayout(context);
        final EditText query = new EditText(context);
        query.setSingleLine(true);
        query.setMinEms(10);
        bar.addView(query);
        Button go = new Button(context);
        go.setText(R.string.search);
        bar.addView(go);
        content.addView(bar, 0);

        go.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                String term = query.getText().toString();
                clearActionItems();
                for (int page : search.searchForTermInText(term)) {
                    addActionItem(new ActionItem(page,
                            context.getString(R.string.page, page + 1) + ": "
                                    + snippet(search.getPageText(page), term),
                            search.getThumbnailPath(page)));
                }
            }
        });

        setOnActionItemClickListener(new OnActionItemClickListener() {
            @Override
            public void onItemClick(QuickAction source, int pos, int actionId) {
                search.onPageSelected(actionId);
            }
        });
    }

    /** The text around the first place the term is found. */
    private static String snippet(String text, String term) {
        int at = text.indexOf(term);
        int start = Math.max(0, at - SNIPPET);
        int end = Math.min(text.length(), at + term.length() + SNIPPET);
        return (start > 0 ? "…" : "") + text.substring(start, end) + (end < text.length() ? "…" : "");
    }
}
