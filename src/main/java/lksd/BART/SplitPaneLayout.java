package lksd.BART;

import android.graphics.Canvas;
import android.graphics.Paint;
import android.view.MotionEvent;
import android.view.View;
import android.widget.LinearLayout;

import java.util.logging.Level;

/**
 * The split screen: the upper (or left) bordered pane and the lower (or right) one, with a splitter
 * between them that the user drags. BART adds the two panes and sets the orientation, the splitter
 * size in pixels and the splitter position; the position is a fraction of the space the panes
 * share, and a drag stores it in BART.splitPercent, which WriteOptions saves.
 * A touch on a pane makes it the one BART.bLastTouchedMain names, which the title bar, the
 * navigation bar, the keys and the menus act on.
 */
public class SplitPaneLayout extends LinearLayout {
	// A pane keeps at least this fraction of the space, so a drag cannot hide it
	static final float minPercent = 0.1f, maxPercent = 0.9f;

	private int splitterSize = 0;
	private float splitterPercent = 0.5f;
	private boolean bDragging = false;
	private final Paint splitterPaint = new Paint();
	private final Paint gripPaint = new Paint();

	public SplitPaneLayout(BART context) {
		super(context);
		// The splitter is drawn after the panes, in dispatchDraw
		setWillNotDraw(false);
	}

	public void setSplitterSize(int size) {
		splitterSize = Math.max(size, 0);
		requestLayout();
		invalidate();
	}

	public void setSplitterPositionPercent(float percent) {
		splitterPercent = Math.max(minPercent, Math.min(percent, maxPercent));
		requestLayout();
		invalidate();
	}

	private boolean isHorizontal() {
		return getOrientation() == LinearLayout.HORIZONTAL;
	}

	// Space along the split that the two panes share, without the splitter
	private int paneSpace(int length) {
		return Math.max(length - splitterSize, 0);
	}

	@Override
	protected void onMeasure(int widthMeasureSpec, int heightMeasureSpec) {
		if (getChildCount() != 2) {
			super.onMeasure(widthMeasureSpec, heightMeasureSpec);
			return;
		}
		int width = MeasureSpec.getSize(widthMeasureSpec);
		int height = MeasureSpec.getSize(heightMeasureSpec);
		setMeasuredDimension(width, height);

		// Example: 1000 px high, splitter 16 and 0.5 give panes of 492 and 492.
		int space = paneSpace(isHorizontal() ? width : height);
		int first = Math.round(space * splitterPercent);
		int second = space - first;
		for (int i = 0; i < 2; i++) {
			int along = MeasureSpec.makeMeasureSpec(i == 0 ? first : second, MeasureSpec.EXACTLY);
			if (isHorizontal())
				getChildAt(i).measure(along, MeasureSpec.makeMeasureSpec(height, MeasureSpec.EXACTLY));
			else
				getChildAt(i).measure(MeasureSpec.makeMeasureSpec(width, MeasureSpec.EXACTLY), along);
		}
	}

	@Override
	protected void onLayout(boolean changed, int l, int t, int r, int b) {
		if (getChildCount() != 2) {
			super.onLayout(changed, l, t, r, b);
			return;
		}
		View first = getChildAt(0), second = getChildAt(1);
		if (isHorizontal()) {
			int split = first.getMeasuredWidth();
			first.layout(0, 0, split, b - t);
			second.layout(split + splitterSize, 0, split + splitterSize + second.getMeasuredWidth(), b - t);
		}
		else {
			int split = first.getMeasuredHeight();
			first.layout(0, 0, r - l, split);
			second.layout(0, split + splitterSize, r - l, split + splitterSize + second.getMeasuredHeight());
		}
	}

	// Where the splitter starts along the split, in pixels
	private int splitterStart() {
		View first = getChildAt(0);
		return isHorizontal() ? first.getWidth() : first.getHeight();
	}

