/*
 * A draggable magnifier bubble drawn over an image: a filled circle shows an enlarged square of
 * the full-resolution source bitmap, taken around a tail point, and a triangular tail joins the
 * circle to that point. Touches inside the circle move the circle, and other drags move the tail
 * point, clamped to the view's bounds. Each change calls invalidate, and onDraw rebuilds the crop
 * from the current center, tail, radius and zoom. The hosting Context must be MainActivity,
 * because drawing and touch handling cast to it to sync the editor, hide or show it and reset its
 * save path.
 */
package com.melberio.sozoom.custom;

import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.Paint;
import android.graphics.Path;
import android.graphics.Point;
import android.graphics.PorterDuff;
import android.graphics.PorterDuffXfermode;
import android.graphics.Rect;
import android.util.Log;
import android.util.TypedValue;
import android.view.MotionEvent;
import android.view.View;
import android.widget.FrameLayout;

import com.melberio.sozoom.MainActivity;
import com.melberio.sozoom.R;
import com.melberio.sozoom.Util.Calculator;
import com.melberio.sozoom.Util.Tools;

public class BubbleView extends View implements View.OnTouchListener {

    /**
     * Full-resolution source that the magnified crop is cut from; mImageWidth is the on-screen
     * width it is shown at, so their ratio maps view pixels to source pixels.
     */
    private final Bitmap mOriginalImage;

    private final int mImageWidth;

    /**
     * Tail tip in this view's pixels; onDraw centers the magnified crop on it, so moving the tail
     * changes what the bubble shows.
     */
    private int mX, mY, mTailX, mTailY;

    /**
     * Null until the first onDraw, which uses null to run one-time setup; touch and resize code
     * read it without a null check, so they assume a draw has already happened.
     */
    private Point circleCoor;
    /**
     * Stored in pixels, while setCircleRadius and getCircleRadius work in dp.
     */
    private int circleRadius;
    private float zoom = 2;
    /**
     * The constructor replaces this with 3 dp in pixels; onDraw shrinks the image disc by this
     * amount so a ring of mColor shows around it.
     */
    private int circleBorder = 20;
    /**
     * Set once a tail drag is accepted, so later moves in the same gesture skip the
     * checkTouchBubble test; cleared on up or cancel.
     */
    private boolean isDrag = false;

    /**
     * Both stay 0 if the lookups in the constructor fail; redrawCanvas subtracts them to turn a
     * screen Y into a Y in the parent layout.
     */
    private int statusBarHeight, actionBarHeight;

    // all var for circle
    private boolean touchInCircle;
    private double startAngle;

    private int mColor;

    private int tempXLeft;
    private boolean allowRotating;

    private boolean[] quadrantTouched;

    private Bitmap cropImg, bubbleBitmap;
    private FrameLayout.LayoutParams params;
    private View detector;

    public BubbleView(Context context, Bitmap image, int imageWidth) {
        super(context);

        this.mOriginalImage = image;
        this.mImageWidth = imageWidth;
        mX = (int) getX();
        mY = (int) getY();
        mTailX = getWidth();
        mTailY = getHeight();

        // Reads the platform's status bar dimension by name, because no public constant exists; an
        // id of 0 means it was not found.
        int resourceId = getResources().getIdentifier("status_bar_height",
                "dimen", "android");
        if (resourceId > 0) {
            statusBarHeight = getResources().getDimensionPixelSize(resourceId);
        }

        TypedValue tv = new TypedValue();
        // Resolves the theme's action bar size to pixels, and leaves actionBarHeight at 0 when the
        // theme lacks the attribute.
        if (context.getTheme().resolveAttribute(android.R.attr.actionBarSize,
                tv, true)) {
            actionBarHeight = TypedValue.complexToDimensionPixelSize(
                    tv.data, getResources().getDisplayMetrics());
        }

        // initial value
        mColor = getContext().getResources().getColor(R.color.purple_fade);
        circleBorder = Math.round(Tools.convertDpToPixel(3, getContext()));
        this.setOnTouchListener(this);
    }

    public void setColor(int color) {
        mColor = color;
        invalidate();
    }

    /**
     * Takes dp and stores pixels, e.g. 50 dp at density 3 becomes 150 px.
     */
    public void setCircleRadius(int radius) {
        circleRadius = Math.round(Tools.convertDpToPixel(radius, getContext()));
        invalidate();
    }

