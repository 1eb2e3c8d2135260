/*
 * Keeps one CameraCell per slot in cells, whose order is the camera order. From layoutType, the
 * orientation and the shared page index it decides which cells are laid out and where. Every
 * paging, swap or binding call ends in updatePage, which switches cell visibility, drops the
 * frames of cells leaving the page, asks for a new layout and then pushes the page to the handles
 * through updateConnection. The connectionCheck runnable repeats that push and redraws the visible
 * cells while checking is set. Touch handling only records the slot under a touch-down, which the
 * activity reads back.
 */
package com.ralleto.platform.android.widget;

import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.Paint;
import android.graphics.Rect;
import android.os.Handler;
import android.os.Looper;
import android.util.AttributeSet;
import android.util.TypedValue;
import android.view.MotionEvent;
import android.view.View;
import android.widget.RelativeLayout;

import com.drarano.dviewcam.R;
import com.ralleto.liveviewer.RemoteServer;
import com.ralleto.liveviewer.ds.CameraStreamingHandle;
import com.ralleto.liveviewer.event.CameraListener;
import com.ralleto.liveviewer.event.CameraPacketListener;
import com.ralleto.liveviewer.event.PacketEvent;
import com.ralleto.platform.android.view.DPTZPreviewView;
import com.ralleto.sdk.NpDefine;
import com.ralleto.util.Toolkit;

import java.util.ArrayList;

/**
 * The camera grid of CameraListActivity (R.id.camera_grid_layout in layout camera_list).
 * 
 * Every bound camera slot has one child {@link CameraCell}; only the cells of the current page
 * are shown, arranged by the layout type:
 * 1 = 1x1, 2 = 1x2 (portrait) / 2x1 (landscape), 3 = 1x3 / 3x1, 4 = 2x2, 5 = 2x3 / 3x2,
 * 6 = 3x5 / 5x3 (columns x rows). The page is kept in Toolkit.pageIndex.
 * 
 * While the connection check runs and the grid is attached to a window, the handles of the cameras on the
 * current page are marked CameraStreamingHandle.CameraConnecting and the others
 * CameraDisconnecting, so that ServerHelper / MyViewServerHelper connect exactly the visible
 * ones. The check repeats once a second until stopCameraConnectionCheck.
 */
public class CameraLayout extends RelativeLayout {

	/** columns and rows per layout type (index = type - 1) */
	private static final int[][] GRID_PORTRAIT = {{1, 1}, {1, 2}, {1, 3}, {2, 2}, {2, 3}, {3, 5}};
	/**
	 * The same page sizes as the portrait table with columns and rows swapped, so pageSize does
	 * not depend on the orientation.
	 */
	private static final int[][] GRID_LANDSCAPE = {{1, 1}, {2, 1}, {3, 1}, {2, 2}, {3, 2}, {5, 3}};
	/**
	 * Milliseconds between connection checks.
	 */
	private static final long CHECK_INTERVAL = 1000L;

	private static final Handler uiHandler = new Handler(Looper.getMainLooper());

	/**
	 * Type 5 is 2x3 in portrait and 3x2 in landscape, six cameras per page.
	 */
	private int layoutType = 5;
	/** cells by slot (= camera index in the grid) */
	private final ArrayList<CameraCell> cells = new ArrayList<CameraCell>();
	/**
	 * Set on every touch-down (-1 outside the cameras) and reset by initComponents and resetFocus.
	 */
	private int focusIndex = -1;
	/**
	 * Gates both the repeating check and updateConnection. stopCameraConnectionCheck and detaching
	 * clear it.
	 */
	private boolean checking = false;

	private final Runnable connectionCheck = new Runnable() {
		public void run() {
			// A run that was already queued when checking stopped ends here without reposting
			// itself.
			if (!checking) {
				return;
			}
			updateConnection();
			for (CameraCell cell : cells) {
				if (cell.onPage) {
					cell.invalidate();
				}
			}
			// The runnable reposts itself, so one chain runs for as long as checking stays true.
			postDelayed(this, CHECK_INTERVAL);
		}
	};

	public CameraLayout(Context context, AttributeSet attrs) {
		super(context, attrs);
	}

