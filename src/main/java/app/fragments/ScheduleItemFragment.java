/*
 * Lets the user create or edit one radio schedule: whether it is enabled, a time of day, repeat
 * days, a radio channel, backup music and a stop-after period. A schedule loader reads the stored
 * row, and that row triggers a second loader for the chosen channel's name and logo. Each field's
 * edits go into the settings bundle. Every getter prefers the settings value, then the loaded row,
 * then a default. Saving sends one insert or update containing only the keys present in settings,
 * then reschedules alarms through the job service.
 */
package app.fragments;

import android.app.Activity;
import android.app.PendingIntent;
import android.content.ContentProviderOperation;
import android.content.ContentUris;
import android.content.Context;
import android.content.Intent;
import android.database.Cursor;
import android.net.Uri;
import android.os.Build;
import android.os.Bundle;
import android.os.Message;
import android.os.Messenger;
import android.support.v4.app.FragmentActivity;
import android.support.v4.app.LoaderManager;
import android.support.v4.content.CursorLoader;
import android.support.v4.content.Loader;
import android.text.TextUtils;
import android.util.SparseIntArray;
import android.view.LayoutInflater;
import android.view.Menu;
import android.view.MenuInflater;
import android.view.MenuItem;
import android.view.View;
import android.view.ViewGroup;
import android.widget.CompoundButton;
import android.widget.TextView;
import android.widget.TimePicker;

import app.App;
import app.R;
import app.activities.DialogWhenLargeActivity;
import app.providers.RadioChannelsProvider;
import app.services.JobService;
import app.utils.DateTime;
import app.utils.URIs;

import com.facebook.drawee.view.SimpleDraweeView;

import bratania.android.fad7.ActivityWithFragments;
import bratania.android.fad7.Fad7;
import bratania.android.fad7.Fad7Handler;
import bratania.android.fad7.MessengerProvider;
import bratania.android.fad7.utils.Views;
import bratania.android.go.Go;
import bratania.android.res.Ids;
import bratania.android.res.intents.Intents;
import bratania.android.simpleprovider.SimpleContract;
import bratania.android.simpleprovider.services.CPOExecutor;
import bratania.android.simpleprovider.utils.CPOBuilder;
import bratania.android.simpleprovider.utils.Strings;
import bratania.android.underdogs.NonNull;
import bratania.android.underdogs.Nullable;
import bratania.android.underdogs.Param;

import java.text.DateFormat;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Calendar;
import java.util.List;

public final class ScheduleItemFragment extends BaseFragment implements LoaderManager.LoaderCallbacks<Cursor>, MessengerProvider<Fad7> {
    /**
     * Joined with the class name in getSettingsId to form the key of this fragment's settings
     * bundle.
     */
    private static final String UUID = "e48f0384_f841_4d4a_9c9a_d7ee0d1aa5cf";

    private static final String CLASSNAME = ScheduleItemFragment.class.getName();

    /**
     * Optional. ID of the schedule to edit. If it is {@code -1} (the default), a new schedule will be inserted.
     * <p>Type: long</p>
     */
    @Param(dataTypes = long.class, type = Param.Type.INPUT)
    public static final String EXTRA_SCHEDULE_ID = CLASSNAME + ".SCHEDULE_ID";
    /**
     * Optional. Set to {@code true} to finish the host Activity when the schedule is saved.
     * <p>Type: boolean</p>
     */
    @Param(dataTypes = boolean.class, type = Param.Type.INPUT)
    public static final String EXTRA_FINISH_ACTIVITY_ON_SAVED = CLASSNAME + ".FINISH_ACTIVITY_ON_SAVED";
    /**
     * This extra is only used inside this fragment.
     */
    @Param(dataTypes = boolean.class, type = Param.Type.IN_OUT)
    private static final String EXTRA_ENABLED = CLASSNAME + ".ENABLED";
    /**
     * This extra is only used inside this fragment.
     */
    @Param(dataTypes = long.class, type = Param.Type.IN_OUT)
    private static final String EXTRA_RADIO_CHANNEL_ID = CLASSNAME + ".RADIO_CHANNEL_ID";
    /**
     * This extra is only used inside this fragment.
     */
    @Param(dataTypes = long.class, type = Param.Type.IN_OUT)
    private static final String EXTRA_TIME_IN_DAY = CLASSNAME + ".TIME_IN_DAY";
    /**
     * This extra is only used inside this fragment.
     */
    @Param(dataTypes = int.class, type = Param.Type.IN_OUT)
    private static final String EXTRA_DAYS_IN_WEEK = CLASSNAME + ".DAYS_IN_WEEK";
    /**
     * This extra is only used inside this fragment.
     */
    @Param(dataTypes = String.class, type = Param.Type.IN_OUT)
    private static final String EXTRA_BACKUP_MEDIA_URI = CLASSNAME + ".BACKUP_MEDIA_URI";
    /**
     * This extra is only used inside this fragment.
     */
    @Param(dataTypes = long.class, type = Param.Type.IN_OUT)
    private static final String EXTRA_STOP_AFTER = CLASSNAME + ".STOP_AFTER";

