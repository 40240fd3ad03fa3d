/*
 * Shows the launcher list of section titles and starts the activity whose class name sits in the
 * same row of the section table. The MivorioActivity hooks mark it as a top menu: toolbar on, no
 * parent to go up to, not a detail screen, and the app name as its analytics title.
 */
package com.mivorio.dev137436.app252888;

import android.content.Intent;
import android.view.View;
import android.widget.AdapterView;
import android.widget.ArrayAdapter;
import android.widget.ListView;

/**
 * The app's start: lists its sections, the section table R.array.activity_000_sections with the
 * names R.array.activity_000_titles, and opens the one tapped. Every section's Up returns here.
 */
public class Activity000 extends MivorioActivity {

    @Override
    protected void setContentView() {
        setContentView(R.layout.activity_000_main);
        // The titles array and this sections array must have the same length and order, because
        // the row tapped in the titles list is used as an index into sections; a shorter sections
        // array throws ArrayIndexOutOfBoundsException on that tap.
        final String[] sections = getResources().getStringArray(R.array.activity_000_sections);
        ListView list = (ListView) findViewById(R.id.list);
        list.setAdapter(new ArrayAdapter<>(this, android.R.layout.simple_list_item_1, getResources().getStringArray(R.array.activity_000_titles)));
        list.setOnItemClickListener(new AdapterView.OnItemClickListener() {
            @Override
            public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
                // setClassName takes the fully qualified class name from the table, so a row
                // naming a class with no declared activity makes startActivity throw
                // ActivityNotFoundException.
                startActivity(new Intent().setClassName(Activity000.this, sections[position]));
            }
        });
    }

    @Override
    protected boolean isToolbarEnabled() {
        return true;
    }

    @Override
    protected boolean isParentReachable() {
        return false;
    }

    @Override
    public String[] getParentClassNamesArray() {
        // An empty array rather than null, matching isParentReachable's false.
        return new String[0];
    }

    @Override
    protected boolean isDetailActivity() {
        return false;
    }

    @Override
    protected String getActivityTitleForAnalytics() {
        return getString(R.string.app_name);
    }

    @Override
    protected String getActivityTypeForAnalytics() {
        return "Menu";
    }
}