	/** Starts the grid: no focus, and the periodic connection check. */
	public void initComponents() {
		focusIndex = -1;
		checking = true;
		// Removing any queued run first keeps repeated initComponents calls from starting a second
		// chain.
		removeCallbacks(connectionCheck);
		post(connectionCheck);
	}

	public void setDefaultLayout(int type) {
		layoutType = type;
		// Unlike setCameraLayout, the page index is not clamped here.
		updatePage();
	}

	public void setCameraLayout(int type) {
		layoutType = type;
		// Clamps the page for the new size. For example, 6 cameras on page 5 of layout 1 end on
		// page 1 of layout 4.
		checkPage();
	}

	public int getCurrentLayout() {
		return layoutType;
	}

	/** Cameras per page of the current layout. */
	private int pageSize() {
		// The portrait table is used in both orientations, since the product is the same.
		int[] grid = GRID_PORTRAIT[layoutType - 1];
		return grid[0] * grid[1];
	}

	private int[] grid() {
		// layoutType must be 1 to 6 for the table lookup.
		return Toolkit.isPortrait ? GRID_PORTRAIT[layoutType - 1] : GRID_LANDSCAPE[layoutType - 1];
	}

	/** Page count, at least 1. */
	public int getTotalPage() {
		int size = pageSize();
		// Ceiling division: 7 cameras with 6 per page give 2 pages, and no cameras give 0, which
		// is raised to 1.
		int total = (cells.size() + size - 1) / size;
		return (total < 1) ? 1 : total;
	}

	/** Shows page n (0-based). Not clamped: cameras may be bound later; checkPage clamps. */
	public void gotoPage(int n) {
		Toolkit.pageIndex = n;
		updatePage();
	}

	/** Shows the page that holds camera index (CameraListActivity.onResume: Toolkit.cameraIndex). */
	public void gotoCameraPage(int index) {
		// For example, camera 7 with 4 per page is on page 1.
		gotoPage(index / pageSize());
	}

	public void nextPage() {
		// The last page does not wrap, but the page is shown again anyway.
		if (Toolkit.pageIndex + 1 < getTotalPage()) {
			Toolkit.pageIndex++;
		}
		updatePage();
	}

	public void perviousPage() {
		if (Toolkit.pageIndex > 0) {
			Toolkit.pageIndex--;
		}
		updatePage();
	}

	/** Clamps Toolkit.pageIndex to the pages there are. */
	public void checkPage() {
		// The upper bound is applied first. Because getTotalPage is at least 1, the index always
		// ends in [0, total - 1].
		if (Toolkit.pageIndex >= getTotalPage()) {
			Toolkit.pageIndex = getTotalPage() - 1;
		}
		if (Toolkit.pageIndex < 0) {
			Toolkit.pageIndex = 0;
		}
		updatePage();
	}

	public void resetFocus() {
		focusIndex = -1;
	}

	/** The camera index under the last touch on the grid, -1 for none. */
	public int getFocusViewCameraIndex() {
		return (focusIndex < cells.size()) ? focusIndex : -1;
	}

	/**
	 * @param x, y a point in window coordinates (as the activity's onTouchEvent gets it)
	 * @return the camera index shown at that point, -1 for none
	 */
	public int getNewLocation(float x, float y) {
		int[] location = new int[2];
		// Subtracts this view's window offset to get local coordinates.
		getLocationInWindow(location);
		return slotAt(x - location[0], y - location[1]);
	}

	/** The slot shown at (x, y) in this view's coordinates, or -1. */
	private int slotAt(float x, float y) {
		int width = getWidth();
		int height = getHeight();
		if (x < 0 || y < 0 || x >= width || y >= height) {
			return -1;
		}
		int[] grid = grid();
		// Example: landscape type 5 (3x2) in a 900x600 view, touch at (650, 400) on page 1: col =
		// 2, row = 1, slot = 6 + 3 + 2 = 11. This is -1 unless at least 12 cells exist.
		int col = (int) (x * grid[0] / width);
		int row = (int) (y * grid[1] / height);
		int slot = Toolkit.pageIndex * pageSize() + row * grid[0] + col;
		return (slot < cells.size()) ? slot : -1;
	}

