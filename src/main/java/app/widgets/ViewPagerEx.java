package app.widgets;

import android.content.Context;
import android.support.v4.view.ViewPager;
import android.util.AttributeSet;

/** The pager of the main screen's tabs. */
public class ViewPagerEx extends ViewPager
{
    public ViewPagerEx(Context context, AttributeSet attrs)
    {
        super(context, attrs);
    }
}
