package bratania.android.fad7;

import android.app.Activity;
import android.app.PendingIntent;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.net.Uri;
import android.os.Bundle;
import android.os.Messenger;
import android.support.v4.app.Fragment;
import android.support.v4.content.LocalBroadcastManager;
import android.support.v7.app.ActionBar;
import android.support.v7.app.AppCompatActivity;
import android.support.v7.appcompat.R;
import android.support.v7.widget.Toolbar;
import android.util.TypedValue;
import android.view.ContextThemeWrapper;
import android.view.Menu;
import android.view.MenuItem;
import android.widget.FrameLayout;
import android.widget.LinearLayout;

import bratania.android.fad7.utils.Themes;
import bratania.android.underdogs.LayoutRes;
import bratania.android.underdogs.NonNull;
import bratania.android.underdogs.Nullable;

import java.util.ArrayList;
import java.util.List;

/**
 * An activity that hosts one fragment given by its intent (see {@link IntentBuilder}), with an
 * optional title and Up arrow. BACK is offered to the resumed, visible {@link Fad7} fragments
 * before the default handling.
 * <p>
 * Without a layout id, the layout is built in code: a toolbar (used as the action bar when the
 * theme has none) above a frame {@code @android:id/widget_frame} that holds the fragment. A given
 * layout may hold that frame too.
 * </p>
 */
public class ActivityWithFragments extends AppCompatActivity implements MessengerProvider<Fad7> {

    private static final String CLASSNAME = ActivityWithFragments.class.getName();
    private static final String EXTRA_FRAGMENT = CLASSNAME + ".FRAGMENT",
            EXTRA_FRAGMENT_ARGS = CLASSNAME + ".FRAGMENT_ARGS", EXTRA_TITLE = CLASSNAME + ".TITLE",
            EXTRA_HOME_AS_UP = CLASSNAME + ".HOME_AS_UP", EXTRA_LAYOUT_ID = CLASSNAME + ".LAYOUT_ID",
            EXTRA_USE_TOOLBAR_AS_ACTION_BAR = CLASSNAME + ".USE_TOOLBAR_AS_ACTION_BAR";
    private static final int CONTAINER_ID = android.R.id.widget_frame;

    /**
     * Builds the intent of an {@link ActivityWithFragments}.
     */
    public static class IntentBuilder {

        private final Context context;
        private final Intent intent;

        public IntentBuilder(@NonNull Context context, @NonNull Class<? extends Activity> activityClass) {
            this(context, new Intent(context, activityClass));
        }

        private IntentBuilder(@NonNull Context context, @NonNull Intent intent) {
            this.context = context;
            this.intent = intent;
        }

        @NonNull
        public Intent getIntent() {
            return intent;
        }

        @NonNull
        public IntentBuilder setFragment(@NonNull Class<? extends Fragment> fragmentClass) {
            return setFragment(fragmentClass, null);
        }

        @NonNull
        public IntentBuilder setFragment(@NonNull Class<? extends Fragment> fragmentClass, @Nullable Bundle args) {
            intent.putExtra(EXTRA_FRAGMENT, fragmentClass).putExtra(EXTRA_FRAGMENT_ARGS, args);
            return this;
        }

        @NonNull
        public IntentBuilder setTitle(int resId) {
            intent.putExtra(EXTRA_TITLE, resId);
            return this;
        }

        @NonNull
        public IntentBuilder setHomeAsUp() {
            intent.putExtra(EXTRA_HOME_AS_UP, true);
            return this;
        }

        @NonNull
        public IntentBuilder setLayoutId(@LayoutRes int layoutId) {
            intent.putExtra(EXTRA_LAYOUT_ID, layoutId);
            return this;
        }

        /**
         * @param use {@code false}: the activity installs no toolbar itself. Default: {@code true}.
         */
        @NonNull
        public IntentBuilder setUseToolbarAsActionBar(boolean use) {
            intent.putExtra(EXTRA_USE_TOOLBAR_AS_ACTION_BAR, use);
            return this;
        }

