/*
 * Shows the live picture of one camera on a GLSurfaceView by drawing a textured full-view quad.
 * Frames travel from update(width, height) and update(y, u, v) into three direct byte buffers
 * under the object's lock. onDrawFrame then uploads these buffers as textures and draws them, with
 * scale and translation applied in the vertex shader. onSurfaceCreated must run before any draw,
 * because it builds the program, looks up the attribute and uniform locations, and creates the
 * textures. The zoom and pan values are volatile fields, so the UI thread can set them without
 * taking the lock.
 */
package com.ralleto.liveviewer.ds;

import android.content.Context;
import android.opengl.GLES20;
import android.opengl.GLSurfaceView;

import com.ralleto.liveviewer.RemoteServer;

import java.nio.ByteBuffer;
import java.nio.ByteOrder;
import java.nio.FloatBuffer;

import javax.microedition.khronos.egl.EGLConfig;
import javax.microedition.khronos.opengles.GL10;

/**
 * Draws the single camera picture: the Y, U and V planes of a planar 4:2:0 frame are uploaded as
 * three luminance textures and a fragment shader turns them into RGB (the same BT.601 factors
 * CameraStreamingHandle uses). setScale / setTranslation zoom and pan the picture (digital PTZ).
 *
 * update(...) runs on the streaming thread: it only copies the planes and asks the view for a
 * render; all GL calls happen on the view's GL thread.
 */
public class GLFrameRenderer implements GLSurfaceView.Renderer {

	/**
	 * Scales the quad about the view centre, then shifts it; the shift is not scaled, so a pan
	 * always moves the picture by the same share of the view, whatever the zoom.
	 */
	private static final String VERTEX_SHADER =
			"attribute vec4 aPosition;\n"
			+ "attribute vec2 aTexCoord;\n"
			+ "uniform float uScale;\n"
			+ "uniform vec2 uTranslate;\n"
			+ "varying vec2 vTexCoord;\n"
			+ "void main() {\n"
			+ "  gl_Position = vec4(aPosition.x * uScale + uTranslate.x, aPosition.y * uScale + uTranslate.y, 0.0, 1.0);\n"
			+ "  vTexCoord = aTexCoord;\n"
			+ "}\n";

	/**
	 * The chroma samples are stored around 128, so 0.5 is subtracted first; a grey pixel with u =
	 * v = 0.5 comes out as r = g = b = y.
	 */
	private static final String FRAGMENT_SHADER =
			"precision mediump float;\n"
			+ "uniform sampler2D yTexture;\n"
			+ "uniform sampler2D uTexture;\n"
			+ "uniform sampler2D vTexture;\n"
			+ "varying vec2 vTexCoord;\n"
			+ "void main() {\n"
			+ "  float y = texture2D(yTexture, vTexCoord).r;\n"
			+ "  float u = texture2D(uTexture, vTexCoord).r - 0.5;\n"
			+ "  float v = texture2D(vTexture, vTexCoord).r - 0.5;\n"
			+ "  gl_FragColor = vec4(y + 1.403 * v, y - 0.344 * u - 0.714 * v, y + 1.773 * u, 1.0);\n"
			+ "}\n";

	// full-screen quad as a triangle strip, and its texture corners (image row 0 at the top)
	private static final float[] VERTICES = { -1f, -1f, 1f, -1f, -1f, 1f, 1f, 1f };
	/**
	 * Pairs with VERTICES point by point: the bottom-left corner (-1, -1) takes texture point (0,
	 * 1), the last image row, so the picture is not drawn upside down.
	 */
	private static final float[] TEXTURE = { 0f, 1f, 1f, 1f, 0f, 0f, 1f, 0f };

	private GLSurfaceView targetSurface;

	/**
	 * Set in onSurfaceCreated; a new surface gives a new program and new locations.
	 */
	private int program;
	private int positionHandle;
	private int texCoordHandle;
	private int scaleHandle;
	private int translateHandle;
	/**
	 * Sampler uniform locations, in Y, U, V order, matching the texture unit numbers that upload()
	 * binds.
	 */
	private int[] yuvTextureHandles = new int[3];
	/**
	 * Texture names in the same Y, U, V order; they are filled again with each data upload.
	 */
	private int[] textures = new int[3];
	/**
	 * Direct and in native order, as glVertexAttribPointer reads them without copying; position is
	 * reset before each use.
	 */
	private FloatBuffer vertexBuffer;
	private FloatBuffer textureBuffer;

	// surface size
	private int screenWidth;
	private int screenHeight;

