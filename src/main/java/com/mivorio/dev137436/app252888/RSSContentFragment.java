/*
 * Shows one feed item in a web view that is built in code, with no layout. newInstance packs the
 * item's fields into the fragment's arguments, and onCreateView reads them back. It then either
 * loads the item's link directly or renders a small page of heading, date and content. Because the
 * values live in the arguments, a fragment the framework recreates shows the same item.
 */
package com.mivorio.dev137436.app252888;

import android.os.Bundle;
import android.support.v4.app.Fragment;
import android.text.TextUtils;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;

/**
 * One page of the item pager: the item's title, date and content in a web view, or the page its
 * link names when links open in the app.
 */
public class RSSContentFragment extends Fragment {

    /**
     * The keys written here must match the ones onCreateView reads, and onCreateView reads every
     * value from these arguments.
     */
    public static Fragment newInstance(String title, String link, String content, String friendlyDate, boolean openLinkInApp) {
        final Bundle args = new Bundle();
        args.putString("title", title);
        args.putString("link", link);
        args.putString("content", content);
        args.putString("friendlyDate", friendlyDate);
        args.putBoolean("openLinkInApp", openLinkInApp);
        final RSSContentFragment fragment = new RSSContentFragment();
        fragment.setArguments(args);
        return fragment;
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        final Bundle args = getArguments();
        final ExtendedWebView webView = new ExtendedWebView(getActivity());
        final String link = args.getString("link");
        if (args.getBoolean("openLinkInApp")) {
            // In this mode the stored title, date and content are not shown at all; only the
            // linked page is.
            webView.loadUrl(link);
        } else {
            // Title and date are escaped because they are shown as text, while content goes in as
            // HTML. Passing the link as base URL lets relative links and images in the content
            // resolve against the item's page.
            final String html = "<h2>" + TextUtils.htmlEncode(args.getString("title")) + "</h2><p><small>"
                    + TextUtils.htmlEncode(args.getString("friendlyDate")) + "</small></p>" + args.getString("content");
            webView.loadDataWithBaseURL(link, html, "text/html", "UTF-8", null);
        }
        return webView;
    }
}
