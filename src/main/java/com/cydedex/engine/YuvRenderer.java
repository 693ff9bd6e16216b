package com.cydedex.engine;

import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.Rect;
import android.opengl.GLES20;
import android.opengl.GLSurfaceView;

import java.nio.ByteBuffer;
import java.nio.ByteOrder;
import java.nio.FloatBuffer;
import java.util.Arrays;

import javax.microedition.khronos.egl.EGLConfig;
import javax.microedition.khronos.opengles.GL10;

import com.cydedex.support.util.Logger;
import com.cydedex.support.util.TextUtil;

/**
 * Draws I420 frames with three luminance textures and converts them to RGB in the fragment shader.
 * The last frame is also kept in Java, so toBitmap works without reading back from GL.
 */
public class YuvRenderer implements GLSurfaceView.Renderer {

	private static final String VERTEX_SHADER =
			"attribute vec4 aPosition;\n" +
			"attribute vec2 aTexCoord;\n" +
			"varying vec2 vTexCoord;\n" +
			"void main() {\n" +
			"  gl_Position = aPosition;\n" +
			"  vTexCoord = aTexCoord;\n" +
			"}\n";

	private static final String FRAGMENT_SHADER =
			"precision mediump float;\n" +
			"varying vec2 vTexCoord;\n" +
			"uniform sampler2D yTex;\n" +
			"uniform sampler2D uTex;\n" +
			"uniform sampler2D vTex;\n" +
			"void main() {\n" +
			"  float y = 1.164 * (texture2D(yTex, vTexCoord).r - 0.0625);\n" +
			"  float u = texture2D(uTex, vTexCoord).r - 0.5;\n" +
			"  float v = texture2D(vTex, vTexCoord).r - 0.5;\n" +
			"  gl_FragColor = vec4(y + 1.596 * v, y - 0.391 * u - 0.813 * v, y + 2.018 * u, 1.0);\n" +
			"}\n";

	private static final float[] VERTICES = { -1f, -1f, 1f, -1f, -1f, 1f, 1f, 1f };
	// Texture rows run top-down, so the bottom of the quad samples the last row.
	private static final float[] TEX_COORDS = { 0f, 1f, 1f, 1f, 0f, 0f, 1f, 0f };

	/**
	 * The view's draw rectangle, kept by reference: the view moves and scales it in place and then
	 * only asks for a render.
	 */
	private Rect viewport;
	private int viewHeight;
	private int surfaceHeight;

	private int frameWidth;
	private int frameHeight;
	private byte[] yPlane;
	private byte[] uPlane;
	private byte[] vPlane;
	private boolean hasFrame = false;
	private final Object frameLock = new Object();

	private int program = 0;
	private int positionHandle;
	private int texCoordHandle;
	private final int[] textures = new int[3];
	private FloatBuffer vertexBuffer;
	private FloatBuffer texCoordBuffer;

	public YuvRenderer(Context context) {
	}

	/**
	 * The rectangle is in view coordinates with y going down. height is the height it is measured
	 * against; once the surface reports its own size, that size is used instead.
	 */
	public void setViewport(Rect rect, int height) {
		this.viewport = rect;
		this.viewHeight = height;
	}

	/**
	 * Sets the stream size and reallocates the planes. A frame of the old size is dropped.
	 */
	public void setSize(int width, int height) {
		synchronized (frameLock) {
			if (width != frameWidth || height != frameHeight || yPlane == null) {
				frameWidth = width;
				frameHeight = height;
				yPlane = new byte[width * height];
				uPlane = new byte[chromaSize(width, height)];
				vPlane = new byte[chromaSize(width, height)];
				hasFrame = false;
			}
		}
	}

	/**
	 * Copies one frame. Planes shorter than the stream size leave the rest of the old frame.
	 */
	public void updateFrame(byte[] y, byte[] u, byte[] v) {
		synchronized (frameLock) {
			if (yPlane == null || y == null || u == null || v == null) {
				return;
			}
			System.arraycopy(y, 0, yPlane, 0, Math.min(y.length, yPlane.length));
			System.arraycopy(u, 0, uPlane, 0, Math.min(u.length, uPlane.length));
			System.arraycopy(v, 0, vPlane, 0, Math.min(v.length, vPlane.length));
			hasFrame = true;
		}
	}