    /**
     * Request codes passed to startActivityForResult and matched in onActivityResult.
     */
    private static final int REQ_PICK_RADIO_CHANNEL = 0;
    private static final int REQ_PICK_BACKUP_MUSIC = 1;

    /**
     * Task ids given to Fad7 dialogs so that the messenger handler can tell which picker replied.
     */
    private static final int TASK__DAYS_IN_WEEK_PICKER = 0;
    private static final int TASK__STOP_AFTER_PICKER = 1;
    /**
     * The first element is to turn-off the "stop after" function.
     */
    private static final long[] STOP_AFTER_PERIODS = {
            0L,
            300000L,
            600000L,
            1200000L,
            1800000L,
            3600000L
    };

    private final Go go = App.newGo("ScheduleItemFragment");

    /**
     * Both cursors are owned here and closed when a newer one replaces them in
     * changeScheduleCursor or changeRadioChannelCursor.
     */
    private Cursor cursorSchedule;
    private Cursor cursorRadioChannel;

    private SimpleDraweeView draweeRadioLogo;
    private CompoundButton switchEnabled;
    private TextView textTimeInDay, textDaysInWeek, textRadioChannel, textBackupMusic, textStopAfter;

    /**
     * Loader ids are drawn per instance, so onCreateLoader and onLoadFinished compare against
     * these fields and not against fixed constants.
     */
    private final int idLoaderSchedule = Ids.newUid(), idLoaderRadioChannel = Ids.newUid();

    /**
     * Receives results from the two Fad7 picker dialogs, because this fragment returns this
     * messenger from getMessenger.
     */
    private final Messenger fad7Messenger = new Messenger(new Fad7Handler() {
        @Override
        public void handleMessage(Fad7 fad7, int task, Message msg) {
            super.handleMessage(fad7, task, msg);
            // Only message code -3 is acted on for either task, and any other code leaves the
            // settings untouched.
            switch (task) {
                case TASK__DAYS_IN_WEEK_PICKER:
                    switch (msg.what) {
                        case -3: {
                            final boolean[] checkedDays = fad7.getArguments().
                                    getBooleanArray("fa951140-ccbb-4347-9edb-eb7ceb22469c.MULTI_CHOICE_ITEMS_CHECKED_ITEMS");
                            // ORs the DAYS_IN_WEEK flag of every checked position; the checked
                            // array follows DAYS_IN_WEEK order, so index i means flag i.
                            int daysInWeek = 0;
                            for (int i = 0; i < checkedDays.length; ++i)
                                if (checkedDays[i])
                                    daysInWeek |= RadioChannelsProvider.Schedules.DAYS_IN_WEEK[i];
                            final int oldDaysInWeek = getDaysInWeek();
                            // The key is written only when the mask really changed, so confirming
                            // an unchanged choice adds nothing to settings, and save leaves the
                            // column alone.
                            if (oldDaysInWeek != daysInWeek) {
                                getSettings().putInt(EXTRA_DAYS_IN_WEEK, daysInWeek);
                                updateTextDaysInWeek(daysInWeek);
                            }

                            break;
                        }
                    }

                    break;
                case TASK__STOP_AFTER_PICKER:
                    switch (msg.what) {
                        case -3: {
                            final int checkedItemIndex = fad7.getArguments().getInt("fa951140-ccbb-4347-9edb-eb7ceb22469c.SINGLE_CHOICE_ITEMS_CHECKED_ITEM", -1);
                            // An index of -1 means nothing was checked and is stored as 0, the
                            // same value the first entry of STOP_AFTER_PERIODS gives to turn the
                            // function off.
                            getSettings().putLong(EXTRA_STOP_AFTER, checkedItemIndex >= 0 ? STOP_AFTER_PERIODS[checkedItemIndex] : 0);
                            updateTextStopAfter();

                            break;
                        }
                    }

                    break;
                default:
                    break;
            }// switch (task)
        }
    }.setHost(this));

