package com.google.android.wallpapers.video;

import android.graphics.Canvas;
import android.graphics.Rect;
import android.service.wallpaper.WallpaperService;
import android.util.Size;
import android.view.Choreographer;
import android.view.Surface;
import android.view.SurfaceHolder;

import com.google.android.torus.core.engine.TorusEngine;

import java.io.PrintWriter;
import java.util.function.Consumer;

/**
 * A {@link TorusEngine} that draws on its surface holder's canvas and updates once a frame, through
 * the {@link Choreographer}, while its frame callback runs.
 */
public abstract class CanvasWallpaperEngine implements TorusEngine {
    private final SurfaceHolder surfaceHolder;
    private final boolean hardwareAccelerated;
    // Taken on the creating (main) thread, so the callback can be started from any thread.
    private final Choreographer choreographer = Choreographer.getInstance();
    private final Choreographer.FrameCallback frameCallback = this::doFrame;
    private WallpaperService.Engine host;
    private Size screenSize;
    private boolean frameCallbackRunning = false;
    private boolean frameCallbackPosted = false;
    private long lastFrameTimeNanos = 0;

    /**
     * @param surfaceHolder the surface to draw on.
     * @param hardwareAccelerated whether to draw on the surface's hardware canvas.
     */
    public CanvasWallpaperEngine(SurfaceHolder surfaceHolder, boolean hardwareAccelerated) {
        this.surfaceHolder = surfaceHolder;
        this.hardwareAccelerated = hardwareAccelerated;
        this.screenSize = surfaceFrameSize();
    }

    protected abstract void onCreate(boolean firstActiveEngine, Size size);

    protected abstract void onResume();

    protected abstract void onPause();

    protected abstract void onResize(Size size);

    protected abstract void onDestroy(boolean isFinishing);

    /** Called once a frame while the frame callback runs, with the time since the last frame. */
    protected abstract void onUpdate(long deltaTimeNanos);

    /** Prints the engine's state. */
    public void dump(PrintWriter out) {}

    /** The size of the surface, in pixels. */
    public Size getScreenSize() {
        return screenSize;
    }

    /** Whether the wallpaper system shows this engine as a preview. */
    public boolean isPreview() {
        return host != null && host.isPreview();
    }

    @Override
    public void create(boolean isFirstActiveInstance, WallpaperService.Engine host) {
        this.host = host;
        screenSize = surfaceFrameSize();
        onCreate(isFirstActiveInstance, screenSize);
    }

    @Override
    public void resize(int width, int height) {
        screenSize = new Size(width, height);
        onResize(screenSize);
    }

    @Override
    public void resume() {
        onResume();
    }

    @Override
    public void pause() {
        onPause();
    }

    @Override
    public void destroy(boolean isLastActiveInstance) {
        stopFrameCallback();
        onDestroy(isLastActiveInstance);
    }

    /** Draws on the surface's canvas and posts it; does nothing while there is no surface. */
    public void renderToCanvas(Consumer<Canvas> draw) {
        Surface surface = surfaceHolder.getSurface();
        if (surface == null || !surface.isValid()) {
            return;
        }
        Canvas canvas =
                hardwareAccelerated ? surfaceHolder.lockHardwareCanvas() : surfaceHolder.lockCanvas();
        if (canvas == null) {
            return;
        }
        try {
            draw.accept(canvas);
        } finally {
            surfaceHolder.unlockCanvasAndPost(canvas);
        }
    }

    /** Calls {@link #onUpdate} on every frame until {@link #stopFrameCallback}. */
    public synchronized void startFrameCallback() {
        if (frameCallbackRunning) {
            return;
        }
        frameCallbackRunning = true;
        lastFrameTimeNanos = 0;
        if (!frameCallbackPosted) {
            frameCallbackPosted = true;
            choreographer.postFrameCallback(frameCallback);
        }
    }

    public synchronized void stopFrameCallback() {
        frameCallbackRunning = false;
        if (frameCallbackPosted) {
            frameCallbackPosted = false;
            choreographer.removeFrameCallback(frameCallback);
        }
    }

    private Size surfaceFrameSize() {
        Rect frame = surfaceHolder.getSurfaceFrame();
        return new Size(frame.width(), frame.height());
    }

    private void doFrame(long frameTimeNanos) {
        long deltaTimeNanos;
        synchronized (this) {
            frameCallbackPosted = false;
            // The first frame after a start has no previous frame to measure from.
            deltaTimeNanos = lastFrameTimeNanos == 0 ? 0 : frameTimeNanos - lastFrameTimeNanos;
            lastFrameTimeNanos = frameTimeNanos;
        }
        onUpdate(deltaTimeNanos);
        synchronized (this) {
            if (frameCallbackRunning && !frameCallbackPosted) {
                frameCallbackPosted = true;
                choreographer.postFrameCallback(frameCallback);
            }
        }
    }
}