    public void setZoom(float zoom) {
        this.zoom = zoom;
        invalidate();
    }

    public int getColor() {
        return mColor;
    }

    public float getZoom() {
        return zoom;
    }

    /**
     * Converts back to dp, so a round trip through setCircleRadius may differ by rounding.
     */
    public int getCircleRadius() {
        return Math.round(Tools.convertPixelsToDp(circleRadius, getContext()));
    }

    /**
     * Snapshots the rendered view through the drawing cache and copies it with createBitmap, so
     * the result stays valid after the cache is disabled again.
     */
    public Bitmap getBitmap() {
        this.setDrawingCacheEnabled(true);

        Bitmap rt = Bitmap.createBitmap(this.getDrawingCache());
        this.setDrawingCacheEnabled(false);

        return rt;
    }

    @Override
    protected void onDraw(Canvas canvas) {
        super.onDraw(canvas);

        Paint mPaint = new Paint();
        mPaint.setColor(getResources().getColor(android.R.color.transparent));
        canvas.drawPaint(mPaint);

        mPaint.setStrokeWidth(4);
        mPaint.setColor(mColor);
        mPaint.setStyle(Paint.Style.FILL);
        mPaint.setAntiAlias(true);

        // First-draw setup runs here, not in the constructor, because the view has a size only
        // after layout: circle at the center, radius 50 dp, tail at three quarters of width and
        // height, then the editor gets the starting zoom, radius and color.
        if (circleCoor == null) {
            circleCoor = new Point(getWidth() / 2, getHeight() / 2);
            circleRadius = Math.round(Tools.convertDpToPixel(50, getContext()));

            ((MainActivity) getContext()).setBubbleEditor(
                    getZoom(), getCircleRadius(), getColor());

            mTailX = Math.round(getWidth() * 0.75f);
            mTailY = Math.round(getHeight() * 0.75f);
        }

        Point center = circleCoor;
        Point corner = new Point(mTailX, mTailY);

        // Base points of the tail come from Calculator using the center, the tail tip, the radius
        // and angles 0 and 180; the path below joins them to both ends.
        Point leftPoint = Calculator.getPythagorasCoor(
                center, corner, circleRadius, 0);
        Point rightPoint = Calculator.getPythagorasCoor(
                center, corner, circleRadius, 180);

        // generate the tail triangle from the circle to the corner
        Path path = new Path();
        // The path is two triangles sharing the center, center-tail-left and center-right-tail,
        // filled even-odd so their union shows as one wedge under the circle.
        path.setFillType(Path.FillType.EVEN_ODD);
        path.moveTo(center.x, center.y);
        path.lineTo(corner.x, corner.y);
        path.lineTo(leftPoint.x, leftPoint.y);
        path.lineTo(center.x, center.y);
        path.lineTo(rightPoint.x, rightPoint.y);
        path.lineTo(corner.x, corner.y);
        path.close();
        canvas.drawPath(path, mPaint);

        // Converts the screen radius into source pixels, then divides by zoom so the crop is
        // smaller than the circle and gets enlarged; e.g. radius 150, source 3000 wide shown at
        // 1000 gives 450, and zoom 2 gives 225.
        int originalRadius = Math.round((float) circleRadius * mOriginalImage.getWidth() / mImageWidth);
        originalRadius = Math.round(originalRadius / zoom);
        // A square that would not fit in the source shrinks to its shorter side.
        originalRadius = Math.min(originalRadius, Math.min(mOriginalImage.getWidth(), mOriginalImage.getHeight()) / 2);

        // Maps the tail to source pixels and backs off one radius so the crop is centered on it;
        // with mTailX 400 and the ratio above, 1200 - 225 = 975. The width ratio scales both axes.
        int cropX = (mTailX * mOriginalImage.getWidth() / mImageWidth) - originalRadius;
        int cropY = (mTailY * mOriginalImage.getWidth() / mImageWidth) - originalRadius;

        // Clamping keeps the crop square, which fits the source, inside it.
        if (cropX < 0) {
            cropX = 0;
        } else if (cropX + (originalRadius * 2) >= mOriginalImage.getWidth()) {
            // E.g. source width 3000 and side 450: a cropX of 2600 reaches past the edge and is
            // pulled back to 2550.
            cropX = mOriginalImage.getWidth() - (originalRadius * 2);
        }

        if (cropY < 0) {
            cropY = 0;
        } else if (cropY + (originalRadius * 2) >= mOriginalImage.getHeight()) {
            cropY = mOriginalImage.getHeight() - (originalRadius * 2);
        }

        try {
            // Cuts the square from the source, then scales it to the circle's diameter, so zoom
            // only sets how much of the source fills the same area.
            cropImg = Bitmap.createBitmap(mOriginalImage, cropX, cropY,
                    originalRadius * 2, originalRadius * 2);
            cropImg = Bitmap.createScaledBitmap(cropImg,
                    circleRadius * 2, circleRadius * 2, false);

            // The colored disc goes first; the smaller image disc drawn on top leaves a ring of it
            // visible.
            canvas.drawCircle(circleCoor.x, circleCoor.y, circleRadius, mPaint);
            // Offsets by half the border so the image disc stays centered; e.g. radius 150, border
            // 9 gives side 291 at offset 4, after integer division.
            canvas.drawBitmap(
                    getCroppedBitmap(cropImg, circleRadius * 2 - circleBorder),
                    circleCoor.x - circleRadius + (circleBorder / 2),
                    circleCoor.y - circleRadius + (circleBorder / 2), null);
        } catch (Exception e) {
            Log.e("oakTag", mOriginalImage.getWidth() + " " + mOriginalImage.getHeight() + " " + cropX + " " + cropY + " " + originalRadius * 2 + " " + originalRadius * 2);
            canvas.drawCircle(circleCoor.x, circleCoor.y, circleRadius, mPaint);
            canvas.drawBitmap(
                    getCroppedBitmap(cropImg, circleRadius * 2 - circleBorder),
                    circleCoor.x - circleRadius + (circleBorder / 2),
                    circleCoor.y - circleRadius + (circleBorder / 2), null);
        }
    }

