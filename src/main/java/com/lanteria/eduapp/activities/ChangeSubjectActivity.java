/*
 * Offers four subject buttons. Each one saves a fixed category string under PREF_CATEGORY in the
 * "Default" preferences and opens BookShelfActivity, whose getCat reads that value when its intent
 * has no category extra.
 */
package com.lanteria.eduapp.activities;

import android.content.Intent;
import android.content.SharedPreferences;
import android.os.Bundle;
import android.view.View;
import android.view.View.OnClickListener;
import android.widget.ImageView;

import library.bookreader.R;

public class ChangeSubjectActivity extends BaseActivity {

    /**
     * The value saved under this key has to equal a trimmed catalog category. Example: "science"
     * selects products whose category is "science"; a subject with no matching category gives the
     * shelf a null book list.
     */
    public static final String PREF_CATEGORY = "KEY_NAME";

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_changesubject);
        final SharedPreferences prefs = getSharedPreferences("Default", MODE_PRIVATE);
        // One editor serves all four handlers. commit writes the value before the shelf is
        // started, so its getCat already sees the new subject.
        final SharedPreferences.Editor edit = prefs.edit();
        ImageView languages = (ImageView) findViewById(R.id.btn_language);
        ImageView mathematics = (ImageView) findViewById(R.id.btn_mathemetics);
        ImageView sciences = (ImageView) findViewById(R.id.btn_sciences);
        ImageView general_interests = (ImageView) findViewById(R.id.btn_general_interest);

        languages.setOnClickListener(new OnClickListener() {
            public void onClick(View arg0) {
                // The intent carries no category extra, so the saved preference decides what the
                // new shelf shows.
                Intent intent = new Intent(ChangeSubjectActivity.this,
                        BookShelfActivity.class);
                edit.putString(PREF_CATEGORY, "language");
                edit.commit();
                startActivity(intent);
            }
        });
        mathematics.setOnClickListener(new OnClickListener() {
            public void onClick(View arg0) {
                Intent intent = new Intent(ChangeSubjectActivity.this,
                        BookShelfActivity.class);
                edit.putString(PREF_CATEGORY, "mathematics");
                edit.commit();
                startActivity(intent);
            }
        });
        sciences.setOnClickListener(new OnClickListener() {
            public void onClick(View arg0) {
                Intent intent = new Intent(ChangeSubjectActivity.this,
                        BookShelfActivity.class);
                edit.putString(PREF_CATEGORY, "science");
                edit.commit();
                startActivity(intent);
            }
        });
        general_interests.setOnClickListener(new OnClickListener() {
            public void onClick(View arg0) {
                Intent intent = new Intent(ChangeSubjectActivity.this,
                        BookShelfActivity.class);
                edit.putString(PREF_CATEGORY, "General Interests");
                edit.commit();
                startActivity(intent);
            }
        });
    }
}
