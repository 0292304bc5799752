/*
 * Renders a circle of names with a bottle image turning about its center, drawn on a dedicated
 * thread, and reports when a spin comes to rest. The surface callbacks give BottleThread its size
 * and start or stop its loop. Each frame, under the SurfaceHolder lock, the loop advances the
 * angle while SPINNING and then redraws everything. drawWheel turns targetName into targetAngle,
 * and updateAngle stops the bottle inside a window around it and sets COMPLETED. That state change
 * posts a Message to a Handler, which calls the spin listener. The SurfaceHolder object is the
 * lock shared by every caller of the thread's setters and by the loop.
 */
package com.melnobex.library.fenvivik;

import android.content.Context;
import android.content.res.Resources;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.Paint;
import android.graphics.PorterDuff;
import android.graphics.drawable.Drawable;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.view.MotionEvent;
import android.view.SurfaceHolder;
import android.view.SurfaceView;
import android.view.View;

import com.melnobex.truthordarepg.R;

import java.util.ArrayList;
import java.util.List;

class BottleSurfaceView extends SurfaceView implements SurfaceHolder.Callback {

    /**
     * The render loop and all spin state. It is created once in the constructor and kept for the
     * view's lifetime, so names, target and listener set on it survive a recreated surface.
     */
    private BottleThread thread;
    /** The thread running thread's loop: thread itself at first, a new one for a recreated surface. */
    private Thread runner;
    /**
     * Receives onCompleted from the Handler; BottleThread.setSpinListener writes this outer field.
     */
    private Callback spinListener;
    private Context context;

    public BottleThread getThread() {
        return thread;
    }

    public BottleSurfaceView(Context context, int defStyleAttr) {
        super(context, null, defStyleAttr);

        SurfaceHolder holder = getHolder();
        holder.addCallback(this);

        // The no-argument Handler binds to the looper of the thread constructing the view, so
        // messages posted by the render thread in sendState are handled there. It reads
        // thread.spinState when the message is handled rather than reading the bundle, so
        // onCompleted fires only if the state is still COMPLETED at that moment.
        thread = new BottleThread(holder, context, new Handler() {
            @Override
            public void handleMessage(Message message) {
                // finished
                if (thread.spinState == thread.COMPLETED) {
                    spinListener.onCompleted();
                }
            }
        });

        setFocusable(true);
    }

    @Override
    public void surfaceChanged(SurfaceHolder holder, int format, int width, int height) {
        // Each size change stores the new size and then asks for a 1500 deg/s spin; trySpin
        // changes nothing unless the state is IDLE.
        thread.setSize(width, height);
        thread.trySpin(1500f);
    }

    @Override
    public void surfaceCreated(SurfaceHolder holder) {
        // A Thread can be started only once, so a recreated surface runs the same loop, with its
        // names and spin, on a new thread.
        if (runner == null || !runner.isAlive()) {
            thread.setRunning(true);
            runner = thread.getState() == Thread.State.NEW ? thread : new Thread(thread);
            runner.start();
        }
    }

    @Override
    public void surfaceDestroyed(SurfaceHolder holder) {
        boolean retry = true;
        // Clearing the flag ends run's loop after its current frame. The join then waits for that,
        // retrying if interrupted, so no frame is drawn to a destroyed surface.
        thread.setRunning(false);
        while (retry) {
            try {
                runner.join();
                retry = false;
            } catch (InterruptedException e) {
            }
        }
    }

    @Override
    public boolean onTouchEvent(MotionEvent event) {
        // Touches are not consumed, so returning false leaves them to other handlers.
        return false;
    }

    class BottleThread extends Thread {

        private SurfaceHolder surfaceHolder;
        private Drawable bottleDrawable;
        private Handler handler;

        /**
         * Kept at 1 until setSize supplies the real surface size.
         */
        private int viewWidth = 1;
        private int viewHeight = 1;
        private int bottleWidth;
        private int bottleHeight;
        /**
         * Bottle pivot, recomputed from the view size in spin and setIdle; the vertical pivot is
         * drawn at viewHeight - centerY.
         */
        private int centerX;
        private int centerY;
        /**
         * Rotation in degrees, wrapped into 0..360 by updateAngle; Canvas.rotate applies it
         * clockwise.
         */
        private double angle;
        private double angularVelocity;
        private double lastTimeMillis;
        /**
         * Angle at which a spin stops, set by drawWheel from the position of targetName.
         */
        private double targetAngle;
        private double spinDirection;
        private int segmentCount;
        private List<String> names = new ArrayList<String>();
        private boolean running = false;

