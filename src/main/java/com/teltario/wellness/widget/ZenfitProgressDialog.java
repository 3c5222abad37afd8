/*
 * A ProgressDialog whose content is replaced with a full-screen RelativeLayout holding a centred,
 * tinted indeterminate ProgressBar. show and dismiss catch every Exception the base class throws
 * and ignore it, so neither one throws to its caller.
 */
package com.teltario.wellness.widget;

import android.app.ProgressDialog;
import android.content.Context;
import android.graphics.PorterDuff;
import android.graphics.drawable.Drawable;
import android.os.Bundle;
import android.view.View;
import android.view.ViewGroup;
import android.view.WindowManager;
import android.widget.ProgressBar;
import android.widget.RelativeLayout;

import com.teltario.wellness.R;

public class ZenfitProgressDialog extends ProgressDialog {

	public ZenfitProgressDialog(Context context) {
		super(context);
	}

	public ZenfitProgressDialog(Context context, int theme) {
		super(context, theme);
	}

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(getView());
		// Setting the window layout after setContentView stretches the dialog window across the
		// full screen, matching the full-size layout.
		getWindow().setLayout(WindowManager.LayoutParams.MATCH_PARENT, WindowManager.LayoutParams.MATCH_PARENT);
	}
	
	private View getView() {
		RelativeLayout relativeLayout = new RelativeLayout(getContext());
		ViewGroup.LayoutParams vlp = new ViewGroup.LayoutParams(
				ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.MATCH_PARENT);
		relativeLayout.setLayoutParams(vlp);

		ProgressBar progressBar = new ProgressBar(getContext());

		RelativeLayout.LayoutParams rlp = new RelativeLayout.LayoutParams(
				RelativeLayout.LayoutParams.WRAP_CONTENT, RelativeLayout.LayoutParams.WRAP_CONTENT);
		rlp.addRule(RelativeLayout.CENTER_IN_PARENT);
		progressBar.setLayoutParams(rlp);

		Drawable drawable = progressBar.getIndeterminateDrawable();
		if (drawable != null) {
			// SRC_IN keeps the spinner's shape and alpha and replaces its colour with
			// colorBackground; the null check covers a ProgressBar with no indeterminate drawable.
			drawable.setColorFilter(getContext().getResources().getColor(R.color.colorBackground), PorterDuff.Mode.SRC_IN);
		}

		relativeLayout.addView(progressBar);

		return relativeLayout;
	}

	@Override
	public void show() {
		// BadTokenException, IllegalArgumentException and any other Exception from the base call
		// are caught and ignored.
		try{
			super.show();
		} catch (WindowManager.BadTokenException | IllegalArgumentException e) {
		} catch(Exception e){
		}
	}

	@Override
	public void dismiss() {
		// Like show, every Exception from the base call is caught and ignored, so dismiss never
		// throws to its caller.
		try{
			super.dismiss();
		} catch (WindowManager.BadTokenException | IllegalArgumentException e) {
		} catch(Exception e){
		}
	}

}