    /**
     * Sends a click on each row to its picker, matching the view ids that onViewCreated registers.
     */
    private final View.OnClickListener commandViewsOnClickListener = new View.OnClickListener() {
        @Override
        public void onClick(View v) {
            switch (v.getId()) {
                case R.id.fragment__schedule_item__view_group__time_in_day:
                    showTimePickerDialog();
                    break;
                case R.id.fragment__schedule_item__view_group__days_in_week:
                    showDaysInWeekPickerDialog();
                    break;
                case R.id.fragment__schedule_item__view_group__radio_channel:
                    startRadioChannelPicker();
                    break;
                case R.id.fragment__schedule_item__view_group__backup_music:
                    startActivityToPickBackupMusic();
                    break;
                case R.id.fragment__schedule_item__view_group__stop_after:
                    showStopAfterPickerDialog();
                    break;
                default:
                    break;
            }// switch
        }
    };

    /**
     * Always sets the finish-on-saved flag, so the editor's host activity closes once save is
     * pressed.
     */
    public static void startActivityAsEditor(@NonNull Context context, long scheduleId) {
        final Bundle args = new Bundle();
        args.putLong(EXTRA_SCHEDULE_ID, scheduleId);
        args.putBoolean(EXTRA_FINISH_ACTIVITY_ON_SAVED, true);

        new ActivityWithFragments.IntentBuilder(context, DialogWhenLargeActivity.class)
                .setHomeAsUp()
                .setFragment(ScheduleItemFragment.class, args)
                .setTitle(R.string.schedules)
                .start();
    }

    public static void startActivityAsEditor(@NonNull Context context) {
        // An id of -1 makes save insert a new row rather than update one.
        startActivityAsEditor(context, -1);
    }

    /**
     * Converts an integer to displayed string.
     *
     * @param daysInWeek an integer which its components are in {@link RadioChannelsProvider.Schedules#DAYS_IN_WEEK}.
     * @return displayed string, or {@code null} if {@code daysInWeek} is {@code 0}, or the given integer has no element
     * in {@link RadioChannelsProvider.Schedules#DAYS_IN_WEEK}.
     */
    @Nullable
    public static CharSequence formatDaysInWeekString(@NonNull int daysInWeek) {
        // Stays null until a flag matches, which is how an empty mask gives a null result.
        StringBuilder result = null;
        final Calendar tmpCal = DateTime.beginOfToday();
        final DateFormat dayNameFormat = new SimpleDateFormat("EE");
        final SparseIntArray mapScheduleDaysToCalendarDays = RadioChannelsProvider.Schedules.getMapScheduleDaysToCalendarDays();
        for (int i = 0; i < RadioChannelsProvider.Schedules.DAYS_IN_WEEK.length; ++i)
            if ((RadioChannelsProvider.Schedules.DAYS_IN_WEEK[i] & daysInWeek) == RadioChannelsProvider.Schedules.DAYS_IN_WEEK[i]) {
                if (result == null)
                    result = new StringBuilder();
                else
                    result.append(',').append(' ');
                // Moves the scratch calendar to the matching weekday so that the short "EE"
                // pattern gives that day's name; names are joined with ", ", for example "Mon,
                // Wed" for two flags.
                tmpCal.set(Calendar.DAY_OF_WEEK, mapScheduleDaysToCalendarDays.get(RadioChannelsProvider.Schedules.DAYS_IN_WEEK[i]));
                result.append(dayNameFormat.format(tmpCal.getTime()));
            }// if

        return result;
    }

