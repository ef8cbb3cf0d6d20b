// Stand-in for the searchable spinner library's SearchableSpinner (com.toptoche.searchablespinner, not served).
package com.toptoche.searchablespinnerlibrary;

import android.content.Context;
import android.content.ContextWrapper;
import android.content.DialogInterface;
import android.util.AttributeSet;
import android.view.MotionEvent;
import android.widget.SpinnerAdapter;

import androidx.appcompat.widget.AppCompatSpinner;
import androidx.fragment.app.FragmentActivity;

import java.util.ArrayList;
import java.util.List;

/**
 * A spinner that opens a searchable list instead of its drop-down. A tap opens a
 * {@link SearchableListDialog} of the adapter's items, unless a dialog is already showing (see
 * setDialogShowing) or the spinner is disabled. Picking an item there selects it here and tells
 * the item click listener.
 *
 * In widget mode (setIsWidget(true)) the spinner shows no dialog itself: a tap calls the dialog
 * show listener (with a null dialog), which builds and shows the dialog and hands it over with
 * setSearchableListDialog; the spinner then hears of its picks and its dismissal. Otherwise the
 * spinner shows the dialog set by setSearchableListDialog, or a plain one, and calls the show
 * listener once it is on screen.
 */
@SuppressWarnings({"rawtypes", "unchecked", "serial"})
public class SearchableSpinner extends AppCompatSpinner {

    private static final String DIALOG_TAG = "searchable_list_dialog";

    private boolean isWidget;
    private boolean dialogShowing;
    private boolean skipFirstItemInList;
    private String text;
    private DialogInterface.OnShowListener onDialogShowListener;
    private DialogInterface.OnDismissListener onDialogDismissListener;
    private SearchableListDialog.SearchableItem onSearchableItemClickListener;
    private SearchableListDialog searchableListDialog;
    private boolean ownDialog;

    private final SearchableListDialog.SearchableItem pickListener = new SearchableListDialog.SearchableItem() {
        @Override
        public void onSearchableItemClicked(Object item, int position) {
            int index = indexOfItem(item);
            if (index >= 0) setSelection(index);
            if (onSearchableItemClickListener != null) {
                onSearchableItemClickListener.onSearchableItemClicked(item, index);
            }
        }
    };

    public SearchableSpinner(Context context) {
        super(context);
    }

    public SearchableSpinner(Context context, AttributeSet attrs) {
        super(context, attrs);
    }

    public SearchableSpinner(Context context, AttributeSet attrs, int defStyleAttr) {
        super(context, attrs, defStyleAttr);
    }

    public void setIsWidget(boolean isWidget) {
        this.isWidget = isWidget;
    }

    /** Marks a dialog as showing; while it is, taps open nothing. */
    public void setDialogShowing(boolean dialogShowing) {
        this.dialogShowing = dialogShowing;
    }

    public boolean isDialogShowing() {
        return dialogShowing;
    }

    /** Leaves the adapter's first item (e.g. "none") out of the searchable list. */
    public void setSkipFirstItemInList(boolean skipFirstItemInList) {
        this.skipFirstItemInList = skipFirstItemInList;
    }

    /** The info text shown in the dialog above the search field. */
    public void setText(String text) {
        this.text = text;
        if (searchableListDialog != null && searchableListDialog.getDialog() != null) {
            searchableListDialog.setInfoText(text);
        }
    }

    public void setOnDialogShowListener(DialogInterface.OnShowListener listener) {
        onDialogShowListener = listener;
    }

    public void setOnDialogDismissListener(DialogInterface.OnDismissListener listener) {
        onDialogDismissListener = listener;
    }

    public void setOnSearchableItemClickListener(SearchableListDialog.SearchableItem listener) {
        onSearchableItemClickListener = listener;
    }

    /** The dialog to use; the spinner takes over its item click and dismiss listeners. */
    public void setSearchableListDialog(SearchableListDialog dialog) {
        searchableListDialog = dialog;
        ownDialog = false;
        if (dialog == null) return;
        dialog.setOnSearchableItemClickListener(pickListener);
        dialog.setOnDismissListener(new DialogInterface.OnDismissListener() {
            @Override
            public void onDismiss(DialogInterface d) {
                dialogShowing = false;
                if (onDialogDismissListener != null) onDialogDismissListener.onDismiss(d);
            }
        });
        if (text != null) dialog.setInfoText(text);
    }

    /** The adapter's items as text, without the first one if setSkipFirstItemInList is set. */
    public List<String> getItems() {
        List<String> items = new ArrayList<>();
        SpinnerAdapter adapter = getAdapter();
        if (adapter == null) return items;
        for (int i = skipFirstItemInList ? 1 : 0; i < adapter.getCount(); i++) {
            items.add(String.valueOf(adapter.getItem(i)));
        }
        return items;
    }

    @Override
    public boolean onTouchEvent(MotionEvent event) {
        // Handled here so the spinner's own drop-down never opens on a drag.
        if (!isEnabled()) return false;
        if (event.getActionMasked() == MotionEvent.ACTION_UP
                && event.getX() >= 0 && event.getX() <= getWidth()
                && event.getY() >= 0 && event.getY() <= getHeight()) {
            performClick();
        }
        return true;
    }

    @Override
    public boolean performClick() {
        if (!isEnabled() || dialogShowing) return true;
        dialogShowing = true;
        if (isWidget) {
            if (onDialogShowListener != null) {
                onDialogShowListener.onShow(null);
            } else {
                dialogShowing = false;
            }
            return true;
        }
        FragmentActivity activity = findActivity(getContext());
        if (activity == null) {
            dialogShowing = false;
            return true;
        }
        // A dialog of the spinner's own is made afresh each time, so it lists the current items.
        SearchableListDialog dialog = searchableListDialog != null && !ownDialog ? searchableListDialog
                : SearchableListDialog.newInstance(getItems());
        boolean own = dialog != searchableListDialog;
        setSearchableListDialog(dialog);
        ownDialog = own;
        dialog.setOnShowListener(new DialogInterface.OnShowListener() {
            @Override
            public void onShow(DialogInterface d) {
                if (onDialogShowListener != null) onDialogShowListener.onShow(d);
            }
        });
        if (!dialog.isAdded()) {
            dialog.show(activity.getSupportFragmentManager(), DIALOG_TAG);
        }
        return true;
    }

    private int indexOfItem(Object item) {
        SpinnerAdapter adapter = getAdapter();
        if (adapter == null || item == null) return -1;
        String text = String.valueOf(item);
        for (int i = 0; i < adapter.getCount(); i++) {
            Object candidate = adapter.getItem(i);
            if (item.equals(candidate) || text.equals(String.valueOf(candidate))) return i;
        }
        return -1;
    }

    private static FragmentActivity findActivity(Context context) {
        while (context instanceof ContextWrapper) {
            if (context instanceof FragmentActivity) return (FragmentActivity) context;
            context = ((ContextWrapper) context).getBaseContext();
        }
        return null;
    }
}
