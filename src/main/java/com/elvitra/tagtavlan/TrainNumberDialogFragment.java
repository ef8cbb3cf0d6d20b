/*
 * Sets up the include/exclude dialog for train ids as free text input, so it returns null instead
 * of an item list.
 */
package com.elvitra.tagtavlan;

import android.content.Context;

public class TrainNumberDialogFragment extends IncludeExcludeDialogFragment {
    @Override
    protected int getTitleResId() {
        return R.string.train_id;
    }

    @Override
    protected boolean usesTextInput() {
        return true;
    }

    @Override
    protected String[] getItems(Context context) {
        return null;
    }
}
