/*
 * Layout that keeps a menu just left of its own bounds and reveals it by scrolling the whole
 * layout to a negative scrollX. openMenu and closeMenu start a Scroller animation, and
 * computeScroll applies its position frame by frame. drawChild paints an optional shadow beside
 * each child. The menu can be set only once, and the open flag changes when an animation starts,
 * not when it ends.
 */
package com.galvano.platform.account.ui.custom;

import android.content.Context;
import android.graphics.Canvas;
import android.graphics.drawable.Drawable;
import android.util.AttributeSet;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.view.animation.AccelerateDecelerateInterpolator;
import android.widget.FrameLayout;
import android.widget.RelativeLayout;
import android.widget.Scroller;

public class SlideMenu extends RelativeLayout {

	private FrameLayout _menu = null;
	private Drawable _menuShadow;
	private Scroller _scroller;
	private boolean _isShowMenu = false;
	private Context _context;

	public SlideMenu(Context context) {
		this(context, null);
	}

	public SlideMenu(Context context, AttributeSet attrs) {
		this(context, attrs, 0);
	}

	public SlideMenu(Context context, AttributeSet attrs, int defStyle) {
		super(context, attrs, defStyle);
		initView(context);
	}

	// 메뉴를 설정한다.
	public void setMenu(int resId) {
		setMenu(LayoutInflater.from(getContext()).inflate(resId, null));
	}

	public void setMenu(View menuView) {
		// Once a menu exists, later calls are ignored.
		if (_menu != null) {
			return;
		}

		_menu = new FrameLayout(_context);

		addView(_menu);

		// A view can have only one parent, so it is detached first; adding it while still attached
		// would throw IllegalStateException.
		if (menuView != null && menuView.getParent() != null) {
			((ViewGroup) menuView.getParent()).removeView(menuView);
		}

		_isShowMenu = false;

		_menu.addView(menuView);
	}

	// 메뉴의 그림자를 설정한다.
	public void setMenuShadow(int resId) {
		setMenuShadow(getResources().getDrawable(resId));
	}

	public void setMenuShadow(Drawable drawable) {
		_menuShadow = drawable;
		invalidate();
	}

	// 메뉴가 열려 있는가?
	public boolean isShowMenu() {
		return _isShowMenu;
	}

	// 메뉴를 연다.
	public void openMenu() {
		// 메뉴가 없거나 열린 상태일때 진행을 중지한다.
		if (_menu == null || getScrollX() == -_menu.getMeasuredWidth()) {
			return;
		}

		_isShowMenu = true;

		// 스크롤러를 시작한다.
		int width = -_menu.getMeasuredWidth();
		// Scrolls by the distance from the current position to the negative menu width. Example: a
		// 300 px menu at scrollX 0 gives startScroll(0, 0, -300, 0), and from -100 the delta is
		// -200.
		_scroller.startScroll(getScrollX(), 0, width - getScrollX(), 0);
		invalidate();
	}

	// 메뉴를 닫는다.
	public void closeMenu() {
		// 메뉴가 이미 닫혀 있을때 진행을 중지한다.
		if (getScrollX() == 0) {
			return;
		}

		// The delta -scrollX brings the layout back to 0; from -300 it scrolls by +300.
		_isShowMenu = false;

		// 스크롤러를 시작한다.
		_scroller.startScroll(getScrollX(), 0, -getScrollX(), 0);
		invalidate();
	}

	// 초기화
	private void initView(Context context) {
		_context = context;

		_scroller = new Scroller(context, new AccelerateDecelerateInterpolator());
	}

	@Override
	protected void onLayout(boolean changed, int l, int t, int r, int b) {
		super.onLayout(changed, l, t, r, b);
		if (_menu != null) {
			// Places the menu just left of x 0, so it shows only when scrollX is negative. With a
			// 300 px menu, it spans -300 to 0.
			_menu.layout(-_menu.getMeasuredWidth(), 0, 0, b);
		}
	}

	@Override
	public void computeScroll() {
		// 스크롤이 종료되지 않았으면 스크롤을 갱신한다.
		if (_scroller.computeScrollOffset()) {
			// Each postInvalidate causes another draw, which calls computeScroll again, so this
			// loop runs until the Scroller reports it is done.
			scrollTo(_scroller.getCurrX(), 0);
			postInvalidate();
		}
	}

	@Override
	protected boolean drawChild(Canvas canvas, View child, long drawingTime) {
		boolean isDrawChild = super.drawChild(canvas, child, drawingTime);

		// 메뉴 그림자를 그린다.
		if (_menuShadow != null) {
			int menuShadowWidth = _menuShadow.getIntrinsicWidth();
			// The shadow is drawn at the right edge of every child, using the drawable's intrinsic
			// width. For the menu at -300 to 0 with a 10 px shadow, it covers 0 to 10.
			int left = child.getRight();
			int right = left + menuShadowWidth;
			int top = child.getTop();
			int bottom = child.getBottom();

			_menuShadow.setBounds(left, top, right, bottom);
			_menuShadow.draw(canvas);
		}

		return isDrawChild;
	}
}
