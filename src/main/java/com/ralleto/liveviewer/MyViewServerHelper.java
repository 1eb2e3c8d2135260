/*
 * Runs as a background thread that repeatedly walks the registered camera entries and finds each
 * entry's server among the registered RemoteServer objects by server ID. It then moves that
 * camera's CameraStreamingHandle between connect, disconnect and reconnect according to its
 * status, connect flag and stream profile. The handle is the shared state: other code sets its
 * status and profile, and this loop acts on them and writes back the result. The loop stops after
 * close() clears running.
 */
package com.ralleto.liveviewer;

import android.util.Pair;

import com.ralleto.liveviewer.ds.CameraStreamingHandle;
import com.ralleto.liveviewer.ds.MyViewServerInfo;
import com.ralleto.liveviewer.ds.NpIDExtSerializable;
import com.ralleto.platform.android.NuApplication;
import com.ralleto.sdk.NpID;
import com.ralleto.util.Toolkit;

import java.util.ArrayList;
import java.util.List;

public class MyViewServerHelper extends Thread
{
	
	/**
	 * Each entry pairs a server ID with the camera's extended ID; entries are matched to servers
	 * by that ID on every pass.
	 */
	List<Pair<String,NpIDExtSerializable>>	myViewCameraList; // store the camera id in myview server info
	List<RemoteServer> myViewServerList; // store the remote server in local
	/**
	 * Volatile so a close() call from another thread is seen at the next loop check.
	 */
	private volatile boolean running;
	public static boolean isStop;
	private MyViewServerInfo myViewServerInfo;
	private RemoteServer server;
	private NuApplication app;


	public MyViewServerHelper() {
		myViewServerList = new ArrayList<RemoteServer>();
		myViewCameraList = new ArrayList<Pair<String,NpIDExtSerializable>>();
	}

	public void setRemoteServer(RemoteServer rServer) {
		server = rServer;
	}

    public boolean isRunning() {
        return running;
    }
	public void close() {
        running = false;
    }
	
	public final void setNuApplication(NuApplication app) {
		this.app = app;
	}
	
	public final void setMyViewServerInfo(MyViewServerInfo info) {
		myViewServerInfo = info;
	}
	
	
	public final void addMyViewServer(RemoteServer rServer) {
		myViewServerList.add(rServer);
	}
	
	/**
	 * Entries are appended without a duplicate check, so a repeated pair is handled twice per
	 * pass.
	 */
	public final void addMyViewCameraNpID(String serverID, NpIDExtSerializable npIDExt) {
		Pair<String,NpIDExtSerializable> cameraSequence = new Pair<String,NpIDExtSerializable>(serverID,npIDExt);
		myViewCameraList.add(cameraSequence);
	}
	
	public final int getMyViewCameraNpIDSize() {
		return myViewCameraList.size();
	}
	
	/**
	 * The list is replaced, not cleared. run() takes the list once per pass, so a swap during a
	 * pass applies from the next pass on.
	 */
	public final void resetMyViewCameraNpIDList() {

		myViewCameraList = new ArrayList<Pair<String,NpIDExtSerializable>>();

	}
	
