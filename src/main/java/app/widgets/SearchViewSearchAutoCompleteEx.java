package app.widgets;

import android.content.Context;
import android.graphics.Rect;
import android.support.v7.widget.SearchView;
import android.util.AttributeSet;
import android.view.inputmethod.EditorInfo;
import android.view.inputmethod.InputConnection;

import bratania.android.underdogs.Nullable;

/**
 * Query field of {@link SearchViewEx}. It tells its listener when the soft keyboard (the input method
 * service) connects to it and when it goes away: on focus loss (BACK with the keyboard up clears the
 * focus) or when the field leaves the window.
 */
public class SearchViewSearchAutoCompleteEx extends SearchView.SearchAutoComplete
{
    public interface EventListener
    {
        void onInputMethodServiceConnect();

        void onInputMethodServiceDisconnect();
    }

    private EventListener eventListener;
    private boolean connected;

    public SearchViewSearchAutoCompleteEx(Context context, AttributeSet attrs)
    {
        super(context, attrs);
    }

    public void setEventListener(@Nullable EventListener listener)
    {
        eventListener = listener;
    }

    @Override
    public InputConnection onCreateInputConnection(EditorInfo editorInfo)
    {
        InputConnection result = super.onCreateInputConnection(editorInfo);
        setConnected(true);
        return result;
    }

    @Override
    protected void onFocusChanged(boolean focused, int direction, Rect previouslyFocusedRect)
    {
        super.onFocusChanged(focused, direction, previouslyFocusedRect);
        if (!focused)
            setConnected(false);
    }

    @Override
    protected void onDetachedFromWindow()
    {
        setConnected(false);
        super.onDetachedFromWindow();
    }

    /** Tells the listener only about real changes, so connect and disconnect alternate. */
    private void setConnected(boolean value)
    {
        if (connected == value)
            return;
        connected = value;
        if (eventListener != null)
            if (value)
                eventListener.onInputMethodServiceConnect();
            else
                eventListener.onInputMethodServiceDisconnect();
    }
}
