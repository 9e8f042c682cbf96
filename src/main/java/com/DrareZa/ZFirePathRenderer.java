package com.DrareZa;

import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.Color;
import android.opengl.GLES20;
import android.opengl.GLSurfaceView;
import android.opengl.GLUtils;

import java.nio.ByteBuffer;
import java.nio.ByteOrder;
import java.nio.FloatBuffer;
import java.nio.IntBuffer;
import java.util.ArrayDeque;
import java.util.ArrayList;
import java.util.Arrays;

import javax.microedition.khronos.egl.EGLConfig;
import javax.microedition.khronos.opengles.GL10;

/**
 * Keeps the strokes, burns them one step per frame and draws them with OpenGL ES 2.0. The view
 * calls some members on the UI thread and the rest on the GL thread, so one lock (this) guards
 * the model. Each frame's points are built on the CPU into mVertices before they are drawn.
 */
public class ZFirePathRenderer implements GLSurfaceView.Renderer {

	/** Told the number of strokes and of redos after every change of the two lists. */
	public interface OnSpriteStrokeChangedListener {
		void spriteStrokeChanged(int size, int redo);
	}

	// styles from here on show one sprite per point; the ones below send flame particles
	static final int STYLE_SPRITE_START = 6;
	// a burning point trails this many flame particles, one emitted per frame
	static final int FIRE_PARTICLES = 8;
	// x, y (0..1, y up), r, g, b, a, size in px
	static final int FLOATS_PER_VERTEX = 7;

	/** A point of a stroke; age counts the frames it has burned, -1 while it waits to be shown. */
	static class Point {
		final float x, y;
		int age;

		Point(float x, float y) {
			this.x = x;
			this.y = y;
		}
	}

	/** The points of one touch, with the settings in force when it began. */
	static class Stroke {
		final int style, color, styleColor;
		float width, degree;
		boolean predrawn;
		final ArrayList<Point> points = new ArrayList<Point>();

		Stroke(int style, int color, int styleColor, float width, float degree, boolean predrawn) {
			this.style = style;
			this.color = color;
			this.styleColor = styleColor;
			this.width = width;
			this.degree = degree;
			this.predrawn = predrawn;
		}
	}

	private final OnSpriteStrokeChangedListener mListener;
	final int mTimerMax, mTimerMin, mWidthMax;
	int mWidth, mHeight;

	final ArrayList<Stroke> mStrokes = new ArrayList<Stroke>();
	final ArrayList<Stroke> mRedos = new ArrayList<Stroke>();
	// points that are shown one per frame, by replay() and by turning predrawn off
	private final ArrayDeque<Point> mReveal = new ArrayDeque<Point>();
	private Stroke mCurrent;

	int mStyle, mColor = Color.WHITE, mStyleColor, mStyleSlider;
	float mDegree = 90, mStrokeWidth;
	int mLife;
	boolean mUnlimited, mPredrawn;
	int mBgColor = Color.BLACK;
	Bitmap mBgBitmap;
	private boolean mBgChanged;
	private long mFrame;

	float[] mVertices = new float[FLOATS_PER_VERTEX * 1024];
	int mVertexCount;
	// {style, first vertex, vertex count}: one draw call per run of strokes of one style
	private final ArrayList<int[]> mRuns = new ArrayList<int[]>();

	private FloatBuffer mVertexBuffer;
	private int mPointProgram, mPointPosition, mPointColor, mPointSize, mPointStyle;
	private int mQuadProgram, mQuadPosition, mQuadTexCoord, mQuadTexture;
	private int mBgTexture;
	private final FloatBuffer mQuad = floatBuffer(new float[] {
			// x, y, s, t: the whole screen, the bitmap's top row at the top
			-1, -1, 0, 1, 1, -1, 1, 1, -1, 1, 0, 0, 1, 1, 1, 0 });

	public ZFirePathRenderer(Context context, OnSpriteStrokeChangedListener listener, int timerMax,
			int timerMin, int widthMax, int width, int height) {
		mListener = listener;
		mTimerMax = timerMax;
		mTimerMin = timerMin;
		mWidthMax = widthMax;
		mWidth = width;
		mHeight = height;
		// the activity's slider starts at 90, which it turns into size 90/8+30
		changeSize(90 / 8 + 30);
		changeFireTimer(8);
	}