	// frame size and planes; guarded by this
	private int videoWidth;
	private int videoHeight;
	private ByteBuffer yPlane;
	private ByteBuffer uPlane;
	private ByteBuffer vPlane;
	/**
	 * False until a complete frame has been copied, and again after a size change or a null frame,
	 * so onDrawFrame never uploads buffers that hold nothing valid.
	 */
	private boolean hasFrame = false;

	/**
	 * Written by the UI thread and read on the GL thread; volatile is enough because each is a
	 * single value.
	 */
	private volatile float scale = 1.0f;
	private volatile float translateX = 0.0f;
	private volatile float translateY = 0.0f;

	/**
	 * Builds only the client-side vertex data; the GL objects are made in onSurfaceCreated, where
	 * a GL context exists.
	 */
	public GLFrameRenderer(GLSurfaceView surface, Context context, RemoteServer server,
			CameraStreamingHandle handle) {
		this.targetSurface = surface;
		vertexBuffer = floatBuffer(VERTICES);
		textureBuffer = floatBuffer(TEXTURE);
	}

	@Override
	public void onSurfaceCreated(GL10 gl, EGLConfig config) {
		program = createProgram(VERTEX_SHADER, FRAGMENT_SHADER);
		positionHandle = GLES20.glGetAttribLocation(program, "aPosition");
		texCoordHandle = GLES20.glGetAttribLocation(program, "aTexCoord");
		scaleHandle = GLES20.glGetUniformLocation(program, "uScale");
		translateHandle = GLES20.glGetUniformLocation(program, "uTranslate");
		yuvTextureHandles[0] = GLES20.glGetUniformLocation(program, "yTexture");
		yuvTextureHandles[1] = GLES20.glGetUniformLocation(program, "uTexture");
		yuvTextureHandles[2] = GLES20.glGetUniformLocation(program, "vTexture");
		// Linear filtering smooths zoomed pixels; clamping stops the edges from sampling the
		// opposite side.
		GLES20.glGenTextures(3, textures, 0);
		for (int i = 0; i < 3; i++) {
			GLES20.glBindTexture(GLES20.GL_TEXTURE_2D, textures[i]);
			GLES20.glTexParameteri(GLES20.GL_TEXTURE_2D, GLES20.GL_TEXTURE_MIN_FILTER, GLES20.GL_LINEAR);
			GLES20.glTexParameteri(GLES20.GL_TEXTURE_2D, GLES20.GL_TEXTURE_MAG_FILTER, GLES20.GL_LINEAR);
			GLES20.glTexParameteri(GLES20.GL_TEXTURE_2D, GLES20.GL_TEXTURE_WRAP_S, GLES20.GL_CLAMP_TO_EDGE);
			GLES20.glTexParameteri(GLES20.GL_TEXTURE_2D, GLES20.GL_TEXTURE_WRAP_T, GLES20.GL_CLAMP_TO_EDGE);
		}
		GLES20.glClearColor(0f, 0f, 0f, 1f);
	}

	@Override
	public void onSurfaceChanged(GL10 gl, int width, int height) {
		screenWidth = width;
		screenHeight = height;
		GLES20.glViewport(0, 0, width, height);
	}

	@Override
	public void onDrawFrame(GL10 gl) {
		// Clears before the frame check, so the view shows black when there is no frame.
		GLES20.glClear(GLES20.GL_COLOR_BUFFER_BIT);
		// Holding the lock during the upload keeps update() from swapping or filling the planes
		// halfway through.
		synchronized (this) {
			if (!hasFrame) {
				return;
			}
			GLES20.glUseProgram(program);
			// plane widths need not be a multiple of 4
			GLES20.glPixelStorei(GLES20.GL_UNPACK_ALIGNMENT, 1);
			upload(0, yPlane, videoWidth, videoHeight);
			// Chroma planes are half size each way, e.g. 640x480 luma gives 320x240 for U and for
			// V.
			upload(1, uPlane, videoWidth / 2, videoHeight / 2);
			upload(2, vPlane, videoWidth / 2, videoHeight / 2);
		}
		// Read outside the lock; a zoom that lands in the middle of a draw shows on the next
		// render.
		GLES20.glUniform1f(scaleHandle, scale);
		// translations are fractions of the view; the view spans 2 GL units and GL y points up
		GLES20.glUniform2f(translateHandle, translateX * 2f, -translateY * 2f);
		vertexBuffer.position(0);
		// Stride 8 = two floats of 4 bytes per vertex.
		GLES20.glVertexAttribPointer(positionHandle, 2, GLES20.GL_FLOAT, false, 8, vertexBuffer);
		GLES20.glEnableVertexAttribArray(positionHandle);
		textureBuffer.position(0);
		GLES20.glVertexAttribPointer(texCoordHandle, 2, GLES20.GL_FLOAT, false, 8, textureBuffer);
		GLES20.glEnableVertexAttribArray(texCoordHandle);
		// Four strip vertices give the two triangles of the quad.
		GLES20.glDrawArrays(GLES20.GL_TRIANGLE_STRIP, 0, 4);
		GLES20.glDisableVertexAttribArray(positionHandle);
		GLES20.glDisableVertexAttribArray(texCoordHandle);
	}