    /**
     * Coordinates are relative to this view; returning true keeps the gesture's later events
     * coming here, while a rejected tail drag returns false.
     */
    @Override
    public boolean onTouch(View v, MotionEvent event) {
        int touchInsideX = (int) event.getX();
        int touchInsideY = (int) event.getY();
        params = (FrameLayout.LayoutParams) getLayoutParams();

        switch (event.getAction()) {
            // Decides once per gesture whether it moves the circle or the tail, so a drag that
            // leaves the circle keeps moving it.
            case MotionEvent.ACTION_DOWN:

                // check the touch point on which part
                // check circle
                touchInCircle = isTouchCircle(touchInsideX, touchInsideY);

                break;
            case MotionEvent.ACTION_MOVE:
                if (touchInCircle) {
                    // moving a circle
                    circleCoor.x = touchInsideX;
                    // The center follows the finger with no clamping, unlike the tail.
                    circleCoor.y = touchInsideY;

                    ((MainActivity) getContext()).showEditor(false);
                    ((MainActivity)getContext()).resetSavePath();

                    invalidate();
                } else {
                    // drag the bubble tail unless a new drag starts on a bubble
                    if (isDrag || !((MainActivity) getContext()).checkTouchBubble(touchInsideX, touchInsideY)) {

                        // Accepting the drag before the next move means checkTouchBubble is asked
                        // only once per gesture, so passing over another bubble later does not
                        // stop it.
                        isDrag = true;

                        ((MainActivity) getContext()).showEditor(false);
                        ((MainActivity)getContext()).resetSavePath();

                        mTailX = (int) event.getX();
                        mTailY = (int) event.getY();

                        // Clamps the tail into [0, width] by [0, height]; the source crop is
                        // clamped separately in onDraw.
                        if (mTailX < 0) {
                            mTailX = 0;
                        }

                        if (mTailX > getWidth()) {
                            mTailX = getWidth();
                        }

                        if (mTailY < 0) {
                            mTailY = 0;
                        }

                        if (mTailY > getHeight()) {
                            mTailY = getHeight();
                        }

                        invalidate();
                    } else {
                        // invalid drag
                        invalidate();
                        return false;
                    }
                }

                break;
            case MotionEvent.ACTION_CANCEL:
            // Both flags reset here so the next down decides the gesture afresh, and the editor
            // reappears on cancel as on release.
            case MotionEvent.ACTION_UP:
                if (isDrag) {
                    isDrag = false;
                }

                if (touchInCircle) {
                    touchInCircle = false;

                }

                ((MainActivity) getContext()).showEditor(true);

                break;
        }
        return true;
    }

