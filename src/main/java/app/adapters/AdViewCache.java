package app.adapters;

import android.support.v4.util.LruCache;
import android.view.View;

import com.google.android.gms.ads.AdView;

/**
 * Keeps the ad views of a list by item id, so scrolling back shows the same ad without loading a
 * new one. An evicted banner is destroyed.
 */
public class AdViewCache extends LruCache<Long, View> {

    public AdViewCache() {
        super(8);
    }

    @Override
    protected void entryRemoved(boolean evicted, Long key, View oldValue, View newValue) {
        if (evicted && oldValue instanceof AdView)
            ((AdView) oldValue).destroy();
    }
}