	/** Swaps the cameras of two positions (My View drag and drop). */
	public void changeCameraPos(int pos1, int pos2) {
		if (pos1 < 0 || pos2 < 0 || pos1 >= cells.size() || pos2 >= cells.size()) {
			return;
		}
		// Whole cells are swapped, so each camera keeps its listener registrations and last frame.
		// updatePage then re-marks the connections for the new positions.
		CameraCell cell = cells.get(pos1);
		cells.set(pos1, cells.get(pos2));
		cells.set(pos2, cell);
		updatePage();
	}

	/** After the slots were bound again (CameraListActivity.reconnectCamera): refreshes them. */
	public void myViewReConnectCamera(int pos1, int pos2) {
		// Redraws the two touched cells in addition to the page refresh, so their rebound cameras
		// show at once.
		updatePage();
		if (pos1 >= 0 && pos1 < cells.size()) {
			cells.get(pos1).invalidate();
		}
		if (pos2 >= 0 && pos2 < cells.size()) {
			cells.get(pos2).invalidate();
		}
	}

	/**
	 * Binds a camera to a slot; the slot's cell becomes the handle's packet and camera listener.
	 * A null handle leaves the slot empty.
	 */
	public void setCamera(int slot, RemoteServer server, CameraStreamingHandle handle) {
		// Grows the list up to the slot. For example, setCamera(3) on an empty grid adds cells 0
		// to 3, and 0 to 2 stay unbound. The zero size is replaced in onMeasure and onLayout.
		while (cells.size() <= slot) {
			CameraCell cell = new CameraCell(getContext());
			cells.add(cell);
			addView(cell, new RelativeLayout.LayoutParams(0, 0));
		}
		// Binding the handle a cell already holds keeps its frame, and only a different handle
		// clears it.
		cells.get(slot).bind(handle);
		updatePage();
	}

	/**
	 * Stops the periodic connection check.
	 * 
	 * @param disconnect true: every bound camera is marked CameraDisconnecting, so the helper
	 *          thread disconnects it
	 */
	public void stopCameraConnectionCheck(boolean disconnect) {
		checking = false;
		removeCallbacks(connectionCheck);
		if (disconnect) {
			for (CameraCell cell : cells) {
				CameraStreamingHandle handle = cell.handle;
				if (handle != null) {
					// Every bound handle is marked, on the page or not.
					handle.setCameraStatus(CameraStreamingHandle.CameraDisconnecting);
				}
			}
		}
	}

	/** Shows the cells of the current page, hides the others, and updates the connections. */
	private void updatePage() {
		int size = pageSize();
		for (int i = 0; i < cells.size(); i++) {
			CameraCell cell = cells.get(i);
			// Page of cell i is i / size. For example, with 4 per page, cell 5 is on page 1.
			boolean onPage = (i / size == Toolkit.pageIndex);
			if (!onPage && cell.onPage) {
				// A cell leaving the page drops its picture, so it does not show a stale frame
				// when it comes back.
				cell.clearFrame();
			}
			cell.onPage = onPage;
			cell.setVisibility(onPage ? View.VISIBLE : View.GONE);
		}
		// The set of visible cells changed, so they have to be measured and placed again.
		requestLayout();
		invalidate();
		updateConnection();
	}

	/**
	 * Marks the handles on the current page Connecting (Connected ones stay) and the others
	 * Disconnecting. Only while the check runs and the grid is in a window (an activity that
	 * opens another one from onCreate never shows its window, so its grid connects nothing).
	 */
	private void updateConnection() {
		// Skipped before attachment. onAttachedToWindow runs it as soon as the grid is shown.
		if (!checking || !isAttachedToWindow()) {
			return;
		}
		for (CameraCell cell : cells) {
			CameraStreamingHandle handle = cell.handle;
			if (handle == null) {
				continue;
			}
			int status = handle.getCameraStatus();
			if (cell.onPage) {
				// A handle that is still streaming is left alone, apart from cancelling a
				// disconnect that has not happened yet.
				if (handle.getConnectStatus()) {
					// still streaming: cancel a pending disconnect
					if (status == CameraStreamingHandle.CameraDisconnecting) {
						handle.setCameraStatus(CameraStreamingHandle.CameraConnected);
					}
				} else if (status != CameraStreamingHandle.CameraConnecting) {
					// grid cells show 240x180 packed frames: back to the minimum profile after
					// the single view
					if (handle.getCameraStreamProfile() != NpDefine.NpStreamProfile.MINIMUM) {
						handle.setCameraStreamProfile(NpDefine.NpStreamProfile.MINIMUM);
					}
					handle.setCameraStatus(CameraStreamingHandle.CameraConnecting);
				}
			} else if (handle.getConnectStatus()
					|| (status != CameraStreamingHandle.CameraDisconnected && status != CameraStreamingHandle.CameraDisconnecting)) {
				handle.setCameraStatus(CameraStreamingHandle.CameraDisconnecting);
			}
		}
	}

