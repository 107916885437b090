// Stand-in for emojicon's EmojiconsPopup: a popup with a few emoji and a backspace button, shown over the soft keyboard.
package github.ankushsachdeva.emojicon;

import android.content.Context;
import android.graphics.Rect;
import android.view.Gravity;
import android.view.View;
import android.view.ViewGroup;
import android.view.ViewTreeObserver;
import android.widget.LinearLayout;
import android.widget.PopupWindow;
import android.widget.TextView;

import github.ankushsachdeva.emojicon.emoji.Emojicon;

public class EmojiconsPopup extends PopupWindow {

	public interface OnEmojiconBackspaceClickedListener {
		void onEmojiconBackspaceClicked(View v);
	}

	public interface OnSoftKeyboardOpenCloseListener {
		void onKeyboardOpen(int keyBoardHeight);

		void onKeyboardClose();
	}

	private static final int[] EMOJI = { 0x1F600, 0x1F602, 0x1F60D, 0x1F622, 0x1F44D, 0x2764 };

	private final View mRootView;
	private final EmojiconGridView mGrid;
	private OnEmojiconBackspaceClickedListener mBackspaceListener;
	private OnSoftKeyboardOpenCloseListener mKeyboardListener;
	private boolean mKeyBoardOpen;
	private boolean mPendingOpen;

	public EmojiconsPopup(View rootView, Context context) {
		super(context);
		mRootView = rootView;

		Emojicon[] emojicons = new Emojicon[EMOJI.length];
		for (int i = 0; i < EMOJI.length; i++)
			emojicons[i] = Emojicon.fromCodePoint(EMOJI[i]);
		mGrid = new EmojiconGridView(context, emojicons);

		TextView backspace = new TextView(context);
		backspace.setText("\u232B");
		backspace.setTextSize(28);
		backspace.setGravity(Gravity.CENTER);
		backspace.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				if (mBackspaceListener != null)
					mBackspaceListener.onEmojiconBackspaceClicked(v);
			}
		});

		LinearLayout content = new LinearLayout(context);
		content.setOrientation(LinearLayout.HORIZONTAL);
		content.addView(mGrid, new LinearLayout.LayoutParams(0, ViewGroup.LayoutParams.WRAP_CONTENT, 1));
		content.addView(backspace, new LinearLayout.LayoutParams(ViewGroup.LayoutParams.WRAP_CONTENT,
				ViewGroup.LayoutParams.WRAP_CONTENT));
		setContentView(content);
		setWidth(ViewGroup.LayoutParams.MATCH_PARENT);
		setHeight(ViewGroup.LayoutParams.WRAP_CONTENT);
	}

	public void setOnEmojiconClickedListener(EmojiconGridView.OnEmojiconClickedListener listener) {
		mGrid.setOnEmojiconClickedListener(listener);
	}

	public void setOnEmojiconBackspaceClickedListener(OnEmojiconBackspaceClickedListener listener) {
		mBackspaceListener = listener;
	}

	public void setOnSoftKeyboardOpenCloseListener(OnSoftKeyboardOpenCloseListener listener) {
		mKeyboardListener = listener;
	}

	public boolean isKeyBoardOpen() {
		return mKeyBoardOpen;
	}

	/** Watches the root view's visible height: a large loss means the soft keyboard is open, and sizes the popup to it. */
	public void setSizeForSoftKeyboard() {
		mRootView.getViewTreeObserver().addOnGlobalLayoutListener(new ViewTreeObserver.OnGlobalLayoutListener() {
			@Override
			public void onGlobalLayout() {
				Rect r = new Rect();
				mRootView.getWindowVisibleDisplayFrame(r);
				int keyboardHeight = mRootView.getRootView().getHeight() - r.bottom;
				if (keyboardHeight > 100) {
					setHeight(keyboardHeight);
					if (!mKeyBoardOpen) {
						mKeyBoardOpen = true;
						if (mKeyboardListener != null)
							mKeyboardListener.onKeyboardOpen(keyboardHeight);
					}
					if (mPendingOpen)
						showAtBottom();
				} else if (mKeyBoardOpen) {
					mKeyBoardOpen = false;
					if (mKeyboardListener != null)
						mKeyboardListener.onKeyboardClose();
				}
			}
		});
	}

	public void showAtBottom() {
		mPendingOpen = false;
		showAtLocation(mRootView, Gravity.BOTTOM, 0, 0);
	}

	@Override
	public void dismiss() {
		mPendingOpen = false;
		super.dismiss();
	}

	/** Shows the popup once the soft keyboard has opened, or at the next frame when no keyboard shows. */
	public void showAtBottomPending() {
		if (mKeyBoardOpen) {
			showAtBottom();
			return;
		}
		mPendingOpen = true;
		mRootView.post(new Runnable() {
			@Override
			public void run() {
				if (mPendingOpen && !isShowing())
					showAtBottom();
			}
		});
	}
}
