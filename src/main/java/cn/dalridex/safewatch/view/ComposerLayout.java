/*
 * A ViewGroup that stacks a hub button and its menu buttons at one spot in the bottom-right
 * corner. It moves the menu items out along an arc with translation animations. init builds the
 * children, adding the hub last; the hub's click toggles expand and collapse. A menu click
 * collapses first and then forwards the view to the listener from setButtonsOnClickListener.
 * Layout puts every child at the hub centre and only translation moves them, so onMeasure reserves
 * the radius plus the largest child.
 */
package cn.dalridex.safewatch.view;

import android.content.Context;
import android.graphics.drawable.StateListDrawable;
import android.util.AttributeSet;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;

/**
 * 扇形菜单：点击中心按钮，把各个菜单按钮沿四分之一圆弧展开，再点一次收回。
 * 每个菜单按钮的 id 就是它的图片资源 id。
 */
public class ComposerLayout extends ViewGroup {
	/** 中心按钮在右下角，菜单向左上展开（唯一的对齐方式） **/
	public static int RIGHT_BOTTOM = 0;

	private ImageView hubButton;
	/**
	 * Empty until init, so expand and collapse have nothing to loop over before it runs.
	 */
	private ImageView[] itemButtons = new ImageView[0];
	private int radius;
	private int duration;
	private boolean expanded = false;
	private View.OnClickListener buttonsListener;

	public ComposerLayout(Context context, AttributeSet attrs) {
		super(context, attrs);
	}

	/**
	 * @param itemImageRes 菜单按钮的图片，同时作为按钮 id
	 * @param hubRes 中心按钮图片
	 * @param hubPressedRes 中心按钮按下/展开时的图片
	 * @param align 对齐方式，只有 RIGHT_BOTTOM
	 * @param radiusPx 展开半径
	 * @param durationMs 展开/收回动画时长
	 */
	public void init(int[] itemImageRes, int hubRes, int hubPressedRes, int align, int radiusPx, int durationMs) {
		this.radius = radiusPx;
		this.duration = durationMs;
		this.expanded = false;
		// Clears earlier children, so init can be called again to rebuild the menu.
		removeAllViews();
		itemButtons = new ImageView[itemImageRes.length];
		for (int i = 0; i < itemImageRes.length; i++) {
			ImageView item = new ImageView(getContext());
			item.setImageResource(itemImageRes[i]);
			// Each item's id equals its image resource, which is what click listeners switch on.
			item.setId(itemImageRes[i]);
			// Hidden until the first expand.
			item.setVisibility(INVISIBLE);
			item.setOnClickListener(itemClickListener);
			itemButtons[i] = item;
			addView(item, new LayoutParams(LayoutParams.WRAP_CONTENT, LayoutParams.WRAP_CONTENT));
		}
		// 中心按钮放在最上层
		hubButton = new ImageView(getContext());
		StateListDrawable hubImage = new StateListDrawable();
		// A StateListDrawable uses the first state set that matches. Pressed and selected
		// therefore come before the empty set, which matches any state and must be last. The hub
		// is selected while expanded, so it keeps the pressed image.
		hubImage.addState(new int[] { android.R.attr.state_pressed }, getResources().getDrawable(hubPressedRes, null));
		hubImage.addState(new int[] { android.R.attr.state_selected }, getResources().getDrawable(hubPressedRes, null));
		hubImage.addState(new int[0], getResources().getDrawable(hubRes, null));
		hubButton.setImageDrawable(hubImage);
		hubButton.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				if (expanded) {
					collapse();
				} else {
					expand();
				}
			}
		});
		addView(hubButton, new LayoutParams(LayoutParams.WRAP_CONTENT, LayoutParams.WRAP_CONTENT));
	}

	public void setButtonsOnClickListener(View.OnClickListener listener) {
		this.buttonsListener = listener;
	}

	// 点菜单按钮：先收回菜单，再交给外部的监听器
	private final View.OnClickListener itemClickListener = new View.OnClickListener() {
		@Override
		public void onClick(View v) {
			collapse();
			if (buttonsListener != null) {
				buttonsListener.onClick(v);
			}
		}
	};

	private void expand() {
		expanded = true;
		hubButton.setSelected(true);
		int count = itemButtons.length;
		// With count 3, the angles are 180°, 225° and 270°. At radius 100, item 0 moves (−100, 0),
		// which is left, and item 2 moves (0, −100), which is up, because screen y grows downward.
		// A single item goes to 225°, since count − 1 would otherwise be a zero divisor.
		for (int i = 0; i < count; i++) {
			final ImageView item = itemButtons[i];
			// 从左(180°)到上(270°)平均分布
			double angle = count == 1 ? Math.PI * 1.25 : Math.PI + Math.PI / 2 * i / (count - 1);
			// Cancelling first also drops a running collapse's end action, which would otherwise
			// hide the item after expand shows it.
			item.animate().cancel();
			item.setVisibility(VISIBLE);
			item.animate().translationX((float) (radius * Math.cos(angle)))
					.translationY((float) (radius * Math.sin(angle)))
					.setDuration(duration).start();
		}
	}

	private void collapse() {
		expanded = false;
		hubButton.setSelected(false);
		for (final ImageView item : itemButtons) {
			item.animate().cancel();
			// The end action hides the item only after it has slid back under the hub.
			item.animate().translationX(0).translationY(0).setDuration(duration)
					.withEndAction(new Runnable() {
						@Override
						public void run() {
							item.setVisibility(INVISIBLE);
						}
					}).start();
		}
	}

	@Override
	protected void onMeasure(int widthMeasureSpec, int heightMeasureSpec) {
		int childSpec = MeasureSpec.makeMeasureSpec(0, MeasureSpec.UNSPECIFIED);
		int maxItem = 0;
		for (int i = 0; i < getChildCount(); i++) {
			View child = getChildAt(i);
			child.measure(childSpec, childSpec);
			// The larger of width and height is used, so a button fits in whichever direction it
			// is sent.
			maxItem = Math.max(maxItem, Math.max(child.getMeasuredWidth(), child.getMeasuredHeight()));
		}
		// 展开后的按钮也要放得下：半径 + 一个按钮的大小
		int size = radius + maxItem;
		// For example, a radius of 200 and 60 px buttons give 260 px plus padding, which
		// resolveSize then limits to what the parent allows.
		setMeasuredDimension(resolveSize(size + getPaddingLeft() + getPaddingRight(), widthMeasureSpec),
				resolveSize(size + getPaddingTop() + getPaddingBottom(), heightMeasureSpec));
	}

	@Override
	protected void onLayout(boolean changed, int l, int t, int r, int b) {
		// There is nothing to place before init.
		if (hubButton == null) {
			return;
		}
		// RIGHT_BOTTOM：所有按钮收在右下角中心按钮的位置，展开靠平移
		int cx = getWidth() - getPaddingRight() - hubButton.getMeasuredWidth() / 2;
		int cy = getHeight() - getPaddingBottom() - hubButton.getMeasuredHeight() / 2;
		for (int i = 0; i < getChildCount(); i++) {
			View child = getChildAt(i);
			int w = child.getMeasuredWidth();
			int h = child.getMeasuredHeight();
			child.layout(cx - w / 2, cy - h / 2, cx - w / 2 + w, cy - h / 2 + h);
		}
	}
}