	// ---------------------------------------------------------------- strokes

	public synchronized void updateTouchDown() {
		mCurrent = new Stroke(mStyle, mColor, mStyleColor, mStrokeWidth, mDegree, mPredrawn);
	}

	public synchronized void updateTouchPoint(float x, float y) {
		if (mCurrent == null) {
			return;
		}
		boolean joins = mCurrent.points.isEmpty();
		mCurrent.points.add(new Point(x, y));
		if (joins) {
			mStrokes.add(mCurrent);
			mRedos.clear();
			strokesChanged();
		}
	}

	public synchronized void clearAll() {
		mStrokes.clear();
		mRedos.clear();
		mReveal.clear();
		mCurrent = null;
		strokesChanged();
	}

	public synchronized boolean undo() {
		if (!mStrokes.isEmpty()) {
			mRedos.add(mStrokes.remove(mStrokes.size() - 1));
			strokesChanged();
		}
		return !mStrokes.isEmpty();
	}

	public synchronized boolean redo() {
		if (!mRedos.isEmpty()) {
			mStrokes.add(mRedos.remove(mRedos.size() - 1));
			strokesChanged();
		}
		return !mRedos.isEmpty();
	}

	/** Hides every point, then shows them again one per frame in drawing order. */
	public synchronized boolean replay() {
		mReveal.clear();
		for (Stroke stroke : mStrokes) {
			reveal(stroke);
		}
		return !mStrokes.isEmpty();
	}

	private void reveal(Stroke stroke) {
		for (Point point : stroke.points) {
			point.age = -1;
			mReveal.add(point);
		}
	}

	private void strokesChanged() {
		mListener.spriteStrokeChanged(mStrokes.size(), mRedos.size());
	}

	/** While on, new strokes lie as plain dots; turned off, they burn from their first point. */
	public synchronized void togglePredrawn() {
		mPredrawn = !mPredrawn;
		if (!mPredrawn) {
			for (Stroke stroke : mStrokes) {
				if (stroke.predrawn) {
					stroke.predrawn = false;
					reveal(stroke);
				}
			}
		}
	}

	// ---------------------------------------------------------------- styles

	public synchronized void changeStyle(int style) {
		mStyle = style;
	}

	public synchronized void changeColor(int color) {
		mColor = color;
	}

	/** Cycles none, colour cycle, rainbow and true rainbow, and returns the new one. */
	public synchronized int changeStyleColor() {
		mStyleColor = (mStyleColor + 1) % 4;
		return mStyleColor;
	}

	public synchronized void setStyleColor(int styleColor) {
		mStyleColor = styleColor;
	}

	/** Fire styles cycle modes 0 to 3, sprite styles 2 to 4; returns the new mode. */
	public synchronized int changeStyleSlider() {
		if (mStyle < STYLE_SPRITE_START) {
			mStyleSlider = mStyleSlider >= 3 ? 0 : mStyleSlider + 1;
		} else {
			mStyleSlider = (mStyleSlider < 2 || mStyleSlider >= 4) ? 2 : mStyleSlider + 1;
		}
		return mStyleSlider;
	}

	public synchronized void setStyleSlider(int styleSlider) {
		mStyleSlider = styleSlider;
	}

	/** Degrees, 0 right and 90 up; mode 1 turns every stroke too. */
	public synchronized void changeFireDegree(float degree) {
		mDegree = degree;
		if (mStyleSlider == 1) {
			for (Stroke stroke : mStrokes) {
				stroke.degree = degree;
			}
		}
	}

	/** Size 75 is the widest stroke; mode 3 resizes every stroke too. */
	public synchronized void changeSize(float size) {
		mStrokeWidth = mWidthMax * size / 75f;
		if (mStyleSlider == 3) {
			for (Stroke stroke : mStrokes) {
				stroke.width = mStrokeWidth;
			}
		}
	}

	/** The stroke width as a part of the screen width. */
	public synchronized float getSize() {
		return mStrokeWidth / mWidth;
	}

	/** timer is 1 to 10; a point burns that many tenths of timerMax frames, timerMin at least. */
	public synchronized void changeFireTimer(int timer) {
		mLife = Math.max(mTimerMin, mTimerMax * timer / 10);
	}

