/*
 * Stand-in for the PDF SDK's reader activity (com.radaee.reader.activities), which can't be had:
 * the PDF renderer is not rebuilt. It shows which file and issue it was given (extras "pdf",
 * "TOC" and "book", as the shelf starts it).
 */
package com.radaee.reader.activities;

import android.app.Activity;
import android.os.Bundle;
import android.widget.TextView;

import library.bookreader.api.model.Product;

public class PDFReaderActivity extends Activity {

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        Product book = (Product) getIntent().getSerializableExtra("book");
        TextView text = new TextView(this);
        text.setPadding(24, 24, 24, 24);
        text.setText("PDF reader (stand-in)\n" + book.ref + " (" + book.ID + ")\n"
                + getIntent().getStringExtra("pdf") + "\n" + getIntent().getStringExtra("TOC"));
        setContentView(text);
    }
}
