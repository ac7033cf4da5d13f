/*
 * Frames the board with coordinate labels: row numbers down the left edge and column letters along
 * the bottom, placed from the cell size and grid size given to setSizes. It also keeps itself
 * square by setting layout params whose height equals its new width. Nothing is drawn until
 * setSizes has supplied positive values.
 */
package com.lanroro.andybray.halatafl;

import android.content.Context;
import android.graphics.Canvas;
import android.graphics.Paint;
import android.util.AttributeSet;
import android.util.TypedValue;
import android.widget.LinearLayout;

public class GameBoardLayout extends LinearLayout {

    private int cellSize = 0;
    private int gridSize = 0;
    private Paint paint = null;

    public GameBoardLayout(Context context) {
        super(context);

        if (!isInEditMode())
            init();
    }

    public GameBoardLayout(Context context, AttributeSet attrs) {
        super(context, attrs);

        if (!isInEditMode())
            init();
    }

    public void init() {

        // Lets this LinearLayout run onDraw at all.
        setWillNotDraw(false);

        paint = new Paint();
        paint.setAntiAlias(true);
        paint.setTextSize(getResources().getDimensionPixelSize(R.dimen.send_msg_font_size));
        paint.setColor(getResources().getColor(R.color.textColor));
        // Centre alignment makes each drawText x position the middle of its label.
        paint.setTextAlign(Paint.Align.CENTER);
    }

    public int convertSpToPixels(float sp)
    {
        return (int) TypedValue.applyDimension(TypedValue.COMPLEX_UNIT_SP, sp, getResources().getDisplayMetrics());
    }

    public int convertDipToPixels(float dips)
    {
        // Adding 0.5 rounds to the nearest pixel: density 1.5 and 11 dips give 16.5 + 0.5 = 17.0,
        // which is cast to 17.
        return (int) (getResources().getDisplayMetrics().density * dips + 0.5f);
    }

    public void setSizes(int gridSize, int cellSize) {
        this.cellSize = cellSize;
        this.gridSize = gridSize;
    }

    @Override
    protected void onSizeChanged(int w, int h, int oldw, int oldh) {
        super.onSizeChanged(w, h, oldw, oldh);
        // Height is forced to equal the width, so the board area stays square.
        setLayoutParams(new LinearLayout.LayoutParams(w, w));
    }

    private void drawTextCentered(String text, int x, int y, Paint paint, Canvas canvas) {
        int xPos = x - ((int) (paint.measureText(text) / 2f));
        int yPos = (int) (y - ((paint.descent() + paint.ascent()) / 2f));
        canvas.drawText(text, xPos, yPos, paint);
    }

    @Override
    protected void onDraw(Canvas canvas) {
        super.onDraw(canvas);

        int padding = getResources().getDimensionPixelSize(R.dimen.game_board_padding);

        if (gridSize <= 0 || cellSize <= 0)
            return;

        int step = cellSize;

        // Half the text height, normally negative because ascent is negative; subtracting it from
        // a cell's midpoint centres a label vertically.
        int offset = (int)((paint.descent() + paint.ascent())/ 2f);

        // Row numbers down the left edge
        int xPos =  padding/2;
        int yPos = step / 2 - offset;
        for (int i = 0; i < gridSize; i++)
        {
            // Counts down, so with gridSize 7 the top cell is labelled 7 and the bottom cell 1.
            canvas.drawText(Integer.toString(gridSize - i), xPos, yPos, paint);
            yPos += step;
        }

        // Column letters along the bottom edge
        xPos = step / 2 + padding;
        // The baseline sits below the last cell row, offset by the padding.
        yPos = gridSize * cellSize + padding;

        for (int i = 0; i < gridSize; i++)
        {
            // 'a' plus the index gives a to g for seven columns.
            canvas.drawText(String.valueOf((char)(i + 'a')), xPos, yPos, paint);
            xPos += step;
        }
    }

}