    /**
     * Strict test, so a point exactly on the edge counts as outside: center (100,100), radius 50,
     * touch (130,140) gives 900 + 1600 = 2500, not less than 2500.
     */
    public boolean isTouchCircle(int touchInsideX, int touchInsideY) {
        return Math.pow(touchInsideX - circleCoor.x, 2) + Math.pow(touchInsideY - circleCoor.y, 2) < Math.pow(circleRadius, 2);
    }

    /**
     * Returns a new square bitmap whose side is the int argument, with pixels kept only inside an
     * inscribed circle and the rest transparent.
     */
    public static Bitmap getCroppedBitmap(Bitmap bmp, int radius) {
        Bitmap sbmp;

        // Scales only when the input is not already that size, so a matching bitmap is drawn from
        // directly.
        if (bmp.getWidth() != radius || bmp.getHeight() != radius) {
            sbmp = Bitmap.createScaledBitmap(bmp, radius, radius, false);
        } else {
            sbmp = bmp;
        }
        Bitmap output = Bitmap.createBitmap(sbmp.getWidth(),
                sbmp.getHeight(), Bitmap.Config.ARGB_8888);
        Canvas canvas = new Canvas(output);

        final Paint paint = new Paint();
        final Rect rect = new Rect(0, 0, sbmp.getWidth(), sbmp.getHeight());

        paint.setAntiAlias(true);
        paint.setFilterBitmap(true);
        paint.setDither(true);
        // The output starts fully transparent, so pixels outside the circle stay transparent after
        // the SRC_IN draw.
        canvas.drawARGB(0, 0, 0, 0);
        paint.setColor(Color.parseColor("#BAB399"));
        canvas.drawCircle(sbmp.getWidth() / 2 + 0.7f, sbmp.getHeight() / 2 + 0.7f,
                sbmp.getWidth() / 2 + 0.1f, paint);
        // SRC_IN keeps source pixels only where the circle was painted, so the circle's color
        // never shows and only its shape acts as a mask.
        paint.setXfermode(new PorterDuffXfermode(PorterDuff.Mode.SRC_IN));
        canvas.drawBitmap(sbmp, rect, rect, paint);

        return output;
    }

    /**
     * Chooses a new box by where the circle lies relative to the tail: the down-right and up-right
     * cases call arrangeCanvas, the other two branches do nothing.
     */
    private void redrawingCanvas() {
        // get all the possible point
        Point rightTopCircle = new Point((circleCoor.x + circleRadius), (circleCoor.y - circleRadius));
        Point leftBottomCircle = new Point((circleCoor.x - circleRadius), (circleCoor.y + circleRadius));
        Point rightBottomCircle = new Point((circleCoor.x + circleRadius), (circleCoor.y + circleRadius));
        Point leftTopCircle;
        Point tail = new Point(mTailX, mTailY);

        // initial the rectangle box position
        FrameLayout.LayoutParams boxParam;

        if (circleCoor.x < mTailX && circleCoor.y < mTailY) {
            leftTopCircle = new Point((circleCoor.x - circleRadius), (circleCoor.y - circleRadius));
            arrangeCanvas(leftTopCircle, tail);
        } else if (circleCoor.x > mTailX && circleCoor.y < mTailY) {
            boxParam = (FrameLayout.LayoutParams) getLayoutParams();
            Point leftTop = new Point((boxParam.leftMargin + mTailX), (boxParam.topMargin + mTailY));
            Point rightBottom = new Point((circleCoor.x + circleRadius), (circleCoor.y - circleRadius + mTailY));
            arrangeCanvas(leftTop, rightBottom);
        } else if (circleCoor.x < mTailX && circleCoor.y > mTailY) {

        } else if (circleCoor.x > mTailX && circleCoor.y > mTailY) {

        }
        Log.d("oakTag", mTailX + " " + mTailY);
    }

    /**
     * Sets the margins from topLeft and assigns bottomRight's x and y straight to width and
     * height, then applies them with setLayoutParams.
     */
    private void arrangeCanvas(Point topLeft, Point bottomRight) {
        FrameLayout.LayoutParams boxParam = (FrameLayout.LayoutParams) getLayoutParams();
        boxParam.leftMargin = topLeft.x;
        boxParam.topMargin = topLeft.y;
        boxParam.width = bottomRight.x;
        boxParam.height = bottomRight.y;
        this.setLayoutParams(boxParam);
    }

