/*
 * Draws a three-zone strip of mouse buttons and turns touches on it into text messages passed to
 * MainActivity.AddString. A press finds the zone under the finger, sends that zone's code and
 * keeps it in m_iClickBtn. onDraw uses that stored code to highlight the zone, and the release
 * uses it to send the matching code plus one. The swap flag mirrors the outer zones both at press
 * and at release time.
 */
package tw.alrodor.swordsoft.mousetrack;

import android.content.Context;
import android.graphics.Canvas;
import android.graphics.Paint;
import android.graphics.Rect;
import android.util.AttributeSet;
import android.view.MotionEvent;
import android.view.View;

public class MainTouchbtn extends View
{
	private final Paint m_Paint = new Paint();
	/**
	 * Code of the held zone: 2, 4 or 6 for left, centre or right, and 0 when none is held.
	 */
	private int m_iClickBtn = 0;
	private boolean m_bSwapMouseBtn = false;

	public MainTouchbtn(Context context, AttributeSet attrs, int defStyle)
	{
		super(context, attrs, defStyle);
		InitView(context);
	}

	public MainTouchbtn(Context context)
	{
		this(context, null, 0);
		InitView(context);
	}

	public MainTouchbtn(Context context, AttributeSet attrs)
	{
		this(context, attrs, 0);
		InitView(context);
	}

	public void SetSwapMouseBtn(boolean bSwapMouseBtn)
	{
		m_bSwapMouseBtn = bSwapMouseBtn;
	}

	private void InitView(Context context)
	{
		final Paint t_paint = m_Paint;
		t_paint.setStrokeWidth(2);
		t_paint.setColor(0xff666666);
	}

	/**
	 * Splits the width into twelfths: zone 0 takes five, zone 1 two, and zone 2 the rest, so any
	 * remainder of the integer division goes to the right zone. For example, width 605 gives t_iW
	 * 50 and zones 0–250, 250–350 and 350–605. Any other index returns null.
	 */
	private Rect GetClickRect(int index)
	{
		int t_iW = getWidth() / 12;
		Rect t_rect = null;
		
		switch (index)
		{
			case 0:
				t_rect = new Rect(0, 0, t_iW * 5, getHeight());
				break;
			case 1:
				t_rect = new Rect(t_iW * 5, 0, t_iW * 7, getHeight());
				break;
			case 2:
				t_rect = new Rect(t_iW * 7, 0, getWidth(), getHeight());
				break;
		}

		return t_rect;
	}

	/**
	 * Maps a point to a code via (i + 1) * 2, or to 0 outside every zone. Rect.contains excludes
	 * the right and bottom edges, so x = 250 in the example above falls in the centre zone.
	 */
	private int CheckClick(int iPosX, int iPosY)
	{
		int t_iClickBtn = 0;
		
		for (int i = 0; i < 3; ++i)
		{
			if (GetClickRect(i).contains(iPosX, iPosY) == false)
			{
				continue;
			}
			
			t_iClickBtn = (i + 1)*2;
			break;
		}

		return t_iClickBtn;
	}

	public boolean onTouchEvent(MotionEvent event)
	{
		int t_iAction = event.getAction();
		int t_iPosX, t_iPosY;

		switch (t_iAction & MotionEvent.ACTION_MASK)
		{
			case MotionEvent.ACTION_DOWN:
				t_iPosX = (int)event.getX();
				t_iPosY = (int)event.getY();
				m_iClickBtn = CheckClick(t_iPosX, t_iPosY);
				if (m_iClickBtn != 0)
				{
					// Swapping uses 8 - code, which turns 2 into 6 and 6 into 2 and leaves the
					// centre code 4 unchanged.
					if (m_bSwapMouseBtn)
					{
						MainActivity.AddString((8 - m_iClickBtn) + ";0;0;0@");
					}
					else
					{
						MainActivity.AddString(m_iClickBtn + ";0;0;0@");
					}
				}
				invalidate();
				break;
	
			case MotionEvent.ACTION_UP:
			case MotionEvent.ACTION_CANCEL:
				// The release code is the press code plus one with the same mirroring; for
				// example, a swapped left press sends 6 and its release sends 7.
				if (m_bSwapMouseBtn)
				{
					MainActivity.AddString((8 - m_iClickBtn + 1) + ";0;0;0@");
				}
				else
				{
					MainActivity.AddString((m_iClickBtn + 1) + ";0;0;0@");
				}
				// Cleared so the next onDraw drops the highlight.
				m_iClickBtn = 0;
				invalidate();
				break;
		}

		return true;
	}

	public void onDraw(Canvas canvas)
	{
		super.onDraw(canvas);
		
		final Paint t_paint = m_Paint;

		t_paint.setStyle(Paint.Style.FILL);
		t_paint.setColor(0xdd222222);
		canvas.drawRect(0, 0, getWidth(), getHeight(), t_paint);

		Rect t_rectCenter = GetClickRect(1);

		t_paint.setColor(0xff646464);
		// Dividers sit on the centre zone's edges, inset 8 px at top and bottom.
		canvas.drawLine(t_rectCenter.left, 8, t_rectCenter.left, getHeight()-8, t_paint);
		canvas.drawLine(t_rectCenter.right, 8, t_rectCenter.right, getHeight()-8, t_paint);
		
		t_paint.setColor(0xff2d7b97);
		switch (m_iClickBtn)
		{
			case 2:
				canvas.drawRect(GetClickRect(0), t_paint);
				break;
			case 4:
				canvas.drawRect(t_rectCenter, t_paint);
				break;
			case 6:
				canvas.drawRect(GetClickRect(2), t_paint);
				break;
		}
	}
}