	public synchronized void enableUnlimitedParticleLife(boolean enabled) {
		mUnlimited = enabled;
	}

	// ---------------------------------------------------------------- background and snapshot

	public void changeBackground(String path) {
		Bitmap bitmap = "".equals(path) ? null : Utils.decodeSampledBitmap(path, mWidth, mHeight, true, mWidth > mHeight);
		synchronized (this) {
			mBgBitmap = bitmap;
			mBgChanged = true;
		}
	}

	public synchronized void changeBgColor(int color, boolean clearImage) {
		mBgColor = color;
		if (clearImage) {
			mBgBitmap = null;
			mBgChanged = true;
		}
	}

	/** The GL frame as a bitmap; GL thread only. */
	public Bitmap ReadScreen() {
		int w = mWidth, h = mHeight;
		int[] rgba = new int[w * h];
		int[] argb = new int[w * h];
		GLES20.glReadPixels(0, 0, w, h, GLES20.GL_RGBA, GLES20.GL_UNSIGNED_BYTE, IntBuffer.wrap(rgba));
		for (int row = 0; row < h; row++) {
			for (int col = 0; col < w; col++) {
				// bytes r, g, b, a read as a little-endian int: swap red and blue, flip the rows
				int pixel = rgba[row * w + col];
				argb[(h - row - 1) * w + col] = (pixel & 0xff00ff00) | ((pixel << 16) & 0xff0000) | ((pixel >> 16) & 0xff);
			}
		}
		return Bitmap.createBitmap(argb, w, h, Bitmap.Config.ARGB_8888);
	}

	// ---------------------------------------------------------------- burning

	/** One step: shows the next waiting point, burns every shown point and builds the frame. */
	private void step() {
		mFrame++;
		Point next = mReveal.poll();
		if (next != null) {
			next.age = 0;
		}
		mVertexCount = 0;
		mRuns.clear();
		for (Stroke stroke : mStrokes) {
			int first = mVertexCount;
			double radians = Math.toRadians(stroke.degree);
			// a flame particle moves a quarter of the stroke width a frame
			float dx = (float) Math.cos(radians) * stroke.width / 4 / mWidth;
			float dy = (float) Math.sin(radians) * stroke.width / 4 / mHeight;
			for (int i = 0; i < stroke.points.size(); i++) {
				Point point = stroke.points.get(i);
				if (stroke.predrawn) {
					addVertex(point.x, point.y, stroke.color, 0.5f, stroke.width / 3);
					continue;
				}
				if (point.age < 0 || (!mUnlimited && point.age >= mLife)) {
					continue;
				}
				if (stroke.style < STYLE_SPRITE_START) {
					// particle k left the point k frames ago: it has moved and faded k steps
					for (int k = 0; k <= Math.min(point.age, FIRE_PARTICLES - 1); k++) {
						float fade = 1 - k / (float) FIRE_PARTICLES;
						addVertex(point.x + k * dx, point.y + k * dy, color(stroke, i, point.age - k), fade, stroke.width * fade);
					}
				} else {
					addVertex(point.x, point.y, color(stroke, i, 0), 1, stroke.width);
				}
				point.age++;
			}
			if (mVertexCount > first) {
				mRuns.add(new int[] { stroke.style, first, mVertexCount - first });
			}
		}
	}

	/** The colour of the particle of point index that was emitted at the given age. */
	private int color(Stroke stroke, int index, int birth) {
		switch (stroke.styleColor) {
		case 1: // colour cycle: the hue turns with time
			return ColorPickerDialog.hueColor(mFrame * 4);
		case 2: // rainbow: the hue steps along the stroke
			return ColorPickerDialog.hueColor(index * 24);
		case 3: // true rainbow: each particle its own hue
			return ColorPickerDialog.hueColor(index * 137 + birth * 47);
		default:
			return stroke.color;
		}
	}

	private void addVertex(float x, float y, int color, float alpha, float size) {
		int at = mVertexCount * FLOATS_PER_VERTEX;
		if (at + FLOATS_PER_VERTEX > mVertices.length) {
			mVertices = Arrays.copyOf(mVertices, mVertices.length * 2);
		}
		mVertices[at] = x;
		mVertices[at + 1] = y;
		mVertices[at + 2] = Color.red(color) / 255f;
		mVertices[at + 3] = Color.green(color) / 255f;
		mVertices[at + 4] = Color.blue(color) / 255f;
		mVertices[at + 5] = alpha;
		mVertices[at + 6] = size;
		mVertexCount++;
	}