    /**
     * Takes touch coordinates including the status and action bar offsets, and resizes the box
     * when the touch lies more than one and a half radii from the circle center on any side.
     */
    private void redrawCanvas(int touchX, int touchY) {
        int addMoreWidth, addMoreHeight, realTouchY;

        // left touch
        if (touchX < getX() + circleCoor.x - (circleRadius * 1.5)) {
            Log.d("oakTag", "Left " + mTailX + " " + mTailY);

            if (touchX < getX()) {
                // make the rectangle more to the left & more bigger
                FrameLayout.LayoutParams boxParam = (FrameLayout.LayoutParams) getLayoutParams();
                // Growing leftward shifts the circle right by the same amount so it stays put on
                // screen; e.g. leftMargin 200 and touch at 150 add 50 to width and to
                // circleCoor.x.
                addMoreWidth = boxParam.leftMargin - touchX;
                boxParam.leftMargin = touchX;
                boxParam.width += addMoreWidth;

                // rearrange circle to maintain the same pos
                circleCoor.x += addMoreWidth;

                this.setLayoutParams(boxParam);
            }

            if (touchX > getX()) {
                // make the rectangle more to the right & more smaller
                FrameLayout.LayoutParams boxParam = (FrameLayout.LayoutParams) getLayoutParams();
                addMoreWidth = touchX - boxParam.leftMargin;
                boxParam.leftMargin = touchX;
                boxParam.width -= addMoreWidth;
                circleCoor.x -= addMoreWidth;
                this.setLayoutParams(boxParam);
            }
        }

        // right touch
        if (touchX >= getX() + circleCoor.x + (circleRadius * 1.5)) {
            Log.d("oakTag", "Right" + mTailX + " " + mTailY);

            // make the rectangle more to the right & more bigger because bigger x
            FrameLayout.LayoutParams boxParam = (FrameLayout.LayoutParams) getLayoutParams();
            // Widens only by the distance past the view's right edge; a touch inside the view
            // gives a negative value and narrows it.
            addMoreWidth = touchX - (int) (getX() + this.getWidth());
            boxParam.width += addMoreWidth;
            this.setLayoutParams(boxParam);
        }

        // top touch
        if (touchY < actionBarHeight + statusBarHeight + getY() + circleCoor.y - (circleRadius * 1.5)) {
            Log.d("oakTag", "Top " + mTailX + " " + mTailY);
            // Removes the bar heights so the touch Y can be compared with getY, which is measured
            // in the parent.
            realTouchY = touchY - (actionBarHeight + statusBarHeight);

            if (realTouchY < getY()) {
                // make the rectangle more to the top & more bigger
                FrameLayout.LayoutParams boxParam = (FrameLayout.LayoutParams) getLayoutParams();
                // Mirrors the left case: the box grows upward and the circle moves down by the
                // same amount to keep its screen position.
                addMoreHeight = (int) getY() - realTouchY;
                boxParam.topMargin = realTouchY;
                boxParam.height += addMoreHeight;
                circleCoor.y += addMoreHeight;
                this.setLayoutParams(boxParam);
            }

            if (realTouchY > getY()) {
                // make the rectangle more to the bottom & more smaller
                FrameLayout.LayoutParams boxParam = (FrameLayout.LayoutParams) getLayoutParams();
                addMoreHeight = realTouchY - (int) getY();
                boxParam.topMargin = realTouchY;
                boxParam.height -= addMoreHeight;
                circleCoor.y -= addMoreHeight;
                this.setLayoutParams(boxParam);
            }
        }

        // bottom touch
        if (touchY >= actionBarHeight + statusBarHeight + getY() + circleCoor.y + (circleRadius * 1.5)) {
            Log.d("oakTag", "Bottom" + mTailX + " " + mTailY);
            // make the rectangle more to the bottom & more bigger
            FrameLayout.LayoutParams boxParam = (FrameLayout.LayoutParams) getLayoutParams();
            // Like the right case, a touch above the bottom edge but past the threshold gives a
            // negative value and shortens the box.
            addMoreHeight = touchY - (int) (actionBarHeight + statusBarHeight + getY() + this.getHeight());
            boxParam.height += addMoreHeight;
            this.setLayoutParams(boxParam);
        }

        this.requestLayout();
    }
}