	@Override
	protected void onAttachedToWindow() {
		super.onAttachedToWindow();
		// Pushes the current page to the handles at once instead of waiting for the next check.
		updateConnection();
	}

	@Override
	protected void onDetachedFromWindow() {
		// replaced (setContentView on every resume) or destroyed: leave the handles to the new grid
		checking = false;
		removeCallbacks(connectionCheck);
		for (CameraCell cell : cells) {
			// Unbinding removes the cells as listeners, so the handles stop calling into views
			// that are no longer shown. The handle statuses themselves are left as they are.
			cell.bind(null);
		}
		super.onDetachedFromWindow();
	}

	/** Remembers the cell under a touch-down; the event itself goes on to the activity. */
	@Override
	public boolean dispatchTouchEvent(MotionEvent ev) {
		if (ev.getActionMasked() == MotionEvent.ACTION_DOWN) {
			// The event's coordinates are already in this view's space, so slotAt takes them
			// directly.
			focusIndex = slotAt(ev.getX(), ev.getY());
		}
		return super.dispatchTouchEvent(ev);
	}

	@Override
	protected void onMeasure(int widthMeasureSpec, int heightMeasureSpec) {
		// The parent's measure gives cells their zero-size params, and the visible cells are then
		// measured again at one grid square each, e.g. 300x300 for 3x2 in 900x600.
		super.onMeasure(widthMeasureSpec, heightMeasureSpec);
		int[] grid = grid();
		int width = getMeasuredWidth();
		int height = getMeasuredHeight();
		for (CameraCell cell : cells) {
			if (cell.onPage) {
				cell.measure(MeasureSpec.makeMeasureSpec(width / grid[0], MeasureSpec.EXACTLY),
						MeasureSpec.makeMeasureSpec(height / grid[1], MeasureSpec.EXACTLY));
			}
		}
	}

	@Override
	protected void onLayout(boolean changed, int l, int t, int r, int b) {
		super.onLayout(changed, l, t, r, b);
		int[] grid = grid();
		int width = r - l;
		int height = b - t;
		int first = Toolkit.pageIndex * pageSize();
		for (int i = 0; i < cells.size(); i++) {
			CameraCell cell = cells.get(i);
			if (!cell.onPage) {
				continue;
			}
			// k is the position on the page. For example, i = 8 on page 1 of a 3x2 grid gives k =
			// 2, col 2, row 0.
			int k = i - first;
			int col = k % grid[0];
			int row = k / grid[0];
			// Edges are computed from products, so the rounding remainders are spread out and the
			// cells meet without gaps: 1000 pixels over 3 columns gives edges 0, 333, 666 and
			// 1000.
			cell.layout(width * col / grid[0], height * row / grid[1],
					width * (col + 1) / grid[0], height * (row + 1) / grid[1]);
		}
	}

	/**
	 * One grid cell: draws the last frame of its camera (240x180 ARGB from PacketEvent.decodeBuf),
	 * the camera name, and "connecting" or the failure text while there is no picture.
	 */
	public static class CameraCell extends View implements CameraPacketListener, CameraListener {

		/**
		 * Read on the streaming thread in PacketReceive and written on the UI thread, hence
		 * volatile.
		 */
		volatile CameraStreamingHandle handle;
		/**
		 * Read on the streaming thread to skip frames for cells that are not on the page.
		 */
		volatile boolean onPage;
		/**
		 * Only read and written on the UI thread.
		 */
		private Bitmap bitmap;
		private boolean failed;
		private final Paint paint = new Paint(Paint.ANTI_ALIAS_FLAG | Paint.FILTER_BITMAP_FLAG);
		private final Rect dst = new Rect();

		CameraCell(Context context) {
			super(context);
			paint.setTextSize(TypedValue.applyDimension(TypedValue.COMPLEX_UNIT_SP, 12,
					context.getResources().getDisplayMetrics()));
			// The shadow outlines the name and status text against the frame and the black
			// background.
			paint.setShadowLayer(2f, 1f, 1f, Color.BLACK);
		}

