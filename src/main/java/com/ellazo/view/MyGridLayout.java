package com.ellazo.view;

import android.content.Context;
import android.util.AttributeSet;
import android.widget.GridLayout;

/**
 * A key pad grid: three columns upright, six columns (two rows) lying on its side.
 */
public class MyGridLayout extends GridLayout {

    public enum LayoutStandard {
        PORT,
        LAND
    }

    public MyGridLayout(Context context) {
        super(context);
    }

    public MyGridLayout(Context context, AttributeSet attrs) {
        super(context, attrs);
    }

    public void setLayoutStandard(LayoutStandard standard) {
        setColumnCount(standard == LayoutStandard.PORT ? 3 : 6);
    }
}
