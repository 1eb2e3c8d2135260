/*
 * Drives the app through Robolectric the way a user would: from the launcher it adds a site in the
 * server list form, opens the camera grid and taps a cell to reach the single camera view. It then
 * checks camera swipes, profile switching, audio and talk, snapshot, PTZ zoom, playback, and the
 * touch bounds of the zoom preview. openCamera stores the application, the logged-in server and
 * the grid and single-view controllers in static fields that the helpers and tests share. logOut
 * runs after each test and logs that server out and clears the site property and microphone
 * source. Waits for streaming work go through AppFlow.await, and frame arrival is read by
 * reflection from the shared GL renderer.
 */
package com.ralleto.platform.android.app;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.drawable.BitmapDrawable;
import android.opengl.GLSurfaceView;
import android.os.Handler;
import android.os.SystemClock;
import android.view.MenuItem;
import android.view.MotionEvent;
import android.view.View;
import android.widget.DatePicker;
import android.widget.EditText;
import android.widget.ImageView;
import android.widget.TextView;
import android.widget.TimePicker;

import com.android.internal.view.menu.MenuBuilder;
import com.android.internal.view.menu.MenuItemImpl;
import com.drarano.dviewcam.R;
import com.ralleto.AppFlow;
import com.ralleto.AppTestRunner;
import com.ralleto.liveviewer.RemoteServer;
import com.ralleto.liveviewer.ds.CameraStreamingHandle;
import com.ralleto.liveviewer.event.PacketEvent;
import com.ralleto.platform.android.NuApplication;
import com.ralleto.platform.android.view.DPTZPreviewView;
import com.ralleto.platform.android.widget.CameraLayout;
import com.ralleto.sdk.NpDefine.NpStreamProfile;
import com.ralleto.util.Toolkit;

import org.junit.After;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.annotation.GraphicsMode;
import org.robolectric.shadows.ShadowActivity.IntentForResult;
import org.robolectric.shadows.ShadowAudioRecord;
import org.robolectric.shadows.ShadowAudioTrack;
import org.robolectric.shadows.ShadowToast;
import org.robolectric.util.ReflectionHelpers;

import java.io.File;
import java.io.FileWriter;
import java.nio.file.Files;
import java.util.concurrent.atomic.AtomicInteger;

/**
 * Single camera, snapshot, PTZ and playback from a grid of the sample site 127.0.0.1:5150
 * logged in as the user does it, and the rules of the single view's touch bounds and profile choice.
 */
