package com.ralleto.liveviewer.ds;

import android.media.MediaCodec;
import android.media.MediaExtractor;
import android.media.MediaFormat;
import android.opengl.GLSurfaceView;

import com.ralleto.liveviewer.AudioPlayer;
import com.ralleto.liveviewer.event.CameraListener;
import com.ralleto.liveviewer.event.CameraPacketListener;
import com.ralleto.liveviewer.event.PacketEvent;
import com.ralleto.platform.android.view.DPTZPreviewView;
import com.ralleto.sdk.NpDefine;
import com.ralleto.sdk.NpDevice;
import com.ralleto.sdk.NpID;
import com.ralleto.sdk.NpIDExt;
import com.ralleto.sdk.StreamingHandle;
import com.ralleto.util.Toolkit;

import java.nio.ByteBuffer;
import java.util.Vector;

/**
 * CameraStreamingHandle class implements StreamingHandle and provides a
 * general mechanism for notifying and handling connection status and streaming of a camera.
 * 
 * This class can also be serve as the base of a mechanism to render the image stream
 * to a Surface specified by the caller and receive packets (sound or image frame).
 */
public class CameraStreamingHandle implements StreamingHandle {

	/**
	 * Values for cameraStatus. onErrorArrival maps some SDK event codes onto these for
	 * cameraErrorStatus.
	 */
	public static final int CameraDisconnecting = 1;
	public static final int CameraDisconnected = 2;
	public static final int CameraConnected = 3;
	public static final int CameraConnecting = 4;
	public static final int CameraConnectFail = 5;
	public static final int CameraPlaybackNoData = 6;
	public static final int CameraSessionLost = 7;
	public static final int CameraFatalError = 8;
	public static final int CameraConnectTimeout = 9;
	public static final int CameraUnSupportedFormat = 10;
	public static final int CameraConnectedError = 11;

    public static final int CameraNoError = 0;
	public static final int MultiViewScaleWidth = 240;
	public static final int MultiViewScaleHeight = 180;

	
	/**
	 * SDK event codes passed to onErrorArrival. For example, Np_ERROR_SESSION_LOST is 1000 + 5 =
	 * 1005.
	 */
	public static final int Np_ERROR_CODE_BASE = 1000;
	public static final int Np_ERROR_CONNECT_SUCCESS = Np_ERROR_CODE_BASE+1;
	public static final int Np_ERROR_CONNECT_ERROR = Np_ERROR_CODE_BASE+2;
	public static final int Np_ERROR_DISCONNECT_SUCCESS = Np_ERROR_CODE_BASE+3;
	public static final int Np_ERROR_SESSION_NODATA = Np_ERROR_CODE_BASE+4;
	public static final int Np_ERROR_SESSION_LOST = Np_ERROR_CODE_BASE+5;
	public static final int Np_ERROR_EOF = Np_ERROR_CODE_BASE+6;
	public static final int Np_ERROR_FATAL_ERROR = Np_ERROR_CODE_BASE+7;
	public static final int Np_ERROR_FINAL_FRAME = Np_ERROR_CODE_BASE+8;
	public static final int Np_ERROR_UNSUPPORTED_FORMAT = Np_ERROR_CODE_BASE+9;	
	public static GLSurfaceView gLSurfaceView = null;
	public static DPTZPreviewView preview = null;
	public static final int StreamProfile_Min = 1;
	public static final int StreamProfile_Low = 2;
	public static final int StreamProfile_Normal = 3;
	public static final int StreamProfile_Original = 4;
	public static GLFrameRenderer glFrameRenderer =null;
	/**
	 * Static, so one buffer is shared by all handles; only getPlaybackPauseImage uses it.
	 */
	private static int[] shareDecodeBuf = null;
	
	// camera name
	protected String name;
	// camera ID
	protected int cameraID;
	// camera status
	protected int cameraStatus;

	protected int cameraErrorStatus;
	
	protected boolean cameraErrorSuccess;
	// camera index
	private int cameraIndex;
	// connect status
	private boolean connect;
	private boolean audioEnable;

