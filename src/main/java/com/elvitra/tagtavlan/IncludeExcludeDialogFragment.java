/*
 * Shows a dialog where the user picks a set of items and chooses whether the filter includes or
 * excludes them, then reports the choice to the target fragment through onActivityResult.
 * Subclasses supply the title, the list of items and whether items are typed as text or toggled as
 * chips. In chip mode, getItems runs on a background thread after the dialog shows, and the chips
 * are built on the UI thread once it returns. Both modes keep the current selection in
 * selectedItems, which is saved to and restored from the instance-state Bundle under "ie_selected"
 * and "ie_include". OK sends result code 0 with an Intent, and Cancel or dismissing sends 1 with
 * null.
 */
package com.elvitra.tagtavlan;

import android.app.Dialog;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.res.ColorStateList;
import android.os.Bundle;
import android.text.TextUtils;
import android.view.View;
import android.view.inputmethod.InputMethodManager;
import android.widget.CompoundButton;
import android.widget.EditText;
import android.widget.RadioButton;
import android.widget.TextView;

import androidx.annotation.NonNull;
import androidx.appcompat.app.AlertDialog;
import androidx.appcompat.view.ContextThemeWrapper;
import androidx.core.content.ContextCompat;
import androidx.fragment.app.DialogFragment;
import androidx.fragment.app.Fragment;

import com.google.android.material.chip.Chip;
import com.google.android.material.chip.ChipGroup;
import com.google.android.material.dialog.MaterialAlertDialogBuilder;

import java.text.Collator;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Locale;
import java.util.TreeSet;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

public abstract class IncludeExcludeDialogFragment extends DialogFragment {
    /**
     * Raw set ordered by the comparator chosen in the constructor; chip listeners add and remove
     * entries, and it seeds the text field in text mode.
     */
    TreeSet selectedItems;
    /**
     * True means include, false means exclude; it only follows the include radio button's checked
     * state.
     */
    private boolean includeMode = true;

    /**
     * Set only in text mode by onCreateDialog; it stays null in chip mode, which hideKeyboard and
     * onSaveInstanceState check for.
     */
    private EditText inputField;

    /**
     * Picks the set order from usesTextInput, so a subclass's answer must not depend on its own
     * fields, which are not yet set while this constructor runs.
     */
    public IncludeExcludeDialogFragment() {
        inputField = null;
        try {
            if (!usesTextInput())
                selectedItems = new TreeSet<>(Collator.getInstance(new Locale("sv")));
            else
                selectedItems = new TreeSet<>(new IntStringComparator());
        } catch (Exception e) {
            // If the Collator or comparator setup throws, the set falls back to the natural String
            // order.
            selectedItems = new TreeSet<>();
        }
    }

    private void hideKeyboard() {
        try {
            if (inputField != null)
            {
                // Any failure, such as a null context after detaching, is caught below and
                // ignored.
                InputMethodManager imm = (InputMethodManager) getContext().getSystemService(Context.INPUT_METHOD_SERVICE);
                imm.hideSoftInputFromWindow(inputField.getWindowToken(), 0);
                inputField.clearFocus();
            }
        } catch (Exception e) {
            Common.ignoreException(e);
        }
    }

    /**
     * getButton returns the button only after the dialog has been shown, so this and the positive
     * variant are called from onShow and later code.
     */
    final void setNeutralButtonEnabled(AlertDialog dialog, boolean enabled) {
        dialog.getButton(AlertDialog.BUTTON_NEUTRAL).setEnabled(enabled);
        if (getContext() != null)
            dialog.getButton(AlertDialog.BUTTON_NEUTRAL).setTextColor(ContextCompat.getColor(getContext(), enabled ? R.color.colorAccent : R.color.colorTextDisabled));
    }

    final void setPositiveButtonEnabled(AlertDialog dialog, boolean enabled) {
        dialog.getButton(AlertDialog.BUTTON_POSITIVE).setEnabled(enabled);
        if (getContext() != null)
            dialog.getButton(AlertDialog.BUTTON_POSITIVE).setTextColor(ContextCompat.getColor(getContext(), enabled ? R.color.colorAccent : R.color.colorTextDisabled));
    }

    protected abstract int getTitleResId();

    protected abstract String[] getItems(Context context);

    protected abstract boolean usesTextInput();