        // spin completed
        private final int COMPLETED = 3;
        private final int IDLE = 1;
        private final int SPINNING = 2;
        /**
         * Holds IDLE, SPINNING or COMPLETED once one is assigned; its default of 0 matches none of
         * them.
         */
        private double spinState;
        private String targetName;

        public BottleThread(SurfaceHolder surfaceHolder,
                            Context context,
                            Handler handler) {
            // get handles to some important objects
            this.surfaceHolder = surfaceHolder;
            this.handler = handler;

            BottleSurfaceView.this.context = context;
            Resources res = context.getResources();

            bottleDrawable =
                    res.getDrawable(R.drawable.bottle_main);

            // The bottle is drawn at its intrinsic pixel size, not scaled to the view.
            bottleHeight = bottleDrawable.getIntrinsicHeight();
            bottleWidth = bottleDrawable.getIntrinsicWidth();
            centerX = viewWidth / 2;
            centerY = viewHeight / 2;

            angle = 0;
            angularVelocity = 0;
            segmentCount = 4;
        }

        /**
         * Draws current state to the provided Canvas.
         *
         * @param canvas the canvas to render
         */
        private void drawWheel(Canvas canvas) {
            if (canvas == null) {
                return;
            }
            double rad = 0;
            float w2 = viewWidth / (float) 2;
            float h2 = viewHeight / (float) 2;
            // Clears the whole surface to transparent before each frame.
            canvas.drawColor(0, PorterDuff.Mode.CLEAR);
            Paint paint = new Paint();

            paint.setAlpha(100);
            paint.setAntiAlias(true);
            paint.setStyle(Paint.Style.FILL);
            paint.setColor(0);

            int minDimen = Math.min(viewWidth, viewHeight);
            // scale factor
            float scaleFactor = 0.9f;
            // Radius of the name circle is 90% of half the smaller side: 1080x1920 gives
            // 1080/2*0.9 = 486 px.
            float width = minDimen / 2 * scaleFactor;
            // draw circle
            canvas.drawCircle(w2, h2, width, paint);
            paint.setStyle(Paint.Style.STROKE);
            paint.setStrokeJoin(Paint.Join.ROUND);
            paint.setStrokeCap(Paint.Cap.ROUND);
            paint.setStrokeWidth(4);
            // color of circle stroke
            paint.setColor(Color.BLACK);
            // text size
            paint.setTextSize(getResources().getDimensionPixelSize(R.dimen.bottle_name_size));
            segmentCount = names.size();
            // write names
            for (int i = 1; i <= segmentCount; i++) {
                // Name i sits 2*pi*i/n clockwise from the top, with sin giving x and -cos giving y
                // because y grows downward. With 4 names, i=1 is right, 2 bottom, 3 left and 4
                // top; measureText centers each label on its point.
                rad = 2 * i * Math.PI / segmentCount;
                float x, y;
                x = (float) (w2 + width * Math.sin(rad));
                x -= paint.measureText(names.get(i - 1)) / 2f;
                y = (float) (h2 - width * Math.cos(rad));
                canvas.drawText(names.get(i - 1), x, y, paint);
                if (names.get(i - 1).equals(targetName)) {
                    // The same position in degrees, with integer division done first: 4 names give
                    // 90*i, and 7 names give 51*i, so i=7 gives 357.
                    targetAngle = 360 / names.size() * i;
                }
            }

            // While idle the angle is reset to 0 on every frame, so the bottle stays at rest.
            if (spinState == IDLE)
                setIdle();

            // save and restore confine the rotation to the bottle, leaving the names upright.
            canvas.save();
            canvas.rotate((float) angle, centerX, viewHeight - centerY);

            // These bounds center the drawable on the pivot: top = viewHeight - centerY -
            // bottleHeight/2.
            int top = viewHeight - (centerY + bottleHeight / 2);
            int left = centerX - bottleWidth / 2;
            bottleDrawable.setBounds(left, top, left + bottleWidth, top +
                    bottleHeight);
            bottleDrawable.draw(canvas);
            canvas.restore();
        }

        /*
        * Updates angles based on the time elapsed from previous frame.
        */
        private void updateAngle() {

            // update the angle
            double currentTimeMillis = System.currentTimeMillis();
            double elapsedTimeSeconds = (currentTimeMillis - lastTimeMillis) / 1000;
            // The angle is integrated over real elapsed time: at 1500 deg/s with 16 ms between
            // frames it advances 24 degrees. spin sets lastTimeMillis, so the first frame measures
            // from the start of the spin.
            angle = angle + angularVelocity * elapsedTimeSeconds;

            if (angle > 360)
                angle = angle - 360;
            else if (angle < 0)
                angle = angle + 360;

            lastTimeMillis = currentTimeMillis;

            // update the speed
            if (angularVelocity <= 360) {
                if ((angle >= targetAngle - 4) && (angle < targetAngle + 4)) {
                    angularVelocity = 0;
                    // COMPLETED zeroes the velocity in sendState and posts the message that leads
                    // to onCompleted.
                    setState(COMPLETED);
                } else if (angularVelocity >= 80) {
                    angularVelocity -= 500 * elapsedTimeSeconds * spinDirection;
                }
            } else {
                angularVelocity -= 500 * elapsedTimeSeconds * spinDirection;
            }
        }