	protected int cameraStatusText;
	private NpID cameraNpID;
	private NpIDExt cameraNpIDExt;
	private NpDefine.NpStreamProfile cameraStreamProfile;
	private NpDefine.NpStreamProfile preCameraStreamProfile;
	private MediaExtractor extractor;
	
	// registered CameraListener objects
	public Vector cameraListener;
	
	// registered CameraPacketListener objects
	public Vector packetListener;

	// the camera SDK device
	NpDevice cameraNpDevice;


	
	protected String model;
	final int bigBufSize = 5242880;
	final int smallBufSize = 43200;
	private int[] decodeBuf = null;
	private int[] bufRV = null;
	private int[] bufGV = null;
	private int[] bufGU = null;
	private int[] bufBU = null;
	private PacketEvent event = null;
	private AudioPlayer alPlayer = null;
	int audioTotalSize = 0;
	double firstImageTime = 0;

	double frameCount = 0;

    public double frameRate = 0;
	public boolean openRecordSuccess = false;
	public boolean gLSurfaceViewInStopState = false;
	
	private byte[] bufY = null; 
	private byte[] bufU = null; 
	private byte[] bufV = null; 
	int memoryPrintCount = 0;
	/**
	 * The constructor of the CameraStreamingHandle class
	 * 
	 */
	public CameraStreamingHandle(int index, String name) {
		bufRV = new int[256];
		bufGU = new int[256];
		bufGV = new int[256];
		bufBU = new int[256];			
		for (int i = 0; i < 256; i++)
		{
			bufRV[i] = (int) (1.403 * (i - 128));
			bufGU[i] = (int) (-0.344 * (i - 128));
			bufGV[i] = (int) (-0.714 * (i - 128));
			bufBU[i] = (int) (1.773 * (i - 128));
		}	
		packetListener = new Vector();
		cameraListener = new Vector();
		this.name = name;
		this.cameraIndex = index;
		// Starts disconnected with the connect flag off. The previous profile equals the current
		// one, so MyViewServerHelper sees no profile change until setCameraStreamProfile is
		// called.
		this.cameraStatus = CameraDisconnected;
		this.connect = false;		
		this.cameraStreamProfile = NpDefine.NpStreamProfile.MINIMUM;
		this.preCameraStreamProfile = cameraStreamProfile;
		this.cameraStatusText = CameraConnecting;
		this.cameraNpID=new NpID();
		this.cameraNpIDExt =new NpIDExt();		
	}

	static ByteBuffer[] inputBuffers = null;
	static ByteBuffer[] outputBuffers = null;
	static MediaCodec mCodecc = null;
	static MediaFormat mFormat =null;
	static MediaCodec.BufferInfo mInfo;



	   
	/**
	 * Delivers an event before streaming starts or stops. This is the callback
	 * method where you can update some UI items.
	 * 
	 * @param streamEvent
	 *          Which can be Np_ERROR_CONNECT_SUCCESS,
	 *          Np_ERROR_CONNECT_ERROR, Np_ERROR_SESSION_LOST,
	 *          Np_ERROR_FATAL_ERROR, Np_ERROR_FINAL_FRAME
	 */
	@Override
	public void onErrorArrival(int streamEvent) {
		int size;
		int i;
		// In playback, openRecordSuccess is true only after Np_ERROR_CONNECT_SUCCESS, and any
		// other event clears it. Events with no mapping leave cameraErrorStatus unchanged.
		if(Toolkit.isPlaybackLogin == true) {
			if(streamEvent == Np_ERROR_CONNECT_SUCCESS) {
				openRecordSuccess = true;
			}
			else {
				openRecordSuccess = false;
			}
			if(streamEvent == Np_ERROR_FATAL_ERROR) {
				setCameraErrorStatus(CameraFatalError);
			}
			else if(streamEvent == Np_ERROR_SESSION_NODATA) {
				setCameraErrorStatus(CameraPlaybackNoData);

			}
			else if(streamEvent == Np_ERROR_UNSUPPORTED_FORMAT) {				
				setCameraErrorStatus(CameraUnSupportedFormat);
			}else if(streamEvent == Np_ERROR_CONNECT_ERROR) {
				setCameraErrorStatus(CameraConnectedError);
			}	
		}
		else {
			// In live view, only a lost session reaches the listeners.
			if (streamEvent == Np_ERROR_SESSION_LOST) {
				size = cameraListener.size();
				for (i = 0; i < size; i++) {			
					((CameraListener) cameraListener.elementAt(i)).CameraConnectFail(this,CameraSessionLost);
				}
				
			} 
		}
	}

