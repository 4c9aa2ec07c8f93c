/*
 * Only the Context constructor exists, so this view can be built in code but not inflated from
 * XML.
 */
package com.elvenor.advlib.__remote__.ui.elements;

import android.content.Context;
import android.widget.TextView;

public class ExTextView extends TextView {
    public ExTextView(Context context) {
        super(context);
    }
}
