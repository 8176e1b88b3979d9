/*
 * Keeps one book's bookmarks in a SQLite file at the given path, one row per page number, and
 * lists them sorted in the dialog. The database opens in the constructor and stays open until
 * onStop closes it, and both the add button and load use it in between.
 */
package com.lanteria.eduapp.dialogs;

import android.app.Dialog;
import android.content.Context;
import android.database.Cursor;
import android.database.sqlite.SQLiteDatabase;
import android.view.View;
import android.widget.ArrayAdapter;
import android.widget.ListView;

import library.bookreader.R;

/**
 * The bookmarks of one book, kept in their own SQLite file: lists the saved pages and adds the
 * current one.
 */
public class BookmarksDialog extends Dialog {

    public interface BookmarksProvider {
        int getCurrentPage();
    }

    private final SQLiteDatabase db;
    private final ArrayAdapter<String> pages;

    public BookmarksDialog(Context context, final BookmarksProvider provider, String databasePath) {
        super(context);
        setTitle(R.string.bookmarks);
        setContentView(R.layout.dialog_bookmarks);

        // the file is made on first use
        db = SQLiteDatabase.openOrCreateDatabase(databasePath, null);
        // The primary key on page lets each page appear only once, which the INSERT OR IGNORE
        // below relies on to skip a page that is already saved.
        db.execSQL("CREATE TABLE IF NOT EXISTS bookmarks (page INTEGER PRIMARY KEY)");

        pages = new ArrayAdapter<String>(context, android.R.layout.simple_list_item_1);
        ((ListView) findViewById(R.id.bookmarks_list)).setAdapter(pages);
        findViewById(R.id.bookmarks_add).setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                db.execSQL("INSERT OR IGNORE INTO bookmarks (page) VALUES (?)",
                        new Object[] { provider.getCurrentPage() });
                load();
            }
        });
        load();
    }

    private void load() {
        pages.clear();
        Cursor c = db.rawQuery("SELECT page FROM bookmarks ORDER BY page", null);
        while (c.moveToNext()) {
            // Stored pages count from zero and are shown with one added, so a stored 4 is listed
            // with the number 5.
            pages.add(getContext().getString(R.string.page, c.getInt(0) + 1));
        }
        c.close();
    }

    @Override
    protected void onStop() {
        super.onStop();
        db.close();
    }
}
