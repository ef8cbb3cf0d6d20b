/*
 * Subclass of SpannableStringBuilder whose three-argument append only hands the call to the
 * platform implementation.
 */
package com.elvitra.tagtavlan;

import android.text.SpannableStringBuilder;

public class SpannableStringBuilderCompat extends SpannableStringBuilder {
    @Override
    public SpannableStringBuilder append(CharSequence text, Object what, int flags) {
        return super.append(text, what, flags);
    }
}
