package com.elvitra.tagtavlan;

import android.content.Context;

/**
 * Picks operators to include or exclude, from the operators the API knows.
 */
public class OperatorDialogFragment extends IncludeExcludeDialogFragment {
    @Override
    protected int getTitleResId() {
        return R.string.train_operator;
    }

    @Override
    protected boolean usesTextInput() {
        return false;
    }

    /**
     * As TrainTypeDialogFragment: no operators fails with a no-network or unknown-error message.
     */
    @Override
    protected String[] getItems(Context context) {
        try {
            String[] operators = StationManager.instance().getOperators(context);
            if (operators != null && operators.length >= 1) {
                return operators;
            }
            if (!Common.isNetworkConnected(context)) throw new Exception(getString(R.string.no_network));
            else throw new Exception(getString(R.string.unknown_error));
        } catch (Throwable e) {
            throw sneakyThrow(e);
        }
    }

    @SuppressWarnings("unchecked")
    private static <T extends Throwable> RuntimeException sneakyThrow(Throwable thrown) throws T {
        throw (T) thrown;
    }
}
