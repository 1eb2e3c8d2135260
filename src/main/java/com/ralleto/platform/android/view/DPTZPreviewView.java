/*
 * Switches between two states, a frame or a status message, driven by packet and failure callbacks
 * that may arrive on any thread. runOnUi moves every state change to the main thread, so those
 * fields are only written there. The same state drives the optional spinner and text view, which
 * updateStatusViews keeps in step whenever the state or this view's visibility changes. Zoom and
 * pan are plain fields changed by scale, translate and restoreScaleTranslate, and onDraw applies
 * them when it maps the bitmap onto the padded content area.
 */
package com.ralleto.platform.android.view;

import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.graphics.Paint;
import android.graphics.Rect;
import android.os.Handler;
import android.os.Looper;
import android.util.AttributeSet;
import android.view.MotionEvent;
import android.view.View;
import android.widget.ProgressBar;
import android.widget.TextView;

import com.drarano.dviewcam.R;
import com.ralleto.liveviewer.ds.CameraStreamingHandle;
import com.ralleto.liveviewer.event.CameraListener;
import com.ralleto.liveviewer.event.CameraPacketListener;
import com.ralleto.liveviewer.event.PacketEvent;
import com.ralleto.platform.android.event.TouchListener;

/**
 * The single camera view's picture (R.id.camera_dptz_view02 in layout camera_dptz), above the GL
 * surface until that shows frames.
 * 
 * It shows the status text events (PacketEvent type 0 with a message, e.g. "Connecting") and the
 * frames it is given, under the digital PTZ state CameraDPTZActivity.passTouchEvent drives: the
 * picture fills the content area (view size less padding) scaled by getScale() and moved by
 * getTranslateX/Y() (pixels, <= 0 while the picture covers the view).
 */
public class DPTZPreviewView extends View implements CameraPacketListener, CameraListener {

	/**
	 * One main-thread handler shared by all instances, used to post state changes from streaming
	 * threads.
	 */
	private static final Handler uiHandler = new Handler(Looper.getMainLooper());

	/** true once a frame is shown; pinch zoom works only then */
	public boolean isStreaming = false;

	private float scale = 1.0f;
	private float translateX = 0.0f;
	private float translateY = 0.0f;
	private Bitmap bitmap;
	private String statusText;
	private boolean failed;
	private TouchListener touchListener;
	private ProgressBar statusSpinner;
	private TextView statusTextView;
	private final Paint paint = new Paint(Paint.ANTI_ALIAS_FLAG | Paint.FILTER_BITMAP_FLAG);
	private final Rect dst = new Rect();

	public DPTZPreviewView(Context context, AttributeSet attrs) {
		super(context, attrs);
	}

	/** The frame of a packet as a bitmap, or null when the packet holds no whole frame. */
	public static Bitmap frameBitmap(PacketEvent event) {
		// decodeBuf must hold width*height ARGB ints, e.g. 43200 for a 240x180 frame. createBitmap
		// copies them, so the buffer may be reused once this returns.
		if (event.decodeBuf == null || event.width <= 0 || event.height <= 0
				|| event.width * event.height > event.decodeBuf.length) {
			return null;
		}
		return Bitmap.createBitmap(event.decodeBuf, event.width, event.height, Bitmap.Config.ARGB_8888);
	}

	/**
	 * A frame (decodeBuf, width, height) or a status text (message). May be called on the
	 * streaming thread; the view changes on the UI thread.
	 */
	public void PacketReceive(CameraStreamingHandle source, PacketEvent event) {
		if (event == null) {
			return;
		}
		// Any type other than 0 is treated as a frame, and type 0 as a status text.
		if (event.type != 0) {
			// The bitmap is built on the calling thread, so only the cheap field swap is posted.
			final Bitmap frame = frameBitmap(event);
			if (frame == null) {
				return;
			}
			runOnUi(new Runnable() {
				public void run() {
					bitmap = frame;
					isStreaming = true;
					statusText = null;
					failed = false;
					updateStatusViews();
					invalidate();
				}
			});
		} else {
			final String text = event.message;
			runOnUi(new Runnable() {
				public void run() {
					// A status message drops the picture and clears isStreaming, which turns pinch
					// zoom off until the next frame.
					bitmap = null;
					isStreaming = false;
					statusText = text;
					failed = false;
					updateStatusViews();
					invalidate();
				}
			});
		}
	}