    @Override
    protected Object getSettingsId() {
        return CLASSNAME + "." + UUID;
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        // Called before super.onCreate so the options menu with the save action is requested from
        // the start.
        setHasOptionsMenu(true);

        super.onCreate(savedInstanceState);
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        final View rootView = inflater.inflate(R.layout.fragment__schedule_item, container, false);

        this.switchEnabled = Views.findById(rootView, R.id.fragment__schedule_item__switch__enabled);
        this.draweeRadioLogo = Views.findById(rootView, R.id.fragment__schedule_item__drawee__radio_logo);
        this.textTimeInDay = Views.findById(rootView, R.id.fragment__schedule_item__text__time_in_day);
        this.textDaysInWeek = Views.findById(rootView, R.id.fragment__schedule_item__text__days_in_week);
        this.textRadioChannel = Views.findById(rootView, R.id.fragment__schedule_item__text__radio_channel);
        this.textBackupMusic = Views.findById(rootView, R.id.fragment__schedule_item__text__backup_music);
        this.textStopAfter = Views.findById(rootView, R.id.fragment__schedule_item__text__stop_after);

        return rootView;
    }

    @Override
    public void onViewCreated(View view, Bundle savedInstanceState) {
        super.onViewCreated(view, savedInstanceState);

        // Any toggle, including one caused by setChecked in changeScheduleCursor, writes
        // EXTRA_ENABLED into settings, and save then writes the enabled column.
        switchEnabled.setOnCheckedChangeListener(new CompoundButton.OnCheckedChangeListener() {
            @Override
            public void onCheckedChanged(CompoundButton buttonView, boolean isChecked) {
                getSettings().putBoolean(EXTRA_ENABLED, isChecked);
            }
        });

        for (final int id : new int[]{
                R.id.fragment__schedule_item__view_group__time_in_day,
                R.id.fragment__schedule_item__view_group__days_in_week,
                R.id.fragment__schedule_item__view_group__radio_channel,
                R.id.fragment__schedule_item__view_group__backup_music,
                R.id.fragment__schedule_item__view_group__stop_after})
            view.findViewById(id).setOnClickListener(commandViewsOnClickListener);

    }

    @Override
    public void onCreateOptionsMenu(Menu menu, MenuInflater inflater) {
        super.onCreateOptionsMenu(menu, inflater);

        // The save action is added only while the fragment is visible to the user.
        if (getUserVisibleHint()) {
            inflater.inflate(R.menu.fragment__schedule_item, menu);

            final Bundle settings = getSettings();
            final long radioChannelId;
            // Channel id follows the same settings-then-row-then-default order as the other
            // getters, with -1 meaning no channel.
            if (settings.containsKey(EXTRA_RADIO_CHANNEL_ID))
                radioChannelId = settings.getLong(EXTRA_RADIO_CHANNEL_ID, -1);
            else if (cursorSchedule != null && cursorSchedule.moveToFirst())
                radioChannelId = cursorSchedule.getLong(cursorSchedule.getColumnIndex("channel_id"));
            else radioChannelId = -1;

            // Save stays disabled until both a channel and a time are known; getTimeInDay returns
            // -1 when neither settings nor the row holds a time.
            menu.findItem(R.id.action__save).setEnabled(radioChannelId != -1 && getTimeInDay() >= 0);
        }// if
    }

    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        boolean consumed = true;
        switch (item.getItemId()) {
            case R.id.action__save:
                save();
                break;
            default:
                consumed = false;
                break;
        }

