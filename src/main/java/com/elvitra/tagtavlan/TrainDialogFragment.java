/*
 * Shows a dialog where the user types a train id and may pick a specific date, then reports the
 * search to the hosting activity through TrainDialogListener. onAttach takes the listener from the
 * activity. onCreateDialog builds the view, restores the saved text, date and mode flags, and
 * wires the date checkbox to a MaterialDatePicker. onSaveInstanceState writes the same keys back.
 * trainDate is shared between the picker callbacks and the positive button, which passes it on
 * only while the checkbox is checked.
 */
package com.elvitra.tagtavlan;

import android.app.Activity;
import android.app.Dialog;
import android.content.Context;
import android.content.DialogInterface;
import android.os.Bundle;
import android.text.Editable;
import android.text.TextWatcher;
import android.view.KeyEvent;
import android.view.View;
import android.view.inputmethod.EditorInfo;
import android.view.inputmethod.InputMethodManager;
import android.widget.CheckBox;
import android.widget.CompoundButton;
import android.widget.EditText;
import android.widget.TextView;

import androidx.appcompat.app.AlertDialog;
import androidx.core.content.ContextCompat;
import androidx.fragment.app.DialogFragment;

import com.google.android.material.datepicker.CalendarConstraints;
import com.google.android.material.datepicker.CompositeDateValidator;
import com.google.android.material.datepicker.DateValidatorPointBackward;
import com.google.android.material.datepicker.DateValidatorPointForward;
import com.google.android.material.datepicker.MaterialDatePicker;
import com.google.android.material.datepicker.MaterialPickerOnPositiveButtonClickListener;
import com.google.android.material.dialog.MaterialAlertDialogBuilder;

import java.text.SimpleDateFormat;
import java.util.Arrays;
import java.util.Calendar;
import java.util.Locale;
import java.util.TimeZone;

public class TrainDialogFragment extends DialogFragment
{
    /**
     * Set through setDepartures and carried through the saved state; on restore the default is
     * true, although the field starts false.
     */
    private boolean departures = false;
    private boolean past = false;
    private boolean extraMode = false;
    private TrainDialogListener listener;
    private EditText trainIdField;
    /**
     * The yyyy-MM-dd text of the picked day, or null; it can stay set after the checkbox is
     * unchecked, so the checkbox state decides whether it is used.
     */
    private String trainDate;
    private CheckBox specificDateCheckBox;

    /**
     * The positive button is enabled only for non-empty text. Its colour is updated only when getContext()
     * is non-null.
     */
    private void updateButtonState(final AlertDialog dialog, CharSequence charSequence)
    {
        // Example: null or "" disables the button and colours it colorTextDisabled; "123" enables
        // it with colorAccent.
        boolean hasText;
        if (charSequence == null || charSequence.length() <= 0)
        {
            hasText = false;
        }
        else
        {
            hasText = true;
        }
        dialog.getButton(AlertDialog.BUTTON_POSITIVE).setEnabled(hasText);
        if (this.getContext() != null)
        {
            dialog.getButton(AlertDialog.BUTTON_POSITIVE).setTextColor(ContextCompat.getColor(this.getContext(), hasText ? R.color.colorAccent : R.color.colorTextDisabled));
        }
    }

    @Override
    public void onAttach(Context context)
    {
        super.onAttach(context);
        // A context that is not an Activity leaves listener unset.
        if (!(context instanceof Activity))
        {
            return;
        }
        final Activity activity = (Activity) context;
        try
        {
            listener = (TrainDialogListener) activity;
        }
        catch (ClassCastException e)
        {
            // Rethrown with a message naming the activity, so a host without the interface fails
            // at attach time.
            throw new ClassCastException(activity.toString() + " must implement TrainDialogListener");
        }
    }

    @Override
    public void onSaveInstanceState(Bundle bundle)
    {
        // These keys must match the ones read back in onCreateDialog.
        bundle.putString("trainIdText", trainIdField.getText().toString());
        // A null trainDate is stored as is; the restore path also turns an empty string into null.
        bundle.putString("trainDate", this.trainDate);
        bundle.putBoolean("is_departures", departures);
        bundle.putBoolean("is_past", past);
        bundle.putBoolean("extra_mode", extraMode);
        super.onSaveInstanceState(bundle);
    }