	/** The camera's session failed or was lost: shows the failure text. */
	public void CameraConnectFail(CameraStreamingHandle source, int status) {
		runOnUi(new Runnable() {
			public void run() {
				bitmap = null;
				isStreaming = false;
				// failed hides the spinner while the failure text stays visible.
				statusText = getContext().getString(R.string.msg_cannot_connect_server);
				failed = true;
				updateStatusViews();
				invalidate();
			}
		});
	}

	private void runOnUi(Runnable r) {
		// When already on the main thread the change runs at once rather than after the queued
		// messages.
		if (Looper.myLooper() == Looper.getMainLooper()) {
			r.run();
		} else {
			uiHandler.post(r);
		}
	}

	/** Touches on the preview go to listener.passTouchEvent. */
	public void setTouchEventListener(TouchListener listener) {
		touchListener = listener;
	}

	@Override
	public boolean onTouchEvent(MotionEvent event) {
		if (touchListener != null) {
			touchListener.passTouchEvent(event);
			// Returning true consumes the down event, so the move and up events of the same
			// gesture also reach the listener.
			return true;
		}
		return super.onTouchEvent(event);
	}

	/**
	 * Status views placed over the preview (SingleCameraLayout.initComponents): the text shows
	 * in the TextView, with the spinner while connecting.
	 */
	public void setStatusViews(ProgressBar spinner, TextView text) {
		statusSpinner = spinner;
		statusTextView = text;
		updateStatusViews();
	}

	private void updateStatusViews() {
		// For example, after a frame arrives statusText is null and both views are hidden. While
		// this view is hidden they stay hidden whatever the text.
		boolean show = (getVisibility() == View.VISIBLE) && statusText != null;
		if (statusTextView != null) {
			statusTextView.setText(statusText);
			statusTextView.setVisibility(show ? View.VISIBLE : View.GONE);
		}
		if (statusSpinner != null) {
			// The spinner shows only while a non-failure text such as "Connecting" is shown.
			statusSpinner.setVisibility((show && !failed) ? View.VISIBLE : View.GONE);
		}
	}

	/** Hiding the preview (the GL surface shows the camera) hides its status views too. */
	@Override
	public void setVisibility(int visibility) {
		super.setVisibility(visibility);
		// Both status views are null until setStatusViews, and updateStatusViews checks each one.
		updateStatusViews();
	}

	public float getScale() {
		return scale;
	}

	public float getTranslateX() {
		return translateX;
	}

	public float getTranslateY() {
		return translateY;
	}

	/** Multiplies the zoom by factor (the caller keeps the total in [1, 16)). */
	public void scale(float factor) {
		// Nothing is clamped here, so the total zoom is whatever the callers multiply in.
		scale *= factor;
		invalidate();
	}

	/** Moves the picture by (dx, dy) pixels. */
	public void translate(float dx, float dy) {
		translateX += dx;
		translateY += dy;
		invalidate();
	}

	/** Back to unzoomed, unmoved (double tap). */
	public void restoreScaleTranslate() {
		scale = 1.0f;
		translateX = 0.0f;
		translateY = 0.0f;
		invalidate();
	}

	/** Width of the area the picture fills unzoomed. */
	public int getPreviewWidth() {
		// This is zero or negative before the first layout, and then onDraw draws nothing visible.
		return getWidth() - getPaddingLeft() - getPaddingRight();
	}

	/** Height of the area the picture fills unzoomed. */
	public int getPreviewHeight() {
		return getHeight() - getPaddingTop() - getPaddingBottom();
	}

	/** {top, left, bottom, right} padding around that area. */
	public int[] getPreviewPadding() {
		return new int[] {getPaddingTop(), getPaddingLeft(), getPaddingBottom(), getPaddingRight()};
	}

	@Override
	protected void onDraw(Canvas canvas) {
		super.onDraw(canvas);
		int width = getPreviewWidth();
		int height = getPreviewHeight();
		if (bitmap != null) {
			canvas.save();
			// The clip keeps a zoomed picture from spilling over the padding.
			canvas.clipRect(getPaddingLeft(), getPaddingTop(), getPaddingLeft() + width, getPaddingTop() + height);
			// The translation comes before the scale, so translateX and translateY are screen
			// pixels and the zoom grows from the content area's top-left corner. With width 400,
			// scale 2 and translateX -200, the picture covers 800 pixels starting 200 left of the
			// content edge, so its middle half is seen.
			canvas.translate(getPaddingLeft() + translateX, getPaddingTop() + translateY);
			canvas.scale(scale, scale);
			dst.set(0, 0, width, height);
			// A null source rectangle stretches the whole bitmap onto the content area, and the
			// aspect ratio is not kept.
			canvas.drawBitmap(bitmap, null, dst, paint);
			canvas.restore();
		}
	}
}
