/*
 * Launches MainActivity once under Robolectric with native graphics, settles the app, then prints
 * the text of every visible TextView in the window and renders the window to a PNG file.
 * printTexts walks the view tree depth first, and screenshot lays the root out at a fixed 480×800
 * px before drawing, so the image size does not depend on the window's own size.
 */
package app;

import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.annotation.GraphicsMode;

import java.io.File;
import java.io.FileOutputStream;

import app.activities.MainActivity;

/**
 * The start command (see README): launches MainActivity on the Robolectric phone with the stub web
 * service running, prints the screen's visible texts and saves a screenshot to target/screenshot.png.
 */
@RunWith(RobolectricTestRunner.class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
public class AppStart {

    @Test
    public void start() throws Exception {
        Host.start();
        ActivityController<MainActivity> controller = Robolectric.buildActivity(MainActivity.class).setup();
        Host.settle(15000);
        View root = controller.get().getWindow().getDecorView();
        System.out.println("== visible texts");
        printTexts(root);
        System.out.println("== screenshot: " + screenshot(root, new File("target/screenshot.png")));
    }

    static void printTexts(View v) {
        // An invisible or gone view returns before its children, so its whole subtree is skipped.
        if (v.getVisibility() != View.VISIBLE) return;
        if (v instanceof TextView && ((TextView) v).getText().length() > 0)
            System.out.println(((TextView) v).getText());
        if (v instanceof ViewGroup)
            for (int i = 0; i < ((ViewGroup) v).getChildCount(); i++) printTexts(((ViewGroup) v).getChildAt(i));
    }

    static File screenshot(View root, File file) throws Exception {
        // Measuring and laying out at an exact 480×800 gives the draw below a known size that
        // matches the bitmap.
        root.measure(View.MeasureSpec.makeMeasureSpec(480, View.MeasureSpec.EXACTLY),
                View.MeasureSpec.makeMeasureSpec(800, View.MeasureSpec.EXACTLY));
        root.layout(0, 0, 480, 800);
        Bitmap bitmap = Bitmap.createBitmap(480, 800, Bitmap.Config.ARGB_8888);
        root.draw(new Canvas(bitmap));
        // mkdirs creates the target folder if needed; its result is ignored, and a failure shows
        // up when the stream opens.
        file.getParentFile().mkdirs();
        try (FileOutputStream out = new FileOutputStream(file)) {
            // PNG is lossless, so the quality value 100 has no effect on the output.
            bitmap.compress(Bitmap.CompressFormat.PNG, 100, out);
        }
        return file;
    }
}
