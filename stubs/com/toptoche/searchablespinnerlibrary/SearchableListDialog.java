// Stand-in for the searchable spinner library's SearchableListDialog (com.toptoche.searchablespinner, not served).
package com.toptoche.searchablespinnerlibrary;

import android.app.Dialog;
import android.content.Context;
import android.content.DialogInterface;
import android.os.Bundle;
import android.util.TypedValue;
import android.view.Gravity;
import android.view.View;
import android.view.ViewGroup;
import android.view.WindowManager;
import android.widget.AdapterView;
import android.widget.BaseAdapter;
import android.widget.LinearLayout;
import android.widget.ListView;
import android.widget.ProgressBar;
import android.widget.TextView;

import androidx.annotation.NonNull;
import androidx.annotation.Nullable;
import androidx.appcompat.app.AlertDialog;
import androidx.appcompat.widget.SearchView;
import androidx.fragment.app.DialogFragment;

import java.io.Serializable;
import java.util.ArrayList;
import java.util.Collection;
import java.util.List;
import java.util.Locale;
import java.util.Map;

/**
 * A dialog listing the "items" argument under a search field that filters it as the user types.
 * "items" is a Serializable List (each element shown as text) or Map (the key shown and handed
 * back, the value shown beside it, e.g. a distance), or an array. While "loaded" is false and the
 * list is empty a progress bar shows. Tapping a row tells the SearchableItem listener and closes
 * the dialog.
 *
 * Subclasses set the title, texts, buttons and listeners in onCreateDialog before calling
 * super.onCreateDialog. After setArguments with new items, refresh() shows them.
 */
@SuppressWarnings({"rawtypes", "unchecked", "deprecation"})
public class SearchableListDialog extends DialogFragment implements SearchView.OnQueryTextListener {

    /** Told of the item tapped and its position in the full "items" list. */
    public interface SearchableItem<T> extends Serializable {
        void onSearchableItemClicked(T item, int position);
    }

    /** Set for lists opened from the home-screen widget's configuration screen. */
    protected boolean isWidget;

    /**
     * The dialog's content view (search field and list) while the dialog exists, else null.
     * Work that must wait for the dialog can be posted to it.
     */
    protected volatile View dialogView;

    private String title;
    private String infoText;
    private String searchHint;
    private String positiveButtonText;
    private DialogInterface.OnClickListener positiveButtonListener;
    private String disableButtonText;
    private DialogInterface.OnClickListener disableButtonListener;
    private DialogInterface.OnCancelListener onCancelListener;
    private DialogInterface.OnDismissListener onDismissListener;
    private DialogInterface.OnShowListener onShowListener;
    private SearchableItem searchableItem;

    private final List<Entry> entries = new ArrayList<>();
    private final List<Entry> shownEntries = new ArrayList<>();
    private boolean loaded = true;
    private String query = "";

    private TextView infoView;
    private SSSearchView searchView;
    private ProgressBar progressBar;
    private EntryAdapter adapter;

    public SearchableListDialog() {
    }

    public static SearchableListDialog newInstance(List<?> items) {
        SearchableListDialog dialog = new SearchableListDialog();
        Bundle args = new Bundle();
        args.putSerializable("items", new ArrayList<Object>(items));
        dialog.setArguments(args);
        return dialog;
    }

    public boolean isWidget() {
        return isWidget;
    }

    public void setTitle(String title) {
        this.title = title;
        Dialog dialog = getDialog();
        if (dialog != null) dialog.setTitle(title);
    }

    public void setInfoText(String infoText) {
        this.infoText = infoText;
        if (infoView != null) {
            infoView.setText(infoText);
            infoView.setVisibility(isEmpty(infoText) ? View.GONE : View.VISIBLE);
        }
    }

    public void setSearchHint(String searchHint) {
        this.searchHint = searchHint;
        if (searchView != null) searchView.setQueryHint(searchHint);
    }

    /** The button closing the dialog (e.g. "Cancel"); the listener runs before it closes. */
    public void setPositiveButton(String text, DialogInterface.OnClickListener listener) {
        positiveButtonText = text;
        positiveButtonListener = listener;
    }

    /** A second button (e.g. "Disable"); the listener runs before the dialog closes. */
    public void setDisableButton(String text, DialogInterface.OnClickListener listener) {
        disableButtonText = text;
        disableButtonListener = listener;
    }

    /** Told when the dialog is cancelled (back key or a touch outside), before it is dismissed. */
    public void setOnCancelListener(DialogInterface.OnCancelListener listener) {
        onCancelListener = listener;
    }

    public void setOnDismissListener(DialogInterface.OnDismissListener listener) {
        onDismissListener = listener;
    }