    /**
     * Matching "[^,]+" skips empty pieces, and "^0+(?!$)" strips leading zeros but leaves the last
     * one. For example, "007,,000,7" gives "7", "0", "7", and the set then keeps "0" and "7" in
     * its comparator's order. Spaces are not trimmed, so " 07" stays as typed.
     */
    private ArrayList parseSelection(String input) {
        //
        // Split on commas, strip leading zeros and drop duplicates
        //
        Matcher m = Pattern.compile("[^,]+").matcher(input);
        TreeSet parsedSet = new TreeSet<>(new IntStringComparator());
        while (m.find())
            parsedSet.add(m.group().replaceFirst("^0+(?!$)", ""));
        return new ArrayList<>(parsedSet);
    }

    @SuppressWarnings("unchecked")
    @Override public void onSaveInstanceState(Bundle outState) {
        // Chip mode saves the set itself. Text mode saves the parsed field text so unsubmitted
        // edits survive. A null value makes onCreateDialog fall back to the arguments.
        if (!usesTextInput())
            outState.putStringArrayList("ie_selected", new ArrayList<>(selectedItems));
        else if (inputField != null)
            outState.putStringArrayList("ie_selected", parseSelection(inputField.getText().toString()));
        else
            outState.putStringArrayList("ie_selected", null);
        outState.putBoolean("ie_include", includeMode);
        super.onSaveInstanceState(outState);
    }