	/**
	 * Blanks the kept frame to black, so neither the next draw nor a snapshot shows an old picture.
	 */
	public void clearBuffers() {
		synchronized (frameLock) {
			if (yPlane != null) {
				Arrays.fill(yPlane, (byte) 16);
				Arrays.fill(uPlane, (byte) 128);
				Arrays.fill(vPlane, (byte) 128);
			}
			hasFrame = false;
		}
	}

	/**
	 * Converts the last frame to an ARGB bitmap of the given size. Returns null before the first
	 * frame or after clearBuffers.
	 */
	public Bitmap toBitmap(int width, int height) {
		int[] argb;
		int w;
		int h;
		synchronized (frameLock) {
			if (!hasFrame || frameWidth <= 0 || frameHeight <= 0) {
				return null;
			}
			w = frameWidth;
			h = frameHeight;
			argb = new int[w * h];
			int cw = (w + 1) / 2;
			for (int row = 0; row < h; row++) {
				for (int col = 0; col < w; col++) {
					int c = (row / 2) * cw + col / 2;
					argb[row * w + col] = yuvToArgb(yPlane[row * w + col] & 0xFF, uPlane[c] & 0xFF, vPlane[c] & 0xFF);
				}
			}
		}

		Bitmap bitmap = Bitmap.createBitmap(argb, w, h, Bitmap.Config.ARGB_8888);
		if (0 < width && 0 < height && (width != w || height != h)) {
			bitmap = TextUtil.scaleBitmap(bitmap, width, height);
		}
		return bitmap;
	}

	@Override
	public void onSurfaceCreated(GL10 gl, EGLConfig config) {
		program = createProgram(VERTEX_SHADER, FRAGMENT_SHADER);
		positionHandle = GLES20.glGetAttribLocation(program, "aPosition");
		texCoordHandle = GLES20.glGetAttribLocation(program, "aTexCoord");

		vertexBuffer = toBuffer(VERTICES);
		texCoordBuffer = toBuffer(TEX_COORDS);

		GLES20.glGenTextures(3, textures, 0);
		for (int texture : textures) {
			GLES20.glBindTexture(GLES20.GL_TEXTURE_2D, texture);
			GLES20.glTexParameteri(GLES20.GL_TEXTURE_2D, GLES20.GL_TEXTURE_MIN_FILTER, GLES20.GL_LINEAR);
			GLES20.glTexParameteri(GLES20.GL_TEXTURE_2D, GLES20.GL_TEXTURE_MAG_FILTER, GLES20.GL_LINEAR);
			GLES20.glTexParameteri(GLES20.GL_TEXTURE_2D, GLES20.GL_TEXTURE_WRAP_S, GLES20.GL_CLAMP_TO_EDGE);
			GLES20.glTexParameteri(GLES20.GL_TEXTURE_2D, GLES20.GL_TEXTURE_WRAP_T, GLES20.GL_CLAMP_TO_EDGE);
		}
		GLES20.glClearColor(0f, 0f, 0f, 1f);
	}

	@Override
	public void onSurfaceChanged(GL10 gl, int width, int height) {
		surfaceHeight = height;
		GLES20.glViewport(0, 0, width, height);
	}

