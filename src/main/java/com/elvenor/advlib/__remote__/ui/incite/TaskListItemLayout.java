/*
 * Builds a horizontal task row by hand: a 48 dp icon, a weighted middle column of name and
 * description, and a right-aligned column of award and state. The views are public fields, so
 * callers such as TaskDialog fill them in directly.
 */
package com.elvenor.advlib.__remote__.ui.incite;

import android.content.Context;
import android.graphics.Color;
import android.view.Gravity;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.TextView;

import com.elvenor.advlib.__remote__.core.ICliUtils;

/**
 * One row of the task list: icon, name and description, award and state.
 */
public class TaskListItemLayout extends LinearLayout {
    public ImageView icon;
    public TextView name;
    public TextView desc;
    public TextView state;
    public TextView award;

    public TaskListItemLayout(Context context) {
        super(context);
        setGravity(Gravity.CENTER_VERTICAL);
        int pad = ICliUtils.PixelUtils.dp2px(context, 12);
        setPadding(pad, pad, pad, pad);
        icon = new ImageView(context);
        int size = ICliUtils.PixelUtils.dp2px(context, 48);
        addView(icon, new LayoutParams(size, size));
        LinearLayout middle = new LinearLayout(context);
        middle.setOrientation(VERTICAL);
        name = text(middle, 16, Color.BLACK);
        desc = text(middle, 13, Color.GRAY);
        // Zero width with weight 1 gives the middle column all the space the icon and right column
        // leave.
        LayoutParams middleParams = new LayoutParams(0, LayoutParams.WRAP_CONTENT, 1);
        middleParams.leftMargin = pad;
        addView(middle, middleParams);
        LinearLayout right = new LinearLayout(context);
        right.setOrientation(VERTICAL);
        right.setGravity(Gravity.RIGHT);
        award = text(right, 13, Color.parseColor("#FF9900"));
        state = text(right, 12, Color.GRAY);
        addView(right);
    }

    /**
     * Creates a text view of the given sp size and colour and appends it to the parent, so the
     * order of calls sets the stacking order.
     */
    private static TextView text(LinearLayout parent, int size, int color) {
        TextView view = new TextView(parent.getContext());
        view.setTextSize(size);
        view.setTextColor(color);
        parent.addView(view);
        return view;
    }
}
