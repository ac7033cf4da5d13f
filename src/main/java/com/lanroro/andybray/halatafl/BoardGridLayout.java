/*
 * Draws the board's markings behind the child views of a grid. It fills the four corner squares
 * and the centre square, strokes thin interior grid lines, and strokes a thicker outline plus the
 * corner and centre borders, adding four diagonals when the game allows diagonal moves.
 * createNormalGamePath turns the view size into one square size and caches three Paths;
 * onSizeChanged and setupNewGame rebuild them, and onDraw only paints them. All coordinates come
 * from getXfromCol and getYfromRow, so the square size must be set before anything lines up.
 */
package com.lanroro.andybray.halatafl;

import android.content.Context;
import android.graphics.Canvas;
import android.graphics.Paint;
import android.graphics.Path;
import android.graphics.Point;
import android.graphics.drawable.Drawable;
import android.support.v4.content.ContextCompat;
import android.util.AttributeSet;
import android.view.Display;
import android.view.WindowManager;
import android.widget.GridLayout;

public class BoardGridLayout extends GridLayout {

    static final String TAG = "BoardGridLayout";

    private Drawable bgImage;
    /**
     * Side of one board square in pixels; it stays 0 until a path build runs with positive row and
     * column counts, so earlier draws collapse to the origin.
     */
    private int squareSize = 0;
    /**
     * Inner borders of the corner squares, the centre square border and the optional diagonals,
     * all stroked at full line width.
     */
    private Path path = new Path();
    private Path pathBG = new Path();
    /**
     * Interior grid lines, stroked at half the line width.
     */
    private Path pathGrid = new Path();
    private float lineWidth = 4.0f;
    Paint paint = new Paint();
    GameParam gameParams;

    public BoardGridLayout(Context context) {
        super(context);
        // In edit mode (the layout preview) init is skipped, so no drawing is enabled there.
        if (!isInEditMode())
            init();
    }

    public BoardGridLayout(Context context, AttributeSet attrs) {
        super(context, attrs);

        WindowManager wm = (WindowManager) context.getSystemService(Context.WINDOW_SERVICE);
        Display display = wm.getDefaultDisplay();
        Point size = new Point();
        display.getSize(size);
        // Displays 960 pixels high or less get the thinner 2px line.
        int height = size.y;
        if (height <= 960)
            lineWidth = 2.0f;

        if (!isInEditMode())
            init();
    }

    public void init() {

        // A ViewGroup skips onDraw by default; clearing this flag lets the board markings be
        // painted.
        setWillNotDraw(false);

        paint.setAntiAlias(true);
    }

    public void setGameParams(GameParam gameParams) {
        this.gameParams = gameParams;
    }