	@Override
	public void onDrawFrame(GL10 gl) {
		GLES20.glClear(GLES20.GL_COLOR_BUFFER_BIT);

		synchronized (frameLock) {
			if (!hasFrame || program == 0 || viewport == null) {
				return;
			}

			// GL counts y from the bottom of the surface.
			int height = 0 < surfaceHeight ? surfaceHeight : viewHeight;
			GLES20.glViewport(viewport.left, height - viewport.bottom, viewport.width(), viewport.height());

			GLES20.glUseProgram(program);
			GLES20.glPixelStorei(GLES20.GL_UNPACK_ALIGNMENT, 1);
			int cw = (frameWidth + 1) / 2;
			int ch = (frameHeight + 1) / 2;
			uploadPlane(0, "yTex", yPlane, frameWidth, frameHeight);
			uploadPlane(1, "uTex", uPlane, cw, ch);
			uploadPlane(2, "vTex", vPlane, cw, ch);
		}

		GLES20.glEnableVertexAttribArray(positionHandle);
		GLES20.glVertexAttribPointer(positionHandle, 2, GLES20.GL_FLOAT, false, 0, vertexBuffer);
		GLES20.glEnableVertexAttribArray(texCoordHandle);
		GLES20.glVertexAttribPointer(texCoordHandle, 2, GLES20.GL_FLOAT, false, 0, texCoordBuffer);
		GLES20.glDrawArrays(GLES20.GL_TRIANGLE_STRIP, 0, 4);
		GLES20.glDisableVertexAttribArray(positionHandle);
		GLES20.glDisableVertexAttribArray(texCoordHandle);
	}

	private void uploadPlane(int unit, String sampler, byte[] plane, int width, int height) {
		GLES20.glActiveTexture(GLES20.GL_TEXTURE0 + unit);
		GLES20.glBindTexture(GLES20.GL_TEXTURE_2D, textures[unit]);
		GLES20.glTexImage2D(GLES20.GL_TEXTURE_2D, 0, GLES20.GL_LUMINANCE, width, height, 0,
				GLES20.GL_LUMINANCE, GLES20.GL_UNSIGNED_BYTE, ByteBuffer.wrap(plane));
		GLES20.glUniform1i(GLES20.glGetUniformLocation(program, sampler), unit);
	}

	private static int createProgram(String vertexSource, String fragmentSource) {
		int vertexShader = loadShader(GLES20.GL_VERTEX_SHADER, vertexSource);
		int fragmentShader = loadShader(GLES20.GL_FRAGMENT_SHADER, fragmentSource);
		int program = GLES20.glCreateProgram();
		GLES20.glAttachShader(program, vertexShader);
		GLES20.glAttachShader(program, fragmentShader);
		GLES20.glLinkProgram(program);

		int[] status = new int[1];
		GLES20.glGetProgramiv(program, GLES20.GL_LINK_STATUS, status, 0);
		if (status[0] != GLES20.GL_TRUE) {
			Logger.error("YuvRenderer link failed: " + GLES20.glGetProgramInfoLog(program));
			GLES20.glDeleteProgram(program);
			program = 0;
		}
		return program;
	}

	private static int loadShader(int type, String source) {
		int shader = GLES20.glCreateShader(type);
		GLES20.glShaderSource(shader, source);
		GLES20.glCompileShader(shader);

		int[] status = new int[1];
		GLES20.glGetShaderiv(shader, GLES20.GL_COMPILE_STATUS, status, 0);
		if (status[0] == 0) {
			Logger.error("YuvRenderer compile failed: " + GLES20.glGetShaderInfoLog(shader));
		}
		return shader;
	}

	private static FloatBuffer toBuffer(float[] values) {
		FloatBuffer buffer = ByteBuffer.allocateDirect(values.length * 4).order(ByteOrder.nativeOrder()).asFloatBuffer();
		buffer.put(values).position(0);
		return buffer;
	}

	private static int chromaSize(int width, int height) {
		return ((width + 1) / 2) * ((height + 1) / 2);
	}

	/**
	 * BT.601 video range, the same conversion as the fragment shader.
	 */
	private static int yuvToArgb(int y, int u, int v) {
		float luma = 1.164f * (y - 16);
		int r = clamp(Math.round(luma + 1.596f * (v - 128)));
		int g = clamp(Math.round(luma - 0.391f * (u - 128) - 0.813f * (v - 128)));
		int b = clamp(Math.round(luma + 2.018f * (u - 128)));
		return 0xFF000000 | (r << 16) | (g << 8) | b;
	}

	private static int clamp(int value) {
		return value < 0 ? 0 : (value > 255 ? 255 : value);
	}
}