    @SuppressWarnings("unchecked")
    @NonNull
    @Override
    public Dialog onCreateDialog(Bundle savedInstanceState) {
        // getArguments must be non-null, since args.getBoolean is evaluated even when saved state
        // exists.
        Bundle args = getArguments();

        // Clearing first keeps a recreated dialog from merging the old selection with the restored
        // one.
        selectedItems.clear();

        // Saved state takes priority over the arguments, and a null or missing saved list falls
        // back to the arguments' list.
        if (savedInstanceState != null)
        {
            if (savedInstanceState.getStringArrayList("ie_selected") != null)
                selectedItems.addAll(savedInstanceState.getStringArrayList("ie_selected"));
            else {
                ArrayList<String> items = args.getStringArrayList("ie_selected");
                selectedItems.addAll(items == null ? new ArrayList<String>() : items);
            }
        } else {
            ArrayList<String> items = args.getStringArrayList("ie_selected");
            selectedItems.addAll(items == null ? new ArrayList<String>() : items);
        }

        includeMode = (savedInstanceState != null ? savedInstanceState.getBoolean("ie_include", args.getBoolean("ie_include")) : args.getBoolean("ie_include"));

        MaterialAlertDialogBuilder builder = new MaterialAlertDialogBuilder(getActivity(), R.style.DialogTheme);
        final View view = View.inflate(getContext(), R.layout.dialog_include_exclude, null);

        final RadioButton ieInclude = view.findViewById(R.id.ie_include);
        final RadioButton ieExclude = view.findViewById(R.id.ie_exclude);

        if (includeMode)
            ieInclude.setChecked(true);
        else
            ieExclude.setChecked(true);

        // Only the include button has a listener, so includeMode flips whenever its checked state
        // changes, including when selecting exclude unchecks it.
        ieInclude.setOnCheckedChangeListener(new CompoundButton.OnCheckedChangeListener() {
            @Override
            public void onCheckedChanged(CompoundButton buttonView, boolean isChecked) {
                includeMode = isChecked;
            }
        });

        if (!usesTextInput())
            view.findViewById(R.id.ie_chips_container).setVisibility(View.VISIBLE);
        else
        {
            view.findViewById(R.id.ie_input_container).setVisibility(View.VISIBLE);
            view.findViewById(R.id.ie_input_info).setVisibility(View.VISIBLE);
            inputField = view.findViewById(R.id.ie_input);
            // The restored items are joined with commas, the same form parseSelection reads back,
            // and the cursor is placed at the end.
            inputField.setText(TextUtils.join(",", selectedItems));
            inputField.setSelection(inputField.getText().length());
            // Text mode has nothing to load, so the contents are shown at once.
            view.findViewById(R.id.ie_loading).setVisibility(View.GONE);
            view.findViewById(R.id.ie_contents).setVisibility(View.VISIBLE);
        }

        builder.setView(view);

        builder.setPositiveButton(getString(R.string.ok), new DialogInterface.OnClickListener() {
            public void onClick(DialogInterface dialog, int which) {
                Intent data = new Intent();
                // Result code 0 means a selection was made; text mode sends the parsed field text
                // rather than selectedItems.
                if (!usesTextInput())
                    data.putStringArrayListExtra("ie_selected", new ArrayList<>(selectedItems));
                else
                    data.putStringArrayListExtra("ie_selected", parseSelection(inputField.getText().toString()));
                data.putExtra("ie_include", includeMode);
                Fragment frag = getTargetFragment();
                if (frag != null)
                    frag.onActivityResult(getTargetRequestCode(), 0, data);
            }
        });

        // Result code 1 with null data is the same signal onCancel sends.
        builder.setNegativeButton(getString(R.string.cancel), new DialogInterface.OnClickListener() {
            public void onClick(DialogInterface dialog, int which) {
                Fragment frag = getTargetFragment();
                if (frag != null)
                    frag.onActivityResult(getTargetRequestCode(), 1, null);
            }
        });

        // Captured before any chip toggles, so the neutral button exists only if the dialog opened
        // with a selection.
        final boolean hasSelection = selectedItems.size() > 0;
        if (hasSelection) {
            builder.setNeutralButton(getString(R.string.disable), new DialogInterface.OnClickListener() {
                public void onClick(DialogInterface dialog, int which) {
                    Intent data = new Intent();
                    // The neutral button sends a null selection and include mode true, with result
                    // code 0.
                    data.putExtra("ie_selected", (String[]) null);
                    data.putExtra("ie_include", true);
                    Fragment frag = getTargetFragment();
                    if (frag != null)
                        frag.onActivityResult(getTargetRequestCode(), 0, data);
                }
            });
        }

        final AlertDialog dialog = builder.create();
        dialog.setTitle(getTitleResId());
        // Chip mode loads the item list only after the dialog is shown, because the buttons can
        // only be disabled at that point.
        if (!usesTextInput()) {
            dialog.setOnShowListener(new DialogInterface.OnShowListener() {
                @Override
                public void onShow(final DialogInterface iface) {
                    // Clears focus from the text field, which is in the layout even though chip
                    // mode does not use it.
                    view.findViewById(R.id.ie_input).clearFocus();
                    // OK and the neutral button stay disabled until the chips exist, so OK cannot
                    // send a result before loading ends.
                    setPositiveButtonEnabled(dialog, false);
                    setNeutralButtonEnabled(dialog, false);

                    final IncludeExcludeDialogFragment fragment = IncludeExcludeDialogFragment.this;
                    new Thread(new Runnable() {
                        @Override
                        public void run() {
                            try {
                                // getItems runs on this background thread and may be slow; a null
                                // or empty result is treated as an error.
                                String[] items = getItems(getContext());
                                if (items == null || items.length < 1)
                                    throw new Exception(getString(R.string.unknown_error));

                                TreeSet allItems;
                                try {
                                    // Sort using Swedish collation
                                    Collator sortCollator = Collator.getInstance(new Locale("sv"));
                                    allItems = new TreeSet<>(sortCollator);
                                    allItems.addAll(Arrays.asList(items));
                                } catch (Exception e) {
                                    allItems = new TreeSet<>(Arrays.asList(items));
                                }

                                // Merging the current selection means chosen items that getItems
                                // no longer returns still appear as checked chips.
                                allItems.addAll(selectedItems);

                                // If the fragment is already detached, the result is dropped
                                // instead of being posted to a missing activity.
                                if (!fragment.isAdded() || fragment.getActivity() == null)
                                    return;

                                final TreeSet finalItems = allItems;

                                fragment.getActivity().runOnUiThread(new Runnable() {
                                    @Override
                                    public void run() {
                                        //
                                        // The fragment may have been detached while the items were loading.
                                        //
                                        final Context context = getContext();
                                        if (context == null)
                                            return;

                                        view.findViewById(R.id.ie_loading).setVisibility(View.GONE);
                                        view.findViewById(R.id.ie_contents).setVisibility(View.VISIBLE);
                                        if (IncludeExcludeDialogFragment.this instanceof TrainTypeDialogFragment)
                                            view.findViewById(R.id.ie_types_info).setVisibility(View.VISIBLE);

                                        ChipGroup chipsGroup = view.findViewById(R.id.ie_chips);
                                        chipsGroup.removeAllViews();

                                        // The first state matches unchecked chips and gets
                                        // colorPrimaryLight; checked chips get
                                        // colorPrimaryLighterer.
                                        ColorStateList chipColors = new ColorStateList(new int[][]{{-android.R.attr.state_checked}, {android.R.attr.state_checked}}, new int[]{ContextCompat.getColor(context, R.color.colorPrimaryLight), ContextCompat.getColor(context, R.color.colorPrimaryLighterer)});

                                        for (final String item : (TreeSet<String>) finalItems)
                                        {
                                            Chip chip = new Chip(new ContextThemeWrapper(context, R.style.Widget_Material3_Chip_Filter), null, 0);
                                            chip.setEnsureMinTouchTargetSize(false);
                                            chip.setChipBackgroundColor(chipColors);
                                            chip.setText(item);
                                            chip.setCheckable(true);
                                            chip.setClickable(true);
                                            chip.setChipIcon(ContextCompat.getDrawable(context, R.drawable.ic_chip_unchecked));
                                            // The chip is checked before its listener is attached,
                                            // so setting the initial state does not change
                                            // selectedItems.
                                            chip.setChecked(selectedItems.contains(item));
                                            chip.setOnCheckedChangeListener(new CompoundButton.OnCheckedChangeListener() {
                                                @Override
                                                public void onCheckedChanged(CompoundButton buttonView, boolean isChecked) {
                                                    if (isChecked)
                                                        selectedItems.add(item);
                                                    else
                                                        selectedItems.remove(item);
                                                }
                                            });

                                            chipsGroup.addView(chip);
                                        }

                                        setPositiveButtonEnabled(dialog, true);
                                        // The neutral button is only re-enabled when it was added,
                                        // since hasSelection controls its creation.
                                        if (hasSelection)
                                            setNeutralButtonEnabled(dialog, true);
                                    }
                                });
                            } catch (final Exception e) {
                                Common.ignoreException(e);
                                if (!fragment.isAdded() || fragment.getActivity() == null)
                                    return;

                                fragment.getActivity().runOnUiThread(new Runnable() {
                                    public void run() {
                                        // As on success, the fragment may have detached since
                                        // this was posted.
                                        if (getContext() == null)
                                            return;
                                        // Without a network connection, a fixed no-network message
                                        // replaces the exception's own message.
                                        String errorMsg = (!Common.isNetworkConnected(IncludeExcludeDialogFragment.this.getContext()) ? getString(R.string.no_network) : e.getMessage());
                                        // OK stays disabled after an error, so only Cancel,
                                        // dismissal or the neutral button can close the dialog.
                                        if (hasSelection)
                                            setNeutralButtonEnabled(dialog, true);
                                        TextView errorView = view.findViewById(R.id.ie_error);
                                        errorView.setText(getString(R.string.error) + ": " + errorMsg);
                                        view.findViewById(R.id.ie_loading).setVisibility(View.GONE);
                                        errorView.setVisibility(View.VISIBLE);
                                    }
                                });
                            }
                        }
                    }).start();
                }
            });
        }
        else
        {
            // Posting defers showing the keyboard until the field's view queue runs, after the
            // dialog is on screen.
            inputField.post(new Runnable() {
                @Override
                public void run() {
                    try {
                        InputMethodManager imm = (InputMethodManager) getActivity().getSystemService(Context.INPUT_METHOD_SERVICE);
                        imm.showSoftInput(inputField, InputMethodManager.SHOW_IMPLICIT);
                    } catch (Exception e) {
                        Common.ignoreException(e);
                    }
                }
            });
        }

        return dialog;
    }

    @Override
    public void onCancel(@NonNull final DialogInterface dialog) {
        // Cancelling by back press or an outside tap reports result code 1, like the Cancel
        // button.
        Fragment frag = getTargetFragment();
        if (frag != null)
            frag.onActivityResult(getTargetRequestCode(), 1, null);
        super.onCancel(dialog);
    }

    @Override
    public void onDismiss(@NonNull final DialogInterface dialog) {
        // Hides the keyboard raised for the text field before the dialog goes away; in chip mode
        // inputField is null and nothing happens.
        hideKeyboard();
        super.onDismiss(dialog);
    }
}
