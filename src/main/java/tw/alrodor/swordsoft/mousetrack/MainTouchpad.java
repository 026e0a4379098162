/*
 * Turns finger motion on a touchpad view into text messages passed to MainActivity.AddString:
 * pointer deltas, wheel steps and tap clicks. A GestureDetector sees every event first and handles
 * taps, while onTouchEvent runs a small state machine in m_iActionType. That state decides whether
 * a drag moves the pointer, scrolls with two fingers, or scrolls through edge strips when
 * two-finger scrolling is off. m_fPrevX and m_fPrevY hold the anchor that deltas are measured
 * from, and each state re-anchors on entry so a new gesture starts without a jump. Finger markers
 * live in m_iPointX and m_iPointY; they are repainted through partial invalidation and drawn in
 * onDraw.
 */
package tw.alrodor.swordsoft.mousetrack;

import android.annotation.SuppressLint;
import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.graphics.Paint;
import android.graphics.Rect;
import android.graphics.RectF;
import android.graphics.drawable.BitmapDrawable;
import android.os.SystemClock;
import android.util.AttributeSet;
import android.view.GestureDetector;
import android.view.MotionEvent;
import android.view.View;

public class MainTouchpad extends View
{
	/**
	 * Sentinel coordinate meaning no marker is shown in that slot.
	 */
	private static final int INVALID_POINTER_XY = -999;
	private final Paint m_Paint = new Paint();
	private GestureDetector m_GestureDetector = null;
	private float m_fPrevX = 0;
	private float m_fPrevY = 0;
	/**
	 * Marker centres for up to two fingers, slot 0 for pointer index 0 and slot 1 for pointer
	 * index 1.
	 */
	private int m_iPointX[] = { INVALID_POINTER_XY, INVALID_POINTER_XY };
	private int m_iPointY[] = { INVALID_POINTER_XY, INVALID_POINTER_XY };
	private Bitmap m_bitmapPoint = null;
	private Bitmap m_bitmapScrollbar = null;
	private Bitmap m_bitmapScrollbarH = null;
	/**
	 * 0 idle, 1 single-finger pointer move, 2 two-finger scroll, 3 right-strip vertical scroll, 4
	 * bottom-strip horizontal scroll.
	 */
	private int  m_iActionType = 0;
	/**
	 * Track speed sets the divisor 1 + speed * 0.02 used for pointer moves. Scroll speed sets the
	 * wheel threshold of 100 - speed pixels, so 75 needs a 25 px drag per step.
	 */
	private int  m_iTrackSpeed = 25;
	private int  m_iScrollSpeed = 75;
	private boolean  m_bScrollTwofinger = true;

	public MainTouchpad(Context context, AttributeSet attrs, int defStyle)
	{
		super(context, attrs, defStyle);
		InitView(context);
	}

	public MainTouchpad(Context context)
	{
		this(context, null, 0);
		InitView(context);
	}

	public MainTouchpad(Context context, AttributeSet attrs)
	{
		this(context, attrs, 0);
		InitView(context);
	}

	public void SetTrackSpeed(int iTrackSpeed)
	{
		m_iTrackSpeed = iTrackSpeed;
	}

	public void SetScrollSpeed(int iScrollSpeed)
	{
		m_iScrollSpeed = iScrollSpeed;
	}

	/**
	 * Invalidates because onDraw switches between the scroll-bar bitmaps and the plain bottom
	 * strip on this flag.
	 */
	public void SetScrollTwofinger(boolean bScrollTwofinger)
	{
		m_bScrollTwofinger = bScrollTwofinger;

		invalidate();
	}

	private void InitView(Context context)
	{
		final Paint t_paint = m_Paint;
		t_paint.setStrokeWidth(2);
		t_paint.setColor(0xff666666);
		m_GestureDetector = new GestureDetector(context, new GestureListener());
		m_bitmapPoint = ((BitmapDrawable)getResources().getDrawable(R.drawable.point)).getBitmap();
		m_bitmapScrollbar = ((BitmapDrawable)getResources().getDrawable(R.drawable.scrollbar)).getBitmap();
		m_bitmapScrollbarH = ((BitmapDrawable)getResources().getDrawable(R.drawable.scrollbar_h)).getBitmap();
	}

