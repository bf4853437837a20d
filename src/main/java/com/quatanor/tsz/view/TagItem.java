/*
 * Mutable holder for one tag: its index, text, custom-edit flag and TextView.
 */
package com.quatanor.tsz.view;

import android.widget.TextView;

public class TagItem {
    public int idx ;
    public String tagText;
    public boolean tagCustomEdit;
    public TextView mView;
}