	/**
	 * Delivers an image packet. This is the main callback method in which you
	 * render the image stream to the corresponding Surface sent from your Client
	 * module.
	 * 
	 * @param width
	 *          Width of the image stream
	 * @param height
	 *          Height of the image stream
	 */
	@Override
	public void onImageArrival(byte[] yuv, int width, int height, int frameRate) {
		// In single view, live frames are dropped until the camera is Connected; playback frames
		// always pass.
		if(cameraStatus!=CameraConnected&&Toolkit.isSingleView&&(!Toolkit.isPlaybackLogin))
			return;
		if (decodeBuf == null) {
			decodeBuf = new int[smallBufSize];
		}	
		if (event == null) {
			event = new PacketEvent(null, 1, null);
		}
		event.width = width;
		event.height = height;
		
		
		if(Toolkit.isSingleView || Toolkit.isPlaybackLogin) {
			if (yuv == null || width <= 0 || height <= 0) {
				return;
			}
			// A planar 4:2:0 frame needs width*height luma bytes plus two quarter-size chroma
			// planes. For 640x480 that is 307200 + 76800 + 76800 = 460800 bytes. The check is done
			// in long, and passing it keeps the int products below within an array length.
			long frameSize = (long) width * height;
			if (frameSize * 5 / 4 + frameSize / 4 > yuv.length) {
				return;
			}
			// gLSurfaceView must be set whenever this flag is true. The view resumes on the first
			// frame after a stop.
			if (gLSurfaceViewInStopState) {
	    		gLSurfaceView.onResume();
	    		gLSurfaceViewInStopState = false;
	    	}
			
			// split the frame into its Y, U and V planes for the renderer
			bufY = new byte[event.width*event.height];
			// U starts right after Y, and V starts at 5/4 of the frame size; for 640x480 these are
			// 307200 and 384000.
			bufU = new byte[event.width*event.height*1/4];
		    bufV = new byte[event.width*event.height*1/4];
			System.arraycopy(yuv, 0, bufY, 0, event.width*event.height);
			System.arraycopy(yuv, event.width*event.height, bufU, 0, event.width*event.height*1/4);
			System.arraycopy(yuv, event.width*event.height*5/4, bufV, 0, event.width*event.height*1/4);

			if (glFrameRenderer!= null)
			{
				glFrameRenderer.update(width, height);
				glFrameRenderer.update(bufY, bufU, bufV);
			}
		}
		else {
	        // YV12ToRGB stops when decodeBuf is full, so frames with more pixels than its length
	        // are cut short.
	        YV12ToRGB(yuv, width, height, decodeBuf, false);			
			event.decodeBuf = decodeBuf;		
			int i = 0, size = packetListener.size();
			for (i = 0; i < size; i++) {
				// The size is taken once, so this guard skips indexes that vanished if a listener
				// was removed during dispatch.
				if (packetListener.size() > i
						&& packetListener.elementAt(i) != null) {
					((CameraPacketListener) packetListener.elementAt(i))
							.PacketReceive(this, event);
				}
			}
		}
		if(Toolkit.isPlaybackLogin) {
        	Toolkit.playbackgetTheFirstImage = true;
        }
	}