		/** The camera bound to this cell, null if none. */
		public CameraStreamingHandle getHandle() {
			return handle;
		}

		/** The last frame drawn, null while there is none. */
		public Bitmap getBitmap() {
			return bitmap;
		}

		void bind(CameraStreamingHandle newHandle) {
			// The old handle is unhooked even when it equals the new one and is then hooked again.
			// Only a change of handle clears the frame.
			CameraStreamingHandle old = handle;
			if (old != null) {
				old.removePacketListener(this);
				old.removeCameraListener(this);
			}
			if (old != newHandle) {
				clearFrame();
			}
			handle = newHandle;
			if (newHandle != null) {
				newHandle.addPacketListener(this);
				newHandle.addCameraListener(this);
			}
			invalidate();
		}

		void clearFrame() {
			bitmap = null;
			failed = false;
		}

		/** Called on the streaming thread: copies the frame and draws it on the UI thread. */
		public void PacketReceive(CameraStreamingHandle source, PacketEvent event) {
			// Filtered on the streaming thread so no bitmap is built for a stale binding or a
			// hidden cell.
			if (source != handle || !onPage || event == null) {
				return;
			}
			final Bitmap frame = DPTZPreviewView.frameBitmap(event);
			if (frame == null) {
				return;
			}
			final CameraStreamingHandle from = source;
			uiHandler.post(new Runnable() {
				public void run() {
					// Checked again on the UI thread, because the binding or the page may have
					// changed while the post waited.
					if (from == handle && onPage) {
						bitmap = frame;
						failed = false;
						invalidate();
					}
				}
			});
		}

		/** The camera's session failed or was lost: show the failure text. */
		public void CameraConnectFail(CameraStreamingHandle source, int status) {
			final CameraStreamingHandle from = source;
			uiHandler.post(new Runnable() {
				public void run() {
					// Checked against the current handle, so a failure from a camera this cell no
					// longer shows is ignored.
					if (from == handle) {
						bitmap = null;
						failed = true;
						invalidate();
					}
				}
			});
		}

		@Override
		protected void onDraw(Canvas canvas) {
			int width = getWidth();
			int height = getHeight();
			canvas.drawColor(Color.BLACK);
			CameraStreamingHandle h = handle;
			if (bitmap != null) {
				// fit the frame into the cell, keeping its aspect ratio
				int bw = bitmap.getWidth();
				int bh = bitmap.getHeight();
				int dw = width;
				// Fits the frame to the cell's width, or to its height when it is too tall. A
				// 240x180 frame in 300x300 becomes 300x225 at (0, 37). In 400x200 it becomes
				// 266x200 at (67, 0).
				int dh = width * bh / bw;
				if (dh > height) {
					dh = height;
					dw = height * bw / bh;
				}
				dst.set((width - dw) / 2, (height - dh) / 2, (width + dw) / 2, (height + dh) / 2);
				canvas.drawBitmap(bitmap, null, dst, paint);
			} else if (h != null) {
				// Failure comes either from the callback flag or from the handle's own status.
				boolean fail = failed || h.getCameraStatus() == CameraStreamingHandle.CameraConnectFail;
				String text = getContext().getString(fail ? R.string.msg_cannot_connect_server : R.string.msg_connecting);
				paint.setColor(fail ? Color.RED : Color.LTGRAY);
				float textWidth = paint.measureText(text);
				// The baseline sits at mid-height, and the text is centred horizontally by its
				// measured width.
				canvas.drawText(text, (width - textWidth) / 2, height / 2, paint);
			}
			if (h != null && h.getName() != null) {
				paint.setColor(Color.WHITE);
				// ascent is negative, so this puts the top of the text 4 pixels below the cell's
				// top edge.
				canvas.drawText(h.getName(), 4, 4 - paint.ascent(), paint);
			}
			// cell border
			paint.setColor(Color.DKGRAY);
			paint.setStyle(Paint.Style.STROKE);
			canvas.drawRect(0, 0, width - 1, height - 1, paint);
			// The style goes back to FILL because the same paint draws the text on the next pass.
			paint.setStyle(Paint.Style.FILL);
		}
	}
}
