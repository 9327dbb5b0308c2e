/*
 * A time-of-day dialog that sets long value 0 before the base class handles the positive button.
 */
package app.fragments;

import android.content.DialogInterface;
import android.os.Bundle;
import android.text.format.DateFormat;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TimePicker;

import app.utils.DateTime;

import bratania.android.fad7.Fad7;
import bratania.android.underdogs.Nullable;

import java.util.Calendar;

/**
 * A dialog to pick a time of day. On its positive button ({@code what} -3) the picked time, taken
 * as today's, is in long value 0 as epoch ms.
 */
public final class TimePickerDialog extends Fad7 {

    /**
     * Set only when the dialog builds its view; otherwise it stays null.
     */
    private TimePicker timePicker;

    public TimePickerDialog() {
        setMessage(null).setPositiveButton(android.R.string.ok).setNegativeButton(android.R.string.cancel);
    }

    @Nullable
    @Override
    public View onCreateView(LayoutInflater inflater, @Nullable ViewGroup container, @Nullable Bundle savedInstanceState) {
        if (!isUsedForAlertDialog(inflater)) return null;
        timePicker = new TimePicker(inflater.getContext());
        // The 12- or 24-hour display follows the device setting.
        timePicker.setIs24HourView(DateFormat.is24HourFormat(inflater.getContext()));
        return timePicker;
    }

    /**
     * The hour and minute getters of TimePicker used below are deprecated.
     */
    @SuppressWarnings("deprecation")
    @Override
    public void onClick(DialogInterface dialog, int which) {
        if (which == DialogInterface.BUTTON_POSITIVE) {
            // Starts from DateTime.beginOfToday(), so picking 07:30 yields that start with hour 7
            // and minute 30 set.
            final Calendar time = DateTime.beginOfToday();
            time.set(Calendar.HOUR_OF_DAY, timePicker.getCurrentHour());
            time.set(Calendar.MINUTE, timePicker.getCurrentMinute());
            // The value is stored before super.onClick runs, so it is present when the base class
            // handles the button.
            setLongValue(0, time.getTimeInMillis());
        }
        super.onClick(dialog, which);
    }
}