@RunWith(AppTestRunner.class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
public class SingleCameraJobsTest {

	/**
	 * Set by openCamera and read by the static helpers; they are static so that logOut and the
	 * helpers can reach the state of the current test without passing it around.
	 */
	private static NuApplication app;
	private static RemoteServer server;
	/**
	 * Kept so that a test can pause and resume the grid after the single view finishes and returns
	 * to it.
	 */
	private static ActivityController<CameraListActivity> grid;
	/**
	 * Kept so that tests can drive the single view's lifecycle (pause, stop, destroy) directly.
	 */
	private static ActivityController<CameraDPTZActivity> camera;

	@After
	public void logOut() throws Exception {
		// server stays null when a test fails before openCamera reads the server list, so logout
		// is skipped then.
		if (server != null) {
			server.logout(app);
		}
		server = null;
		// Only cameraWithoutLowProfileIsPinnedToOriginal sets this property; clearing it here
		// keeps its site file from reaching later tests.
		System.clearProperty("nvr.sites");
		ShadowAudioRecord.clearSource();
	}

	@Test
	public void singleCamera() throws Exception {
		final AtomicInteger played = new AtomicInteger();
		// Adds the byte count of every buffer written to any AudioTrack, so the audio toggle is
		// judged by whether this count keeps rising.
		ShadowAudioTrack.addAudioDataListener((track, data, format) -> played.addAndGet(data.length));
		final AtomicInteger read = new AtomicInteger();
		// The microphone records the size of the last read and leaves the buffer untouched;
		// returning size reports the whole request as filled.
		ShadowAudioRecord.setSource(new ShadowAudioRecord.AudioRecordSource() {
			public int readInByteArray(byte[] buf, int off, int size, boolean blocking) {
				read.set(size);
				return size;
			}
		});
		CameraDPTZActivity cam = openCamera(0);
		CameraStreamingHandle entrance = awaitLive(cam, 0, 240);
		assertEquals("1 / 4", text(cam, R.id.cameracount_textview));
		assertEquals("Entrance", text(cam, R.id.dptz_camera_name));

		swipe(cam, -200);
		assertEquals("2 / 4", text(cam, R.id.cameracount_textview));
		assertEquals("Reception", text(cam, R.id.dptz_camera_name));
		CameraStreamingHandle reception = awaitLive(cam, 1, 240);
		// Moving to the next camera must drop the previous camera's stream, not only hide it.
		assertTrue(AppFlow.await(() -> entrance.getCameraStatus() == CameraStreamingHandle.CameraDisconnected));

		// HD / low
		cam.findViewById(R.id.btn_profile).performClick();
		// The first click goes from LOW to ORIGINAL and waits for 640-wide frames; the second
		// click returns to LOW at 240 wide.
		assertEquals(NpStreamProfile.ORIGINAL, reception.getCameraStreamProfile());
		awaitLive(cam, 1, 640);
		cam.findViewById(R.id.btn_profile).performClick();
		assertEquals(NpStreamProfile.LOW, reception.getCameraStreamProfile());
		awaitLive(cam, 1, 240);

		// audio on reaches the player, off stops it
		cam.findViewById(R.id.tab_button_audio).performClick();
		assertTrue(AppFlow.await(() -> played.get() > 0));
		// The first sleep lets audio run before it is turned off. The count taken after the second
		// sleep must not grow over the next 400 ms, which shows that no more data reaches the
		// player.
		Thread.sleep(300);
		cam.findViewById(R.id.tab_button_audio).performClick();
		assertFalse(reception.getCameraAudioEnable());
		Thread.sleep(300);
		int stopped = played.get();
		Thread.sleep(400);
		assertEquals(stopped, played.get());

		// talk: the microphone is read in packets of the format EnableTalk gives (1 x 160 x 16 bit)
		View talk = cam.findViewById(R.id.tab_button_talk);
		assertTrue(talk.isEnabled());
		talk.performClick();
		assertTrue(Toolkit.talkEnable);
		// 160 samples of 16 bits are 320 bytes, which is the size each microphone read must
		// request once talk starts.
		assertTrue(AppFlow.await(() -> read.get() == 320));
		talk.performClick();
		assertFalse(Toolkit.talkEnable);

		swipe(cam, 200);
		assertEquals("1 / 4", text(cam, R.id.cameracount_textview));
		assertEquals("Entrance", text(cam, R.id.dptz_camera_name));
		awaitLive(cam, 0, 240);

		// layout 2x2 goes back to the grid and is remembered
		cam.findViewById(R.id.camear_grid_layout04).performClick();
		// The layout button closes the single view instead of changing it in place, and it stores
		// the choice "4" as the first entry of serverDefaultLayoutList.
		assertTrue(cam.isFinishing());
		assertEquals("4", app.serverDefaultLayoutList.get(0));
		// Pausing and resuming the grid stands in for coming back to it, so the grid reads the
		// stored layout again.
		grid.pause().resume();
		AppFlow.idle();
		CameraLayout layout = (CameraLayout) grid.get().findViewById(R.id.camera_grid_layout);
		assertEquals(4, layout.getCurrentLayout());
		// the cell of the camera watched at the low profile gets whole grid frames again: the
		// background colour at the top and at the bottom of a column is the same
		final CameraLayout.CameraCell cell = (CameraLayout.CameraCell) layout.getChildAt(0);
		assertTrue(AppFlow.await(() -> cell.getBitmap() != null));
		// Back in the grid, the entrance camera must be on the MINIMUM profile, not on the LOW
		// profile it used in the single view.
		assertEquals(NpStreamProfile.MINIMUM, entrance.getCameraStreamProfile());
		assertEquals(cell.getBitmap().getPixel(20, 20), cell.getBitmap().getPixel(20, 170));
	}

	@Test
	public void snapshot() throws Exception {
		CameraDPTZActivity cam = openCamera(0);
		awaitLive(cam, 0, 240);
		cam.findViewById(R.id.tab_button_snapshot).performClick();
		SnapshotActivity snap = follow(cam);
		// the single view left for the snapshot pauses its GL surface and its hide timer
		final boolean[] glPaused = {false};
		// Swaps in a GLSurfaceView whose onPause only records the call, so pausing the activity
		// shows whether it pauses its surface.
		ReflectionHelpers.setField(cam, "glSurfaceView", new GLSurfaceView(cam) {
			@Override
			public void onPause() {
				glPaused[0] = true;
			}
		});
		camera.pause();
		assertTrue(glPaused[0]);
		Handler handler = ReflectionHelpers.getField(cam, "handler");
		// After pause, the hide timer runnable must no longer be posted on the activity's handler.
		assertFalse(handler.hasCallbacks((Runnable) ReflectionHelpers.getField(cam, "hideUiTimer")));
		Bitmap still = ((BitmapDrawable) ((ImageView) snap.findViewById(R.id.snapshot_image)).getDrawable()).getBitmap();
		assertEquals(640, still.getWidth());
		byte[] rgba = Toolkit.getMJPEGHDImage();
		// Byte offset of pixel (320, 240) in a 640-wide RGBA buffer: (240 * 640 + 320) * 4 =
		// 615680. The opaque colour built from its R, G and B bytes must match the shown still.
		int p = (240 * 640 + 320) * 4;
		assertEquals(0xFF000000 | (rgba[p] & 0xFF) << 16 | (rgba[p + 1] & 0xFF) << 8 | (rgba[p + 2] & 0xFF),
				still.getPixel(320, 240));
		// A box area over 10000 pixels shows that the still holds the decoded picture and not a
		// plain fill.
		assertTrue(boxArea(still) > 10000);

		snap.findViewById(R.id.snapshot_save).performClick();
		String toast = ShadowToast.getTextOfLatestToast();
		assertTrue(toast, toast.startsWith("Snapshot saved to "));
		// The toast carries the saved path after its prefix; the file is read back and decoded to
		// check that the full 480-high frame was written.
		byte[] jpeg = Files.readAllBytes(new File(toast.substring("Snapshot saved to ".length())).toPath());
		Bitmap saved = BitmapFactory.decodeByteArray(jpeg, 0, jpeg.length);
		assertEquals(480, saved.getHeight());
	}

	/** I/O in the single view: the poll the I/O dialog starts ends with the view. */
	@Test
	public void ioPollEndsWithTheSingleView() throws Exception {
		CameraDPTZActivity cam = openCamera(2);
		// The single view prepares the ActionBarSherlock menu type, so that builder is used here.
		// The first entry of the last item's submenu starts the I/O dialog and its poll thread.
		com.actionbarsherlock.internal.view.menu.MenuBuilder menu = new com.actionbarsherlock.internal.view.menu.MenuBuilder(cam);
		cam.onPrepareOptionsMenu(menu);
		((com.actionbarsherlock.internal.view.menu.MenuItemImpl) menu.getItem(menu.size() - 1).getSubMenu().getItem(0)).invoke();
		final Thread poll = ReflectionHelpers.getField(cam, "querryIOthread");
		assertTrue(poll.isAlive());
		// Full teardown; the poll thread must finish within the await timeout once the activity is
		// destroyed.
		camera.pause().stop().destroy();
		assertTrue(AppFlow.await(() -> !poll.isAlive()));
	}

	@Test
	public void ptz() throws Exception {
		CameraDPTZActivity cam = openCamera(0);
		awaitLive(cam, 0, 240);
		View ptzButton = cam.findViewById(R.id.tab_button_ptz);
		assertTrue(ptzButton.isEnabled());
		ptzButton.performClick();
		CameraPTZActivity ptz = follow(cam);
		assertEquals("Entrance", text(ptz, R.id.ptz_camera_name));
		ImageView picture = (ImageView) ptz.findViewById(R.id.ptz_image);
		int before = boxArea(((BitmapDrawable) picture.getDrawable()).getBitmap());
		ptz.findViewById(R.id.ptz_zoom_in).performClick();
		int after = boxArea(((BitmapDrawable) picture.getDrawable()).getBitmap());
		// Zooming in must grow the box by more than 10%; the message shows both counts if it does
		// not.
		assertTrue(before + " -> " + after, after > before * 1.1);
		ptz.findViewById(R.id.ptz_zoom_out).performClick();

		swipe(cam, -200);
		assertEquals("Reception", text(cam, R.id.dptz_camera_name));
		// The PTZ button follows the camera shown, so it is disabled once the view is on
		// Reception.
		assertFalse(cam.findViewById(R.id.tab_button_ptz).isEnabled());
	}

	@Test
	public void playback() throws Exception {
		CameraDPTZActivity cam = openCamera(0);
		awaitLive(cam, 0, 240);
		cam.findViewById(R.id.playback_button_folder).performClick();
		PlaybackMenuActivity playback = follow(cam);
		final ImageView picture = (ImageView) playback.findViewById(R.id.playback_image);
		final TextView status = (TextView) playback.findViewById(R.id.playback_status);

		// Day 1 at hour 10 has a recording, so a picture appears and the status stays empty; day 2
		// at the same hour reports that there is no data.
		pick(playback, 1, 10);
		assertTrue(AppFlow.await(() -> picture.getDrawable() != null));
		assertEquals("", status.getText().toString());

		pick(playback, 2, 10);
		assertTrue(AppFlow.await(() -> "No recorded data at this time".equals(status.getText().toString())));
	}

	/**
	 * passTouchEvent keeps the picture covering the view: pinch zoom stays in [1, 16], a pan never
	 * leaves a gap on either side, and a double tap resets.
	 */
	@Test
	public void touchBoundsKeepThePictureCoveringTheView() throws Exception {
		CameraDPTZActivity cam = openCamera(0);
		DPTZPreviewView preview = (DPTZPreviewView) cam.findViewById(R.id.camera_dptz_view02);
		// the preview zooms only while it shows a frame; in the single view frames go to the GL
		// renderer, so it is handed one here as its packet listener would be
		PacketEvent frame = new PacketEvent(null, 1, null);
		frame.width = 4;
		frame.height = 3;
		frame.decodeBuf = new int[12];
		preview.PacketReceive(server.getCameraInfo(0), frame);
		int w = preview.getPreviewWidth();
		int h = preview.getPreviewHeight();
		assertTrue(w > 0 && h > 0);

		// pinching in far is cut at 16
		for (int i = 0; i < 12; i++) {
			// Each pinch scales by the span ratio 100 / 50 = 2, so twelve pinches would reach 4096
			// without the cap at 16.
			pinch(cam, 50, 100);
		}
		assertTrue(preview.getScale() < 16.001f && preview.getScale() > 15.99f);
		assertCovers(preview, w, h);
		// pinching out below 1 stops at 1
		for (int i = 0; i < 12; i++) {
			// Each pinch here scales by 20 / 100 = 0.2, and the scale must stop at 1 instead of
			// shrinking the picture below the view.
			pinch(cam, 100, 20);
		}
		assertEquals(1f, preview.getScale(), 0.001f);
		assertCovers(preview, w, h);

		// A pinch from span 50 to 150 triples the scale from 1, which gives room to pan; the check
		// allows some margin below 3.
		pinch(cam, 50, 150);
		float scale = preview.getScale();
		assertTrue(scale > 2.5f);
		// panning far right and down is stopped at the left/top edge, far left/up at the right/bottom edge
		pan(cam, 10, 10, 2000, 2000);
		assertEquals(0f, preview.getTranslateX(), 0.01f);
		assertEquals(0f, preview.getTranslateY(), 0.01f);
		// Dragging left and up stops where the right and bottom edges meet the view: with w = 300
		// and scale 3, translateX stops at 300 - 900 = -600.
		pan(cam, 2000, 2000, 10, 10);
		assertCovers(preview, w, h);
		assertEquals(w - w * scale, preview.getTranslateX(), 1f);
		assertEquals(h - h * scale, preview.getTranslateY(), 1f);

		// double tap resets
		long t = clock += 1000;
		touch(cam, t, MotionEvent.ACTION_DOWN, 100, 100);
		touch(cam, t + 50, MotionEvent.ACTION_UP, 100, 100);
		touch(cam, t + 100, MotionEvent.ACTION_DOWN, 100, 100);
		touch(cam, t + 150, MotionEvent.ACTION_UP, 100, 100);
		assertEquals(1f, preview.getScale(), 0f);
		assertEquals(0f, preview.getTranslateX(), 0f);
	}

	/**
	 * A camera without a low profile is pinned to ORIGINAL with the profile button disabled; the
	 * next camera (all profiles) starts low with the button enabled.
	 */
	@Test
	public void cameraWithoutLowProfileIsPinnedToOriginal() throws Exception {
		// Writes a site whose first camera offers only an ORIGINAL H264 profile and whose second
		// camera lists no profiles, and names that file in nvr.sites before the app connects.
		File sites = File.createTempFile("sites", ".json");
		FileWriter out = new FileWriter(sites);
		out.write("{\"sites\": [{\"host\": \"127.0.0.1\", \"port\": 5150, \"kind\": \"MAINCONSOLE\","
				+ " \"accounts\": [{\"user\": \"admin\", \"password\": \"admin\"}],"
				+ " \"cameras\": [{\"localId\": 1, \"name\": \"HD only\", \"profiles\": [{\"profile\": \"ORIGINAL\", \"codec\": \"H264\"}]},"
				+ " {\"localId\": 2, \"name\": \"Any\"}]}]}");
		out.close();
		System.setProperty("nvr.sites", sites.getPath());

		CameraDPTZActivity cam = openCamera(0);
		// Index 0 is the HD-only camera, so its frames are 640 wide from the start, with no
		// profile click.
		CameraStreamingHandle hdOnly = awaitLive(cam, 0, 640);
		assertEquals(NpStreamProfile.ORIGINAL, hdOnly.getCameraStreamProfile());
		assertFalse(cam.findViewById(R.id.btn_profile).isEnabled());
		// Toolkit.isHDView follows the profile in use: true on the pinned camera and false on the
		// next one at LOW.
		assertTrue(Toolkit.isHDView);

		swipe(cam, -200);
		assertEquals("Any", text(cam, R.id.dptz_camera_name));
		CameraStreamingHandle any = awaitLive(cam, 1, 240);
		assertEquals(NpStreamProfile.LOW, any.getCameraStreamProfile());
		assertTrue(cam.findViewById(R.id.btn_profile).isEnabled());
		assertFalse(Toolkit.isHDView);
	}

	// ---------------------------------------------------------------- the user's steps

	/**
	 * Launcher -> server list -> overflow "Add" -> form 127.0.0.1:5150 admin/admin -> "Save and
	 * connect" -> grid -> tap the cell of camera index -> single view.
	 */
	private static CameraDPTZActivity openCamera(int index) throws Exception {
		// Starts from the launcher intent and follows it to the server list, just as a fresh app
		// start would.
		final ServerListActivity list = AppFlow.follow(AppFlow.open(AppFlow.launcherIntent()));
		app = (NuApplication) list.getApplication();
		// Drains any activities the list started on launch, so the next call to last returns the
		// Add form's intent.
		last(list);
		MenuBuilder menu = new MenuBuilder(list);
		list.onCreateOptionsMenu(menu);
		list.onPrepareOptionsMenu(menu);
		// Searches every submenu for an item titled "Add" and invokes it; items that are not in a
		// submenu are not checked.
		for (int i = 0; i < menu.size(); i++) {
			if (menu.getItem(i).hasSubMenu()) {
				for (int j = 0; j < menu.getItem(i).getSubMenu().size(); j++) {
					MenuItem item = menu.getItem(i).getSubMenu().getItem(j);
					if ("Add".equals(item.getTitle())) {
						((MenuItemImpl) item).invoke();
					}
				}
			}
		}
		Intent formIntent = last(list);
		ServerEditActivity form = Robolectric.buildActivity(ServerEditActivity.class, formIntent).setup().get();
		type(form, R.id.server_edit_name, "Site");
		type(form, R.id.server_edit_address, "127.0.0.1");
		type(form, R.id.server_edit_port, "5150");
		type(form, R.id.server_edit_user, "admin");
		type(form, R.id.server_edit_password, "admin");
		form.findViewById(R.id.server_edit_save_connect).performClick();
		// Hands the form's result back to the list as if the form had returned. The list then
		// connects and starts the grid for a result, which is what the await waits for.
		shadowOf(list).receiveResult(formIntent, shadowOf(form).getResultCode(), shadowOf(form).getResultIntent());
		assertTrue(AppFlow.await(() -> shadowOf(list).peekNextStartedActivityForResult() != null));
		grid = Robolectric.buildActivity(CameraListActivity.class, last(list)).setup();
		AppFlow.idle();
		// The newly added site is the first entry of serverList, and it is the server that logOut
		// later logs out.
		server = app.serverList.get(0);

		CameraLayout layout = (CameraLayout) grid.get().findViewById(R.id.camera_grid_layout);
		// Finds the cell whose handle is the camera at index and taps its centre in window
		// coordinates, with a down and an up 50 ms apart.
		for (int i = 0; i < layout.getChildCount(); i++) {
			View cell = layout.getChildAt(i);
			if (cell instanceof CameraLayout.CameraCell
					&& ((CameraLayout.CameraCell) cell).getHandle() == server.getCameraInfo(index)) {
				int[] at = new int[2];
				cell.getLocationInWindow(at);
				float x = at[0] + cell.getWidth() / 2f;
				float y = at[1] + cell.getHeight() / 2f;
				long t = SystemClock.uptimeMillis();
				grid.get().dispatchTouchEvent(MotionEvent.obtain(t, t, MotionEvent.ACTION_DOWN, x, y, 0));
				grid.get().dispatchTouchEvent(MotionEvent.obtain(t, t + 50, MotionEvent.ACTION_UP, x, y, 0));
			}
		}
		// The tap makes the grid start the single view, which is built from that intent and run
		// until idle.
		camera = Robolectric.buildActivity(CameraDPTZActivity.class, last(grid.get())).setup();
		AppFlow.idle();
		return camera.get();
	}

	/** The last activity a started, the queues of started activities emptied. */
	private static Intent last(Activity a) {
		Intent last = null;
		// Takes every queued activity started for a result and keeps only the last intent; it
		// returns null when nothing was started.
		for (IntentForResult next; (next = shadowOf(a).getNextStartedActivityForResult()) != null; ) {
			last = next.intent;
		}
		// Also clears the plainly started activities, so earlier starts are not read by the next
		// call.
		shadowOf(a).clearNextStartedActivities();
		return last;
	}

	private static <T extends Activity> T follow(Activity a) {
		// The activity type is inferred from the caller's assignment, so a wrong target type fails
		// only when the result is used.
		return AppFlow.open(last(a));
	}

	private static void type(Activity a, int id, String value) {
		((EditText) a.findViewById(id)).setText(value);
	}

	private static String text(Activity a, int id) {
		return ((TextView) a.findViewById(id)).getText().toString();
	}

	/** Waits until camera index is Connected and its frames of that width reach the GL renderer. */
	private static CameraStreamingHandle awaitLive(final CameraDPTZActivity cam, int index, final int width)
			throws Exception {
		final CameraStreamingHandle handle = server.getCameraInfo(index);
		// A camera is live only when all of these hold: it is connected, its GL view is not
		// stopped, the shared renderer has a frame of the expected width, and the zoom preview is
		// hidden because frames draw through GL.
		assertTrue(AppFlow.await(() -> handle.getCameraStatus() == CameraStreamingHandle.CameraConnected
				&& !handle.gLSurfaceViewInStopState
				&& (Boolean) ReflectionHelpers.getField(CameraStreamingHandle.glFrameRenderer, "hasFrame")
				&& (Integer) ReflectionHelpers.getField(CameraStreamingHandle.glFrameRenderer, "videoWidth") == width
				&& cam.findViewById(R.id.camera_dptz_view02).getVisibility() == View.GONE));
		return handle;
	}

	/** A one-finger swipe across the single view (dx < 0: to the next camera). */
	private static void swipe(Activity cam, float dx) {
		long t = SystemClock.uptimeMillis();
		// Starting at x 250 for a leftward swipe and 30 for a rightward one keeps the end point on
		// screen: 250 - 200 = 50 and 30 + 200 = 230.
		float x = dx < 0 ? 250 : 30;
		cam.dispatchTouchEvent(MotionEvent.obtain(t, t, MotionEvent.ACTION_DOWN, x, 200, 0));
		// Only a down and an up 100 ms apart are sent, with no move in between, so the swipe is
		// read from those two points.
		cam.dispatchTouchEvent(MotionEvent.obtain(t, t + 100, MotionEvent.ACTION_UP, x + dx, 200, 0));
		AppFlow.idle();
	}

	/** Event time of the next gesture: a second after the last one. */
	private static long clock = SystemClock.uptimeMillis();

	private static void touch(CameraDPTZActivity cam, long t, int action, float x, float y) {
		// passTouchEvent sends the event straight to the view's zoom and pan handling, not through
		// the activity's dispatchTouchEvent.
		cam.passTouchEvent(MotionEvent.obtain(t, t, action, x, y, 0));
	}

	private static MotionEvent two(long t, int action, float span) {
		MotionEvent.PointerProperties[] props = {new MotionEvent.PointerProperties(), new MotionEvent.PointerProperties()};
		props[0].id = 0;
		props[1].id = 1;
		MotionEvent.PointerCoords[] coords = {new MotionEvent.PointerCoords(), new MotionEvent.PointerCoords()};
		coords[0].x = 100;
		coords[0].y = 100;
		coords[1].x = 100 + span;
		coords[1].y = 100;
		// Pointer 0 is fixed at (100, 100) and pointer 1 sits span pixels to its right on the same
		// y, so the pinch span equals span exactly.
		return MotionEvent.obtain(t, t, action, 2, props, coords, 0, 0, 1, 1, 0, 0, 0, 0);
	}

	/** Two fingers from span a to span b, through passTouchEvent. */
	private static void pinch(CameraDPTZActivity cam, float a, float b) {
		long t = clock += 1000;
		touch(cam, t, MotionEvent.ACTION_DOWN, 100, 100);
		// Pointer index 1 in the action bits marks the second finger going down. A move at span a
		// and then at span b gives a scale change of b / a.
		cam.passTouchEvent(two(t, MotionEvent.ACTION_POINTER_DOWN | (1 << MotionEvent.ACTION_POINTER_INDEX_SHIFT), a));
		cam.passTouchEvent(two(t, MotionEvent.ACTION_MOVE, a));
		cam.passTouchEvent(two(t, MotionEvent.ACTION_MOVE, b));
		cam.passTouchEvent(two(t, MotionEvent.ACTION_POINTER_UP | (1 << MotionEvent.ACTION_POINTER_INDEX_SHIFT), b));
		touch(cam, t, MotionEvent.ACTION_UP, 100, 100);
	}

	/** One finger from (x0, y0) to (x1, y1) in two moves. */
	private static void pan(CameraDPTZActivity cam, float x0, float y0, float x1, float y1) {
		long t = clock += 1000;
		touch(cam, t, MotionEvent.ACTION_DOWN, x0, y0);
		// The first move repeats the start point so the pan begins at rest; the second move
		// carries the whole distance.
		touch(cam, t, MotionEvent.ACTION_MOVE, x0, y0);
		touch(cam, t, MotionEvent.ACTION_MOVE, x1, y1);
		touch(cam, t, MotionEvent.ACTION_UP, x1, y1);
	}

	private static void assertCovers(DPTZPreviewView p, int w, int h) {
		String where = p.getScale() + " " + p.getTranslateX() + "," + p.getTranslateY();
		assertTrue(where, p.getScale() >= 1f && p.getScale() < 16.001f);
		// translateX <= 0 keeps the left edge at or past the view's left side, and translateX + w
		// * scale >= w keeps the right edge at or past its right side, within small float
		// tolerances; the Y check applies the same rule.
		assertTrue(where, p.getTranslateX() <= 0.01f && p.getTranslateX() + w * p.getScale() >= w - 0.5f);
		assertTrue(where, p.getTranslateY() <= 0.01f && p.getTranslateY() + h * p.getScale() >= h - 0.5f);
	}

	/** Picks 2026-12-<day> hour:00 and taps Play. */
	private static void pick(Activity playback, int day, int hour) {
		((DatePicker) playback.findViewById(R.id.playback_date)).updateDate(2026, 11, day);
		((TimePicker) playback.findViewById(R.id.playback_time)).setCurrentHour(hour);
		((TimePicker) playback.findViewById(R.id.playback_time)).setCurrentMinute(0);
		// DatePicker months count from zero; the minute is reset to 0 so that only the day and
		// hour select the recording.
		playback.findViewById(R.id.playback_play).performClick();
	}

	/** Pixels of the stand-in picture's centre box colour (the box grows when the camera zooms in). */
	private static int boxArea(Bitmap b) {
		// Samples the colour at x 300 at mid-height, or at x 340 when that pixel is opaque white,
		// and then counts every pixel of exactly that colour.
		int c = b.getPixel(300, b.getHeight() / 2);
		if (c == 0xFFFFFFFF) {
			c = b.getPixel(340, b.getHeight() / 2);
		}
		int[] px = new int[b.getWidth() * b.getHeight()];
		b.getPixels(px, 0, b.getWidth(), 0, 0, b.getWidth(), b.getHeight());
		int n = 0;
		for (int p : px) {
			n += (p == c) ? 1 : 0;
		}
		return n;
	}
}