    void createNormalGamePath(int w, int h) {

        // Guards the divisions below against a zero row or column count.
        if (getColumnCount() <= 0 || getRowCount() <= 0)
            return;

        int xSize = w / getColumnCount();
        int ySize = h / getRowCount();

        // Picks the square size that fits both ways. With w=700, h=800 and 7 rows and columns,
        // xSize=100 and 7*100=700 fits in 800, so squareSize=100. With w=800, h=700, 7*114=798
        // exceeds 700, so the row size 100 is used.
        if (getRowCount() * xSize <= h)
            squareSize = xSize;
        else
            squareSize = ySize;

        pathBG.reset();
        // Outline runs from square corner (0,0) to (7,7); the left and top edges sit 2 pixels
        // inside the view edge.
        pathBG.moveTo(getXfromCol(0) + 2, getYfromRow(0));
        pathBG.lineTo(getXfromCol(0) + 2, getYfromRow(7));
        pathBG.lineTo(getXfromCol(7), getYfromRow(7));
        pathBG.lineTo(getXfromCol(7) , getYfromRow(0) + 2);

        pathBG.close();

        pathGrid.reset();
        // Indices are fixed at 0..7, so the markings assume a board seven squares each way. Each
        // call here draws a vertical line at column r from top to bottom; the next loop draws
        // horizontal lines at row c.
        for (int r = 1; r < 7; r++)
            addLineToPath(pathGrid, r, 0, r, 7);
        for (int c = 1; c < 7; c++)
            addLineToPath(pathGrid, 0, c, 7, c);

        path.reset();

        // Each moveTo/lineTo group draws the two inner sides of one corner square, starting with
        // the top-left; the outline already covers the outer sides.
        path.moveTo(getXfromCol(0), getYfromRow(1));
        path.lineTo(getXfromCol(1), getYfromRow(1));
        path.lineTo(getXfromCol(1), getYfromRow(0));

        path.moveTo(getXfromCol(0), getYfromRow(6));
        path.lineTo(getXfromCol(1), getYfromRow(6));
        path.lineTo(getXfromCol(1), getYfromRow(7));

        path.moveTo(getXfromCol(6), getYfromRow(0));
        path.lineTo(getXfromCol(6), getYfromRow(1));
        path.lineTo(getXfromCol(7), getYfromRow(1));

        path.moveTo(getXfromCol(6), getYfromRow(7));
        path.lineTo(getXfromCol(6), getYfromRow(6));
        path.lineTo(getXfromCol(7), getYfromRow(6));

        // Closed border around the centre square from (3,3) to (4,4).
        path.moveTo(getXfromCol(3), getYfromRow(3));
        path.lineTo(getXfromCol(3), getYfromRow(4));
        path.lineTo(getXfromCol(4), getYfromRow(4));
        path.lineTo(getXfromCol(4), getYfromRow(3));
        path.lineTo(getXfromCol(3), getYfromRow(3));

        // Reads the static GameActivity.gameParams, not this view's gameParams field. Each
        // diagonal joins a corner square's inner corner to the nearest corner of the centre
        // square, e.g. column 1, row 1 to column 3, row 3.
        if (GameActivity.gameParams.canMoveDiagonally()) {
            addLineToPath(path, 1, 1, 3, 3);
            addLineToPath(path, 3, 4, 1, 6);
            addLineToPath(path, 6, 1, 4, 3);
            addLineToPath(path, 4, 4, 6, 6);
        }

        path.close();
    }

    float getXfromCol(int col) {
        // Left edge of a column in pixels, e.g. column 3 with squareSize 100 gives 300.
        return col * squareSize;
    }

    float getYfromRow(int row) {
        return row * squareSize;
    }

    /**
     * x arguments are columns and y arguments are rows; moveTo starts a separate segment, so
     * successive lines are never joined.
     */
    void addLineToPath(Path path, int x1, int y1, int x2, int y2) {
        path.moveTo(getXfromCol(x1), getYfromRow(y1));
        path.lineTo(getXfromCol(x2), getYfromRow(y2));
    }

    public void setupNewGame() {
       // Rebuilds the paths at the current size, e.g. after the diagonal-move setting changes;
       // before layout the width and height are 0, which makes squareSize 0.
       createNormalGamePath(getWidth(), getHeight());
    }

    @Override
    protected void onSizeChanged(int w, int h, int oldw, int oldh) {
        super.onSizeChanged(w, h, oldw, oldh);
        if (isInEditMode())
            return;
        createNormalGamePath(w, h);
    }

    @Override
    protected void onDraw(Canvas canvas) {
        super.onDraw(canvas);

        // Fills come first so the strokes drawn afterwards paint over their edges.
        paint.setColor(ContextCompat.getColor(getContext(), R.color.boardBgColor));
        paint.setStrokeWidth(0.0f);
        paint.setStyle(Paint.Style.FILL);
        canvas.drawRect(getXfromCol(0),getYfromRow(0), getXfromCol(1),getYfromRow(1), paint);
        canvas.drawRect(getXfromCol(6),getYfromRow(0), getXfromCol(7),getYfromRow(1), paint);
        canvas.drawRect(getXfromCol(0),getYfromRow(6), getXfromCol(1),getYfromRow(7), paint);
        canvas.drawRect(getXfromCol(6),getYfromRow(6), getXfromCol(7),getYfromRow(7), paint);
        canvas.drawRect(getXfromCol(3),getYfromRow(3), getXfromCol(4),getYfromRow(4), paint);

        paint.setColor(ContextCompat.getColor(getContext(), R.color.gridColor));
        // Grid lines use half the outline width, e.g. 2px when lineWidth is 4.
        paint.setStrokeWidth(lineWidth / 2);
        paint.setStyle(Paint.Style.STROKE);
        canvas.drawPath(pathGrid, paint);

        paint.setStrokeWidth(lineWidth);
        canvas.drawPath(pathBG, paint);
        canvas.drawPath(path, paint);
    }
}