	// ---------------------------------------------------------------- GL

	private static final String POINT_VERTEX_SHADER =
			"attribute vec2 a_Position;\n" +
			"attribute vec4 a_Color;\n" +
			"attribute float a_Size;\n" +
			"varying vec4 v_Color;\n" +
			"void main() {\n" +
			"  gl_Position = vec4(a_Position * 2.0 - 1.0, 0.0, 1.0);\n" +
			"  gl_PointSize = a_Size;\n" +
			"  v_Color = a_Color;\n" +
			"}\n";

	// style 2 squares, 3 sparks, 4 triangles, round glow otherwise
	private static final String POINT_FRAGMENT_SHADER =
			"precision mediump float;\n" +
			"uniform int u_Style;\n" +
			"varying vec4 v_Color;\n" +
			"void main() {\n" +
			"  vec2 c = gl_PointCoord - vec2(0.5);\n" +
			"  float a = 1.0;\n" +
			"  if (u_Style == 3) {\n" +
			"    if (min(abs(c.x), abs(c.y)) > 0.08) discard;\n" +
			"  } else if (u_Style == 4) {\n" +
			"    if (abs(c.x) > (c.y + 0.5) * 0.5) discard;\n" +
			"  } else if (u_Style != 2) {\n" +
			"    float d = length(c);\n" +
			"    if (d > 0.5) discard;\n" +
			"    a = 1.0 - d * 2.0;\n" +
			"  }\n" +
			"  gl_FragColor = vec4(v_Color.rgb, v_Color.a * a);\n" +
			"}\n";

	private static final String QUAD_VERTEX_SHADER =
			"attribute vec2 a_Position;\n" +
			"attribute vec2 a_TexCoord;\n" +
			"varying vec2 v_TexCoord;\n" +
			"void main() {\n" +
			"  gl_Position = vec4(a_Position, 0.0, 1.0);\n" +
			"  v_TexCoord = a_TexCoord;\n" +
			"}\n";

	private static final String QUAD_FRAGMENT_SHADER =
			"precision mediump float;\n" +
			"uniform sampler2D u_Texture;\n" +
			"varying vec2 v_TexCoord;\n" +
			"void main() {\n" +
			"  gl_FragColor = texture2D(u_Texture, v_TexCoord);\n" +
			"}\n";

	@Override
	public void onSurfaceCreated(GL10 gl, EGLConfig config) {
		mPointProgram = program(POINT_VERTEX_SHADER, POINT_FRAGMENT_SHADER);
		mPointPosition = GLES20.glGetAttribLocation(mPointProgram, "a_Position");
		mPointColor = GLES20.glGetAttribLocation(mPointProgram, "a_Color");
		mPointSize = GLES20.glGetAttribLocation(mPointProgram, "a_Size");
		mPointStyle = GLES20.glGetUniformLocation(mPointProgram, "u_Style");
		mQuadProgram = program(QUAD_VERTEX_SHADER, QUAD_FRAGMENT_SHADER);
		mQuadPosition = GLES20.glGetAttribLocation(mQuadProgram, "a_Position");
		mQuadTexCoord = GLES20.glGetAttribLocation(mQuadProgram, "a_TexCoord");
		mQuadTexture = GLES20.glGetUniformLocation(mQuadProgram, "u_Texture");
		// a new context has no textures: upload the background again
		synchronized (this) {
			mBgTexture = 0;
			mBgChanged = true;
		}
	}

	@Override
	public synchronized void onSurfaceChanged(GL10 gl, int width, int height) {
		GLES20.glViewport(0, 0, width, height);
		mWidth = width;
		mHeight = height;
	}