	@Override
	protected void dispatchDraw(Canvas canvas) {
		super.dispatchDraw(canvas);
		if (getChildCount() != 2 || splitterSize <= 0)
			return;
		int start = splitterStart();
		splitterPaint.setColor(Theme.colorTitleBar);
		gripPaint.setColor(Theme.colorTitleBarText);
		// A short line in the middle of the bar shows where to take hold of it
		if (isHorizontal()) {
			canvas.drawRect(start, 0, start + splitterSize, getHeight(), splitterPaint);
			canvas.drawRect(start + splitterSize / 3f, getHeight() / 2f - splitterSize * 2, start + splitterSize * 2 / 3f, getHeight() / 2f + splitterSize * 2, gripPaint);
		}
		else {
			canvas.drawRect(0, start, getWidth(), start + splitterSize, splitterPaint);
			canvas.drawRect(getWidth() / 2f - splitterSize * 2, start + splitterSize / 3f, getWidth() / 2f + splitterSize * 2, start + splitterSize * 2 / 3f, gripPaint);
		}
	}

	@Override
	public boolean onInterceptTouchEvent(MotionEvent ev) {
		if (getChildCount() != 2 || ev.getActionMasked() != MotionEvent.ACTION_DOWN)
			return bDragging;

		float pos = isHorizontal() ? ev.getX() : ev.getY();
		int start = splitterStart();
		// The splitter is thin, so a finger within one splitter width of it takes hold of it too
		if (pos >= start - splitterSize && pos <= start + 2 * splitterSize) {
			bDragging = true;
			return true;
		}
		paneTouched(pos < start);
		return false;
	}

	// Makes the touched pane the one that the title bar, navigation and menus act on
	private void paneTouched(boolean bUpper) {
		if (BART.bLastTouchedMain == bUpper)
			return;
		BART.bLastTouchedMain = bUpper;
		BART.debug(BART.class.getName() + " SplitPaneLayout", "Touched the " + (bUpper ? "upper" : "lower") + " pane", Level.INFO);
		MainView mv = bUpper ? BART.mainView : BART.mainViewLower;
		if (mv == null || mv.version == null)
			return;
		if (BART.titleBar != null)
			BART.titleBar.setVersionSelectButton(mv.version.version);
		if (TitleBar.titleRef != null)
			TitleBar.titleRef.setText(mv.ref);
		if (BART.navigationBar != null)
			BART.navigationBar.setIcons(mv.version.bBook);
		// The main menu lists what the touched pane's version offers
		if (BART.BARTActivity != null)
			BART.BARTActivity.setUpMainDrawer();
	}

	@Override
	public boolean onTouchEvent(MotionEvent ev) {
		if (!bDragging)
			return super.onTouchEvent(ev);
		switch (ev.getActionMasked()) {
			case MotionEvent.ACTION_MOVE:
			case MotionEvent.ACTION_UP: {
				int length = isHorizontal() ? getWidth() : getHeight();
				int space = paneSpace(length);
				if (space > 0) {
					// The finger holds the middle of the splitter
					float pos = (isHorizontal() ? ev.getX() : ev.getY()) - splitterSize / 2f;
					setSplitterPositionPercent(pos / space);
					BART.splitPercent = splitterPercent;
				}
				if (ev.getActionMasked() == MotionEvent.ACTION_UP) {
					bDragging = false;
					BART.debug(BART.class.getName() + " SplitPaneLayout", "Splitter moved to " + BART.splitPercent, Level.INFO);
					BART.WriteOptions();
				}
				break;
			}
			case MotionEvent.ACTION_CANCEL:
				bDragging = false;
				break;
		}
		return true;
	}

	@Override
	protected void onDetachedFromWindow() {
		super.onDetachedFromWindow();
		// When the split closes only the upper pane is left, so it is the one the rest acts on
		if (!BART.bSplitLayout)
			BART.bLastTouchedMain = true;
	}
}