        boolean trySpin(float velocity) {
            // The check and the start happen under the holder lock, so the render loop cannot
            // change the state between them.
            synchronized (surfaceHolder) {
                // idle state
                if (spinState == IDLE) {
                    spin(velocity);
                    return true;
                } else {
                    return false;
                }
            }
        }

        public void spin(float velocity) {
            synchronized (surfaceHolder) {
                // The pivot is derived again from the current size, so a spin after setSize turns
                // about the new center.
                centerX = viewWidth / 2;
                centerY = viewHeight / 2;
                angularVelocity = velocity;
                spinDirection = Math.signum(angularVelocity);
                // Resets the frame clock so the first updateAngle measures from now and not from
                // an old frame.
                lastTimeMillis = System.currentTimeMillis();
                setState(SPINNING);
            }
        }

        /**
         * drawWheel calls this under the holder lock on each idle frame; unlike setState, it sends
         * no message.
         */
        public void setIdle() {
            centerX = viewWidth / 2;
            centerY = viewHeight / 2;
            angle = 0;
            spinState = IDLE;
        }

        public void setSpinListener(Callback spinListener) {
            BottleSurfaceView.this.spinListener = spinListener;
        }

        /**
         * Stores the caller's list itself. drawWheel rereads its size every frame, so later
         * changes to that list appear on the next frame.
         */
        public void setNames(List<String> names) {
            this.names = names;
            segmentCount = names.size();
        }

        /**
         * drawWheel matches this with equals against each name; when nothing matches, targetAngle
         * keeps its previous value.
         */
        public void setTargetName(String targetName) {
            this.targetName = targetName;
        }

        /**
         * run reads this on each pass, and false ends the loop after the current frame.
         */
        public void setRunning(boolean b) {
            running = b;
        }

        public void setState(int state) {
            synchronized (surfaceHolder) {
                sendState(state, null);
            }
        }

        /**
         * Each call posts one message. SPINNING carries empty text with viz INVISIBLE. Other
         * states zero the velocity and carry text with viz VISIBLE; for COMPLETED the text
         * includes ceil(angle/360*segmentCount), so angle 180 with 4 segments gives 2. A non-null
         * message is put first, on its own line.
         */
        public void sendState(int state, CharSequence message) {
            synchronized (surfaceHolder) {
                spinState = state;

                CharSequence text = "";

                if (spinState == SPINNING) {
                    text = "";
                    Message msg = handler.obtainMessage();
                    Bundle b = new Bundle();
                    b.putString("text", text.toString());
                    b.putInt("viz", View.INVISIBLE);
                    msg.setData(b);
                    handler.sendMessage(msg);
                } else {
                    angularVelocity = 0;
                    // Three states: IDLE, COMPLETED and SPINNING
                    if (spinState == IDLE)
                        text = "test";
                    else if (spinState == COMPLETED)
                        text =
                                "test " + (int) Math.ceil((angle / (double) 360)
                                        * segmentCount) + " !";

                    if (message != null)
                        text = message + "\n" + text;

                    Message msg = handler.obtainMessage();
                    Bundle b = new Bundle();
                    b.putString("text", text.toString());
                    b.putInt("viz", View.VISIBLE);
                    msg.setData(b);
                    handler.sendMessage(msg);
                }
            }
        }

        public void setSize(int width, int height) {
            synchronized (surfaceHolder) {
                // Both values are set under the holder lock, so a frame never pairs a width from
                // one size with a height from another.
                viewWidth = width;
                viewHeight = height;
            }
        }

        @Override
        public void run() {

            Canvas c;
            // Each pass locks the canvas, then updates and draws under the holder lock, and posts
            // the canvas in finally. lockCanvas can return null, which drawWheel ignores.
            while (running) {
                c = null;
                try {
                    c = surfaceHolder.lockCanvas(null);
                    synchronized (surfaceHolder) {
                        // update angles only when spinning
                        if (spinState == SPINNING)
                            updateAngle();
                        drawWheel(c);
                    }
                } finally {
                    // do this in a finally so that if an exception is thrown
                    // during the above, we don't leave the Surface in an
                    // inconsistent state
                    if (c != null) {
                        surfaceHolder.unlockCanvasAndPost(c);
                    }
                }
            }

        }
    }

}