    @Override
    public Dialog onCreateDialog(Bundle savedInstanceState)
    {
        MaterialAlertDialogBuilder builder = new MaterialAlertDialogBuilder(getActivity(), R.style.DialogTheme);
        View v = View.inflate(getContext(), R.layout.dialog_train, null);
        builder.setView(v);

        trainIdField = v.findViewById(R.id.train_id_text);
        specificDateCheckBox = v.findViewById(R.id.search_specific_date);
        if (savedInstanceState != null)
        {
            trainIdField.setText(savedInstanceState.getString("trainIdText"));
            // Puts the cursor after the restored text.
            trainIdField.setSelection(trainIdField.getText().length());
            trainDate = savedInstanceState.getString("trainDate");
            if (trainDate != null && trainDate.isEmpty())
            {
                trainDate = null;
            }
            // Defaults apply only when a key is absent from the bundle.
            departures = savedInstanceState.getBoolean("is_departures", true);
            past = savedInstanceState.getBoolean("is_past", false);
            extraMode = savedInstanceState.getBoolean("extra_mode", false);
        }
        else
        {
            trainIdField.setText("");
        }
        // In extraMode the date choice is locked.
        specificDateCheckBox.setEnabled(!extraMode);

        // setChecked runs before the change listener is installed below, so restoring a checked
        // state shows the saved date without reopening the picker.
        specificDateCheckBox.setChecked(trainDate != null);
        if (trainDate == null || extraMode)
        {
            // Either the plain label or, in extraMode, the faa variant.
            specificDateCheckBox.setText(!extraMode ? R.string.search_specific_date : R.string.search_specific_date_faa);
        }
        if (extraMode)
        {
            // Clears any restored date, so onTrainSearch receives null even if the box was
            // restored as checked.
            trainDate = null;
        }
        else
        {
            if (trainDate != null)
            {
                specificDateCheckBox.setText(getString(R.string.search_specific_date_sel, trainDate));
            }
            specificDateCheckBox.setOnCheckedChangeListener(new CompoundButton.OnCheckedChangeListener()
            {
                public void onCheckedChanged(final CompoundButton button, boolean isChecked)
                {
                    // Unchecking only resets the label; trainDate keeps its value.
                    if (!isChecked)
                    {
                        button.setText(R.string.search_specific_date);
                        return;
                    }
                    Calendar lastSelectableDay = Calendar.getInstance();
                    // The latest selectable day is 13 days after today; opened on the 1st, the
                    // 14th is the last choice.
                    lastSelectableDay.add(Calendar.DAY_OF_MONTH, 13);
                    MaterialDatePicker.Builder pickerBuilder = MaterialDatePicker.Builder.datePicker();
                    pickerBuilder.setTheme(R.style.DatePickerTheme);
                    // allOf requires both validators to pass: on or after the fixed lower bound
                    // and not after lastSelectableDay; setStart and setEnd bound the months the
                    // picker shows.
                    pickerBuilder.setCalendarConstraints(new CalendarConstraints.Builder().setFirstDayOfWeek(Calendar.MONDAY).setValidator(CompositeDateValidator.allOf(Arrays.asList(new CalendarConstraints.DateValidator[]{DateValidatorPointForward.from(1580641200000L), DateValidatorPointBackward.before(lastSelectableDay.getTimeInMillis())}))).setStart(1580641200000L).setEnd(lastSelectableDay.getTimeInMillis()).build());
                    final MaterialDatePicker datePicker = pickerBuilder.build();
                    datePicker.addOnPositiveButtonClickListener(new MaterialPickerOnPositiveButtonClickListener<Long>()
                    {
                        public void onPositiveButtonClick(Long selection)
                        {
                            // A null selection leaves the date and label unchanged.
                            if (selection == null)
                            {
                                return;
                            }
                            Calendar cal = Calendar.getInstance();
                            cal.setTimeInMillis(selection);
                            // This gives the yyyy-MM-dd text that onTrainSearch receives.
                            // The picker's value is midnight UTC of the picked day.
                            SimpleDateFormat sdf = new SimpleDateFormat("yyyy-MM-dd", Locale.US);
                            sdf.setTimeZone(TimeZone.getTimeZone("UTC"));
                            // Formatting this instant in a zone west of UTC would give the
                            // previous day, so the UTC formatter keeps the picked day.
                            trainDate = sdf.format(cal.getTime());
                            button.setText(getString(R.string.search_specific_date_sel, trainDate));
                        }
                    });
                    datePicker.addOnNegativeButtonClickListener(new View.OnClickListener()
                    {
                        public void onClick(View v)
                        {
                            // The box is unchecked unless its label starts with "D"; the cancel
                            // listener below applies the same test.
                            if (!button.getText().toString().startsWith("D"))
                            {
                                button.setChecked(false);
                            }
                        }
                    });
                    datePicker.addOnCancelListener(new DialogInterface.OnCancelListener()
                    {
                        public void onCancel(DialogInterface dialog)
                        {
                            if (!button.getText().toString().startsWith("D"))
                            {
                                button.setChecked(false);
                            }
                        }
                    });
                    // Shown through the activity's fragment manager under the tag "tdtfmp".
                    datePicker.show(getActivity().getSupportFragmentManager(), "tdtfmp");
                    try
                    {
                        // Running the pending show now makes getView non-null so the header can be
                        // hidden; on any failure the header stays visible.
                        getActivity().getSupportFragmentManager().executePendingTransactions();
                        datePicker.getView().findViewById(R.id.mtrl_picker_header).setVisibility(View.GONE);
                    }
                    catch (Exception e)
                    {
                        Common.ignoreException(e);
                    }
                }
            });
        }

        builder.setPositiveButton(getString(R.string.show_train), new DialogInterface.OnClickListener()
        {
            public void onClick(DialogInterface dialog, int id)
            {
                // The IME Done action calls performClick, which runs this listener even when the
                // button is disabled, so this check is what stops an empty search.
                if (trainIdField.getText().length() > 0)
                {
                    // The date is passed only while the box is checked, otherwise null.
                    listener.onTrainSearch(trainIdField.getText().toString(), specificDateCheckBox.isChecked() ? trainDate : null);
                }
            }
        });
        builder.setNegativeButton(getString(R.string.cancel), new DialogInterface.OnClickListener()
        {
            // No action; the dialog closes as for any button.
            public void onClick(DialogInterface dialog, int id)
            {
            }
        });
        final AlertDialog dialog = builder.create();
        dialog.setTitle(R.string.action_show_train);

        trainIdField.setOnEditorActionListener(new TextView.OnEditorActionListener()
        {

            public boolean onEditorAction(TextView v, int actionId, KeyEvent event)
            {
                if (actionId == EditorInfo.IME_ACTION_DONE)
                {
                    dialog.getButton(AlertDialog.BUTTON_POSITIVE).performClick();
                }
                // Returning false leaves the default editor-action handling in place.
                return false;
            }
        });
        // A no-op listener that the delayed task in onShow replaces.
        trainIdField.setOnFocusChangeListener(new View.OnFocusChangeListener()
        {
            public void onFocusChange(View v, boolean hasFocus)
            {
            }
        });
        trainIdField.addTextChangedListener(new TextWatcher()
        {
            public void afterTextChanged(Editable s)
            {
                // Keeps the positive button in step with every edit.
                TrainDialogFragment.this.updateButtonState(dialog, s);
            }

            public void beforeTextChanged(CharSequence s, int start, int count, int after)
            {
            }

            public void onTextChanged(CharSequence s, int start, int before, int count)
            {
            }
        });
        dialog.setOnShowListener(new DialogInterface.OnShowListener()
        {
            public void onShow(DialogInterface dialogInterface)
            {
                // The watcher fires only on changes, so restored text such as "123" needs this
                // call to enable the button when the dialog first appears.
                TrainDialogFragment.this.updateButtonState(dialog, TrainDialogFragment.this.trainIdField.getText());
                // After 100 ms a focus listener that shows the soft keyboard is installed, and
                // requestFocus then fires it; any exception is ignored.
                TrainDialogFragment.this.trainIdField.postDelayed(new Runnable()
                {
                    public void run()
                    {
                        try
                        {
                            TrainDialogFragment.this.trainIdField.setOnFocusChangeListener(new View.OnFocusChangeListener()
                            {
                                public void onFocusChange(View v, final boolean hasFocus)
                                {
                                    TrainDialogFragment.this.trainIdField.post(new Runnable()
                                    {
                                        public void run()
                                        {
                                            try
                                            {
                                                ((InputMethodManager) TrainDialogFragment.this.getActivity().getSystemService(Context.INPUT_METHOD_SERVICE)).showSoftInput(TrainDialogFragment.this.trainIdField, InputMethodManager.SHOW_IMPLICIT);
                                            }
                                            catch (Exception e)
                                            {
                                                Common.ignoreException(e);
                                            }
                                        }
                                    });
                                }
                            });
                            TrainDialogFragment.this.trainIdField.requestFocus();
                        }
                        catch (Exception e)
                        {
                            Common.ignoreException(e);
                        }
                    }
                }, 100);
            }
        });
        return dialog;
    }

    @Override
    public void onDismiss(DialogInterface dialogInterface)
    {
        super.onDismiss(dialogInterface);
        // Tells the host that the dialog has closed, whether by a search, cancel or back.
        listener.onDialogDismissed();
        if (trainIdField != null)
        {
            trainIdField.clearFocus();
        }
    }

    /**
     * This is read when onCreateDialog builds the dialog. A saved state overrides it.
     */
    public void setExtraMode(boolean extraModeParam)
    {
        extraMode = extraModeParam;
    }

    public void setDepartures(boolean departuresParam)
    {
        departures = departuresParam;
    }
    public void setPast(boolean pastParam)
    {
        past = pastParam;
    }

    public interface TrainDialogListener
    {
        void onDialogDismissed();

        /**
         * trainId is the entered train id. date is a yyyy-MM-dd date or null.
         */
        void onTrainSearch(String trainId, String date);
    }
}
