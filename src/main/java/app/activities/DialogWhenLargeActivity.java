package app.activities;

import bratania.android.fad7.ActivityWithFragments;

/**
 * Hosts the fragment of its intent ({@link ActivityWithFragments.IntentBuilder#setFragment}) with
 * the intent's title and Up arrow: a dialog on large screens, full screen otherwise (its manifest
 * theme, {@code AppTheme.DialogWhenLarge}). The fragment's result ({@code Fad7.finishActivity(int,
 * Intent)}) becomes this activity's result, which reaches the caller's {@code onActivityResult}.
 */
public final class DialogWhenLargeActivity extends ActivityWithFragments {
}