	private class GestureListener extends GestureDetector.SimpleOnGestureListener
	{
		@Override
		public boolean onSingleTapConfirmed(MotionEvent event)
		{
			// Sends codes 2 then 3, the same pair MainTouchbtn sends for an unswapped left press
			// and release.
			MainActivity.AddString("2;0;0;0@3;0;0;0@");
			return super.onSingleTapConfirmed(event);
		}

		@Override
		public boolean onDoubleTap(MotionEvent event)
		{
			MainActivity.AddString("2;0;0;0@3;0;0;0@");
			// Blocks the calling thread for 200 ms between the two pairs. GestureDetector does not
			// call onSingleTapConfirmed for a tap that becomes a double tap, so no extra single
			// pair is sent.
			SystemClock.sleep(200);
			MainActivity.AddString("2;0;0;0@3;0;0;0@");

			return super.onDoubleTap(event);
		}
	}

	public boolean onTouchEvent(MotionEvent event)
	{
		// Taps are detected here, but the event still runs through the state machine and marker
		// update below.
		m_GestureDetector.onTouchEvent(event);
		int t_iCount = event.getPointerCount();
		// On ACTION_UP the lifting finger is still counted by getPointerCount, so it is dropped
		// here; a last finger leaving then clears the markers.
		int t_iCountNew = t_iCount;
		int t_iAction = event.getAction();

		// The raw action is compared without ACTION_MASK, so only plain down, up and move reach
		// these cases; other actions only refresh the markers.
		switch (t_iAction)
		{
			case MotionEvent.ACTION_DOWN:
				m_fPrevX = event.getX();
				m_fPrevY = event.getY();
				
				if (m_bScrollTwofinger == true)
				{
					m_iActionType = 0;
				}
				else
				{
					// The right strip (bar width plus 16 px) is tested first, so the bottom-right
					// corner scrolls vertically.
					if ((new RectF(getWidth() - m_bitmapScrollbar.getWidth() - 16, 0, getWidth(), getHeight())).contains(m_fPrevX, m_fPrevY))
					{
						m_iActionType = 3;
					}
					else if ((new RectF(0, getHeight() - m_bitmapScrollbarH.getHeight() - 16, getWidth(), getHeight())).contains(m_fPrevX, m_fPrevY))
					{
						m_iActionType = 4;
					}
					else
					{
						m_iActionType = 0;
					}
				}

				break;
			case MotionEvent.ACTION_UP:
				t_iCountNew--;
				break;
			case MotionEvent.ACTION_MOVE:
				if (m_bScrollTwofinger == true)
				{
					// One finger moves the pointer.
					if (t_iCount == 1)
					{
						final float t_fPosX = event.getX();
						final float t_fPosY = event.getY();

						if (m_iActionType == 1)
						{
							// Sends the whole gap between finger and anchor, then moves the anchor
							// only part of the way. Speed 25 gives a divisor of 1.5, so a 30 px
							// gap sends 30 and moves the anchor 20; the remaining 10 px is
							// included again in the next move's delta.
							MainActivity.AddString("1;" + (int)(t_fPosX - m_fPrevX) + ";" + (int)(t_fPosY - m_fPrevY) + ";0@");
							float t_fOffset = 1 + m_iTrackSpeed*0.02F;
							m_fPrevX += ((t_fPosX - m_fPrevX)/t_fOffset);
							m_fPrevY += ((t_fPosY - m_fPrevY)/t_fOffset);
						}
						else
						{
							// The first move of a stroke only anchors, so no jump is sent.
							m_fPrevX = t_fPosX;
							m_fPrevY = t_fPosY;
						}
						
						m_iActionType = 1;
						break;
					}

					// With several fingers, the centroid of all pointers is tracked.
					float t_fPosX = 0;
					float t_fPosY = 0;
					for (int i = 0; i < t_iCount; ++i)
					{
						t_fPosX += event.getX(i);
						t_fPosY += event.getY(i);
					}
					
					t_fPosX /= t_iCount;
					t_fPosY /= t_iCount;
	
					final float t_fAbsX = Math.abs(m_fPrevX - t_fPosX);
					final float t_fAbsY = Math.abs(m_fPrevY - t_fPosY);
	
					if (m_iActionType == 2)
					{
						// Scrolls only along the dominant axis once it passes the threshold, and
						// re-anchors just that axis. When both distances are equal, neither axis
						// scrolls.
						if (t_fAbsX > (100 - m_iScrollSpeed) && t_fAbsX > t_fAbsY)
						{
							if (m_fPrevX < t_fPosX)
							{
								MainActivity.AddString("9;0;0;1@");
							}
							else
							{
								MainActivity.AddString("9;0;0;-1@");
							}
							m_fPrevX = t_fPosX;
						}
	
						if (t_fAbsY > (100 - m_iScrollSpeed) && t_fAbsY > t_fAbsX)
						{
							// Upward motion (Y shrinking) sends +1 on code 8, and rightward motion
							// sends +1 on code 9.
							if (m_fPrevY > t_fPosY)
							{
								MainActivity.AddString("8;0;0;1@");
							}
							else
							{
								MainActivity.AddString("8;0;0;-1@");
							}
							m_fPrevY = t_fPosY;
						}
					}
					else
					{
						// Entering two-finger scrolling re-anchors at the centroid.
						m_fPrevX = t_fPosX;
						m_fPrevY = t_fPosY;
					}
	
					m_iActionType = 2;
					break;
				}

				if (t_iCount == 1)
				{
					final float t_fPosX = event.getX();
					final float t_fPosY = event.getY();

					if (m_iActionType == 1)
					{
						MainActivity.AddString("1;" + (int)(t_fPosX - m_fPrevX) + ";" + (int)(t_fPosY - m_fPrevY) + ";0@");
						float t_fOffset = 1 + m_iTrackSpeed*0.02F;
						m_fPrevX += ((t_fPosX - m_fPrevX)/t_fOffset);
						m_fPrevY += ((t_fPosY - m_fPrevY)/t_fOffset);
					}
					else if (m_iActionType == 3)
					{
						final float t_fAbsY = Math.abs(m_fPrevY - t_fPosY);
			
						// A strip drag sends at most one step per move event once the threshold is
						// crossed, then re-anchors both axes.
						if (t_fAbsY > (100 - m_iScrollSpeed))
						{
							if (m_fPrevY > t_fPosY)
							{
								MainActivity.AddString("8;0;0;1@");
							}
							else
							{
								MainActivity.AddString("8;0;0;-1@");
							}
							m_fPrevX = t_fPosX;
							m_fPrevY = t_fPosY;
						}
					}
					else if (m_iActionType == 4)
					{
						final float t_fAbsX = Math.abs(m_fPrevX - t_fPosX);
			
						if (t_fAbsX > (100 - m_iScrollSpeed))
						{
							if (m_fPrevX < t_fPosX)
							{
								MainActivity.AddString("9;0;0;1@");
							}
							else
							{
								MainActivity.AddString("9;0;0;-1@");
							}
							m_fPrevX = t_fPosX;
							m_fPrevY = t_fPosY;
						}
					}
					else
					{
						// From idle, the first move only anchors and switches to pointer moves.
						m_fPrevX = t_fPosX;
						m_fPrevY = t_fPosY;
						m_iActionType = 1;
					}
				}
				else
				{
					// Extra fingers cancel the gesture in strip mode; returning to one finger then
					// re-anchors.
					m_iActionType = 0;
				}
				break;
		}

		// Markers are not updated during strip scrolling. Old marker areas are invalidated first
		// so they get erased.
		if (m_iActionType < 3)
		{
			final int t_ibmpW = m_bitmapPoint.getWidth() / 2;
			final int t_ibmpH = m_bitmapPoint.getHeight() / 2;
			if (m_iPointX[0] != INVALID_POINTER_XY)
			{
				invalidate(new Rect(m_iPointX[0] - t_ibmpW, m_iPointY[0] - t_ibmpH, m_iPointX[0] + t_ibmpW, m_iPointY[0] + t_ibmpH));
			}
			if (m_iPointX[1] != INVALID_POINTER_XY)
			{
				invalidate(new Rect(m_iPointX[1] - t_ibmpW, m_iPointY[1] - t_ibmpH, m_iPointX[1] + t_ibmpW, m_iPointY[1] + t_ibmpH));
			}
			switch (t_iCountNew)
			{
				case 1:
					m_iPointX[0] = (int)event.getX(0);
					m_iPointY[0] = (int)event.getY(0);
					m_iPointX[1] = INVALID_POINTER_XY;
					m_iPointY[1] = INVALID_POINTER_XY;
					invalidate(new Rect(m_iPointX[0] - t_ibmpW, m_iPointY[0] - t_ibmpH, m_iPointX[0] + t_ibmpW, m_iPointY[0] + t_ibmpH));
					break;
				case 2:
					m_iPointX[0] = (int)event.getX(0);
					m_iPointY[0] = (int)event.getY(0);
					m_iPointX[1] = (int)event.getX(1);
					m_iPointY[1] = (int)event.getY(1);
					invalidate(new Rect(m_iPointX[0] - t_ibmpW, m_iPointY[0] - t_ibmpH, m_iPointX[0] + t_ibmpW, m_iPointY[0] + t_ibmpH));
					invalidate(new Rect(m_iPointX[1] - t_ibmpW, m_iPointY[1] - t_ibmpH, m_iPointX[1] + t_ibmpW, m_iPointY[1] + t_ibmpH));
					break;
				// No finger, or three or more, hides both markers; their old areas were already
				// invalidated above.
				default:
					m_iPointX[0] = INVALID_POINTER_XY;
					m_iPointY[0] = INVALID_POINTER_XY;
					m_iPointX[1] = INVALID_POINTER_XY;
					m_iPointY[1] = INVALID_POINTER_XY;
					break;
			}
		}

		return true;
	}