        return consumed;
    }

    @Override
    public void onActivityCreated(Bundle savedInstanceState) {
        super.onActivityCreated(savedInstanceState);

        // Only the schedule loader is started here; the radio-channel loader depends on the
        // channel id that changeScheduleCursor puts into settings, so it is started from there.
        getLoaderManager().initLoader(idLoaderSchedule, null, this);
    }

    @Override
    public void onActivityResult(int requestCode, int resultCode, Intent data) {
        super.onActivityResult(requestCode, resultCode, data);

        switch (requestCode) {
            case REQ_PICK_RADIO_CHANNEL:
                switch (resultCode) {
                    case Activity.RESULT_OK:
                        /* The Activity must return single radio channel content Uri. */
                        getSettings().putLong(EXTRA_RADIO_CHANNEL_ID, ContentUris.parseId(data.getData()));
                        // Restarts the channel loader so that its query uses the newly stored id,
                        // which refreshes the name, logo and save state.
                        getLoaderManager().restartLoader(idLoaderRadioChannel, null, this);

                        break;
                    default:
                        break;
                }

                break;
            case REQ_PICK_BACKUP_MUSIC:
                switch (resultCode) {
                    case Activity.RESULT_OK:
                        // On KitKat and later the picker uses ACTION_OPEN_DOCUMENT, so a
                        // persistable read grant is taken to keep the stored URI readable later.
                        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.KITKAT)
                            Intents.takePersistableUriPermission(getContext(), data, Intent.FLAG_GRANT_READ_URI_PERMISSION);

                        getSettings().putString(EXTRA_BACKUP_MEDIA_URI, data.getDataString());
                        updateTextBackupMusic();

                        break;
                    default:
                        break;
                }

                break;
            default:
                break;
        }
    }

    @Override
    public Loader<Cursor> onCreateLoader(int id, Bundle args) {
        // For a new schedule this asks for item id -1; changeScheduleCursor treats a missing row
        // as no data and falls back to defaults.
        if (id == idLoaderSchedule)
            return new CursorLoader(getContext(),
                    SimpleContract.getContentItemUri(getContext(), RadioChannelsProvider.class, RadioChannelsProvider.Schedules.class, getArguments().getLong(EXTRA_SCHEDULE_ID, -1)),
                    null, null, null, null);

        // Selects the channel whose channel_id equals the id in settings (-1 when none), with an
        // extra query parameter set to 1 on the URI.
        if (id == idLoaderRadioChannel)
            return new CursorLoader(getContext(),
                    SimpleContract.getContentUri(getContext(), RadioChannelsProvider.class, RadioChannelsProvider.RadioChannels.class).buildUpon()
                            .appendQueryParameter("8f0c7dd3-8671-464d-982e-fa8d93658938.limit", Integer.toString(1))
                            .build(),
                    null, Strings.join("channel_id", '=', getSettings().getLong(EXTRA_RADIO_CHANNEL_ID, -1)), null, null);

        // Any other id gets no loader.
        return null;
    }

    @Override
    public void onLoadFinished(Loader<Cursor> loader, Cursor data) {
        // Sends each result to the matching cursor handler; onLoaderReset passes null through the
        // same handlers so that old cursors are closed and the views cleared.
        final int id = loader.getId();
        if (id == idLoaderSchedule)
            changeScheduleCursor(data);
        else if (id == idLoaderRadioChannel)
            changeRadioChannelCursor(data);
    }

    @Override
    public void onLoaderReset(Loader<Cursor> loader) {
        final int id = loader.getId();
        if (id == idLoaderSchedule)
            changeScheduleCursor(null);
        else if (id == idLoaderRadioChannel)
            changeRadioChannelCursor(null);
    }

    @Override
    public Messenger getMessenger(Fad7 requester) {
        return fad7Messenger;
    }

    private boolean shouldFinishActivityOnSaved() {
        return getArguments().getBoolean(EXTRA_FINISH_ACTIVITY_ON_SAVED, false);
    }

    /**
     * Runs on every schedule load and reset: it swaps and closes the cursor, refreshes every field
     * from settings or the row, and reloads the channel.
     */
    private synchronized void changeScheduleCursor(@Nullable Cursor newCursor) {
        final Bundle settings = getSettings();

        if (cursorSchedule != null && cursorSchedule != newCursor)
            cursorSchedule.close();
        cursorSchedule = newCursor;

        // Moves to the first row, which every later read in this method relies on; an empty or
        // null cursor counts as no data.
        final boolean hasData = cursorSchedule != null && cursorSchedule.moveToFirst();

        // A value already in settings wins over the stored column; with neither, a new schedule
        // starts enabled.
        switchEnabled.setChecked(settings.containsKey(EXTRA_ENABLED)
                ? settings.getBoolean(EXTRA_ENABLED, true)
                : hasData
                ? cursorSchedule.getInt(cursorSchedule.getColumnIndex("enabled")) == 1
                : true);
        updateTextTimeInDay(getTimeInDay());
        updateTextDaysInWeek(getDaysInWeek());
        // Writes the row's channel id (-1 when there is no row) into settings unless a picked one is
        // there (the loader delivers again on each restart); the next line then queries that id.
        if (!settings.containsKey(EXTRA_RADIO_CHANNEL_ID)) settings.putLong(EXTRA_RADIO_CHANNEL_ID, hasData ? cursorSchedule.getLong(cursorSchedule.getColumnIndex("channel_id")) : -1);
        getLoaderManager().restartLoader(idLoaderRadioChannel, null, this);
        updateTextBackupMusic();
        updateTextStopAfter();

        // The activity is null after detaching, and in that case the menu refresh is skipped.
        final FragmentActivity activity = getActivity();
        if (activity != null)
            activity.supportInvalidateOptionsMenu();
    }

    /**
     * Swaps and closes the channel cursor, then shows the first row's display name and logo, or
     * clears both when there is no row.
     */
    private synchronized void changeRadioChannelCursor(@Nullable Cursor newCursor) {
        if (cursorRadioChannel != null && cursorRadioChannel != newCursor)
            cursorRadioChannel.close();
        cursorRadioChannel = newCursor;

        final boolean hasData = cursorRadioChannel != null && cursorRadioChannel.moveToFirst();

        textRadioChannel.setText(hasData
                ? cursorRadioChannel.getString(cursorRadioChannel.getColumnIndex("display_name"))
                : null);
        final String logoUriText = hasData ? cursorRadioChannel.getString(cursorRadioChannel.getColumnIndex("logo_uri")) : null;
        // An empty or missing logo_uri clears the image instead of passing an empty URI to the
        // drawee.
        if (TextUtils.isEmpty(logoUriText))
            draweeRadioLogo.setImageBitmap(null);
        else draweeRadioLogo.setImageURI(Uri.parse(logoUriText));

        final FragmentActivity activity = getActivity();
        if (activity != null)
            activity.supportInvalidateOptionsMenu();
    }

    private void updateTextTimeInDay(long timeInDay) {
        // timeInDay is an offset in milliseconds from midnight, formatted as a time of day; -1
        // (unset) clears the text.
        textTimeInDay.setText(timeInDay >= 0 ? DateTime.formatSameDayTime(DateTime.beginOfToday().getTimeInMillis() + timeInDay) : null);
    }

    private void updateTextDaysInWeek(int daysInWeek) {
        final CharSequence daysInWeekString = formatDaysInWeekString(daysInWeek);
        // formatDaysInWeekString returns null for an empty mask, which is shown as the "none"
        // string.
        if (TextUtils.isEmpty(daysInWeekString))
            textDaysInWeek.setText(R.string.none);
        else textDaysInWeek.setText(daysInWeekString);
    }

    private void updateTextBackupMusic() {
        final Bundle settings = getSettings();
        final String uriText;
        // Takes the settings value when the key is present, even when that value is null;
        // otherwise it reads the row.
        if (settings.containsKey(EXTRA_BACKUP_MEDIA_URI))
            uriText = settings.getString(EXTRA_BACKUP_MEDIA_URI);
        else if (cursorSchedule != null && cursorSchedule.moveToFirst())
            uriText = cursorSchedule.getString(cursorSchedule.getColumnIndex("backup_media_uri"));
        else uriText = null;

        if (TextUtils.isEmpty(uriText))
            textBackupMusic.setText(null);
        else try {
            textBackupMusic.setText(URIs.getOpenableUriDisplayName(getContext(), Uri.parse(uriText)));
        } catch (Throwable t) {
            go.e(t);
        }
    }

    private void updateTextStopAfter() {
        final long stopAfter = getStopAfter();
        // Zero or a negative value means no stop, matching the first entry of STOP_AFTER_PERIODS.
        if (stopAfter <= 0)
            textStopAfter.setText(R.string.none);
        else textStopAfter.setText(DateTime.formatXHoursYMinutesZSeconds(getContext(), stopAfter));
    }

    private void showTimePickerDialog() {
        // The dialog opens at the current clock time, not at the stored time, in 12-hour mode
        // because is24HourView is false.
        final Calendar now = Calendar.getInstance();
        final android.app.TimePickerDialog dialog = new android.app.TimePickerDialog(getContext(),
                new android.app.TimePickerDialog.OnTimeSetListener() {
                    @Override
                    public void onTimeSet(TimePicker view, int hourOfDay, int minute) {
                        // Converts the pick into milliseconds since midnight: 7:30 gives 7 *
                        // 3600000 + 30 * 60000 = 27000000.
                        final long time = hourOfDay * 3600000L + minute * 60000L;
                        getSettings().putLong(EXTRA_TIME_IN_DAY, time);
                        updateTextTimeInDay(time);

                        // Refreshes the menu because a time is one of the two conditions for
                        // enabling save.
                        final FragmentActivity activity = getActivity();
                        if (activity != null)
                            activity.supportInvalidateOptionsMenu();
                    }
                },
                now.get(Calendar.HOUR_OF_DAY),
                now.get(Calendar.MINUTE),
                false);

        dialog.show();
    }

    /**
     * Returns -1 when neither settings nor a loaded row holds a time; onCreateOptionsMenu and
     * updateTextTimeInDay read that as unset.
     */
    private long getTimeInDay() {
        final Bundle settings = getSettings();
        return settings.containsKey(EXTRA_TIME_IN_DAY)
                ? settings.getLong(EXTRA_TIME_IN_DAY, 0)
                : cursorSchedule != null && cursorSchedule.moveToFirst()
                ? cursorSchedule.getLong(cursorSchedule.getColumnIndex("time_in_day"))
                : -1;
    }

    /**
     * Returns a DAYS_IN_WEEK bitmask, and 0 means no repeat days.
     */
    private int getDaysInWeek() {
        final Bundle settings = getSettings();
        return settings.containsKey(EXTRA_DAYS_IN_WEEK)
                ? settings.getInt(EXTRA_DAYS_IN_WEEK, 0)
                : cursorSchedule != null && cursorSchedule.moveToFirst()
                ? cursorSchedule.getInt(cursorSchedule.getColumnIndex("days_in_week"))
                : 0;
    }

    /**
     * Returns milliseconds, and 0 means the stop-after function is off.
     */
    private long getStopAfter() {
        final Bundle settings = getSettings();
        return settings.containsKey(EXTRA_STOP_AFTER)
                ? settings.getLong(EXTRA_STOP_AFTER, 0)
                : cursorSchedule != null && cursorSchedule.moveToFirst()
                ? cursorSchedule.getLong(cursorSchedule.getColumnIndex("stop_after"))
                : 0;
    }

    private void showDaysInWeekPickerDialog() {
        final Calendar now = Calendar.getInstance();
        final DateFormat dayNameFormat = new SimpleDateFormat("EEEE");
        final List<String> daysInWeekNames = new ArrayList<>();
        // Names are built Monday to Sunday by moving a calendar to each weekday and formatting it
        // with "EEEE".
        for (int calendarDay : new int[]{
                Calendar.MONDAY,
                Calendar.TUESDAY,
                Calendar.WEDNESDAY,
                Calendar.THURSDAY,
                Calendar.FRIDAY,
                Calendar.SATURDAY,
                Calendar.SUNDAY}) {
            now.set(Calendar.DAY_OF_WEEK, calendarDay);
            daysInWeekNames.add(dayNameFormat.format(now.getTime()));
        }// for
        // The array is sized by the seven names but filled by DAYS_IN_WEEK index, so DAYS_IN_WEEK
        // must list its flags in the same Monday-to-Sunday order and have no more than seven.
        final boolean[] checkedDays = new boolean[daysInWeekNames.size()];

        final int daysInWeek = getDaysInWeek();
        for (int i = 0; i < RadioChannelsProvider.Schedules.DAYS_IN_WEEK.length; ++i)
            checkedDays[i] = (RadioChannelsProvider.Schedules.DAYS_IN_WEEK[i] & daysInWeek) == RadioChannelsProvider.Schedules.DAYS_IN_WEEK[i];

        //noinspection unchecked
        new Fad7(TASK__DAYS_IN_WEEK_PICKER, new MessengerProvider[]{this})
                .setTitle(R.string.repeat)
                .setMultiChoiceItems(daysInWeekNames.toArray(new String[daysInWeekNames.size()]), checkedDays, null)
                .setPositiveButton(android.R.string.ok)
                .setNegativeButton(android.R.string.cancel)
                .show(getFragmentManager());
    }

    /**
     * Picks an openable audio file limited to local content, also listing "application/ogg" as an
     * accepted MIME type.
     */
    private void startActivityToPickBackupMusic() {
        Intent intent;
        // On KitKat and later ACTION_OPEN_DOCUMENT is used, which allows the persistable
        // permission taken in onActivityResult.
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.KITKAT)
            intent = new Intent(Intent.ACTION_OPEN_DOCUMENT);
        else intent = new Intent(Intent.ACTION_GET_CONTENT);
        intent = intent.addCategory(Intent.CATEGORY_OPENABLE)
                .setType("audio/*")
                .putExtra(Intent.EXTRA_MIME_TYPES, new String[]{"application/ogg"})
                .putExtra(Intent.EXTRA_LOCAL_ONLY, true);

        startActivityForResult(intent, REQ_PICK_BACKUP_MUSIC);
    }

    private void showStopAfterPickerDialog() {
        final List<String> items = new ArrayList<>();
        final long stopAfter = getStopAfter();
        // Stays -1 when the current value matches no preset, so no item is preselected; 600000
        // would select index 2.
        int checkedItem = -1;

        for (int i = 0; i < STOP_AFTER_PERIODS.length; ++i) {
            if (STOP_AFTER_PERIODS[i] <= 0)
                items.add(getString(R.string.none));
            else items.add(DateTime.formatXHoursYMinutesZSeconds(getContext(), STOP_AFTER_PERIODS[i]));

            if (STOP_AFTER_PERIODS[i] == stopAfter)
                checkedItem = i;
        }

        //noinspection unchecked
        new Fad7(TASK__STOP_AFTER_PICKER, new MessengerProvider[]{this})
                .setTitle(R.string.text__stop_after)
                .setSingleChoiceItems(items.toArray(new String[items.size()]), checkedItem, null)
                .setPositiveButton(android.R.string.ok)
                .setNegativeButton(android.R.string.cancel)
                .show(getFragmentManager());
    }

    private void startRadioChannelPicker() {
        final Bundle args = new Bundle();
        // Asks the channel list to return the clicked channel instead of playing it; the result
        // arrives in onActivityResult under REQ_PICK_RADIO_CHANNEL.
        args.putBoolean(RadioChannelsFragment.EXTRA_DONT_PLAY_CHANNEL_ON_CLICKED, true);
        RadioChannelsFragment.startActivityForExternalSearch(getContext(), args, this, REQ_PICK_RADIO_CHANNEL);
    }

    /**
     * Builds one insert or update from the settings keys that are present, so an update changes
     * only those columns and an insert holds only those values.
     */
    private void save() {
        final Bundle settings = getSettings();

        final Uri uri = SimpleContract.getContentUri(getContext(), RadioChannelsProvider.class, RadioChannelsProvider.Schedules.class);
        final long id = getArguments().getLong(EXTRA_SCHEDULE_ID, -1);
        final ContentProviderOperation.Builder oBuilder;
        // The schedule id from the arguments decides the operation: -1 inserts at the table URI,
        // and any other id updates that item's URI.
        if (id == -1)
            oBuilder = CPOBuilder.newInsert(uri);
        else oBuilder = CPOBuilder.newUpdate(ContentUris.withAppendedId(uri, id));

        if (settings.containsKey(EXTRA_ENABLED))
            oBuilder.withValue("enabled", settings.getBoolean(EXTRA_ENABLED, true) ? 1 : 0);
        if (settings.containsKey(EXTRA_RADIO_CHANNEL_ID))
            oBuilder.withValue("channel_id", settings.getLong(EXTRA_RADIO_CHANNEL_ID, -1));
        if (settings.containsKey(EXTRA_TIME_IN_DAY))
            oBuilder.withValue("time_in_day", settings.getLong(EXTRA_TIME_IN_DAY, 0));
        if (settings.containsKey(EXTRA_DAYS_IN_WEEK))
            oBuilder.withValue("days_in_week", settings.getInt(EXTRA_DAYS_IN_WEEK, 0));
        if (settings.containsKey(EXTRA_BACKUP_MEDIA_URI))
            oBuilder.withValue("backup_media_uri", settings.getString(EXTRA_BACKUP_MEDIA_URI));
        if (settings.containsKey(EXTRA_STOP_AFTER))
            oBuilder.withValue("stop_after", settings.getLong(EXTRA_STOP_AFTER));

        // Sends the operation as a batch to the provider's authority and attaches a pending intent
        // for the job service's radio-schedule alarm updater, so alarms can be rebuilt after the
        // write.
        CPOExecutor.IntentBuilder
                .newBatchOperations(getContext(), null, uri.getAuthority())
                .addOperations(oBuilder.build())
                .addPostPendingIntents(JobService.IntentBuilder.newAlarmsUpdaterForRadioSchedules(getContext()).buildPendingIntent(0, PendingIntent.FLAG_UPDATE_CURRENT))
                .startService();

        // The activity is finished only when the arguments asked for it, as startActivityAsEditor
        // always does.
        if (shouldFinishActivityOnSaved())
            finishActivity();
    }
}
