/*
 * Checks rules that the camera grid and its connection threads depend on. The first two tests call
 * Toolkit.getDirection and CameraLayout paging without any server. The third logs in to the sample
 * site through the application's server manager and builds streaming handles. It then runs one
 * scripted series of status changes, through the shared run method, first against a ServerHelper
 * and then against a MyViewServerHelper, before it logs out.
 */
package com.ralleto.liveviewer;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import com.ralleto.AppFlow;
import com.ralleto.AppTestRunner;
import com.ralleto.liveviewer.ds.CameraStreamingHandle;
import com.ralleto.liveviewer.ds.NpIDExtSerializable;
import com.ralleto.liveviewer.event.CameraPacketListener;
import com.ralleto.liveviewer.event.PacketEvent;
import com.ralleto.platform.android.NuApplication;
import com.ralleto.platform.android.widget.CameraLayout;
import com.ralleto.sdk.NpDefine;
import com.ralleto.sdk.NpDeviceGroup;
import com.ralleto.sdk.NpID;
import com.ralleto.util.Toolkit;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RuntimeEnvironment;

import java.util.concurrent.atomic.AtomicInteger;

/**
 * Rules the grid and single view rest on: swipe direction, page count, and the camera state
 * machine of ServerHelper and MyViewServerHelper (plain NpID branch) against the sample site 5150.
 */
@RunWith(AppTestRunner.class)
public class ServerHelperRulesTest {

	@Test
	public void directionTapPreviousNextWithThreshold() {
		// Arguments are x and y deltas and a threshold; x moves of up to 48 either way give 0, a
		// tap, so the threshold is exclusive.
		assertEquals(0, Toolkit.getDirection(0, 0, 48));
		assertEquals(0, Toolkit.getDirection(48, -48, 48));
		// Beyond the threshold, a move to the right sets bit 1 and a move to the left sets bit 4,
		// tested through the mask 5.
		assertEquals(1, Toolkit.getDirection(49, 20, 48) & 5);
		assertEquals(4, Toolkit.getDirection(-49, -20, 48) & 5);
		// A mostly vertical move sets neither horizontal bit but still returns a non-zero
		// direction.
		int vertical = Toolkit.getDirection(10, 200, 48);
		assertEquals(0, vertical & 5);
		assertTrue(vertical != 0);
	}

	@Test
	public void sevenCamerasPagesPerLayout() {
		CameraLayout grid = new CameraLayout(RuntimeEnvironment.getApplication(), null);
		for (int i = 0; i < 7; i++) {
			grid.setCamera(i, null, new CameraStreamingHandle(i, "c" + i));
		}
		// Page counts for seven cameras under layout types 1 to 6; layout 4, for example, gives
		// two pages, cameras 0 to 3 and then 4 to 6.
		int[] pages = {7, 4, 3, 2, 2, 1};
		for (int type = 1; type <= 6; type++) {
			grid.setCameraLayout(type);
			assertEquals("layout " + type, pages[type - 1], grid.getTotalPage());
		}
		grid.setCameraLayout(4);
		grid.gotoPage(0);
		// With two pages a second nextPage stays on index 1 and a second perviousPage stays on 0,
		// so paging does not wrap; the page is held in the static Toolkit.pageIndex.
		grid.nextPage();
		grid.nextPage();
		assertEquals(1, Toolkit.pageIndex);
		grid.perviousPage();
		grid.perviousPage();
		assertEquals(0, Toolkit.pageIndex);
	}

	/** Connecting -> connected, failed connect retried, profile change -> reconnect, Disconnecting -> disconnected. */
	@Test
	public void helpersConnectReconnectAndDisconnect() throws Exception {
		NuApplication app = (NuApplication) RuntimeEnvironment.getApplication();
		RemoteServer server = new RemoteServer();
		// The site id string passed here is the key under which the My View cameras below are
		// added for this server.
		server.setServerInfo("s", "127.0.0.1", 5150, 5151, "admin", "admin", 0, null, null, null, null, false, "site-5150", 1);
		server.setNuApplication(app);
		assertTrue(Toolkit.login(app.serverManager, server));
		NpDeviceGroup group = new NpDeviceGroup();
		// The camera list and the live view player are set on the RemoteServer before it builds
		// its streaming handles, and run reads handles 0 and 1 from it.
		app.serverManager.GetCameraDeviceList(group);
		server.setNpDevicGroup(group);
		server.setLiveViewPlayer(app.serverManager.CreateLiveViewPlayer());
		assertTrue(server.initializeCameraStreamingHandle(-1, -1));

		ServerHelper one = new ServerHelper();
		one.setRemoteServer(server);
		MyViewServerHelper view = new MyViewServerHelper();
		// Ids 1 and 2 are cameras of the sample site; 99 is the same id that run uses to force a
		// failed connect.
		for (long id : new long[] {1, 2, 99}) {
			NpIDExtSerializable ext = new NpIDExtSerializable();
			ext.localID = id;
			view.addMyViewCameraNpID("site-5150", ext);
		}
		view.addMyViewServer(server);
		// Both helpers go through the same script in turn; run closes and joins each one before
		// the next starts.
		for (Thread helper : new Thread[] {one, view}) {
			run(server, helper);
		}
		server.logout(app);
	}

