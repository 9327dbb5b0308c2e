// Stand-in for Fresco's SimpleDraweeView (Fresco cannot start under Robolectric): an ImageView whose
// setImageURI loads http(s) images on a background thread with BitmapFactory; other schemes go to
// ImageView.
package com.facebook.drawee.view;

import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.net.Uri;
import android.os.AsyncTask;
import android.util.AttributeSet;
import android.util.Log;
import android.widget.ImageView;

import java.io.InputStream;
import java.net.URL;

public class SimpleDraweeView extends ImageView {

    /** The http(s) image being loaded; a later image call replaces it, so a late load is dropped. */
    private Uri pending;

    public SimpleDraweeView(Context context, AttributeSet attrs) {
        super(context, attrs);
    }

    @Override
    public void setImageURI(final Uri uri) {
        String scheme = uri.getScheme();
        if (!"http".equalsIgnoreCase(scheme) && !"https".equalsIgnoreCase(scheme)) {
            pending = null;
            super.setImageURI(uri);
            return;
        }
        pending = uri;
        AsyncTask.THREAD_POOL_EXECUTOR.execute(new Runnable() {
            @Override
            public void run() {
                Bitmap bitmap = null;
                try (InputStream in = new URL(uri.toString()).openStream()) {
                    bitmap = BitmapFactory.decodeStream(in);
                } catch (Exception e) {
                    Log.w("SimpleDraweeView", uri + ": " + e);
                }
                final Bitmap result = bitmap;
                post(new Runnable() {
                    @Override
                    public void run() {
                        if (uri == pending) {
                            pending = null;
                            SimpleDraweeView.super.setImageBitmap(result);
                        }
                    }
                });
            }
        });
    }

    @Override
    public void setImageResource(int resId) {
        pending = null;
        super.setImageResource(resId);
    }

    @Override
    public void setImageBitmap(Bitmap bm) {
        pending = null;
        super.setImageBitmap(bm);
    }
}
