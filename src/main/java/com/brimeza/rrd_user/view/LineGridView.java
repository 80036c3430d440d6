/*
 * Draws grid lines in dispatchDraw after the children, so the lines sit on top of the cells, using
 * one Paint set up once in the constructor.
 */
package com.brimeza.rrd_user.view;

import android.content.Context;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.Paint;
import android.util.AttributeSet;
import android.view.View;
import android.widget.GridView;

/**
 * 带分隔线的 GridView：每个格子画右边线和下边线（最后一列不画右边线，最后一行不画下边线）
 */
public class LineGridView extends GridView {

    private final Paint paint = new Paint();

    public LineGridView(Context context, AttributeSet attrs) {
        super(context, attrs);
        paint.setStyle(Paint.Style.STROKE);
        paint.setColor(Color.parseColor("#e5e5e5"));
        paint.setStrokeWidth(1);
    }

    @Override
    protected void dispatchDraw(Canvas canvas) {
        super.dispatchDraw(canvas);
        int childCount = getChildCount();
        int columns = getNumColumns();
        if (childCount == 0 || columns <= 0) {
            return;
        }
        // rows is the ceiling of childCount / columns: 7 cells in 3 columns give 3 rows.
        int rows = (childCount + columns - 1) / columns;
        for (int i = 0; i < childCount; i++) {
            View cell = getChildAt(i);
            // Indexes count visible children, not adapter positions. With 7 cells in 3 columns,
            // indexes 2 and 5 end a full row and get no right line, while index 6 still gets one
            // because it is alone in the last row; bottom lines go to indexes 0 to 5, since 6 / 3
            // = 2 is the last row.
            if ((i + 1) % columns != 0) {
                canvas.drawLine(cell.getRight(), cell.getTop(), cell.getRight(), cell.getBottom(), paint);
            }
            if (i / columns < rows - 1) {
                canvas.drawLine(cell.getLeft(), cell.getBottom(), cell.getRight(), cell.getBottom(), paint);
            }
        }
    }
}
