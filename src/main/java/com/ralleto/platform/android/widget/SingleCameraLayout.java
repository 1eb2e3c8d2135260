/*
 * Adds an indeterminate spinner centred in this layout and a white status label directly below it,
 * then hands both to the preview view found by id, which drives them from then on. The two views
 * are created on the first call only, so calling initComponents again reuses them rather than
 * stacking new ones. It must run after inflation so that the preview id can be resolved.
 */
package com.ralleto.platform.android.widget;

import android.content.Context;
import android.graphics.Color;
import android.util.AttributeSet;
import android.view.View;
import android.widget.ProgressBar;
import android.widget.RelativeLayout;
import android.widget.TextView;

import com.ralleto.platform.android.view.DPTZPreviewView;

/**
 * The picture area of the single camera view (R.id.single_camera_layout in layout camera_dptz),
 * holding the GL surface and the DPTZPreviewView.
 */
public class SingleCameraLayout extends RelativeLayout {

	private ProgressBar spinner;
	private TextView statusText;

	public SingleCameraLayout(Context context, AttributeSet attrs) {
		super(context, attrs);
	}

	/**
	 * Puts a spinner and a status text centred over the preview with id previewId and hands them
	 * to it, which then shows its "Connecting" (or failure) text there.
	 */
	public void initComponents(int previewId) {
		// The preview is searched for inside this layout first, then in the whole window, so it
		// may sit outside this layout. The id must exist in one of the two, because the result is
		// cast and called below.
		View found = findViewById(previewId);
		if (found == null) {
			found = getRootView().findViewById(previewId);
		}
		// The spinner also serves as the created-once flag: statusText is built in the same
		// branch, so the two are either both null or both set.
		if (spinner == null) {
			spinner = new ProgressBar(getContext());
			spinner.setIndeterminate(true);
			// A generated id is needed because the status label is positioned BELOW the spinner by
			// its id.
			spinner.setId(View.generateViewId());
			RelativeLayout.LayoutParams spinnerParams = new RelativeLayout.LayoutParams(
					LayoutParams.WRAP_CONTENT, LayoutParams.WRAP_CONTENT);
			spinnerParams.addRule(RelativeLayout.CENTER_IN_PARENT);
			addView(spinner, spinnerParams);

			statusText = new TextView(getContext());
			statusText.setTextColor(Color.WHITE);
			RelativeLayout.LayoutParams textParams = new RelativeLayout.LayoutParams(
					LayoutParams.WRAP_CONTENT, LayoutParams.WRAP_CONTENT);
			textParams.addRule(RelativeLayout.CENTER_HORIZONTAL);
			textParams.addRule(RelativeLayout.BELOW, spinner.getId());
			addView(statusText, textParams);
		}
		((DPTZPreviewView) found).setStatusViews(spinner, statusText);
	}
}