	@SuppressLint("DrawAllocation")
	public void onDraw(Canvas canvas)
	{
		super.onDraw(canvas);

		if (m_bScrollTwofinger == false)
		{
			// The bar bitmaps are stretched along the full height or width, with their outer edge
			// 6 px in from the view edge.
			canvas.drawBitmap(m_bitmapScrollbar, null, new Rect(getWidth() - m_bitmapScrollbar.getWidth(), 0, getWidth() - 6, getHeight()), null);
			canvas.drawBitmap(m_bitmapScrollbarH, null, new Rect(0, getHeight() - m_bitmapScrollbarH.getHeight(), getWidth(), getHeight() - 6), null);
		}
		else
		{
			final Paint t_paint = m_Paint;
			t_paint.setColor(0x44222222);
			canvas.drawRect(0, getHeight() - 6, getWidth(), getHeight(), t_paint);
		}
		final int t_ibmpW = m_bitmapPoint.getWidth() / 2;
		final int t_ibmpH = m_bitmapPoint.getHeight() / 2;
		// Each marker bitmap is centred on its touch point.
		if (m_iPointX[0] != INVALID_POINTER_XY)
		{
			canvas.drawBitmap(m_bitmapPoint, m_iPointX[0] - t_ibmpW, m_iPointY[0] - t_ibmpH, null);
		}
		if (m_iPointX[1] != INVALID_POINTER_XY)
		{
			canvas.drawBitmap(m_bitmapPoint, m_iPointX[1] - t_ibmpW, m_iPointY[1] - t_ibmpH, null);
		}
	}
}
