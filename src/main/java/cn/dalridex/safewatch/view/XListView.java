/*
 * Adds a pull-down header and a load-more footer to a ListView. While the list is at its first
 * row, onTouchEvent grows the header by the drag distance divided by 1.8. On release it calls
 * onRefresh if the header reached refreshHeight, then animates the header back to zero. onScroll
 * calls onLoadMore when a scroll reaches the last item, at most once per item count, and a click
 * on the footer calls it too. Every touch event still goes on to ListView's own handling.
 */
package cn.dalridex.safewatch.view;

import android.animation.ValueAnimator;
import android.content.Context;
import android.util.AttributeSet;
import android.view.LayoutInflater;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AbsListView;
import android.widget.ListView;
import android.widget.TextView;

import cn.dalridex.safewatch.R;

/**
 * 可下拉刷新、上拉加载更多的列表。
 * 在顶部下拉到一定高度后松手调用 onRefresh；允许加载更多时，滑到底部（或点底部的提示）调用 onLoadMore。
 */
public class XListView extends ListView implements AbsListView.OnScrollListener {
	/** 下拉距离与头部高度之比 **/
	private static final float PULL_RATIO = 1.8f;

	private final View headerContent;
	private final TextView headerHint;
	private final View footerContent;
	/** 头部拉到这个高度松手就刷新 **/
	private final int refreshHeight;
	private boolean pullRefreshEnable = true;
	private boolean pullLoadEnable = false;
	private IXListViewListener listener;
	/**
	 * -1 means there is no previous y; every action other than down and move resets it.
	 */
	private float lastY = -1;
	private int scrollState = SCROLL_STATE_IDLE;
	/** 已经为这个条目数调用过 onLoadMore，条目数变了才再调用 **/
	private int loadedForCount = -1;
	private ValueAnimator headerAnimator;

	public interface IXListViewListener {
		void onRefresh();

		void onLoadMore();
	}

	public XListView(Context context, AttributeSet attrs) {
		super(context, attrs);
		LayoutInflater inflater = LayoutInflater.from(context);
		View header = inflater.inflate(R.layout.xlistview_header, this, false);
		headerContent = header.findViewById(R.id.xlistview_header_content);
		headerHint = (TextView) header.findViewById(R.id.xlistview_header_hint_textview);
		// The header is added as not selectable, so it does not act as a list item.
		addHeaderView(header, null, false);

		View footer = inflater.inflate(R.layout.xlistview_footer, this, false);
		footerContent = footer.findViewById(R.id.xlistview_footer_content);
		footerContent.setVisibility(GONE);
		footerContent.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				if (pullLoadEnable && listener != null) {
					listener.onLoadMore();
				}
			}
		});
		addFooterView(footer, null, false);

		// 60 dp, for example 180 px at density 3.
		refreshHeight = (int) (60 * getResources().getDisplayMetrics().density);
		// Load-more depends on this listener staying registered; another setOnScrollListener call
		// would replace it.
		super.setOnScrollListener(this);
	}

	public void setPullRefreshEnable(boolean enable) {
		pullRefreshEnable = enable;
		if (!enable) {
			// Disabling refresh collapses the header at once.
			setHeaderHeight(0);
		}
	}

	public void setPullLoadEnable(boolean enable) {
		pullLoadEnable = enable;
		// Resetting lets onLoadMore fire again even if the item count is unchanged.
		loadedForCount = -1;
		footerContent.setVisibility(enable ? VISIBLE : GONE);
	}

	public void setXListViewListener(IXListViewListener listener) {
		this.listener = listener;
	}

	@Override
	public boolean onTouchEvent(MotionEvent ev) {
		switch (ev.getActionMasked()) {
		case MotionEvent.ACTION_DOWN:
			lastY = ev.getRawY();
			if (headerAnimator != null) {
				headerAnimator.cancel();
			}
			break;
		case MotionEvent.ACTION_MOVE:
			// If no DOWN was seen, the first move only seeds lastY and gives a dy of 0.
			if (lastY == -1) {
				lastY = ev.getRawY();
			}
			float dy = ev.getRawY() - lastY;
			lastY = ev.getRawY();
			// 在顶部往下拉：拉出头部
			if (pullRefreshEnable && getFirstVisiblePosition() == 0
					&& (headerHeight() > 0 || dy > 0)) {
				setHeaderHeight((int) (headerHeight() + dy / PULL_RATIO));
				// Keeps the list pinned at the top while the header grows.
				setSelection(0);
			}
			break;
		// Every other action, including UP and CANCEL, ends the pull.
		default:
			lastY = -1;
			if (headerHeight() > 0) {
				// 松手：够高就刷新，头部收回
				if (pullRefreshEnable && headerHeight() >= refreshHeight && listener != null) {
					listener.onRefresh();
				}
				resetHeader();
			}
			break;
		}
		return super.onTouchEvent(ev);
	}

	@Override
	public void onScrollStateChanged(AbsListView view, int scrollState) {
		this.scrollState = scrollState;
	}

	@Override
	public void onScroll(AbsListView view, int firstVisibleItem, int visibleItemCount, int totalItemCount) {
		// 用户滑到底部时加载更多
		if (pullLoadEnable && listener != null && scrollState != SCROLL_STATE_IDLE
				&& totalItemCount > 0 && firstVisibleItem + visibleItemCount >= totalItemCount
				&& loadedForCount != totalItemCount) {
			loadedForCount = totalItemCount;
			listener.onLoadMore();
		}
	}

	private int headerHeight() {
		return headerContent.getLayoutParams().height;
	}

	private void setHeaderHeight(int height) {
		ViewGroup.LayoutParams lp = headerContent.getLayoutParams();
		// The height is clamped at 0, and the hint switches to the ready text once it reaches
		// refreshHeight.
		lp.height = Math.max(0, height);
		headerContent.setLayoutParams(lp);
		headerHint.setText(lp.height >= refreshHeight ? R.string.xlistview_header_hint_ready
				: R.string.xlistview_header_hint_normal);
	}

	private void resetHeader() {
		// Animates from the current height to 0 over 200 ms; the next DOWN cancels it.
		headerAnimator = ValueAnimator.ofInt(headerHeight(), 0);
		headerAnimator.setDuration(200);
		headerAnimator.addUpdateListener(new ValueAnimator.AnimatorUpdateListener() {
			@Override
			public void onAnimationUpdate(ValueAnimator animation) {
				setHeaderHeight((Integer) animation.getAnimatedValue());
			}
		});
		headerAnimator.start();
	}
}