	public void run() {
		running = true;
		isStop = false;
		boolean isAllLogout = false;
		while(running == true && isAllLogout == false) {
			// This local shadows the field, so a reset during the pass does not change the list read.
			List<Pair<String,NpIDExtSerializable>> myViewCameraList = this.myViewCameraList;
			for (int ind = 0; ind < myViewCameraList.size(); ++ind) {
				NpIDExtSerializable connectCameraNpIDExt = null;
				NpID connectCameraNpID =null;
				int index = 0;
				// Linear search by server ID; a null ID on either side never matches, and with no
				// match index ends equal to the list size.
				for (index = 0;index < myViewServerList.size();++index) {
					if (myViewServerList.get(index).getServerId() == null || myViewCameraList.get(ind).first == null) {
						continue;
					}
					int flag = myViewServerList.get(index).getServerId().compareTo(myViewCameraList.get(ind).first);
					
					if (flag == 0) {
						break;
					}
				}
				if (index == myViewServerList.size()) {
					continue;
				}
				RemoteServer server = myViewServerList.get(index);
				// Servers without a live view player or marked as logged out are skipped for this
				// pass and retried on the next.
				if (server.getLiveViewPlayer() == null) {
					continue;
				}
				
				if (server.isLogout == true) {
					continue;
				}
				
				
				try {
					// Pauses 10 ms before each camera is handled.
					sleep(10);
				} catch (InterruptedException e) {
					
					e.printStackTrace();
				}
				
				CameraStreamingHandle csHandle;
				
				// server type 5 addresses cameras by their extended ID
				if (server.getServerType() == 5) {
					connectCameraNpIDExt = myViewCameraList.get(ind).second;
					csHandle = server.getCameraStreamingHandleByExtID(connectCameraNpIDExt);
					if (csHandle != null) { 
						// The camera is handled only if it has a handle and the server supports
						// its profile, or if Toolkit.isSingleView is set, which waives the profile
						// check.
						if ((server.getCamSupportProfileByIdExt(connectCameraNpIDExt))|| Toolkit.isSingleView) {							
							
						} else {
							continue;
						}
					} else {
						continue;
					}
				} else {
					// Other server types look the camera up by a plain NpID built from the
					// extended ID's central and local parts, each cast to int.
					connectCameraNpID = new NpID();
					connectCameraNpID.centralID = (int) (myViewCameraList.get(ind).second.centralID);
					connectCameraNpID.localID = (int) (myViewCameraList.get(ind).second.localID);
					
					csHandle = server.getCameraStreamingHandleByID(connectCameraNpID);
					if (csHandle != null) {
						if ((server.getCamSupportProfileById(connectCameraNpID))|| Toolkit.isSingleView) {							
						} else {
							continue;
						}
					} else {
						continue;
					}
				}
				
				int cameraStatus = csHandle.getCameraStatus();

				// Three cases, in order: a pending or failed connection with the flag clear is
				// connected; a disconnect request with the flag set is disconnected; a connected
				// camera whose profile differs from the last one connected with is reconnected.
				if (server.getServerType() == 5) {
					if (((cameraStatus == CameraStreamingHandle.CameraConnecting) || (cameraStatus == CameraStreamingHandle.CameraConnectFail))
							&& (csHandle.getConnectStatus() == false)) {
						server.myViewconnectCamera(connectCameraNpIDExt);
						// Status still Connecting after the call gets marked connected with its
						// profile recorded; a ConnectFail status stays as is with the flag clear,
						// so the next pass tries again.
						if (csHandle.getCameraStatus() == CameraStreamingHandle.CameraConnecting) {

							csHandle.setCameraStatus(CameraStreamingHandle.CameraConnected);
							csHandle.setConnectStatus(true);
							csHandle.setPreCameraStreamProfile(csHandle.getCameraStreamProfile());
						} else {
						
							// A disconnect requested during the connect call sets the flag, so the
							// next pass takes the disconnect branch.
							if (csHandle.getCameraStatus() == CameraStreamingHandle.CameraDisconnecting) {
								csHandle.setConnectStatus(true);
							}						
						}
						
					} else if ((cameraStatus == CameraStreamingHandle.CameraDisconnecting)
							&& (csHandle.getConnectStatus() == true)) {
					
						server.myViewdisconnectCamera(connectCameraNpIDExt);
						csHandle.setCameraStatus(CameraStreamingHandle.CameraDisconnected);
						csHandle.setConnectStatus(false);
					} else if ((csHandle.getConnectStatus() == true)
							&& (csHandle.getPreCameraStreamProfile() != csHandle.getCameraStreamProfile()))
					{
					
						server.myViewdisconnectCamera(connectCameraNpIDExt);
						// A return of 0 counts as success and records the new profile, so this
						// branch stops firing; otherwise status goes back to Connecting.
						if (server.myViewconnectCamera(connectCameraNpIDExt) == 0) {
							csHandle.setCameraStatus(CameraStreamingHandle.CameraConnected);
							csHandle.setPreCameraStreamProfile(csHandle.getCameraStreamProfile());
							
						} else {
							csHandle.setCameraStatus(CameraStreamingHandle.CameraConnecting);												
						}
						
					}	

				} else {
					// Same three cases as the type-5 branch above, using the plain NpID.
					if (((cameraStatus == CameraStreamingHandle.CameraConnecting) || (cameraStatus == CameraStreamingHandle.CameraConnectFail))
							&& (csHandle.getConnectStatus() == false)) {
						server.myViewconnectCamera(connectCameraNpID);
						if (csHandle.getCameraStatus() == CameraStreamingHandle.CameraConnecting) {

							csHandle.setCameraStatus(CameraStreamingHandle.CameraConnected);
							csHandle.setConnectStatus(true);
							csHandle.setPreCameraStreamProfile(csHandle.getCameraStreamProfile());
						
						} else {
						
							if (csHandle.getCameraStatus() == CameraStreamingHandle.CameraDisconnecting) {
								csHandle.setConnectStatus(true);
							}						
						}
					
					} else if ((cameraStatus == CameraStreamingHandle.CameraDisconnecting)
							&& (csHandle.getConnectStatus() == true)) {
					
						server.myViewdisconnectCamera(connectCameraNpID);
						csHandle.setCameraStatus(CameraStreamingHandle.CameraDisconnected);
						csHandle.setConnectStatus(false);
					} else if ((csHandle.getConnectStatus() == true)
							&& (csHandle.getPreCameraStreamProfile() != csHandle.getCameraStreamProfile()))
					{
				
						server.myViewdisconnectCamera(connectCameraNpID);
						if (server.myViewconnectCamera(connectCameraNpID) == 0) {
							csHandle.setCameraStatus(CameraStreamingHandle.CameraConnected);
							csHandle.setPreCameraStreamProfile(csHandle.getCameraStreamProfile());
							
						} else {
							csHandle.setCameraStatus(CameraStreamingHandle.CameraConnecting);							
						}
						
					}	
				}
			}
			
			
			try {
				// About one second between passes; an interrupt only cuts the wait short and is
				// printed.
				sleep(1000);
			} catch (InterruptedException e) {
				
				e.printStackTrace();
			}
		}
		// Marks the exit for code polling isStop or isRunning().
		isStop = true;
		running = false;
	}
}