	/**
	 * Delivers an sound packet. This is the main callback method in which you
	 * render the voice stream to the corresponding Surface sent from your Client
	 * module or other audio device like a Media player.
	 * 
	 */
	@Override
	public void onSoundArrival(byte[] buffer, int length, int channels,
			int sampleRate, int bitrate) {
		// The player takes its format from the first packet after audio is enabled, and later
		// format changes are ignored. Disabling audio releases the player only when the next
		// packet arrives.
		if (alPlayer == null && audioEnable){
			alPlayer = new AudioPlayer(channels, sampleRate, bitrate);
			alPlayer.init();
		} else if (audioEnable==false&&alPlayer!=null){
			alPlayer.release();
			alPlayer = null;
		}

		if (alPlayer != null) {
			alPlayer.playAudioTrack(buffer, 0, length);
		}
	}

	/**
	 * Handy method to be used when adding a CameraListener to the Vector
	 * 
	 * @param object
	 *          CameraListener object to be added
	 * @return True if successful, false otherwise
	 */
	public final boolean addCameraListener(CameraListener object) {
		// A null listener is accepted only into an empty Vector. Non-null listeners are always
		// appended, duplicates included.
		boolean retval = false;
		if (object == null) {
			if (cameraListener.size() <= 0) {
				retval = true;
			}
		} else {
			retval = true;
		}

		if (retval == true) {
			cameraListener.addElement(object);
		}

		return retval;
	}

	/**
	 * Handy method to be used when removing a CameraListener from the Vector
	 * 
	 * @param object
	 *          CameraListener object to be removed
	 * @return True if successful, false otherwise
	 */
	public final boolean removeCameraListener(CameraListener object) {
		return cameraListener.removeElement(object);
	}

	/**
	 * Handy method to be used when adding a CameraPacketListener to the Vector
	 * 
	 * @param object
	 *          CameraPacketListener object to be added
	 * @return True if successful, false otherwise
	 */
	public final boolean addPacketListener(CameraPacketListener object) {
		// Same rule as addCameraListener: null only into an empty Vector, and duplicates are
		// allowed.
		boolean result = false;
		if (object == null) {
			if (packetListener.size() <= 0) {
				result = true;
			}
		} else {
			result = true;
		}

		if (result == true) {
			packetListener.addElement(object);
		}

		return result;
	}

	/**
	 * Handy method to be used when removing a CameraPacketListener from the
	 * Vector
	 * 
	 * @param object
	 *          CameraPacketListener object to be removed
	 * @return True if successful, false otherwise
	 */
	public final boolean removePacketListener(CameraPacketListener object) {
		return packetListener.removeElement(object);
	}

	/**
	 * Handy method to be used when clear all CameraPacketListener from the Vector
	 * 
	 */
	public final void clearPacketListener() {
		packetListener.removeAllElements();
	}

	/**
	 * Handy method to be used when clear all CameraListener from the Vector
	 * 
	 */
	public final void clearCameraListener() {
		cameraListener.removeAllElements();
	}
	/**
	 * Gets the camera SDK device
	 * 
	 * @return An instance of the camera SDK device
	 */
	public final NpDevice getCameraNpDevice() {
		return cameraNpDevice;
	}

	/**
	 * Sets the names of the camera.
	 * 
	 * @param name
	 *          Name of camera
	 */
	public final void setCameraName(String name) {
		this.name = name;
	}

	/**
	 * Sets the camera index in the camera list
	 * 
	 * @param index
	 *          Index in the camera list
	 */
	public final void setCameraIndex(int index) {
		this.cameraIndex = index;
	}

	/**
	 * Get the camera index in the camera list
	 * 
	 * @return Index in the camera list
	 */
	public final int getCameraIndex() {
		return cameraIndex;
	}

	public void setDecodeBuf(int[] inBuf) {
		decodeBuf = inBuf;
	}
	
