package bratania.android.fad7.fragments;

import android.content.Context;
import android.database.Cursor;
import android.os.Bundle;
import android.support.v7.widget.LinearLayoutManager;
import android.support.v7.widget.RecyclerView;
import android.view.Gravity;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.FrameLayout;
import android.widget.LinearLayout;
import android.widget.ProgressBar;
import android.widget.TextView;

import bratania.android.fad7.Fad7;
import bratania.android.underdogs.LayoutRes;
import bratania.android.underdogs.NonNull;
import bratania.android.underdogs.Nullable;

/**
 * A fragment showing a {@link RecyclerView}, a progress bar with text and an empty text. A layout
 * from {@link #getLayoutResourceId()} holds them under the ids {@code @android:id/list}
 * (RecyclerView), {@code @android:id/progress} (progress view), {@code @android:id/message}
 * (progress text) and {@code @android:id/empty} (empty text); the last three are optional.
 * <p>
 * The progress and the empty text are alternatives: the empty text shows only while no progress
 * is shown and the adapter has no items.
 * </p>
 */
public class RecyclerViewFragment extends Fad7 {

    /**
     * A RecyclerView adapter over a {@link Cursor}.
     */
    public abstract static class BaseCursorAdapter<VH extends RecyclerView.ViewHolder> extends RecyclerView.Adapter<VH> {

        private final Context context;
        private Cursor cursor;

        public BaseCursorAdapter(@NonNull Context context) {
            this.context = context;
        }

        @NonNull
        public Context getContext() {
            return context;
        }

        /**
         * @return the current cursor, {@code null} before the first one.
         */
        @Nullable
        public Cursor getCursor() {
            return cursor;
        }

        /**
         * Replaces the cursor, closes the old one and notifies the change.
         */
        public void changeCursor(@Nullable Cursor newCursor) {
            if (newCursor == cursor)
                return;
            Cursor oldCursor = cursor;
            cursor = newCursor;
            notifyDataSetChanged();
            if (oldCursor != null)
                oldCursor.close();
        }

        @Override
        public int getItemCount() {
            return cursor != null && !cursor.isClosed() ? cursor.getCount() : 0;
        }
    }//BaseCursorAdapter

    private RecyclerView recyclerView;
    private RecyclerView.Adapter adapter;
    private View progressBar;
    private TextView textProgress, textEmpty;
    private boolean progressShown;
    private CharSequence progressText, emptyText;

    private final RecyclerView.AdapterDataObserver adapterDataObserver = new RecyclerView.AdapterDataObserver() {
        @Override
        public void onChanged() {
            updateViews();
        }
    };

    /**
     * @return the layout; 0 (the default) for a plain one built in code.
     */
    @LayoutRes
    protected int getLayoutResourceId() {
        return 0;
    }

    /**
     * @return a new layout manager for the RecyclerView; a vertical {@link LinearLayoutManager} by
     * default.
     */
    @NonNull
    protected RecyclerView.LayoutManager newLayoutManager() {
        return new LinearLayoutManager(getContext());
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        View root;
        if (getLayoutResourceId() != 0)
            root = inflater.inflate(getLayoutResourceId(), container, false);
        else {
            Context context = inflater.getContext();
            FrameLayout frame = new FrameLayout(context);
            RecyclerView list = new RecyclerView(context);
            list.setId(android.R.id.list);
            frame.addView(list);
            LinearLayout progress = new LinearLayout(context);
            progress.setOrientation(LinearLayout.VERTICAL);
            progress.setGravity(Gravity.CENTER_HORIZONTAL);
            ProgressBar bar = new ProgressBar(context);
            bar.setId(android.R.id.progress);
            progress.addView(bar);
            TextView text = new TextView(context);
            text.setId(android.R.id.message);
            progress.addView(text);
            frame.addView(progress, new FrameLayout.LayoutParams(ViewGroup.LayoutParams.WRAP_CONTENT, ViewGroup.LayoutParams.WRAP_CONTENT, Gravity.CENTER));
            text = new TextView(context);
            text.setId(android.R.id.empty);
            frame.addView(text, new FrameLayout.LayoutParams(ViewGroup.LayoutParams.WRAP_CONTENT, ViewGroup.LayoutParams.WRAP_CONTENT, Gravity.CENTER));
            root = frame;
        }
        recyclerView = root.findViewById(android.R.id.list);
        progressBar = root.findViewById(android.R.id.progress);
        textProgress = root.findViewById(android.R.id.message);
        textEmpty = root.findViewById(android.R.id.empty);
        recyclerView.setLayoutManager(newLayoutManager());
        recyclerView.setAdapter(adapter);
        updateViews();
        return root;
    }

    @Override
    public void onDestroyView() {
        recyclerView = null;
        progressBar = textProgress = textEmpty = null;
        super.onDestroyView();
    }

    /**
     * @return the RecyclerView, {@code null} while there is no view.
     */
    @Nullable
    public RecyclerView getRecyclerView() {
        return recyclerView;
    }

    public void setAdapter(@Nullable RecyclerView.Adapter adapter) {
        if (adapter == this.adapter)
            return;
        if (this.adapter != null)
            this.adapter.unregisterAdapterDataObserver(adapterDataObserver);
        this.adapter = adapter;
        if (adapter != null)
            adapter.registerAdapterDataObserver(adapterDataObserver);
        if (recyclerView != null)
            recyclerView.setAdapter(adapter);
        updateViews();
    }

    public void setEmptyText(int resId) {
        setEmptyText(getText(resId));
    }

    /**
     * @param text {@code null} clears it.
     */
    public void setEmptyText(@Nullable CharSequence text) {
        emptyText = text;
        updateViews();
    }

    public void showProgressBarWithText(int resId) {
        progressShown = true;
        progressText = getText(resId);
        updateViews();
    }

    public void hideProgressBar() {
        progressShown = false;
        updateViews();
    }

    private void updateViews() {
        if (progressBar != null)
            progressBar.setVisibility(progressShown ? View.VISIBLE : View.GONE);
        if (textProgress != null) {
            textProgress.setText(progressText);
            textProgress.setVisibility(progressShown ? View.VISIBLE : View.GONE);
        }
        if (textEmpty != null) {
            textEmpty.setText(emptyText);
            textEmpty.setVisibility(!progressShown && emptyText != null && emptyText.length() > 0
                    && (adapter == null || adapter.getItemCount() == 0) ? View.VISIBLE : View.GONE);
        }
    }
}
