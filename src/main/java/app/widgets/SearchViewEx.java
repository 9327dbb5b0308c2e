package app.widgets;

import android.content.Context;
import android.content.ContextWrapper;
import android.support.v7.widget.SearchView;
import android.util.AttributeSet;
import android.view.LayoutInflater;
import android.view.View;

import app.R;

import bratania.android.underdogs.NonNull;

/**
 * A {@link SearchView} whose query field (the {@code search_src_text} child that the search view
 * itself drives) is a {@link SearchViewSearchAutoCompleteEx}. Usable in layouts and as a menu action
 * view.
 */
public class SearchViewEx extends SearchView
{
    public SearchViewEx(Context context)
    {
        super(wrap(context));
    }

    public SearchViewEx(Context context, AttributeSet attrs)
    {
        super(wrap(context), attrs);
    }

    @NonNull
    public SearchViewSearchAutoCompleteEx getSearchViewSearchAutoCompleteEx()
    {
        return findViewById(R.id.search_src_text);
    }

    /**
     * SearchView inflates its children with {@code LayoutInflater.from(context)}: this context hands
     * out an inflater that builds the query field as SearchViewSearchAutoCompleteEx.
     */
    private static Context wrap(final Context context)
    {
        return new ContextWrapper(context)
        {
            private LayoutInflater inflater;

            @Override
            public Object getSystemService(String name)
            {
                if (!LAYOUT_INFLATER_SERVICE.equals(name))
                    return super.getSystemService(name);
                if (inflater == null)
                {
                    inflater = LayoutInflater.from(context).cloneInContext(this);
                    inflater.setFactory2(new LayoutInflater.Factory2()
                    {
                        @Override
                        public View onCreateView(View parent, String name, Context ctx, AttributeSet attrs)
                        {
                            return onCreateView(name, ctx, attrs);
                        }

                        @Override
                        public View onCreateView(String name, Context ctx, AttributeSet attrs)
                        {
                            return SearchAutoComplete.class.getName().equals(name)
                                    ? new SearchViewSearchAutoCompleteEx(ctx, attrs) : null;
                        }
                    });
                }
                return inflater;
            }
        };
    }
}