	/**
	 * Sets the size of the frames that follow; the plane buffers are reallocated on a change.
	 */
	public void update(int width, int height) {
		synchronized (this) {
			// The same size with buffers already allocated changes nothing and keeps the current
			// frame.
			if (width == videoWidth && height == videoHeight && yPlane != null) {
				return;
			}
			videoWidth = width;
			videoHeight = height;
			// Example: 640x480 gives 307200 bytes for Y and 76800 bytes each for U and V.
			int ySize = width * height;
			yPlane = ByteBuffer.allocateDirect(ySize);
			uPlane = ByteBuffer.allocateDirect(ySize / 4);
			vPlane = ByteBuffer.allocateDirect(ySize / 4);
			// A draw before the next frame shows black rather than buffers of the wrong size.
			hasFrame = false;
		}
	}

	/**
	 * Hands over one frame as its Y, U and V planes and asks for a render. (null, null, null)
	 * clears the picture.
	 */
	public void update(byte[] y, byte[] u, byte[] v) {
		synchronized (this) {
			// A frame that arrives before update(width, height) has set the size is dropped the
			// same way as a null frame.
			if (y == null || u == null || v == null || yPlane == null) {
				hasFrame = false;
			} else {
				copy(yPlane, y);
				copy(uPlane, u);
				copy(vPlane, v);
				hasFrame = true;
			}
		}
		// Called outside the lock, so the GL thread can take the lock for the draw.
		targetSurface.requestRender();
	}

	/** Zoom factor, 1 = whole picture. */
	public void setScale(float scale) {
		this.scale = scale;
		targetSurface.requestRender();
	}

	/**
	 * Pan, as fractions of the view size (0, 0 = centred). The third argument is not used.
	 */
	public void setTranslation(float x, float y, Object unused) {
		this.translateX = x;
		this.translateY = y;
		targetSurface.requestRender();
	}

	/** Width of the surface in pixels (0 before it is laid out). */
	public int getWidth() {
		return screenWidth;
	}

	public int getHeight() {
		return screenHeight;
	}

	/**
	 * Copies at most the buffer's capacity, so a longer source is cut off; a shorter one leaves
	 * the tail of the previous frame in place. Position 0 lets GL read from the start.
	 */
	private static void copy(ByteBuffer target, byte[] source) {
		target.clear();
		target.put(source, 0, Math.min(source.length, target.capacity()));
		target.position(0);
	}

	/**
	 * Texture unit index is bound to the sampler with the same index, which ties Y, U and V to
	 * yTexture, uTexture and vTexture.
	 */
	private void upload(int index, ByteBuffer plane, int width, int height) {
		GLES20.glActiveTexture(GLES20.GL_TEXTURE0 + index);
		GLES20.glBindTexture(GLES20.GL_TEXTURE_2D, textures[index]);
		GLES20.glTexImage2D(GLES20.GL_TEXTURE_2D, 0, GLES20.GL_LUMINANCE, width, height, 0,
				GLES20.GL_LUMINANCE, GLES20.GL_UNSIGNED_BYTE, plane);
		GLES20.glUniform1i(yuvTextureHandles[index], index);
	}

	private static FloatBuffer floatBuffer(float[] values) {
		// Four bytes per float.
		FloatBuffer buffer = ByteBuffer.allocateDirect(values.length * 4)
				.order(ByteOrder.nativeOrder()).asFloatBuffer();
		buffer.put(values);
		buffer.position(0);
		return buffer;
	}

	/**
	 * Compiles both shaders and links them into one program, whose id is returned.
	 */
	private static int createProgram(String vertexSource, String fragmentSource) {
		int vertexShader = loadShader(GLES20.GL_VERTEX_SHADER, vertexSource);
		int fragmentShader = loadShader(GLES20.GL_FRAGMENT_SHADER, fragmentSource);
		int program = GLES20.glCreateProgram();
		GLES20.glAttachShader(program, vertexShader);
		GLES20.glAttachShader(program, fragmentShader);
		GLES20.glLinkProgram(program);
		return program;
	}

	private static int loadShader(int type, String source) {
		int shader = GLES20.glCreateShader(type);
		GLES20.glShaderSource(shader, source);
		GLES20.glCompileShader(shader);
		return shader;
	}
}
