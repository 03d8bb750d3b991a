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
    // Where a new bubble's circle stands.
    private static final int CX = SHOWN_WIDTH / 2, CY = SHOWN_HEIGHT / 2;

    private MainActivity activity;
    private FrameLayout panel;
    private int purple;

    @Before
    public void setUp() {
        // Save runs its work at once, and its result waits on the main looper.
        ShadowPausedAsyncTask.overrideExecutor(Runnable::run);
        // The colour every new bubble starts in; the ring, tail and colour dialog checks compare
        // with it.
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
            // Column is i % 2 and row is i / 2. For 400x300, i = 3 fills blue from (200, 150) to
            // (400, 300).
            canvas.drawRect(i % 2 * width / 2, i / 2 * height / 2, (i % 2 + 1) * width / 2, (i / 2 + 1) * height / 2, paint);
        }
        return picture;
    }

    private static Uri serve(Bitmap picture) {
        ByteArrayOutputStream png = new ByteArrayOutputStream();
        // PNG keeps every pixel, so the activity decodes exactly these colours. The quality
        // argument has no effect on PNG.
        picture.compress(Bitmap.CompressFormat.PNG, 100, png);
        Uri uri = Uri.parse("content://test.pictures/" + SystemClock.uptimeMillis());
        shadowOf(RuntimeEnvironment.getApplication().getContentResolver())
                .registerInputStream(uri, new ByteArrayInputStream(png.toByteArray()));
        return uri;
    }

    private static void idle() {
        // The main looper is paused in these tests, so work the activity posts runs only here.
        // Check results after calling this.
        shadowOf(Looper.getMainLooper()).idle();
    }

    private void launch() {
        // setup() takes the activity through create, start and resume and makes it visible, so its
        // views are laid out.
        activity = Robolectric.buildActivity(MainActivity.class).setup().get();
        panel = activity.findViewById(R.id.panel);
        idle();
    }

    /** Picks the picture from the gallery through the given button. */
    private void pick(int button, Bitmap picture) {
        activity.findViewById(button).performClick();
        // Taking the next started activity uses it up, so each pick needs exactly one click that
        // starts the gallery.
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
        // The new bubble is the panel's last child. Index 0 is the child that stays once every
        // bubble is deleted.
        BubbleView bubble = (BubbleView) panel.getChildAt(panel.getChildCount() - 1);
        idle();
        // The idles before and after let work posted on adding and on this first draw run before
        // any test reads the bubble.
        bubble.getBitmap();
        idle();
        return bubble;
    }

    private static void drag(View view, float fromX, float fromY, float toX, float toY) {
        long now = SystemClock.uptimeMillis();
        // Equal start and end points make this a press at one place that still sends a move, as
        // the colour wheel checks use.
        view.dispatchTouchEvent(MotionEvent.obtain(now, now, MotionEvent.ACTION_DOWN, fromX, fromY, 0));
        view.dispatchTouchEvent(MotionEvent.obtain(now, now + 10, MotionEvent.ACTION_MOVE, toX, toY, 0));
        view.dispatchTouchEvent(MotionEvent.obtain(now, now + 20, MotionEvent.ACTION_UP, toX, toY, 0));
        idle();
    }

    private Bitmap shownPicture() {
        // The tests measure the drawable's bitmap, not the view, so the activity must scale the
        // bitmap itself to the shown size.
        return ((BitmapDrawable) ((ImageView) activity.findViewById(R.id.img)).getDrawable()).getBitmap();
    }

    private SeekBar bar(int id) {
        return activity.findViewById(id);
    }

    /** Drags a bar's thumb from its middle to the given fraction of its width. */
    private void slide(int id, float to) {
        SeekBar bar = bar(id);
        float y = bar.getHeight() / 2f;
        // Starting at the middle keeps the press on the bar. Ends 0 and 1 reach the track's limits
        // and give the minimum and maximum.
        drag(bar, bar.getWidth() / 2f, y, to * bar.getWidth(), y);
    }

    private static boolean near(int expected, int actual) {
        // JPEG shifts colours a little, so each channel may be off by up to 39. Alpha is not
        // compared.
        return Math.abs(Color.red(expected) - Color.red(actual)) < 40
                && Math.abs(Color.green(expected) - Color.green(actual)) < 40
                && Math.abs(Color.blue(expected) - Color.blue(actual)) < 40;
    }

    @Test
    public void pickingAPhotoShowsItScaledToFitBesideTheButtons() {
        launchWithPicture();

        // 400x300 shown 256 wide is 300 * 256 / 400 = 192 high.
        assertEquals(SHOWN_WIDTH, shownPicture().getWidth());
        assertEquals(SHOWN_HEIGHT, shownPicture().getHeight());
        assertEquals(View.GONE, activity.findViewById(R.id.toolbar).getVisibility());
        assertEquals(View.VISIBLE, activity.findViewById(R.id.button_panel).getVisibility());
        assertEquals(View.GONE, activity.findViewById(R.id.add_fab_button).getVisibility());

        // The photo button picks again; a tall picture fits the height the hidden toolbar freed.
        pick(R.id.add_photo_btn, quadrants(300, 600));
        // 470 is 56 more than the 414 panel height under the toolbar, and 300 * 470 / 600 = 235.
        assertEquals(470, shownPicture().getHeight());
        assertEquals(235, shownPicture().getWidth());
    }

    @Test
    public void aPictureSharedToTheAppIsShownAsAGalleryPickWouldBe() {
        Intent send = new Intent(Intent.ACTION_SEND).setType("image/png")
                .putExtra(Intent.EXTRA_STREAM, serve(quadrants(400, 300)));
        // The picture comes in the launch intent's stream, so no pick is started, yet the same fit
        // and panel swap follow.
        activity = Robolectric.buildActivity(MainActivity.class, send).setup().get();
        idle();

        assertEquals(SHOWN_WIDTH, shownPicture().getWidth());
        assertEquals(SHOWN_HEIGHT, shownPicture().getHeight());
        assertEquals(View.GONE, activity.findViewById(R.id.toolbar).getVisibility());
        assertEquals(View.VISIBLE, activity.findViewById(R.id.button_panel).getVisibility());
    }

    @Test
    public void addingABubbleMagnifiesAroundItsTailTip() {
        launchWithPicture();
        BubbleView bubble = addBubble();
        Bitmap drawn = bubble.getBitmap();

        assertEquals(View.VISIBLE, activity.findViewById(R.id.editor_panel).getVisibility());
        // The size bar shows radius less 10, so 40 is radius 50. The zoom bar's 94 is (2 - (400 /
        // 256 - 0.5)) * 100 = 93.75, held as 94.
        assertEquals(50 - 10, bar(R.id.size).getProgress());
        // Its zoom of 2 over the bar's baseline of 400 / 256 - 0.5.
        assertEquals(94, bar(R.id.zoom).getProgress());
        // The circle sits in the middle, where the picture's four colours meet; its tail tip is at
        // three quarters of the way down and across, in the blue quarter, and so is all it shows.
        assertEquals(Color.BLUE, drawn.getPixel(CX - 20, CY - 20));
        assertEquals(Color.BLUE, drawn.getPixel(CX + 20, CY + 20));
        // A ring of the bubble's colour, and the tail towards the tip in the same colour.
        assertEquals(purple, drawn.getPixel(CX, CY - 50));
        // (180, 135) is 65 along the 80-long line from the centre (128, 96) to the tip (192, 144).
        // That is past the rim at 50, so the point is on the tail.
        assertEquals(purple, drawn.getPixel(180, 135));
        // Away from the circle and tail the bubble's bitmap is transparent, so the picture shows
        // through.
        assertEquals(Color.TRANSPARENT, drawn.getPixel(20, 20));
    }

    @Test
    public void theSizeAndZoomBarsResizeAndRezoomTheFrontBubble() {
        launch();
        // Red, with a blue disk of radius 50 around the new bubble's tail tip.
        Bitmap picture = Bitmap.createBitmap(400, 300, Bitmap.Config.ARGB_8888);
        picture.eraseColor(Color.RED);
        Paint blue = new Paint();
        blue.setColor(Color.BLUE);
        // The disk is centred on the new tip: (192, 144) on screen is (300, 225) in picture pixels
        // at 400 / 256.
        new Canvas(picture).drawCircle(300, 225, 50, blue);
        pick(R.id.add_fab_button, picture);
        BubbleView bubble = addBubble();
        // (CX - 30, CY - 30) is about 42 from the centre, inside the radius of 50.
        assertEquals(Color.BLUE, bubble.getBitmap().getPixel(CX - 30, CY - 30));

        slide(R.id.zoom, 0);
        assertEquals(0, bar(R.id.zoom).getProgress());
        // Progress 0 is the baseline itself: 400 / 256 - 0.5 = 1.0625.
        assertEquals(400f / SHOWN_WIDTH - 0.5f, bubble.getZoom(), 0.001f);
        // Zoomed out, the circle reaches past the blue disk.
        assertEquals(Color.RED, bubble.getBitmap().getPixel(CX - 30, CY - 30));

        slide(R.id.size, 1);
        // At the bar's end, progress 100, the radius is 100 + 10. The radius stays progress plus
        // 10.
        assertEquals(100 + 10, bubble.getCircleRadius());
    }

    private AlertDialog openColourDialog() {
        activity.findViewById(R.id.color_picker).performClick();
        idle();
        return (AlertDialog) ShadowDialog.getLatestDialog();
    }

    private static Bitmap drawn(View view) {
        // The view must already be laid out, because a zero width or height makes createBitmap
        // throw.
        Bitmap drawn = Bitmap.createBitmap(view.getWidth(), view.getHeight(), Bitmap.Config.ARGB_8888);
        view.draw(new Canvas(drawn));
        return drawn;
    }

    @Test
    public void theColourDialogRecoloursTheFrontBubbleOnOkOnly() {
        launchWithPicture();
        BubbleView bubble = addBubble();

        AlertDialog dialog = openColourDialog();
        View wheel = shadowOf(dialog).getView();
        Bitmap shown = drawn(wheel);
        // The wheel is ringed in the colour it starts at: the bubble's. A touch picks the colour
        // under it.
        assertEquals(purple, shown.getPixel(2, wheel.getHeight() / 2));
        // Read before the touch, this is the wheel colour that the touch at the same point then
        // picks.
        int picked = shown.getPixel(188, 188);
        drag(wheel, 188, 188, 188, 188);
        dialog.getButton(DialogInterface.BUTTON_POSITIVE).performClick();
        idle();
        // It differs from the start colour, so the checks below prove that OK applied the pick.
        assertNotEquals(purple, picked);
        assertEquals(picked, bubble.getColor());
        // The status bar follows the bubble's colour.
        assertEquals(picked, activity.getWindow().getStatusBarColor());
        assertEquals(picked, bubble.getBitmap().getPixel(CX, CY - 50));

        dialog = openColourDialog();
        drag(shadowOf(dialog).getView(), 80, 120, 80, 120);
        // The touch changes the wheel's pick, but cancel must leave the bubble and the status bar
        // as they were.
        dialog.getButton(DialogInterface.BUTTON_NEGATIVE).performClick();
        idle();
        assertEquals(picked, bubble.getColor());
        assertEquals(picked, activity.getWindow().getStatusBarColor());
    }

    @Test
    public void touchMovesTheCircleOrTheTailTipAndBringsABackBubbleToTheFront() {
        launchWithPicture();
        BubbleView back = addBubble();

        // Dragging the circle moves it: it now shows the magnified blue around (40, 96).
        assertEquals(Color.TRANSPARENT, back.getBitmap().getPixel(40, CY));
        // The press at the circle's centre takes the circle, not the tail tip.
        drag(panel, CX, CY, 40, CY);
        assertEquals(Color.BLUE, back.getBitmap().getPixel(40, CY));
        assertEquals(View.VISIBLE, activity.findViewById(R.id.editor_panel).getVisibility());

        // Dragging outside the circle moves the tail tip, kept inside the view: to the bottom left
        // corner, so the tail now runs down there.
        assertEquals(Color.TRANSPARENT, back.getBitmap().getPixel(8, 180));
        // The press at (150, 20) is about 134 from the moved centre (40, 96), outside the circle,
        // so it takes the tip. The end (-30, 500) lies outside the view and is clamped in.
        drag(panel, 150, 20, -30, 500);
        assertEquals(purple, back.getBitmap().getPixel(8, 180));

        slide(R.id.size, 0);
        BubbleView front = addBubble();
        // The editor follows the new front bubble, radius 50, not the back one just shrunk to
        // radius 10.
        assertEquals(40, bar(R.id.size).getProgress());

        // Pressing on the back bubble's circle and moving brings it to the front, under the editor.
        drag(panel, 40, CY, 41, CY);
        // A later child is drawn above an earlier one, so index 2 is the front.
        assertEquals(back, panel.getChildAt(2));
        assertEquals(front, panel.getChildAt(1));
        assertEquals(back.getCircleRadius() - 10, bar(R.id.size).getProgress());
    }

    @Test
    public void deleteRemovesTheFrontBubbleAndSetsTheEditorToTheNext() {
        launchWithPicture();
        BubbleView first = addBubble();
        slide(R.id.size, 0);
        addBubble();

        // Delete takes the front bubble, the second one added. That leaves the first, shrunk to
        // radius 10, so the size bar reads 0.
        activity.findViewById(R.id.delete_btn).performClick();
        assertEquals(2, panel.getChildCount());
        assertEquals(first, panel.getChildAt(1));
        assertEquals(0, bar(R.id.size).getProgress());
        assertEquals(View.VISIBLE, activity.findViewById(R.id.editor_panel).getVisibility());

        activity.findViewById(R.id.delete_btn).performClick();
        // Once both bubbles are gone only the panel's first child is left, and the editor hides.
        assertEquals(1, panel.getChildCount());
        assertEquals(View.GONE, activity.findViewById(R.id.editor_panel).getVisibility());
    }

    private static File[] saved() {
        // listFiles gives null when the folder is missing or is not a folder, as before the first
        // save; that counts as none saved.
        File[] files = new File(Environment.getExternalStorageDirectory(), "Sozoom").listFiles();
        return files == null ? new File[0] : files;
    }

    @Test
    public void saveWritesThePictureWithItsBubblesAsAJpeg() {
        launchWithPicture();
        addBubble();

        activity.findViewById(R.id.save_btn).performClick();
        idle();

        assertEquals(1, saved().length);
        File file = saved()[0];
        assertTrue(file.getName().endsWith(".jpg"));
        Bitmap jpeg = BitmapFactory.decodeFile(file.getPath());
        // The JPEG keeps the picture's 400x300, not the shown 256x192. Screen points scale by 400
        // / 256, so (108, 76) is pixel (168, 118).
        assertEquals(400, jpeg.getWidth());
        assertEquals(300, jpeg.getHeight());
        // Where the bubble's circle stood (108, 76 on screen) the picture is red; the bubble shows blue.
        assertTrue(near(Color.BLUE, jpeg.getPixel(108 * 400 / SHOWN_WIDTH, 76 * 400 / SHOWN_WIDTH)));
        assertTrue(near(Color.RED, jpeg.getPixel(20, 20)));
        // This assumes the scan request is the first broadcast the test sends.
        Intent scan = shadowOf(RuntimeEnvironment.getApplication()).getBroadcastIntents().get(0);
        assertEquals(Intent.ACTION_MEDIA_SCANNER_SCAN_FILE, scan.getAction());
        assertEquals(Uri.fromFile(file), scan.getData());
        assertEquals("Save successful", ShadowToast.getTextOfLatestToast());
    }

    private Uri sharedStream() {
        // Each share click must start exactly one chooser, since reading it here uses it up.
        Intent chooser = shadowOf(activity).getNextStartedActivity();
        assertEquals(Intent.ACTION_CHOOSER, chooser.getAction());
        Intent send = chooser.getParcelableExtra(Intent.EXTRA_INTENT);
        assertEquals(Intent.ACTION_SEND, send.getAction());
        assertEquals("image/jpeg", send.getType());
        assertEquals("#Sozoom", send.getStringExtra(Intent.EXTRA_TEXT));
        return send.getParcelableExtra(Intent.EXTRA_STREAM);
    }

    @Test
    public void shareSavesOnceThenOffersTheJpegUntilABubbleMoves() {
        launchWithPicture();
        addBubble();

        activity.findViewById(R.id.share_btn).performClick();
        idle();
        Uri first = sharedStream();
        assertEquals(1, saved().length);
        assertEquals(Uri.fromFile(saved()[0]), first);

        activity.findViewById(R.id.share_btn).performClick();
        idle();
        // With nothing moved, the second share offers the same file and writes none.
        assertEquals(first, sharedStream());
        assertEquals(1, saved().length);

        // Moving the circle changes the picture a save would write, so the next share saves a
        // second file.
        drag(panel, CX, CY, 60, 60);
        activity.findViewById(R.id.share_btn).performClick();
        idle();
        assertNotEquals(first, sharedStream());
        assertEquals(2, saved().length);
    }

    @Test
    public void calculatorGivesTheTailBasePointsAcrossTheCircleAtRightAnglesToTheTail() {
        Point center = new Point(100, 100), corner = new Point(130, 140);
        Point left = Calculator.getPythagorasCoor(center, corner, 50, 0);
        Point right = Calculator.getPythagorasCoor(center, corner, 50, 180);

        // Both points are 50 from the centre along (-40, 30) and back, at right angles to the
        // tail's direction (30, 40).
        assertEquals(new Point(60, 130), left);
        assertEquals(new Point(140, 70), right);
    }

    @Test
    public void aTouchExactlyOnTheRimIsOutsideTheCircle() {
        launchWithPicture();
        BubbleView bubble = addBubble();

        // Inside means strictly closer than the radius of 50: 49 is in, and 50 is out whichever
        // way.
        assertTrue(bubble.isTouchCircle(CX + 49, CY));
        assertFalse(bubble.isTouchCircle(CX + 50, CY));
        assertFalse(bubble.isTouchCircle(CX, CY - 50));
    }

    @Test
    public void aTailTipAtThePicturesCornerStillMagnifiesThePictureThere() {
        launchWithPicture();
        BubbleView bubble = addBubble();

        // Past the top right corner: the tip stops there, and the crop stays inside the picture.
        drag(panel, 10, 10, SHOWN_WIDTH + 50, -50);
        assertEquals(Color.GREEN, bubble.getBitmap().getPixel(CX, CY));

        // A picture shown 256x48, where the patch for a new bubble is taller than the picture:
        // the patch shrinks to the picture's height, with the tip's blue in its lower half.
        pick(R.id.add_photo_btn, quadrants(1600, 300));
        // 1600x300 shown 256 wide is 300 * 256 / 1600 = 48 high.
        assertEquals(Color.BLUE, addBubble().getBitmap().getPixel(CX, 40));
    }

    @Test
    public void aSaveThatCannotWriteItsFileSaysSo() throws Exception {
        // Save works on a worker thread, as on a device; a file where the folder goes stops it.
        ShadowPausedAsyncTask.overrideExecutor(work -> {
            Thread worker = new Thread(work);
            worker.start();
            try {
                // Joined at once, so the work ends before the click returns. Its result still
                // waits on the main looper for idle().
                worker.join();
            } catch (InterruptedException e) {
                // The executor cannot throw a checked exception, so an interruption fails the test
                // this way.
                throw new AssertionError(e);
            }
        });
        // A plain file named Sozoom takes the folder's place, so the save cannot make its folder.
        // createNewFile is false if the name was already taken.
        assertTrue(new File(Environment.getExternalStorageDirectory(), "Sozoom").createNewFile());
        launchWithPicture();

        activity.findViewById(R.id.save_btn).performClick();
        idle();

        assertEquals("something went wrong please try again", ShadowToast.getTextOfLatestToast());
    }

    @Test
    public void saveWithNoBubbleWritesThePlainPicture() {
        launchWithPicture();

        activity.findViewById(R.id.save_btn).performClick();
        idle();

        Bitmap jpeg = BitmapFactory.decodeFile(saved()[0].getPath());
        assertEquals(400, jpeg.getWidth());
        assertEquals(300, jpeg.getHeight());
        // With no bubble, the point the bubble covered in the save test keeps the picture's red.
        assertTrue(near(Color.RED, jpeg.getPixel(108 * 400 / SHOWN_WIDTH, 76 * 400 / SHOWN_WIDTH)));
        // The right quarters stay in place at full size: (300, 75) is green and (300, 225) is
        // blue.
        assertTrue(near(Color.GREEN, jpeg.getPixel(300, 75)));
        assertTrue(near(Color.BLUE, jpeg.getPixel(300, 225)));
    }
}
