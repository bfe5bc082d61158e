package com.lanvezo.Utilities.widgets;

import android.content.Context;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.Paint;
import android.graphics.RectF;
import android.util.AttributeSet;
import android.widget.ProgressBar;

/**
 * Horizontal progress bar of the download lists, drawn as a rounded track with a rounded bar in
 * the progress colour on top of it. The corner radius is the round ratio times the bar height.
 */
public class DownloadManageProgressBar extends ProgressBar
{
	// alpha of the track, drawn in the progress colour
	private static final int TRACK_ALPHA = 0x40;

	private float m_fRound = 0.5f;
	private int m_nProgressColor = 0xff717880;

	private Paint m_paint = new Paint(Paint.ANTI_ALIAS_FLAG);
	private RectF m_rect = new RectF();

	public DownloadManageProgressBar(Context context, AttributeSet attrs)
	{
		super(context, attrs, android.R.attr.progressBarStyleHorizontal);
		setIndeterminate(false);
	}

	/**
	 * @param ratio corner radius as a share of the bar height
	 */
	public void setRound(float ratio)
	{
		m_fRound = ratio;
		invalidate();
	}

	/**
	 * @param argb colour of the bar
	 */
	public void setProgressColor(int argb)
	{
		m_nProgressColor = argb;
		invalidate();
	}

	@Override
	protected synchronized void onDraw(Canvas canvas)
	{
		float left = getPaddingLeft();
		float top = getPaddingTop();
		float right = getWidth() - getPaddingRight();
		float bottom = getHeight() - getPaddingBottom();
		if (right <= left || bottom <= top)
			return;

		float radius = (bottom - top) * m_fRound;

		// track
		m_paint.setColor(m_nProgressColor);
		m_paint.setAlpha(Color.alpha(m_nProgressColor) * TRACK_ALPHA / 0xff);
		m_rect.set(left, top, right, bottom);
		canvas.drawRoundRect(m_rect, radius, radius, m_paint);

		// bar
		int max = getMax();
		if (max > 0 && getProgress() > 0)
		{
			float width = (right - left) * Math.min(getProgress(), max) / max;
			m_paint.setColor(m_nProgressColor);
			m_rect.set(left, top, left + width, bottom);
			canvas.drawRoundRect(m_rect, radius, radius, m_paint);
		}
	}
}