	/**
	 * Hands listeners the shared static buffer, which is allocated once and not filled here. Every
	 * entry is cast and called, so the Vector must hold no null.
	 */
	public void getPlaybackPauseImage() {
		if (shareDecodeBuf == null) {
			shareDecodeBuf = new int[bigBufSize];
		}	
		if (event == null) {
			event = new PacketEvent(null, 1, null);
		}		

		event.decodeBuf = shareDecodeBuf;		
		int i = 0, size = packetListener.size();
		for (i = 0; i < size; i++) {				
			((CameraPacketListener) packetListener.elementAt(i)).PacketReceive(this, event);
		}		
	}
	
	public void YV12ToRGB(byte[] srcBuf, int width, int height, int[] dstBuf, boolean mIs2BitsPerPixel)
    {
        // 3 bytes per pixel, packed into one ARGB int per pixel
        int i = 0, j = 0;
        // Bytes are taken in reverse order: the byte at i+2 becomes red and the byte at i becomes
        // blue. The loop stops after width*height pixels, at the end of the source, or when dstBuf
        // is full.
        while (i < width*height*3 && i + 2 < srcBuf.length && j < dstBuf.length)
        {
                dstBuf[j] = ByteToInt(srcBuf[i+2], srcBuf[i+1], srcBuf[i]);
                j++;
                i += 3;
                if(i >= srcBuf.length || j >= dstBuf.length) // preventing buffer overflow
                {
                        break;
                }
        }
    }
	
	public int ByteToInt(byte b1, byte b2, byte b3) 
    {
            // Masking stops negative bytes from sign-extending into other channels: byte -1
            // becomes 0xFF, not 0xFFFFFFFF.
            int intI1 = b1 & 0xFF;
            int intI2 = b2 & 0xFF;
            int intI3 = b3 & 0xFF;
            // alpha is always opaque
            int intNumber =  ((0xFF << 24) | (intI1 << 16) | (intI2 << 8) | intI3);
            return intNumber;
    }	
	
	
	public int getCameraStatus() {
		return cameraStatus;
	}
	
	public void setCameraStatus(int cameraStatus){
		this.cameraStatus = cameraStatus;
	}


	public int   getCameraErrorStatus()
	{
		return cameraErrorStatus;
	}
	
	public void setCameraErrorStatus(int cameraErrorStatus){
		this.cameraErrorStatus = cameraErrorStatus;
	}
	
	public boolean getConnectStatus() {
		return connect;
	}
	
	public void setConnectStatus(boolean connect){
		this.connect = connect;
	}
	
	public NpDefine.NpStreamProfile getCameraStreamProfile() {
		return cameraStreamProfile;
	}
	
	public void setCameraStreamProfile(NpDefine.NpStreamProfile cameraStreamProfile){
		this.cameraStreamProfile = cameraStreamProfile;
	}
	
	public NpDefine.NpStreamProfile getPreCameraStreamProfile() {
		return preCameraStreamProfile;
	}
	
	public void setPreCameraStreamProfile(NpDefine.NpStreamProfile preCameraStreamProfile){
		this.preCameraStreamProfile = preCameraStreamProfile;
	}
	
	public String getName() {
		return name;
	}

	public void setCameraNpID(NpID cameraNpID) {
		this.cameraNpID = cameraNpID;
	}
	public NpID getCameraNpID() {
		return cameraNpID;
	}
	
	public void setCameraNpIDExt(NpIDExt cameraNpIDExt) {
		this.cameraNpIDExt = cameraNpIDExt;
	}
	
	public NpIDExt getCameraNpIDExt() {
		return cameraNpIDExt;
	}
	
    public PacketEvent   getCameraPacketEvent()   {
        return (event);
    }


	public void setCameraAudioEnable(boolean enable){
		audioEnable = enable;
	}


	
	public boolean getCameraAudioEnable(){
		return audioEnable;
	}


	public void changeStatus(int status, int errorCode) {
		cameraStatus = status;
		// Disconnected and ConnectFail clear the connect flag and Connected sets it. Any other
		// status leaves the flag as it was.
		if (status == CameraStreamingHandle.CameraDisconnected || status == CameraStreamingHandle.CameraConnectFail) {
			connect = false;
		} else if (status == CameraStreamingHandle.CameraConnected) {
			connect = true;
		}
	}
}
