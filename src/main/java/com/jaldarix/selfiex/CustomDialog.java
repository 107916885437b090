/*
 * Builds a message dialog from a custom layout, with an optional title and up to three buttons,
 * through a chained Builder. The setters only record texts and listeners. create inflates
 * custom_dialog, fills it from them and caches the result, and each button click dismisses the
 * dialog before its listener runs.
 */
package com.jaldarix.selfiex;

import android.app.Dialog;
import android.content.Context;
import android.content.DialogInterface;
import android.view.LayoutInflater;
import android.view.View;
import android.view.Window;
import android.widget.Button;
import android.widget.TextView;

/**
 * A plain Dialog; Builder.create puts all its content in place.
 */
public class CustomDialog extends Dialog {

	public CustomDialog(Context context) {
		super(context);
	}

	public static class Builder {
		private Context mContext;
		private String mTitle;
		private String mMessage;
		private String mPositiveText;
		private String mNegativeText;
		private String mNeutralText;
		private DialogInterface.OnClickListener mPositiveListener;
		private DialogInterface.OnClickListener mNegativeListener;
		private DialogInterface.OnClickListener mNeutralListener;
		private CustomDialog mDialog;

		public Builder(Context context) {
			mContext = context;
		}

		public Builder setTitle(String title) {
			mTitle = title;
			return this;
		}

		public Builder setMessage(String message) {
			mMessage = message;
			return this;
		}

		public Builder setPositiveButton(String text, DialogInterface.OnClickListener listener) {
			mPositiveText = text;
			mPositiveListener = listener;
			return this;
		}

		public Builder setNegativeButton(String text, DialogInterface.OnClickListener listener) {
			mNegativeText = text;
			mNegativeListener = listener;
			return this;
		}

		public Builder setNeutralButton(String text, DialogInterface.OnClickListener listener) {
			mNeutralText = text;
			mNeutralListener = listener;
			return this;
		}

		// Built once: later calls return the same dialog, so create().dismiss() closes a shown one.
		public CustomDialog create() {
			// Because the cached dialog is returned, setters called after the first create have no
			// effect on it.
			if (mDialog != null) {
				return mDialog;
			}

			final CustomDialog dialog = new CustomDialog(mContext);
			dialog.requestWindowFeature(Window.FEATURE_NO_TITLE);
			View layout = LayoutInflater.from(mContext).inflate(R.layout.custom_dialog, null);

			TextView txtTitle = (TextView) layout.findViewById(R.id.dialog_title);
			// A null title hides the title view instead of showing it empty.
			if (mTitle != null) {
				txtTitle.setText(mTitle);
			} else {
				txtTitle.setVisibility(View.GONE);
			}
			((TextView) layout.findViewById(R.id.dialog_message)).setText(mMessage);

			setButton(dialog, (Button) layout.findViewById(R.id.dialog_positive), mPositiveText,
					mPositiveListener, DialogInterface.BUTTON_POSITIVE);
			setButton(dialog, (Button) layout.findViewById(R.id.dialog_negative), mNegativeText,
					mNegativeListener, DialogInterface.BUTTON_NEGATIVE);
			setButton(dialog, (Button) layout.findViewById(R.id.dialog_neutral), mNeutralText,
					mNeutralListener, DialogInterface.BUTTON_NEUTRAL);

			dialog.setContentView(layout);
			mDialog = dialog;
			return dialog;
		}

		/**
		 * A null text hides the button, so a button appears only when its setter was given text. A
		 * null listener still leaves a button that just dismisses. The listener receives the
		 * dialog and the matching DialogInterface.BUTTON_* constant.
		 */
		private void setButton(final CustomDialog dialog, Button button, String text,
				final DialogInterface.OnClickListener listener, final int which) {
			if (text == null) {
				button.setVisibility(View.GONE);
				return;
			}
			button.setText(text);
			button.setVisibility(View.VISIBLE);
			button.setOnClickListener(new View.OnClickListener() {
				@Override
				public void onClick(View v) {
					dialog.dismiss();
					if (listener != null) {
						listener.onClick(dialog, which);
					}
				}
			});
		}
	}
}