    public void setOnShowListener(DialogInterface.OnShowListener listener) {
        onShowListener = listener;
    }

    public void setOnSearchableItemClickListener(SearchableItem listener) {
        searchableItem = listener;
    }

    /** Reads the arguments again and shows their items, keeping the search text. */
    public void refresh() {
        readArguments();
        applyFilter();
    }

    @NonNull
    @Override
    public Dialog onCreateDialog(@Nullable Bundle savedInstanceState) {
        readArguments();
        AlertDialog.Builder builder = new AlertDialog.Builder(requireActivity());
        Context context = builder.getContext();
        builder.setView(buildView(context));
        if (title != null) builder.setTitle(title);
        if (positiveButtonText != null) {
            builder.setPositiveButton(positiveButtonText, new DialogInterface.OnClickListener() {
                @Override
                public void onClick(DialogInterface dialog, int which) {
                    if (positiveButtonListener != null) positiveButtonListener.onClick(dialog, which);
                }
            });
        }
        if (disableButtonText != null) {
            builder.setNeutralButton(disableButtonText, new DialogInterface.OnClickListener() {
                @Override
                public void onClick(DialogInterface dialog, int which) {
                    if (disableButtonListener != null) disableButtonListener.onClick(dialog, which);
                }
            });
        }
        AlertDialog dialog = builder.create();
        dialog.setOnShowListener(new DialogInterface.OnShowListener() {
            @Override
            public void onShow(DialogInterface d) {
                if (onShowListener != null) onShowListener.onShow(d);
            }
        });
        if (dialog.getWindow() != null) {
            dialog.getWindow().setSoftInputMode(WindowManager.LayoutParams.SOFT_INPUT_STATE_HIDDEN);
        }
        applyFilter();
        return dialog;
    }

    @Override
    public void onCancel(@NonNull DialogInterface dialog) {
        super.onCancel(dialog);
        if (onCancelListener != null) onCancelListener.onCancel(dialog);
    }

    @Override
    public void onDismiss(@NonNull DialogInterface dialog) {
        super.onDismiss(dialog);
        if (onDismissListener != null) onDismissListener.onDismiss(dialog);
    }

    @Override
    public void onDestroyView() {
        super.onDestroyView();
        dialogView = null;
        infoView = null;
        searchView = null;
        progressBar = null;
        adapter = null;
    }

    @Override
    public boolean onQueryTextSubmit(String text) {
        if (searchView != null) searchView.clearFocus();
        return true;
    }

    @Override
    public boolean onQueryTextChange(String text) {
        query = text == null ? "" : text;
        // Keeps the field focused, and the keyboard up, right after the text is cleared.
        if (query.length() == 0 && searchView != null) searchView.markCleared();
        applyFilter();
        return true;
    }

    private View buildView(Context context) {
        int pad = dp(context, 20);
        LinearLayout root = new LinearLayout(context);
        root.setOrientation(LinearLayout.VERTICAL);
        root.setPadding(pad, dp(context, 8), pad, 0);

        infoView = new TextView(context);
        infoView.setTextSize(TypedValue.COMPLEX_UNIT_SP, 14);
        infoView.setPadding(0, 0, 0, dp(context, 8));
        infoView.setText(infoText);
        infoView.setVisibility(isEmpty(infoText) ? View.GONE : View.VISIBLE);
        root.addView(infoView, new LinearLayout.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.WRAP_CONTENT));

