/*
 * Detail screen whose pager pages are RSSContentFragment instances, each built from one entry row.
 * A page gets the entry's title, link, the text chosen by getContentText and a relative publish
 * time. The menu shown depends on whether links open in the app and whether the current entry has
 * a link.
 */
package com.mivorio.dev137436.app252888;

import android.content.Context;
import android.database.Cursor;
import android.support.v4.app.Fragment;
import android.support.v4.app.FragmentManager;
import android.support.v4.view.ViewPager;

import java.util.Date;

public class RSSClassicContentActivity extends RSSContentActivity {
    public final class ClassicContentPagerAdapter extends ContentPagerAdapter {

        public ClassicContentPagerAdapter(Context context, FragmentManager fm) {
            super(context, fm);
        }

        @Override
        public final Fragment createFragment(Cursor cursor) {
            String title = cursor.getString(cursor.getColumnIndexOrThrow("title"));
            final String link = cursor.getString(cursor.getColumnIndexOrThrow("link"));

            // The content may be stored in any of several columns.
            String content = getContentText(cursor);
            String date = cursor.getString(cursor.getColumnIndexOrThrow("pubdate"));
            // Stays empty when pubdate is blank or cannot be parsed, so the fragment gets no date.
            String friendlyDate = "";
            if (date != null && !date.equals("")) {
                Date dateObj = DateParser.parse(date);
                Date now = new Date();
                if (dateObj != null) {
                    friendlyDate = DateParser.getRelativeTime(dateObj, now);
                }
            }
            return RSSContentFragment.newInstance(title, link, content, friendlyDate, openLinkInApp);
        }
    }

    @Override
    protected final ContentPagerAdapter createPagerAdapter() {
        return new ClassicContentPagerAdapter(this, getSupportFragmentManager());
    }

    @Override
    protected final ViewPager createViewPager() {
        // The pager view in rss_details_main must be a WebViewPager, or this cast throws
        // ClassCastException.
        return (WebViewPager) findViewById(R.id.pager);
    }

    @Override
    protected final int getMenuResId() {
        // The link stays empty when the adapter has no cursor yet or the current position is out
        // of range. In that case the menu without refresh is chosen.
        String link = "";
        Cursor cursor = pagerAdapter.getCursor();
        if (cursor != null && viewPager != null) {
            int position = viewPager.getCurrentItem();
            if (cursor.moveToPosition(position)) {
                link = cursor.getString(cursor.getColumnIndexOrThrow("link"));
            }
        }
        return (openLinkInApp && !link.equals("") ? R.menu.rss_content_options_menu : R.menu.rss_content_options_menu_no_refresh);
    }

    @Override
    protected String getActivityTypeForAnalytics() {
        return "RSS Content";
    }

    @Override
    public String[] getParentClassNamesArray() {
        return new String[0];
    }

    @Override
    protected boolean isDetailActivity() {
        return true;
    }

    @Override
    protected boolean isParentReachable() {
        return true;
    }

    @Override
    protected boolean isToolbarEnabled() {
        return true;
    }

    @Override
    protected void setContentView() {
        setContentView(R.layout.rss_details_main);
    }
}
