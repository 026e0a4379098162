/*
 * A custom view that draws one line of status text, centered horizontally near the bottom,
 * optionally followed by a row of dots that grows and shrinks on a 300 ms timer. SetText swaps the
 * string, cancels any pending tick, zeroes the dot count and, if asked, schedules the Runnable.
 * The Runnable then reposts itself through the shared Handler until SetText or detachment removes
 * it. onDraw reads the current text and dot count, and the text size is picked once from the
 * screen size class.
 */
package tw.alrodor.swordsoft.mousetrack;

import android.annotation.SuppressLint;
import android.content.Context;
import android.content.res.Configuration;
import android.graphics.Canvas;
import android.graphics.Paint;
import android.graphics.Rect;
import android.os.Handler;
import android.util.AttributeSet;
import android.util.TypedValue;
import android.view.View;

public class ConnectInfo extends View {
    private final Paint m_Paint = new Paint();
    private Handler m_handler = new Handler();
    /**
     * Number of dot strings drawn after the text; SetText resets it to 0 and the Runnable keeps it
     * between 0 and 6.
     */
    private int m_iDotCount = 0;
    /**
     * Step added to m_iDotCount on each tick, either +1 or -1.
     */
    private int m_iDotOffset = 1;
    private String m_strTextDot = "";
    private String m_strText = "";

    public ConnectInfo(Context context, AttributeSet attrs, int defStyle)
    {
        super(context, attrs, defStyle);
        InitView(context);
    }
    public ConnectInfo(Context context)
    {
        this(context, null, 0);
        InitView(context);
    }
    public ConnectInfo(Context context, AttributeSet attrs)
    {
        this(context, attrs, 0);
        InitView(context);
    }

    @Override
    protected void onDetachedFromWindow() {
        // Stops the self-reposting tick so it does not keep running for a view that is no longer
        // on screen.
        m_handler.removeCallbacks(runnable);
    }

    public void SetText(int id, boolean bStartDot) {
        m_strText = getResources().getString(id);
        m_handler.removeCallbacks(runnable);
        m_iDotCount = 0;
        m_iDotOffset = 1;
        if (bStartDot) {
            m_handler.postDelayed(runnable, 300);
        }
        invalidate();
    }

    private Runnable runnable = new Runnable() {
        @Override
        public void run() {
            // This bounces the count: from 0 it climbs to 6, the step to 7 turns it to 5 going
            // down, and the step to -1 turns it to 1 going up, so the sequence runs 1..6, 5..0,
            // 1..6 and so on.
            m_iDotCount += m_iDotOffset;
            if (m_iDotCount > 6) {
                m_iDotOffset = -1;
                m_iDotCount = 5;
            }
            else if (m_iDotCount < 0) {
                m_iDotOffset = 1;
                m_iDotCount = 1;
            }

            invalidate();

            m_handler.postDelayed(this, 300);
        }
    };

    private float GetPixelFormSP(float fSP) {
        return TypedValue.applyDimension(TypedValue.COMPLEX_UNIT_SP, fSP, getResources().getDisplayMetrics());
    }


    private void InitView(Context context){
        final Paint t_paint = m_Paint;
        t_paint.setAntiAlias(true);
        t_paint.setColor(0xffbdbdbd);
        t_paint.setTextAlign(Paint.Align.CENTER);

        // Text size follows the screen size bucket: 15 sp for small, 20 sp for normal or unknown,
        // 30 sp for large and 40 sp for xlarge.
        switch (getResources().getConfiguration().screenLayout & Configuration.SCREENLAYOUT_SIZE_MASK) {
            case Configuration.SCREENLAYOUT_SIZE_SMALL:
                t_paint.setTextSize(GetPixelFormSP(15));
                break;
            case Configuration.SCREENLAYOUT_SIZE_NORMAL:
                t_paint.setTextSize(GetPixelFormSP(20));
                break;
            case Configuration.SCREENLAYOUT_SIZE_LARGE:
                t_paint.setTextSize(GetPixelFormSP(30));
                break;
            case Configuration.SCREENLAYOUT_SIZE_XLARGE:
                t_paint.setTextSize(GetPixelFormSP(40));
                break;
            default:
                t_paint.setTextSize(GetPixelFormSP(20));
                break;
        }

        SetText(R.string.connect_info0, false);
        m_strTextDot = getResources().getString(R.string.connect_info2_1);
    }


    @SuppressLint("DrawAllocation")
    @Override
    public void onDraw(Canvas canvas) {
        super.onDraw(canvas);
        Paint.FontMetrics t_fontMetrics;
        Rect t_bounds;
        float t_textBaseY;
        float t_fontHeight;

        final Paint t_paint = m_Paint;
        // This is reset on each draw because the dot pass below leaves the shared Paint
        // left-aligned.
        t_paint.setTextAlign(Paint.Align.CENTER);

        t_fontMetrics = t_paint.getFontMetrics();
        t_fontHeight = t_fontMetrics.bottom - t_fontMetrics.top;
        // The baseline sits one font height plus the descent (bottom) above the view's bottom
        // edge.
        t_textBaseY = getHeight() - t_fontHeight - t_fontMetrics.bottom;

        t_bounds = new Rect();
        t_paint.getTextBounds(m_strText, 0, m_strText.length(), t_bounds);
        canvas.drawText(m_strText, getWidth()/2, t_textBaseY, t_paint);

        // animated dots drawn right after the centered text
        t_paint.setTextAlign(Paint.Align.LEFT);
        String t_strText = "";
        for(int i=0; i<m_iDotCount; i++) {
            t_strText += m_strTextDot;
        }
        // The starting x is half the measured text width right of centre, which is the right edge
        // of the centered text, so the dots trail it.
        canvas.drawText(t_strText,
                getWidth() / 2 + t_bounds.width()/2,
                t_textBaseY, t_paint);
    }
}