	private static void run(RemoteServer server, Thread helper) throws Exception {
		final CameraStreamingHandle h0 = server.getCameraStreamingHandle(0);
		final CameraStreamingHandle h1 = server.getCameraStreamingHandle(1);
		final AtomicInteger frames = new AtomicInteger();
		final AtomicInteger width = new AtomicInteger();
		// Counts the frames delivered to handle 0 and keeps the last frame width, which shows
		// which stream profile is live.
		CameraPacketListener listener = new CameraPacketListener() {
			public void PacketReceive(CameraStreamingHandle source, PacketEvent event) {
				frames.incrementAndGet();
				width.set(event.width);
			}
		};
		h0.addPacketListener(listener);
		// The checks below expect MINIMUM to give 240-pixel-wide frames and NORMAL to give 640.
		h0.setCameraStreamProfile(NpDefine.NpStreamProfile.MINIMUM);
		helper.start();

		// Marking a handle CameraConnecting is how the helper thread is asked to connect it;
		// success shows as CameraConnected with the connect flag true.
		h0.setCameraStatus(CameraStreamingHandle.CameraConnecting);
		assertTrue(AppFlow.await(() -> connected(h0, true) && width.get() == 240));

		// An id the server lacks makes the connect fail; the real id is kept so it can be
		// restored.
		NpID real = h1.getCameraNpID();
		NpID missing = new NpID();
		missing.localID = 99;
		h1.setCameraNpID(missing);
		h1.setCameraStatus(CameraStreamingHandle.CameraConnecting);
		// A failed connect ends at CameraConnectFail with the flag false; the retry below starts
		// only after the handle is marked CameraConnecting again.
		assertTrue(AppFlow.await(() -> h1.getCameraStatus() == CameraStreamingHandle.CameraConnectFail));
		assertTrue(!h1.getConnectStatus());
		h1.setCameraNpID(real);
		h1.setCameraStatus(CameraStreamingHandle.CameraConnecting); // as the grid marks it again
		assertTrue(AppFlow.await(() -> connected(h1, true)));

		// Changing the profile of a connected handle must reconnect it, so the wait needs the new
		// width, the recorded previous profile and a connected state all together.
		h0.setCameraStreamProfile(NpDefine.NpStreamProfile.NORMAL);
		assertTrue(AppFlow.await(() -> width.get() == 640
				&& h0.getPreCameraStreamProfile() == NpDefine.NpStreamProfile.NORMAL && connected(h0, true)));

		h0.setCameraStatus(CameraStreamingHandle.CameraDisconnecting);
		h1.setCameraStatus(CameraStreamingHandle.CameraDisconnecting);
		assertTrue(AppFlow.await(() -> connected(h0, false) && connected(h1, false)));
		// 300 ms lets frames already in flight arrive; the count must then stay fixed for 800 ms,
		// showing the stream has stopped.
		Thread.sleep(300);
		int seen = frames.get();
		Thread.sleep(800);
		assertEquals(seen, frames.get());

		h0.removePacketListener(listener);
		// Each helper class has its own close, hence the cast; join waits at most five seconds for
		// the thread to end.
		if (helper instanceof ServerHelper) {
			((ServerHelper) helper).close();
		} else {
			((MyViewServerHelper) helper).close();
		}
		helper.join(5000);
	}

	private static boolean connected(CameraStreamingHandle h, boolean on) {
		// Connected means both the boolean flag and the status agree; a handle with only one of
		// them set does not count.
		return h.getConnectStatus() == on
				&& h.getCameraStatus() == (on ? CameraStreamingHandle.CameraConnected : CameraStreamingHandle.CameraDisconnected);
	}
}
