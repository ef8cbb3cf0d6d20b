package com.elvitra.tagtavlan;

import android.text.TextUtils;

import androidx.recyclerview.widget.DiffUtil;

import java.util.List;

/**
 * Diff callback for the train list.
 */
class TrainListDiffCallback extends DiffUtil.Callback {

    final List oldList;

    final List newList;

    final TrainListLoader holder;

    TrainListDiffCallback(TrainListLoader holder, List oldList, List newList) {
        this.holder = holder;
        this.oldList = oldList;
        this.newList = newList;
    }

    @Override
    public boolean areContentsTheSame(int oldItemPosition, int newItemPosition) {
        // TextUtils.equals treats two nulls as equal, so texts missing on both sides are not a
        // change.
        return TextUtils.equals(((TrainItem) this.oldList.get(oldItemPosition)).statusText, ((TrainItem) this.newList.get(newItemPosition)).statusText) && TextUtils.equals(((TrainItem) this.oldList.get(oldItemPosition)).infoText, ((TrainItem) this.newList.get(newItemPosition)).infoText) && TextUtils.equals(((TrainItem) this.oldList.get(oldItemPosition)).noteText, ((TrainItem) this.newList.get(newItemPosition)).noteText) && TextUtils.equals(((TrainItem) this.oldList.get(oldItemPosition)).advertisedTime, ((TrainItem) this.newList.get(newItemPosition)).advertisedTime);
    }

    @Override
    public boolean areItemsTheSame(int oldItemPosition, int newItemPosition) {
        // With forceRefresh set, every pair counts as different, so the whole list is rebound.
        // trainIdent and locationSignature must be non-null in old items, since equals is called
        // on them.
        return !this.holder.forceRefresh && ((TrainItem) this.oldList.get(oldItemPosition)).trainIdent.equals(((TrainItem) this.newList.get(newItemPosition)).trainIdent) && ((TrainItem) this.oldList.get(oldItemPosition)).locationSignature.equals(((TrainItem) this.newList.get(newItemPosition)).locationSignature) && ((TrainItem) this.oldList.get(oldItemPosition)).type == ((TrainItem) this.newList.get(newItemPosition)).type;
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