        /**
         * Starts the activity as the root of a new task, clearing the old one.
         */
        @NonNull
        public IntentBuilder makeRestartTask() {
            intent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK | Intent.FLAG_ACTIVITY_CLEAR_TASK);
            return this;
        }

        public void start() {
            if (!(context instanceof Activity))
                intent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
            context.startActivity(intent);
        }

        public void startForResult(@NonNull Activity activity, int requestCode) {
            activity.startActivityForResult(intent, requestCode);
        }

        /**
         * The result goes to {@code fragment.onActivityResult}.
         */
        public void startForResult(@NonNull Fragment fragment, int requestCode) {
            fragment.startActivityForResult(intent, requestCode);
        }

        @NonNull
        public PendingIntent buildPendingIntent(int requestCode, int flags) {
            return PendingIntent.getActivity(context, requestCode, intent, flags);
        }
    }//IntentBuilder

    /**
     * A fragment class with its arguments.
     */
    public static class FragmentInfo {

        private final Class<? extends Fragment> fragmentClass;
        public Bundle args;

        public FragmentInfo(@NonNull Class<? extends Fragment> fragmentClass, @Nullable Bundle args) {
            this.fragmentClass = fragmentClass;
            this.args = args;
        }

        /**
         * @return a new fragment on each call, with a copy of {@link #args} in its arguments.
         */
        @NonNull
        public Fragment newFragment() {
            Fragment fragment;
            try {
                fragment = fragmentClass.getConstructor().newInstance();
            } catch (ReflectiveOperationException e) {
                throw new RuntimeException(e);
            }
            Bundle args = this.args != null ? new Bundle(this.args) : new Bundle();
            if (fragment.getArguments() != null)
                fragment.getArguments().putAll(args);
            else fragment.setArguments(args);
            return fragment;
        }
    }//FragmentInfo

    private final List<Runnable> fragmentTasks = new ArrayList<>();
    private boolean fragmentsResumed;

    private final BroadcastReceiver gi3Receiver = new BroadcastReceiver() {
        @Override
        public void onReceive(Context context, Intent intent) {
            onReceiveGi3Broadcast(this, intent, intent.getAction(), intent.getData());
        }
    };

    /**
     * @return a builder over this activity's own intent; call it before {@code super.onCreate}, which
     * reads it.
     */
    @NonNull
    public IntentBuilder assignIntentBuilder() {
        return new IntentBuilder(this, getIntent());
    }

    @NonNull
    public Context getContext() {
        return this;
    }

    @Override
    protected void onCreate(@Nullable Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        Intent intent = getIntent();

        if (intent.getIntExtra(EXTRA_LAYOUT_ID, 0) != 0)
            setContentView(intent.getIntExtra(EXTRA_LAYOUT_ID, 0));
        else {
            LinearLayout root = new LinearLayout(this);
            root.setOrientation(LinearLayout.VERTICAL);
            if (intent.getBooleanExtra(EXTRA_USE_TOOLBAR_AS_ACTION_BAR, true) && getSupportActionBar() == null) {
                TypedValue value = new TypedValue();
                getTheme().resolveAttribute(R.attr.actionBarTheme, value, true);
                Toolbar toolbar = new Toolbar(new ContextThemeWrapper(this, value.resourceId));
                getTheme().resolveAttribute(R.attr.actionBarSize, value, true);
                root.addView(toolbar, LinearLayout.LayoutParams.MATCH_PARENT,
                        TypedValue.complexToDimensionPixelSize(value.data, getResources().getDisplayMetrics()));
                Themes.applyActionBarTheme(this, toolbar);
                setSupportActionBar(toolbar);
            }
            FrameLayout frame = new FrameLayout(this);
            frame.setId(CONTAINER_ID);
            root.addView(frame, LinearLayout.LayoutParams.MATCH_PARENT, LinearLayout.LayoutParams.MATCH_PARENT);
            setContentView(root);
        }

        if (intent.getIntExtra(EXTRA_TITLE, 0) != 0)
            setTitle(intent.getIntExtra(EXTRA_TITLE, 0));
        ActionBar actionBar = getSupportActionBar();
        if (actionBar != null && intent.getBooleanExtra(EXTRA_HOME_AS_UP, false))
            actionBar.setDisplayHomeAsUpEnabled(true);

        if (savedInstanceState == null && intent.hasExtra(EXTRA_FRAGMENT) && findViewById(CONTAINER_ID) != null) {
            @SuppressWarnings("unchecked")
            Class<? extends Fragment> fragmentClass = (Class<? extends Fragment>) intent.getSerializableExtra(EXTRA_FRAGMENT);
            getSupportFragmentManager().beginTransaction().add(CONTAINER_ID,
                    new FragmentInfo(fragmentClass, intent.getBundleExtra(EXTRA_FRAGMENT_ARGS)).newFragment()).commit();
        }

        IntentFilter filter = shouldUseGi3();
        if (filter != null)
            LocalBroadcastManager.getInstance(this).registerReceiver(gi3Receiver, filter);
    }

    @Override
    protected void onResumeFragments() {
        super.onResumeFragments();
        fragmentsResumed = true;
        while (fragmentsResumed && !fragmentTasks.isEmpty())
            fragmentTasks.remove(0).run();
    }

    @Override
    protected void onPause() {
        fragmentsResumed = false;
        super.onPause();
    }

    @Override
    protected void onDestroy() {
        LocalBroadcastManager.getInstance(this).unregisterReceiver(gi3Receiver);
        super.onDestroy();
    }

    /**
     * Runs the tasks now if the fragments are resumed (so fragment transactions are safe), else
     * once they are.
     */
    public void addFragmentTasks(@NonNull Runnable... tasks) {
        for (Runnable task : tasks)
            if (fragmentsResumed)
                task.run();
            else fragmentTasks.add(task);
    }

    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        return handleCommonMenuItemClicks(item.getItemId()) || super.onOptionsItemSelected(item);
    }

    /**
     * Sets up the items that every such activity has: none so far (the Up arrow is set in onCreate).
     */
    public void setupCommonOptionMenu(@NonNull Menu menu) {
    }

    /**
     * @return {@code true} if handled: Up finishes the activity.
     */
    public boolean handleCommonMenuItemClicks(int itemId) {
        if (itemId == android.R.id.home && getIntent().getBooleanExtra(EXTRA_HOME_AS_UP, false)) {
            finish();
            return true;
        }
        return false;
    }

    @Override
    public void onBackPressed() {
        List<Fragment> fragments = getSupportFragmentManager().getFragments();
        for (int i = fragments.size() - 1; i >= 0; i--) {
            Fragment fragment = fragments.get(i);
            if (fragment instanceof Fad7 && fragment.isResumed() && fragment.isMenuVisible()
                    && fragment.getUserVisibleHint() && ((Fad7) fragment).onBackPressed())
                return;
        }
        super.onBackPressed();
    }

    /**
     * @return {@code null}: other ids get no messenger here.
     */
    @Nullable
    @Override
    public Messenger getMessenger(@NonNull Fad7 fad7) {
        return null;
    }

    /**
     * @return a filter to receive Gi3 broadcasts (from onCreate to onDestroy) in
     * {@link #onReceiveGi3Broadcast(BroadcastReceiver, Intent, String, Uri)}; {@code null} (the
     * default) for none.
     */
    @Nullable
    protected IntentFilter shouldUseGi3() {
        return null;
    }

    /**
     * Does nothing by default.
     */
    protected void onReceiveGi3Broadcast(@NonNull BroadcastReceiver receiver, @NonNull Intent intent,
                                         @Nullable String action, @Nullable Uri data) {
    }
}