        searchView = new SSSearchView(context, null);
        searchView.setIconifiedByDefault(false);
        searchView.setSubmitButtonEnabled(false);
        if (searchHint != null) searchView.setQueryHint(searchHint);
        searchView.setOnQueryTextListener(this);
        root.addView(searchView, new LinearLayout.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.WRAP_CONTENT));

        progressBar = new ProgressBar(context);
        progressBar.setIndeterminate(true);
        LinearLayout.LayoutParams progressParams = new LinearLayout.LayoutParams(ViewGroup.LayoutParams.WRAP_CONTENT, ViewGroup.LayoutParams.WRAP_CONTENT);
        progressParams.gravity = Gravity.CENTER_HORIZONTAL;
        progressParams.topMargin = dp(context, 16);
        progressParams.bottomMargin = dp(context, 16);
        root.addView(progressBar, progressParams);

        ListView listView = new ListView(context);
        adapter = new EntryAdapter();
        listView.setAdapter(adapter);
        listView.setOnItemClickListener(new AdapterView.OnItemClickListener() {
            @Override
            public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
                if (position < 0 || position >= shownEntries.size()) return;
                Entry entry = shownEntries.get(position);
                // Hands back the item's index in the full items list; the library's dialog passes
                // the row's position in the filtered list.
                if (searchableItem != null) searchableItem.onSearchableItemClicked(entry.item, entry.index);
                dismissAllowingStateLoss();
            }
        });
        root.addView(listView, new LinearLayout.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.WRAP_CONTENT));

        dialogView = root;
        return root;
    }

    private void readArguments() {
        entries.clear();
        Bundle args = getArguments();
        if (args == null) {
            loaded = true;
            return;
        }
        if (args.containsKey("is_widget")) isWidget = args.getBoolean("is_widget");
        loaded = !args.containsKey("loaded") || args.getBoolean("loaded");
        Object items = args.getSerializable("items");
        if (items instanceof Map) {
            for (Map.Entry<?, ?> e : ((Map<?, ?>) items).entrySet()) {
                entries.add(new Entry(entries.size(), e.getKey(), e.getValue() == null ? null : String.valueOf(e.getValue())));
            }
        } else if (items instanceof Collection) {
            for (Object item : (Collection<?>) items) {
                entries.add(new Entry(entries.size(), item, null));
            }
        } else if (items instanceof Object[]) {
            for (Object item : (Object[]) items) {
                entries.add(new Entry(entries.size(), item, null));
            }
        }
    }

    // Case-insensitive "contains" on the shown text; an empty search shows everything.
    private void applyFilter() {
        shownEntries.clear();
        String needle = query.trim().toLowerCase(Locale.getDefault());
        for (Entry entry : entries) {
            // Matches the search anywhere in the text and filters at once on the calling thread;
            // the library's dialog filters through its ArrayAdapter's filter, which runs in the
            // background and matches only the start of the text or of a space-separated word.
            if (needle.length() == 0 || entry.text.toLowerCase(Locale.getDefault()).contains(needle)) {
                shownEntries.add(entry);
            }
        }
        if (adapter != null) adapter.notifyDataSetChanged();
        if (progressBar != null) {
            progressBar.setVisibility(!loaded && entries.isEmpty() ? View.VISIBLE : View.GONE);
        }
    }

    /** Stand-in only: the texts now listed, after filtering. */
    public List<String> getShownItems() {
        List<String> texts = new ArrayList<>(shownEntries.size());
        for (Entry entry : shownEntries) texts.add(entry.text);
        return texts;
    }

    private static boolean isEmpty(String text) {
        return text == null || text.length() == 0;
    }

    private static int dp(Context context, int value) {
        return Math.round(value * context.getResources().getDisplayMetrics().density);
    }

    private static final class Entry {
        final int index;
        final Object item;
        final String text;
        final String detail;

        Entry(int index, Object item, String detail) {
            this.index = index;
            this.item = item;
            this.text = String.valueOf(item);
            this.detail = detail;
        }
    }

    private final class EntryAdapter extends BaseAdapter {
        @Override
        public int getCount() {
            return shownEntries.size();
        }

        @Override
        public Object getItem(int position) {
            return shownEntries.get(position).item;
        }

        @Override
        public long getItemId(int position) {
            return shownEntries.get(position).index;
        }

        @Override
        public View getView(int position, View convertView, ViewGroup parent) {
            Context context = parent.getContext();
            LinearLayout row;
            TextView name;
            TextView detail;
            if (convertView instanceof LinearLayout) {
                row = (LinearLayout) convertView;
                name = (TextView) row.getChildAt(0);
                detail = (TextView) row.getChildAt(1);
            } else {
                row = new LinearLayout(context);
                row.setOrientation(LinearLayout.HORIZONTAL);
                row.setGravity(Gravity.CENTER_VERTICAL);
                row.setMinimumHeight(dp(context, 48));
                row.setPadding(dp(context, 4), dp(context, 8), dp(context, 4), dp(context, 8));
                name = new TextView(context);
                name.setTextSize(TypedValue.COMPLEX_UNIT_SP, 16);
                row.addView(name, new LinearLayout.LayoutParams(0, ViewGroup.LayoutParams.WRAP_CONTENT, 1f));
                detail = new TextView(context);
                detail.setTextSize(TypedValue.COMPLEX_UNIT_SP, 14);
                detail.setPadding(dp(context, 8), 0, 0, 0);
                row.addView(detail, new LinearLayout.LayoutParams(ViewGroup.LayoutParams.WRAP_CONTENT, ViewGroup.LayoutParams.WRAP_CONTENT));
            }
            Entry entry = shownEntries.get(position);
            name.setText(entry.text);
            detail.setText(entry.detail);
            detail.setVisibility(entry.detail == null ? View.GONE : View.VISIBLE);
            return row;
        }
    }
}
