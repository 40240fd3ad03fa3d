package com.mivorio.dev137436.app252888;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.support.v4.content.LocalBroadcastManager;

import java.util.List;

/** Collects the local broadcasts a test listens for, as the screens' receivers get them. */
final class Broadcasts {
    private Broadcasts() {
    }

    /** Adds each local broadcast prefix + one of names (category DEFAULT) to into. */
    static void record(Context context, final List<Intent> into, String prefix, String... names) {
        IntentFilter filter = new IntentFilter();
        for (String name : names) {
            filter.addAction(prefix + name);
        }
        filter.addCategory(Intent.CATEGORY_DEFAULT);
        LocalBroadcastManager.getInstance(context).registerReceiver(new BroadcastReceiver() {
            @Override
            public void onReceive(Context receiverContext, Intent intent) {
                into.add(intent);
            }
        }, filter);
    }
}
