package com.melberio.sozoom;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.AlertDialog;
import android.content.DialogInterface;
import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.Paint;
import android.graphics.Point;
import android.graphics.drawable.BitmapDrawable;
import android.net.Uri;
import android.os.Environment;
import android.os.Looper;
import android.os.SystemClock;
import android.provider.MediaStore;
import android.view.MotionEvent;
import android.view.View;
import android.widget.FrameLayout;
import android.widget.ImageView;
import android.widget.SeekBar;

import com.flask.colorpicker.ColorPickerView;
import com.melberio.sozoom.Util.Calculator;
import com.melberio.sozoom.custom.BubbleView;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.annotation.GraphicsMode;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowPausedAsyncTask;
import org.robolectric.shadows.ShadowToast;

import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.io.File;

@RunWith(RobolectricTestRunner.class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
public class MainActivityTest {

    // The default screen leaves a 320x414 outer panel under the toolbar; a 400x300 picture fits
    // 256 wide beside the 64-wide button panel.
    private static final int SHOWN_WIDTH = 256, SHOWN_HEIGHT = 192;

    private MainActivity activity;
    private FrameLayout panel;
    private int purple;

    @Before
    public void setUp() {
        // Save runs its work at once, and its result waits on the main looper.
        ShadowPausedAsyncTask.overrideExecutor(Runnable::run);
        purple = RuntimeEnvironment.getApplication().getColor(R.color.purple_fade);
    }

    /** Top left red, top right green, bottom left yellow, bottom right blue. */
    private static Bitmap quadrants(int width, int height) {
        Bitmap picture = Bitmap.createBitmap(width, height, Bitmap.Config.ARGB_8888);
        Canvas canvas = new Canvas(picture);
        int[] colors = {Color.RED, Color.GREEN, Color.YELLOW, Color.BLUE};
        Paint paint = new Paint();
        for (int i = 0; i < 4; ++i) {
            paint.setColor(colors[i]);
            canvas.drawRect(i % 2 * width / 2, i / 2 * height / 2, (i % 2 + 1) * width / 2, (i / 2 + 1) * height / 2, paint);
        }
        return picture;
    }

    private static Uri serve(Bitmap picture) {
        ByteArrayOutputStream png = new ByteArrayOutputStream();
        picture.compress(Bitmap.CompressFormat.PNG, 100, png);
        Uri uri = Uri.parse("content://test.pictures/" + SystemClock.uptimeMillis());
        shadowOf(RuntimeEnvironment.getApplication().getContentResolver())
                .registerInputStream(uri, new ByteArrayInputStream(png.toByteArray()));
        return uri;
    }

    private static void idle() {
        shadowOf(Looper.getMainLooper()).idle();
    }

    private void launch() {
        activity = Robolectric.buildActivity(MainActivity.class).setup().get();
        panel = activity.findViewById(R.id.panel);
        idle();
    }

    /** Picks the picture from the gallery through the given button. */
    private void pick(int button, Bitmap picture) {
        activity.findViewById(button).performClick();
        Intent pick = shadowOf(activity).getNextStartedActivityForResult().intent;
        assertEquals(Intent.ACTION_PICK, pick.getAction());
        assertEquals(MediaStore.Images.Media.EXTERNAL_CONTENT_URI, pick.getData());
        shadowOf(activity).receiveResult(pick, Activity.RESULT_OK, new Intent().setData(serve(picture)));
        idle();
    }

    private void launchWithPicture() {
        launch();
        pick(R.id.add_fab_button, quadrants(400, 300));
    }

    /** Adds a bubble and draws it, as the screen would. */
    private BubbleView addBubble() {
        activity.findViewById(R.id.add_bubble_btn).performClick();
        BubbleView bubble = (BubbleView) panel.getChildAt(panel.getChildCount() - 1);
        idle();
        bubble.getBitmap();
        idle();
        return bubble;
    }

    private static void drag(View view, float fromX, float fromY, float toX, float toY) {
        long now = SystemClock.uptimeMillis();
        view.dispatchTouchEvent(MotionEvent.obtain(now, now, MotionEvent.ACTION_DOWN, fromX, fromY, 0));
        view.dispatchTouchEvent(MotionEvent.obtain(now, now + 10, MotionEvent.ACTION_MOVE, toX, toY, 0));
        view.dispatchTouchEvent(MotionEvent.obtain(now, now + 20, MotionEvent.ACTION_UP, toX, toY, 0));
        idle();
    }

    private Bitmap shownPicture() {
        return ((BitmapDrawable) ((ImageView) activity.findViewById(R.id.img)).getDrawable()).getBitmap();
    }

    private SeekBar bar(int id) {
        return activity.findViewById(id);
    }

    private static boolean near(int expected, int actual) {
        return Math.abs(Color.red(expected) - Color.red(actual)) < 40
                && Math.abs(Color.green(expected) - Color.green(actual)) < 40
                && Math.abs(Color.blue(expected) - Color.blue(actual)) < 40;
    }

    @Test
    public void pickingAPhotoShowsItScaledToFitBesideTheButtons() {
        launchWithPicture();

        assertEquals(SHOWN_WIDTH, shownPicture().getWidth());
        assertEquals(SHOWN_HEIGHT, shownPicture().getHeight());
        assertEquals(View.GONE, activity.findViewById(R.id.toolbar).getVisibility());
        assertEquals(View.VISIBLE, activity.findViewById(R.id.button_panel).getVisibility());
        assertEquals(View.GONE, activity.findViewById(R.id.add_fab_button).getVisibility());

        // The photo button picks again; a tall picture fits the height the hidden toolbar freed.
        pick(R.id.add_photo_btn, quadrants(300, 600));
        assertEquals(470, shownPicture().getHeight());
        assertEquals(235, shownPicture().getWidth());
    }

    @Test
    public void aPictureSharedToTheAppIsShownAsAGalleryPickWouldBe() {
        Intent send = new Intent(Intent.ACTION_SEND).setType("image/png")
                .putExtra(Intent.EXTRA_STREAM, serve(quadrants(400, 300)));
        activity = Robolectric.buildActivity(MainActivity.class, send).setup().get();
        idle();

        assertEquals(SHOWN_WIDTH, shownPicture().getWidth());
        assertEquals(SHOWN_HEIGHT, shownPicture().getHeight());
        assertEquals(View.GONE, activity.findViewById(R.id.toolbar).getVisibility());
        assertEquals(View.VISIBLE, activity.findViewById(R.id.button_panel).getVisibility());
    }
}
