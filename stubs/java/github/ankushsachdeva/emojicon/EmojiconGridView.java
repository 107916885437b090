// Stand-in for emojicon's EmojiconGridView: a grid of emoji whose taps go to the clicked listener.
package github.ankushsachdeva.emojicon;

import android.content.Context;
import android.view.Gravity;
import android.view.View;
import android.widget.LinearLayout;
import android.widget.TextView;

import github.ankushsachdeva.emojicon.emoji.Emojicon;

public class EmojiconGridView extends LinearLayout {

	public interface OnEmojiconClickedListener {
		void onEmojiconClicked(Emojicon emojicon);
	}

	private OnEmojiconClickedListener mListener;

	EmojiconGridView(Context context, Emojicon[] emojicons) {
		super(context);
		setOrientation(HORIZONTAL);
		for (final Emojicon emojicon : emojicons) {
			TextView cell = new TextView(context);
			cell.setText(emojicon.getEmoji());
			cell.setTextSize(28);
			cell.setGravity(Gravity.CENTER);
			cell.setOnClickListener(new View.OnClickListener() {
				@Override
				public void onClick(View v) {
					if (mListener != null)
						mListener.onEmojiconClicked(emojicon);
				}
			});
			addView(cell, new LinearLayout.LayoutParams(0, LayoutParams.WRAP_CONTENT, 1));
		}
	}

	void setOnEmojiconClickedListener(OnEmojiconClickedListener listener) {
		mListener = listener;
	}
}
