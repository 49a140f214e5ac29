package lksd.BART;

import android.content.Context;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.Paint;
import android.graphics.Path;
import android.widget.Button;

/**
 * Button that paints a white downward triangle in place of a spinner arrow.
 */
public class CustomSpinnerTriangleButton extends Button {
// implement the triangle by drawing path
  public CustomSpinnerTriangleButton(Context context) {
    super(context);
     paint = new Paint();
     ctx = context;
     paint.setColor(Color.WHITE);
     paint.setAlpha(255);
  }
  
  protected void onDraw(Canvas canvas) {
    int width = getWidth();
    int height = getHeight();

    // For example, height 50 and width 80 give margin 10 and sideMargin 23. The triangle then runs
    // from (23,25) to (57,25) down to (40,35).
    int margin =  height / 5;
    canvas.drawColor(Color.TRANSPARENT);      // transparent background
  
    int sideMargin = (width - margin) / 3;
    path.reset();                                  // only this draw's triangle
    path.moveTo(sideMargin, margin * 5 / 2);       // upper left  : lateral paddings
    path.lineTo(width - sideMargin, margin * 5 / 2);   // upper right : lateral paddings
    path.lineTo(width / 2, margin * 7 / 2);                // bottom middle
    path.lineTo(sideMargin, margin * 5 / 2);       // loop back
    path.close();
    canvas.drawPath(path,paint);
  }

  Path path = new Path();
  Paint paint;
  Context ctx;
}
