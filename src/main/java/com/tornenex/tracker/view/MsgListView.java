/*
 * A ListView with a pull-to-refresh header added as a non-selectable first row. The header is
 * hidden by a negative top padding equal to its measured height, and pulling changes that padding.
 * startY records where a pull began, and only while the list cannot scroll further up. A move sets
 * the top padding to half the finger's distance minus the header height. A release past the header
 * height pins the header fully out with a spinner and calls onRefresh; a shorter release hides it
 * again through refreshComplete, which the listener must also call after loading.
 */
package com.tornenex.tracker.view;

import android.content.Context;
import android.util.AttributeSet;
import android.view.LayoutInflater;
import android.view.MotionEvent;
import android.view.View;
import android.widget.AbsListView;
import android.widget.ListView;
import android.widget.ProgressBar;
import android.widget.TextView;

import com.miretec.tracker.R;

/**
 * The chat list: pulling it down at its top shows a header and, once the header is out in full,
 * releasing asks the listener for older messages. A scroll by the finger is reported too.
 */
public class MsgListView extends ListView implements AbsListView.OnScrollListener
{
	public interface IRefreshListener
	{
		/** Pulled down at the top and released: load older messages, then call refreshComplete(). */
		void onRefresh();

		/** The user scrolls the list. */
		void onScroll();
	}

	private IRefreshListener listener;
	private View header;
	private TextView headerTitleTv;
	private ProgressBar headerProgressBar;
	private View headerArrowIv;
	private int headerHeight;
	private float startY = -1;
	private boolean readyToRefresh;

	public MsgListView(Context context, AttributeSet attrs)
	{
		super(context, attrs);
		header = LayoutInflater.from(context).inflate(R.layout.head, this, false);
		headerTitleTv = (TextView) header.findViewById(R.id.tv_head_title);
		headerProgressBar = (ProgressBar) header.findViewById(R.id.loadP_progressbar);
		headerArrowIv = header.findViewById(R.id.head_iv);
		// measure(0, 0) is UNSPECIFIED in both directions and gives the header's natural height
		// before any layout.
		header.measure(0, 0);
		headerHeight = header.getMeasuredHeight();
		setHeaderTop(-headerHeight);
		// Null data and isSelectable false keep the header from acting as a clickable item.
		addHeaderView(header, null, false);
		setOnScrollListener(this);
	}

	public void setInterface(IRefreshListener listener)
	{
		this.listener = listener;
	}

	/** Hides the header again after a refresh. */
	public void refreshComplete()
	{
		readyToRefresh = false;
		headerProgressBar.setVisibility(View.GONE);
		headerArrowIv.setVisibility(View.VISIBLE);
		headerTitleTv.setText(R.string.header_hint_refresh_normal);
		setHeaderTop(-headerHeight);
	}

	private void setHeaderTop(int top)
	{
		header.setPadding(header.getPaddingLeft(), top, header.getPaddingRight(), header.getPaddingBottom());
	}

	@Override
	public boolean onInterceptTouchEvent(MotionEvent ev)
	{
		if (ev.getAction() == MotionEvent.ACTION_DOWN)
		{
			// A down on a row reaches the row only: the pull starts here.
			startY = canScrollVertically(-1) ? -1 : ev.getY();
		}
		return super.onInterceptTouchEvent(ev);
	}

	@Override
	public boolean onTouchEvent(MotionEvent ev)
	{
		switch (ev.getAction())
		{
		case MotionEvent.ACTION_DOWN:
			startY = canScrollVertically(-1) ? -1 : ev.getY();
			break;
		case MotionEvent.ACTION_MOVE:
			if (startY < 0 && !canScrollVertically(-1))
			{
				// The list has just reached its top: the pull starts here.
				startY = ev.getY();
			}
			if (startY >= 0)
			{
				// Halving makes the header lag behind the finger: a 300 px drag pulls 150 px, and
				// with a 120 px header, 150 > 120 arms the refresh.
				int pulled = (int) (ev.getY() - startY) / 2;
				// Dragging back above the start gives a negative pull, which is clamped to 0 so
				// the header stays fully hidden.
				setHeaderTop(Math.max(pulled, 0) - headerHeight);
				readyToRefresh = pulled > headerHeight;
			}
			break;
		case MotionEvent.ACTION_UP:
		case MotionEvent.ACTION_CANCEL:
			startY = -1;
			// Without a listener, or on a release short of the full header, the header snaps back
			// through refreshComplete.
			if (readyToRefresh && listener != null)
			{
				setHeaderTop(0);
				headerArrowIv.setVisibility(View.GONE);
				headerProgressBar.setVisibility(View.VISIBLE);
				headerTitleTv.setText(R.string.header_hint_refresh_loading);
				listener.onRefresh();
			}
			else
			{
				refreshComplete();
			}
			break;
		}
		// super always gets the event, so the list scrolls and handles clicks as usual alongside
		// the pull.
		return super.onTouchEvent(ev);
	}

	@Override
	public void onScrollStateChanged(AbsListView view, int scrollState)
	{
		// Fires once each time a finger-driven scroll begins; flings and returns to idle are not
		// reported.
		if (scrollState == SCROLL_STATE_TOUCH_SCROLL && listener != null)
		{
			listener.onScroll();
		}
	}

	@Override
	public void onScroll(AbsListView view, int firstVisibleItem, int visibleItemCount, int totalItemCount)
	{
	}
}
