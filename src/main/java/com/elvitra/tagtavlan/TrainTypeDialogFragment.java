/*
 * Sets up the include/exclude dialog for train types as a pick list filled from station product
 * information, with no free text input.
 */
package com.elvitra.tagtavlan;

import android.content.Context;

public class TrainTypeDialogFragment extends IncludeExcludeDialogFragment {
    @Override
    protected int getTitleResId() {
        return R.string.train_type;
    }

    @Override
    protected boolean usesTextInput() {
        return false;
    }

    @Override
    protected String[] getItems(Context context) {
        try {
            String[] products = StationManager.instance().getProductInformation(context);
            // Null or empty product data falls through to an error whose message says whether the
            // network is down.
            if(products != null && products.length >= 1) {
                return products;
            }
            if(!Common.isNetworkConnected(context)) throw new Exception(getString(R.string.no_network));
            else throw new Exception(getString(R.string.unknown_error));
        }catch (Throwable e) {
            // Every failure, including the two thrown just above, is rethrown unchanged, although
            // getItems declares no checked exception.
            throw sneakyThrow(e);
        }
    }

    // Rethrows a checked exception without declaring it
    @SuppressWarnings("unchecked")
    private static <T extends Throwable> RuntimeException sneakyThrow(Throwable thrown) throws T {
        throw (T) thrown;
    }
}
