/*
 * Draws a span's text in white at the small text size on a dark red background. The background is
 * a circle when the padded text is narrow enough and a rounded rectangle otherwise. getSize
 * reserves the text width plus one digit width, and draw works out the same widths again before
 * painting.
 */
package ro.daldalio.pieseauto.utils;

import android.content.Context;
import android.graphics.Canvas;
import android.graphics.Paint;
import android.graphics.RectF;
import android.text.style.ReplacementSpan;

import ro.daldalio.pieseauto.R;

/**
 * This class is used to draw a small red marker over part of a text
 */
public class ReplacementSpanRedDot extends ReplacementSpan {

    private final Context context;

    public ReplacementSpanRedDot(Context context) {
        this.context = context;
    }

    @Override
    public int getSize(Paint paint, CharSequence text, int start, int end, Paint.FontMetricsInt fm) {
        // extra room of one digit width around the text
        float digitWidth = measureText(paint, "9", 0, 1);
        paint.setTextSize(context.getResources().getDimension(R.dimen.text_height_small));
        return Math.round(paint.measureText(text, start, end) + digitWidth);
    }

    private float measureText(Paint paint, CharSequence text, int startPosition, int endPosition) {
        return paint.measureText(text, startPosition, endPosition);
    }

    @Override
    public void draw(Canvas canvas, CharSequence text, int start, int end, float x, int top, int y, int bottom, Paint paint) {
        final float textSize = context.getResources().getDimension(R.dimen.text_height_small);
        paint.setTextSize(textSize);
        float textWidth = measureText(paint, text, start, end);
        float circleWidth = measureText(paint, "9", 0, 1);

        // A single character gets two digit widths of padding instead of one.
        if (end - start == 1) // in case we have only one character in the text, we use this
            circleWidth = circleWidth * 2;

        float drawableWidth = textWidth + circleWidth;

        paint.setColor(context.getResources().getColor(R.color.dark_red));
        // bottom stands in for the available height. With a text width of 20 and a digit width of
        // 10, the width is 30, drawn as a circle centred at x + 15 with radius 17 when bottom is
        // at least 30.
        if (drawableWidth <= bottom) { // draw a circle
            canvas.drawCircle(x + drawableWidth / 2, (float) (bottom / 2.0 + 2), (drawableWidth / 2) + 2, paint);
        } else { // draw a rounded rectangle
            // The rectangle gets one more digit width, and circleWidth doubles so the text offset
            // below grows with it: 20 + 10 + 10 gives 40, with the text starting at x + 10.
            drawableWidth = drawableWidth + circleWidth;
            circleWidth = circleWidth * 2;
            RectF rect = new RectF(x, top, x + drawableWidth, bottom + 2);
            canvas.drawRoundRect(rect, Math.min(drawableWidth / 2, rect.centerY()), Math.min(drawableWidth / 2, rect.centerY()), paint);
        }
        paint.setColor(context.getResources().getColor(android.R.color.white));
        // The text starts half the padding in from x, which centres it in either shape.
        canvas.drawText(text, start, end, Math.round(x + circleWidth / 2), y, paint);

    }
}
