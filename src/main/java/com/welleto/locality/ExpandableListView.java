/*
 * A ListView that lays out every row at its full content height instead of scrolling within
 * itself.
 */
package com.welleto.locality;

import android.content.Context;
import android.util.AttributeSet;
import android.widget.ListView;

public class ExpandableListView extends ListView {



    ExpandableListView(final Context context, final AttributeSet attrs, final int defStyle) {
        super(context, attrs, defStyle);
    }

    ExpandableListView(final Context context) {
        super(context);
    }

    public ExpandableListView(final Context context, final AttributeSet attrs) {
        super(context, attrs);
    }



    @Override
    public void onMeasure(final int widthMeasureSpec, final int heightMeasureSpec) {
        final int heightSpec;

            // measure at full content height so the list does not scroll inside its parent
            heightSpec = MeasureSpec.makeMeasureSpec(Integer.MAX_VALUE >> 7,
                    MeasureSpec.AT_MOST);

        // Integer.MAX_VALUE >> 7 is 16,777,215, which fits the 30-bit size field of a MeasureSpec,
        // so the AT_MOST limit never cuts rows off.
        super.onMeasure(widthMeasureSpec, heightSpec);
        final android.view.ViewGroup.LayoutParams params = getLayoutParams();
        // Requires layout params from a parent; storing the measured height there keeps later
        // layouts at full height.
        params.height = getMeasuredHeight();
    }
}
