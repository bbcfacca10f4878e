/*
 * Builds a two-tab screen for one tag from the launching intent's extras. The title goes to the
 * header. Each tab gets its own argument bundle with the tag, list type and URL prefix, plus the
 * fragment class from getListClass. The hot bundle is copied from the recent one and then
 * overridden, and initTab receives both entries.
 */
package com.ss.android.gallery.base.activity;

import android.os.Bundle;
import android.view.View;
import android.view.Window;
import android.widget.TextView;

import com.ss.android.common.app.AbsFragment;
import com.ss.android.common.app.AbsTabActivity;
import com.ss.android.gallery.base.Constants;
import com.ss.android.gallery.base.R;

import java.util.ArrayList;

/**
 * The recent and hot lists of one tag as two tabs. Extras: "tag", "title", "url_header" (recent
 * list) and "hot_url_header" (hot list).
 */
public class TabedTagActivity extends AbsTabActivity {
    static final String TAB_RECENT = "recent";
    static final String TAB_HOT = "hot";

    /**
     * Fragment class shown by both tabs; TabedTagGifListActivity overrides it to return
     * GifListFragment.
     */
    protected Class<? extends AbsFragment> getListClass() {
        return FlowFragment.class;
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        requestWindowFeature(Window.FEATURE_NO_TITLE);
        setContentView(R.layout.tabed_tag_activity);

        // Requires the intent to carry extras, since the following lines read them without a null
        // check.
        Bundle extras = getIntent().getExtras();
        ((TextView) findViewById(R.id.title)).setText(extras.getString("title"));
        findViewById(R.id.back).setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                onBackPressed();
            }
        });

        ArrayList<TabEntry> tabs = new ArrayList<TabEntry>();
        Bundle args = new Bundle();
        args.putString("tag", extras.getString("tag"));
        args.putString("title", extras.getString("title"));
        args.putInt("list_type", Constants.LIST_RECENT);
        args.putString("url_header", extras.getString("url_header"));
        tabs.add(new TabEntry(TAB_RECENT, R.string.tab_title_recent, R.drawable.ic_tab_recent, getListClass(), args));

        // The copy keeps the recent tab's bundle as it is; editing args in place would give both
        // entries one shared bundle, and both tabs would become hot lists.
        args = new Bundle(args);
        args.putInt("list_type", Constants.LIST_HOT);
        args.putInt("hot_type", Constants.HOT_WEEK);
        // The hot tab takes its URL prefix from hot_url_header, replacing the copied recent one.
        args.putString("url_header", extras.getString("hot_url_header"));
        tabs.add(new TabEntry(TAB_HOT, R.string.tab_title_hot, R.drawable.ic_tab_hot, getListClass(), args));

        initTab(savedInstanceState, tabs);
    }
}