	@Override
	public synchronized void onDrawFrame(GL10 gl) {
		step();
		if (mBgChanged) {
			uploadBackground();
		}
		GLES20.glClearColor(Color.red(mBgColor) / 255f, Color.green(mBgColor) / 255f, Color.blue(mBgColor) / 255f, 1f);
		GLES20.glClear(GLES20.GL_COLOR_BUFFER_BIT);

		if (mBgTexture != 0) {
			GLES20.glDisable(GLES20.GL_BLEND);
			GLES20.glUseProgram(mQuadProgram);
			GLES20.glActiveTexture(GLES20.GL_TEXTURE0);
			GLES20.glBindTexture(GLES20.GL_TEXTURE_2D, mBgTexture);
			GLES20.glUniform1i(mQuadTexture, 0);
			attribute(mQuad, 0, mQuadPosition, 2, 4);
			attribute(mQuad, 2, mQuadTexCoord, 2, 4);
			GLES20.glDrawArrays(GLES20.GL_TRIANGLE_STRIP, 0, 4);
		}

		if (mVertexCount == 0) {
			return;
		}
		if (mVertexBuffer == null || mVertexBuffer.capacity() < mVertices.length) {
			mVertexBuffer = floatBuffer(mVertices);
		}
		mVertexBuffer.position(0);
		mVertexBuffer.put(mVertices, 0, mVertexCount * FLOATS_PER_VERTEX);
		GLES20.glEnable(GLES20.GL_BLEND);
		GLES20.glBlendFunc(GLES20.GL_SRC_ALPHA, GLES20.GL_ONE); // glowing: colours add up
		GLES20.glUseProgram(mPointProgram);
		attribute(mVertexBuffer, 0, mPointPosition, 2, FLOATS_PER_VERTEX);
		attribute(mVertexBuffer, 2, mPointColor, 4, FLOATS_PER_VERTEX);
		attribute(mVertexBuffer, 6, mPointSize, 1, FLOATS_PER_VERTEX);
		for (int[] run : mRuns) {
			GLES20.glUniform1i(mPointStyle, run[0]);
			GLES20.glDrawArrays(GLES20.GL_POINTS, run[1], run[2]);
		}
	}

	private void uploadBackground() {
		mBgChanged = false;
		if (mBgTexture != 0) {
			GLES20.glDeleteTextures(1, new int[] { mBgTexture }, 0);
			mBgTexture = 0;
		}
		if (mBgBitmap == null) {
			return;
		}
		int[] textures = new int[1];
		GLES20.glGenTextures(1, textures, 0);
		mBgTexture = textures[0];
		GLES20.glBindTexture(GLES20.GL_TEXTURE_2D, mBgTexture);
		GLES20.glTexParameteri(GLES20.GL_TEXTURE_2D, GLES20.GL_TEXTURE_MIN_FILTER, GLES20.GL_LINEAR);
		GLES20.glTexParameteri(GLES20.GL_TEXTURE_2D, GLES20.GL_TEXTURE_MAG_FILTER, GLES20.GL_LINEAR);
		GLES20.glTexParameteri(GLES20.GL_TEXTURE_2D, GLES20.GL_TEXTURE_WRAP_S, GLES20.GL_CLAMP_TO_EDGE);
		GLES20.glTexParameteri(GLES20.GL_TEXTURE_2D, GLES20.GL_TEXTURE_WRAP_T, GLES20.GL_CLAMP_TO_EDGE);
		GLUtils.texImage2D(GLES20.GL_TEXTURE_2D, 0, mBgBitmap, 0);
	}

	private static void attribute(FloatBuffer buffer, int offset, int location, int size, int stride) {
		buffer.position(offset);
		GLES20.glVertexAttribPointer(location, size, GLES20.GL_FLOAT, false, stride * 4, buffer);
		GLES20.glEnableVertexAttribArray(location);
	}

	private static FloatBuffer floatBuffer(float[] values) {
		FloatBuffer buffer = ByteBuffer.allocateDirect(values.length * 4).order(ByteOrder.nativeOrder()).asFloatBuffer();
		buffer.put(values).position(0);
		return buffer;
	}

	private static int program(String vertexSource, String fragmentSource) {
		int program = GLES20.glCreateProgram();
		GLES20.glAttachShader(program, shader(GLES20.GL_VERTEX_SHADER, vertexSource));
		GLES20.glAttachShader(program, shader(GLES20.GL_FRAGMENT_SHADER, fragmentSource));
		GLES20.glLinkProgram(program);
		return program;
	}

	private static int shader(int type, String source) {
		int shader = GLES20.glCreateShader(type);
		GLES20.glShaderSource(shader, source);
		GLES20.glCompileShader(shader);
		return shader;
	}
}
