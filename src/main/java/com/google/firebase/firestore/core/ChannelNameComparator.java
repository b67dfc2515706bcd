package com.google.firebase.firestore.core;

import java.text.Collator;
import java.util.Comparator;

import app.ui.ChannelVisibilityItem;

/**
 * App comparator the minifier put in this package. Kind 2: channels of the visibility list by name
 * with the given collator (A to Z).
 */
public final class ChannelNameComparator implements Comparator<ChannelVisibilityItem> {
    public final Collator collator;
    public final int kind;

    public ChannelNameComparator(Collator collator, int kind) {
        this.collator = collator;
        this.kind = kind;
    }

    @Override
    public int compare(ChannelVisibilityItem first, ChannelVisibilityItem second) {
        String a = first.name != null ? first.name : "";
        String b = second.name != null ? second.name : "";
        return collator.compare(a, b);
    }
}
