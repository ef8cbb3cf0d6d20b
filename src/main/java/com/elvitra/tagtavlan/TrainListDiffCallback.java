/*
 * Tells DiffUtil how rows of two train lists correspond. Two rows are the same train when their
 * ident, location signature and departure flag match. Their contents are unchanged when the
 * status, info, note and advertised time texts all match.
 */
package com.elvitra.tagtavlan;

import android.text.TextUtils;

import androidx.recyclerview.widget.DiffUtil;

import java.util.List;

/**
 * Diff callback for the train list.
 */
class TrainListDiffCallback extends DiffUtil.Callback {

    final List<TrainItem> oldList;

    final List<TrainItem> newList;

    final TrainListLoader holder;

    TrainListDiffCallback(TrainListLoader holder, List<TrainItem> oldList, List<TrainItem> newList) {
        this.holder = holder;
        this.oldList = oldList;
        this.newList = newList;
    }

    @Override
    public boolean areContentsTheSame(int oldItemPosition, int newItemPosition) {
        // TextUtils.equals treats two nulls as equal, so a row whose note is null in both lists
        // counts as unchanged.
        return TextUtils.equals(this.oldList.get(oldItemPosition).statusText, this.newList.get(newItemPosition).statusText) && TextUtils.equals(this.oldList.get(oldItemPosition).infoText, this.newList.get(newItemPosition).infoText) && TextUtils.equals(this.oldList.get(oldItemPosition).noteText, this.newList.get(newItemPosition).noteText) && TextUtils.equals(this.oldList.get(oldItemPosition).advertisedTime, this.newList.get(newItemPosition).advertisedTime);
    }

    @Override
    public boolean areItemsTheSame(int oldItemPosition, int newItemPosition) {
        // While holder.forceRefresh is set, no pair ever matches. DiffUtil then treats every old
        // row as removed and every new row as inserted, so all rows are rebound.
        return !this.holder.forceRefresh && this.oldList.get(oldItemPosition).trainIdent.equals(this.newList.get(newItemPosition).trainIdent) && this.oldList.get(oldItemPosition).locationSignature.equals(this.newList.get(newItemPosition).locationSignature) && this.oldList.get(oldItemPosition).departure == this.newList.get(newItemPosition).departure;
    }

    @Override
    public int getNewListSize() {
        return this.newList.size();
    }

    @Override
    public int getOldListSize() {
        return this.oldList.size();
    }
}
