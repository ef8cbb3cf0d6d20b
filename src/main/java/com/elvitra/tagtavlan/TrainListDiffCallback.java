package com.elvitra.tagtavlan;

import android.text.TextUtils;

import androidx.recyclerview.widget.DiffUtil;

import java.util.List;

/**
 * Diff callback for the train list.
 */
class TrainListDiffCallback extends DiffUtil.Callback {

    final List val$oldList;

    final List val$newList;

    final TrainListLoader this$1;

    TrainListDiffCallback(TrainListLoader trainListActivity$22, List list, List list2) {
        this.this$1 = trainListActivity$22;
        this.val$oldList = list;
        this.val$newList = list2;
    }

    @Override
    public boolean areContentsTheSame(int i, int i2) {
        // TextUtils.equals treats two nulls as equal, so texts missing on both sides are not a
        // change.
        return TextUtils.equals(((TrainItem) this.val$oldList.get(i)).statusText, ((TrainItem) this.val$newList.get(i2)).statusText) && TextUtils.equals(((TrainItem) this.val$oldList.get(i)).infoText, ((TrainItem) this.val$newList.get(i2)).infoText) && TextUtils.equals(((TrainItem) this.val$oldList.get(i)).noteText, ((TrainItem) this.val$newList.get(i2)).noteText) && TextUtils.equals(((TrainItem) this.val$oldList.get(i)).advertisedTime, ((TrainItem) this.val$newList.get(i2)).advertisedTime);
    }

    @Override
    public boolean areItemsTheSame(int i, int i2) {
        // With forceRefresh set, every pair counts as different, so the whole list is rebound.
        // trainIdent and locationSignature must be non-null in old items, since equals is called
        // on them.
        return !this.this$1.forceRefresh && ((TrainItem) this.val$oldList.get(i)).trainIdent.equals(((TrainItem) this.val$newList.get(i2)).trainIdent) && ((TrainItem) this.val$oldList.get(i)).locationSignature.equals(((TrainItem) this.val$newList.get(i2)).locationSignature) && ((TrainItem) this.val$oldList.get(i)).type == ((TrainItem) this.val$newList.get(i2)).type;
    }

    @Override
    public int getNewListSize() {
        return this.val$newList.size();
    }

    @Override
    public int getOldListSize() {
        return this.val$oldList.size();
    }
}
