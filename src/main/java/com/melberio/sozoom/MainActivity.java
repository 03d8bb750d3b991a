/*
 * Lets the user load a photo, either from the gallery picker or from an image shared to the
 * activity, then stack circular bubble overlays on it and save or share the merged picture. Every
 * decoded bitmap goes through handleImage, which scales it into the measured outer panel and sets
 * the zoom baseline. Bubbles are kept both in bubbleList and as children 1 and up of the panel, in
 * the same order; child 0 is always kept. The last bubble is the one the seek bars, color picker
 * and delete button act on. Saving hands the bubble bitmaps and the full-size image to Save, and
 * the resulting path is cached so share can reuse it.
 */
package com.melberio.sozoom;

import android.app.ProgressDialog;
import android.content.DialogInterface;
import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.net.Uri;
import android.os.Build;
import android.os.Bundle;
import android.support.v7.app.AppCompatActivity;
import android.support.v7.widget.Toolbar;
import android.util.Log;
import android.util.TypedValue;
import android.view.Gravity;
import android.view.View;
import android.view.Window;
import android.view.WindowManager;
import android.widget.FrameLayout;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.RelativeLayout;
import android.widget.SeekBar;
import android.widget.Toast;

import com.flask.colorpicker.ColorPickerView;
import com.flask.colorpicker.OnColorSelectedListener;
import com.flask.colorpicker.builder.ColorPickerClickListener;
import com.flask.colorpicker.builder.ColorPickerDialogBuilder;
import com.google.android.gms.ads.AdListener;
import com.google.android.gms.ads.AdRequest;
import com.google.android.gms.ads.InterstitialAd;
import com.google.android.gms.analytics.HitBuilders;
import com.google.android.gms.analytics.Tracker;
import com.melnykov.fab.FloatingActionButton;
import com.melberio.sozoom.Util.Tools;
import com.melberio.sozoom.custom.BubbleView;

import io.presage.Presage;
import io.presage.utils.IADHandler;

import java.io.InputStream;
import java.util.ArrayList;

public class MainActivity extends AppCompatActivity implements SeekBar.OnSeekBarChangeListener, View.OnClickListener {

    /**
     * Request code for the gallery pick, matched again in onActivityResult.
     */
    private static int RESULT_LOAD_IMAGE = 1;
    private SeekBar sizeSeekBar;
    private SeekBar zoomSeekBar;
    private FrameLayout layout;
    private RelativeLayout editorPanel;
    private LinearLayout buttonPanel;
    private ImageView colorPicker;
    private ImageView photoBtn;
    private ImageView bubbleBtn;
    private ImageView shareBtn;
    private ImageView saveBtn;
    private ImageView deleteBtn;
    private FloatingActionButton addFabBtn;
    private ImageView imgPanel;
    private Toolbar mToolbar;
    /**
     * Full-resolution decoded image; it is handed to each new bubble and is the base layer when
     * saving.
     */
    private Bitmap originalImage;
    /**
     * On-screen width of the scaled image, as computed in handleImage, passed to every new
     * BubbleView.
     */
    private int mImageWidth;
    /**
     * Bubbles in drawing order; the last entry is on top and is the one being edited.
     */
    private ArrayList<BubbleView> bubbleList;
    /**
     * Path of the last saved JPEG; null means share has to save first, and resetLayout and
     * resetSavePath clear it.
     */
    private String imageResultPath;
    private FrameLayout outerlayout;
    /**
     * Usable area set once by measureOuterLayout; while both are 0 it has not been measured yet.
     */
    private int outerLayoutWidth;
    private int outerLayoutHeight;
    private int actionBarHeight;
    private InterstitialAd interstitial;
    /**
     * Zoom baseline: the zoom seek bar maps progress p to p / 100 plus this value.
     */
    private float ratioImageLayout;
    private boolean notUpdateBubble = false;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        setContentView(R.layout.activity_main);
        Tracker t = ((AppController) getApplication()).getTracker(
                AppController.TrackerName.APP_TRACKER);
        // Set screen name.
        t.setScreenName("MainActivity");
        // Send a screen view.
        t.send(new HitBuilders.AppViewBuilder().build());

        // The ad SDK is started here so the interstitial request in onResume has a context.
        Presage.getInstance().setContext(getBaseContext());
        Presage.getInstance().start();

        AdRequest.Builder adBuilder = new AdRequest.Builder();
        AdRequest adRequest = adBuilder.build();
        // Loaded once at startup and shown when the share button is pressed.
        interstitial = new InterstitialAd(this);
        interstitial.setAdUnitId("ca-app-pub-XXXXXXXXXXXXXXXX/XXXXXXXXXX");
        interstitial.loadAd(adRequest);
        interstitial.setAdListener(new AdListener() {
            @Override
            public void onAdLoaded() {
            }

            @Override
            public void onAdClosed() {
                super.onAdClosed();
            }
        });

        // calculate the height of the toolbar
        TypedValue tv = new TypedValue();
        // Converts the theme's action bar size to pixels; if the attribute does not resolve,
        // actionBarHeight stays 0.
        if (getTheme().resolveAttribute(android.R.attr.actionBarSize, tv, true)) {
            actionBarHeight = TypedValue.complexToDimensionPixelSize(tv.data, getResources().getDisplayMetrics());
        }

        layout = (FrameLayout) findViewById(R.id.panel);
        outerlayout = (FrameLayout) findViewById(R.id.outer_panel);
        sizeSeekBar = (SeekBar) findViewById(R.id.size);
        zoomSeekBar = (SeekBar) findViewById(R.id.zoom);
        addFabBtn = (FloatingActionButton) findViewById(R.id.add_fab_button);
        buttonPanel = (LinearLayout) findViewById(R.id.button_panel);
        editorPanel = (RelativeLayout) findViewById(R.id.editor_panel);
        colorPicker = (ImageView) findViewById(R.id.color_picker);
        photoBtn = (ImageView) findViewById(R.id.add_photo_btn);
        bubbleBtn = (ImageView) findViewById(R.id.add_bubble_btn);
        saveBtn = (ImageView) findViewById(R.id.save_btn);
        shareBtn = (ImageView) findViewById(R.id.share_btn);
        deleteBtn = (ImageView) findViewById(R.id.delete_btn);

        // Start state: only the add button shows until an image has been handled.
        addFabBtn.setVisibility(View.VISIBLE);
        buttonPanel.setVisibility(View.GONE);
        editorPanel.setVisibility(View.GONE);

        sizeSeekBar.setOnSeekBarChangeListener(this);
        zoomSeekBar.setOnSeekBarChangeListener(this);

        photoBtn.setOnClickListener(this);
        addFabBtn.setOnClickListener(this);
        bubbleBtn.setOnClickListener(this);
        colorPicker.setOnClickListener(this);
        saveBtn.setOnClickListener(this);
        shareBtn.setOnClickListener(this);
        deleteBtn.setOnClickListener(this);

        imgPanel = (ImageView) findViewById(R.id.img);
        mToolbar = (Toolbar) findViewById(R.id.toolbar);

        setSupportActionBar(mToolbar);
        bubbleList = new ArrayList<>();

        final String type = getIntent().getType();

        // Entry from another app's share action; only image MIME types with a stream extra are
        // handled.
        if (Intent.ACTION_SEND.equals(getIntent().getAction()) && type != null) {
            if (type.startsWith("image/")) {

                Uri imageUri = (Uri) getIntent().getParcelableExtra(Intent.EXTRA_STREAM);

                if (imageUri != null) {

                    // Clears any bubbles and the cached save path before the new image replaces
                    // the old one.
                    resetLayout();

                    // The stream is closed by try-with-resources, so the bitmap is fully decoded
                    // before the posted runnable uses it.
                    try (InputStream is = getContentResolver().openInputStream(imageUri)) {
                        final Bitmap sharedImage = BitmapFactory.decodeStream(is);
                        // The outer panel has its size only once it is laid out.
                        outerlayout.post(new Runnable() {
                            @Override
                            public void run() {
                                measureOuterLayout();
                                handleImage(sharedImage);
                            }
                        });
                    } catch (Exception e) {
                        e.printStackTrace();
                        Log.e("oakTag", e.getMessage());
                    }

                }
            }
        }

    }

    @Override
    protected void onResume() {
        super.onResume();
        // Requests an interstitial on every resume; the callbacks only log the outcome.
        Presage.getInstance().adToServe("interstitial", new IADHandler() {
            @Override
            public void onAdNotFound() {
                Log.i("PRESAGE", "ad not found");
            }

            @Override
            public void onAdFound() {
                Log.i("PRESAGE", "ad found");
            }

            @Override
            public void onAdClosed() {
                Log.i("PRESAGE", "ad closed");
            }
        });
    }


    @Override
    protected void onActivityResult(int requestCode, int resultCode, Intent data) {
        super.onActivityResult(requestCode, resultCode, data);

        // Only a completed pick that returned an intent is handled; a cancelled pick leaves the
        // screen unchanged.
        if (requestCode == RESULT_LOAD_IMAGE && resultCode == RESULT_OK && null != data) {

            Uri selectedImage = data.getData();

            try (InputStream is = getContentResolver().openInputStream(selectedImage)) {
                handleImage(BitmapFactory.decodeStream(is));
            } catch (Exception e) {
                e.printStackTrace();
                Log.e("oakTag", e.getMessage());
            }

        }
    }

    /**
     * Fits the bitmap inside outerLayoutWidth by outerLayoutHeight while keeping its aspect ratio.
     * It then resizes the panel to match, shows the button panel and hides the editor and action
     * bar. The outer panel must already be measured, because both sizes are divisors and scale
     * factors here.
     */
    private void handleImage(Bitmap selectedImage) {

        resetLayout();

        // hide add button
        originalImage = selectedImage;
        addFabBtn.setVisibility(View.GONE);
        buttonPanel.setVisibility(View.VISIBLE);

        // save the scale of image and layout, in order to use for bubble zoom ratio
        ratioImageLayout = (float) originalImage.getWidth() / outerLayoutWidth - 0.5f;

        float ratioImage = (float) originalImage.getWidth() / originalImage.getHeight();
        float ratioLayout = (float) outerLayoutWidth / outerLayoutHeight;
        Bitmap scaleImage;

        // Wider-than-area images fill the width, others fill the height. Example: 4000x3000 (1.33)
        // in 1000x1500 (0.67) gives 1000x750, while 1000x3000 (0.33) gives 500x1500. Multiplying
        // before dividing keeps the integer result exact to the pixel.
        if (ratioImage >= ratioLayout) {

            scaleImage = Bitmap.createScaledBitmap(originalImage, outerLayoutWidth, outerLayoutWidth * originalImage.getHeight() / originalImage.getWidth(), false);
            FrameLayout.LayoutParams params = (FrameLayout.LayoutParams) layout.getLayoutParams();
            params.width = outerLayoutWidth;
            mImageWidth = outerLayoutWidth;
            params.height = outerLayoutWidth * originalImage.getHeight() / originalImage.getWidth();
            layout.setLayoutParams(params);
        } else {
            scaleImage = Bitmap.createScaledBitmap(originalImage, outerLayoutHeight * originalImage.getWidth() / originalImage.getHeight(), outerLayoutHeight, false);
            FrameLayout.LayoutParams params = (FrameLayout.LayoutParams) layout.getLayoutParams();
            params.width = outerLayoutHeight * originalImage.getWidth() / originalImage.getHeight();
            mImageWidth = outerLayoutHeight * originalImage.getWidth() / originalImage.getHeight();
            params.height = outerLayoutHeight;
            layout.setLayoutParams(params);
        }

        imgPanel.setImageBitmap(scaleImage);

        showEditor(false);
        getSupportActionBar().hide();
    }

    /**
     * Hit test from the topmost bubble down, so overlapping bubbles resolve to the one drawn last.
     * A hit moves that bubble to the end of the list, makes it the edited one and redraws it on
     * top. Returns false if no bubble contains the point.
     */
    public boolean checkTouchBubble(int touchInsideX, int touchInsideY) {

        for (int i = bubbleList.size() - 1; i >= 0; --i) {
            if (bubbleList.get(i).isTouchCircle(touchInsideX, touchInsideY)) {
                BubbleView temp = bubbleList.get(i);
                bubbleList.remove(i);
                bubbleList.add(temp);

                restackBubbles();

                return true;
            }
        }

        return false;
    }

    /**
     * Removes every view above child 0 and forgets the bubbles, leaving only the base view in the
     * panel.
     */
    private void resetLayout() {
        if (layout.getChildCount() > 1) {
            for (int i = layout.getChildCount() - 1; i >= 1; --i) {
                layout.removeViewAt(i);
            }

            bubbleList.clear();
        }

        imageResultPath = null;
    }

    /**
     * Rebuilds the panel's bubble children in list order so the last bubble is drawn on top. It
     * then loads that bubble's settings into the editor. The list must not be empty, because the
     * top lookup reads the last index.
     */
    public void restackBubbles() {
        for (int i = layout.getChildCount() - 1; i >= 1; --i) {
            layout.removeViewAt(i);
        }

        for (int i = 0; i < bubbleList.size(); ++i) {
            layout.addView(bubbleList.get(i));
        }

        BubbleView topBubble = bubbleList.get(bubbleList.size() - 1);
        setBubbleEditor(topBubble.getZoom(), topBubble.getCircleRadius(), topBubble.getColor());

    }

    /**
     * Loads a bubble's radius, zoom and color into the seek bars and status bar and shows the
     * editor panel.
     */
    public void setBubbleEditor(float zoom, int radius, int color) {
        editorPanel.setVisibility(View.VISIBLE);

        // Inverse of the size branch in onProgressChanged. Example: if 10 dp is 30 px, a radius of
        // 80 px gives progress 50.
        sizeSeekBar.setProgress(radius - Math.round(Tools.convertDpToPixel(10, MainActivity.this)));
        // Inverse of onProgressChanged: a zoom of 1.75 with a baseline of 1.5 gives progress 25.
        // The flag skips the change this call makes, so the recomputed value is not written back
        // into the bubble, and is cleared in case the progress did not change.
        notUpdateBubble = true;
        zoomSeekBar.setProgress(Math.round((zoom - ratioImageLayout) * 100));
        notUpdateBubble = false;

        setStatusBarColor(color);

    }

    /**
     * Status bar coloring needs API 21; on older versions the color only shows in the picker.
     */
    private void setStatusBarColor(int color) {
        if( Build.VERSION.SDK_INT >= Build.VERSION_CODES.LOLLIPOP ) {
            Window window = MainActivity.this.getWindow();

            window.addFlags(WindowManager.LayoutParams.FLAG_DRAWS_SYSTEM_BAR_BACKGROUNDS);

            window.setStatusBarColor(color);
        }
    }

    /**
     * Forces the next share to save the picture again instead of reusing the earlier file.
     */
    public void resetSavePath() {
        imageResultPath = null;
    }

    /**
     * The new bubble gets the image panel's size, is centered over it and is appended last, so it
     * becomes the top and edited bubble. The seek bars keep their previous positions until
     * setBubbleEditor runs.
     */
    private void addBubble() {
        BubbleView bubbleView = new BubbleView(MainActivity.this, originalImage, mImageWidth);
        FrameLayout.LayoutParams imgParam = (FrameLayout.LayoutParams) imgPanel.getLayoutParams();
        FrameLayout.LayoutParams bubbleParams = new FrameLayout.LayoutParams(imgParam.width, imgParam.height);
        bubbleParams.gravity = Gravity.CENTER;
        bubbleView.setLayoutParams(bubbleParams);

        bubbleList.add(bubbleView);

        layout.addView(bubbleView);

        showEditor(true);
    }

    public void showEditor(boolean showIt) {
        if (showIt)
            editorPanel.setVisibility(View.VISIBLE);
        else
            editorPanel.setVisibility(View.GONE);
    }


    /**
     * Measures before leaving for the picker, while the layout is on screen, so handleImage has
     * the area when the result arrives.
     */
    private void loadPhotoFromGallery() {
        measureOuterLayout();

        Intent i = new Intent(
                Intent.ACTION_PICK,
                android.provider.MediaStore.Images.Media.EXTERNAL_CONTENT_URI);

        startActivityForResult(i, RESULT_LOAD_IMAGE);
    }

    /**
     * Runs only while both sizes are 0, so the first measurement sticks. The width leaves room for
     * the side button panel. The height adds the toolbar height because handleImage hides the
     * action bar.
     */
    private void measureOuterLayout() {
        if (outerLayoutWidth == 0 && outerLayoutHeight == 0) {
            outerLayoutWidth = (int) (outerlayout.getWidth() - getResources().getDimension(R.dimen.button_panel_width));
            outerLayoutHeight = outerlayout.getHeight() + actionBarHeight;
        }
    }

    /**
     * Edits the top bubble's color. With no bubbles the initial-color lookup throws, and the catch
     * means no dialog appears.
     */
    private void showColorPicker() {
        try {
            ColorPickerDialogBuilder
                    .with(MainActivity.this)
                    .setTitle("Choose color")
                    .initialColor(bubbleList.get(bubbleList.size() - 1).getColor())
                    .wheelType(ColorPickerView.WHEEL_TYPE.CIRCLE)
                    .density(12)
                    .setOnColorSelectedListener(new OnColorSelectedListener() {
                        @Override
                        public void onColorSelected(int selectedColor) {

                        }
                    })
                    .setPositiveButton("ok", new ColorPickerClickListener() {
                        @Override
                        public void onClick(DialogInterface dialog, int selectedColor, Integer[] allColors) {
                            // The color is applied only on OK; the selection listener and cancel
                            // do nothing.
                            bubbleList.get(bubbleList.size() - 1).setColor(selectedColor);
                            setStatusBarColor(selectedColor);

                        }
                    })
                    .setNegativeButton("cancel", new DialogInterface.OnClickListener() {
                        @Override
                        public void onClick(DialogInterface dialog, int which) {

                        }
                    })
                    .build()
                    .show();
        } catch (Exception ex) {

        }
    }

    /**
     * With a saved file it opens the share chooser for it as a JPEG. Otherwise it saves first and,
     * on success, caches the path and calls itself again, which now takes the first branch. An
     * empty path, which Save reports on failure, stops the retry.
     */
    public void share() {
        if (imageResultPath != null) {
            Intent i = new Intent(android.content.Intent.ACTION_SEND);
            i.setType("image/jpeg");
            i.putExtra(Intent.EXTRA_STREAM, Uri.parse("file://" + imageResultPath));
            i.putExtra(android.content.Intent.EXTRA_TEXT, "#Sozoom");
            startActivity(Intent.createChooser(i, "Share Image"));
        } else {
            ArrayList<Bitmap> bitmaps = new ArrayList<>();
            for (int i = 0; i < bubbleList.size(); ++i) {
                bitmaps.add(bubbleList.get(i).getBitmap());
            }

            Save save = new Save(MainActivity.this, bitmaps, originalImage);
            final ProgressDialog ringProgressDialog = ProgressDialog.show(MainActivity.this, null, "Saving...", true);
            ringProgressDialog.setCancelable(true);
            save.setSaveSuccessListener(new Save.OnSaveSuccessListener() {
                @Override
                public void onSaveSuccess(String path) {
                    ringProgressDialog.dismiss();
                    if (!path.equals("")) {
                        imageResultPath = path;
                        share();
                    }
                }
            });

            save.execute();
        }

    }

    /**
     * Acts only when a bubble exists, and always on the top one.
     */
    @Override
    public void onProgressChanged(SeekBar seekBar, int progress, boolean fromUser) {

        if (bubbleList.size() > 0) {
            BubbleView bubble = bubbleList.get(bubbleList.size() - 1);
            if (seekBar.getId() == R.id.size) {
                // Size maps progress p to a radius of p pixels plus 10 dp, so progress 0 is the
                // smallest radius.
                bubble.setCircleRadius((int) (progress + Tools.convertDpToPixel(10, MainActivity.this)));
            } else {
                if (notUpdateBubble)
                    notUpdateBubble = false;
                else {
                    // Example: progress 40 with a baseline of 0.5 sets zoom 0.4 + 0.5 = 0.9.
                    float progressF = (progress / 100f);
                    progressF += ratioImageLayout;
                    Log.d("oakTag", progressF + "");
                    bubble.setZoom(progressF);

                }
            }
        }

    }

    @Override
    public void onStartTrackingTouch(SeekBar seekBar) {

    }

    @Override
    public void onStopTrackingTouch(SeekBar seekBar) {

    }

    /**
     * One handler for all buttons, dispatched by view id; the gallery and add buttons both start
     * the picker.
     */
    @Override
    public void onClick(View v) {

        switch (v.getId()) {
            case R.id.delete_btn:
                // The last child and the last list entry are the same bubble, so both are removed
                // together. The editor then either hides or shows the new top bubble.
                if (layout.getChildCount() > 1) {
                    layout.removeViewAt(layout.getChildCount() - 1);
                    bubbleList.remove(bubbleList.size() - 1);

                    if (layout.getChildCount() <= 1)
                        showEditor(false);
                    else {
                        BubbleView topBubble = bubbleList.get(bubbleList.size() - 1);
                        setBubbleEditor(topBubble.getZoom(), topBubble.getCircleRadius(), topBubble.getColor());
                    }

                }
                break;
            case R.id.add_photo_btn:
                loadPhotoFromGallery();
                break;
            case R.id.add_bubble_btn:
                addBubble();
                break;
            case R.id.color_picker:
                showColorPicker();
                break;
            case R.id.save_btn:

                // Same merge as in share, but it only stores the path and shows a toast, so a
                // later share reuses this file.
                ArrayList<Bitmap> bitmaps = new ArrayList<>();
                for (int i = 0; i < bubbleList.size(); ++i) {
                    bitmaps.add(bubbleList.get(i).getBitmap());
                }

                Save save = new Save(MainActivity.this, bitmaps, originalImage);
                save.setSaveSuccessListener(new Save.OnSaveSuccessListener() {
                    @Override
                    public void onSaveSuccess(String path) {
                        if (!path.equals("")) {
                            imageResultPath = path;
                            Toast.makeText(getApplicationContext(), "Save successful", Toast.LENGTH_SHORT).show();
                        }
                    }
                });

                save.execute();
                break;
            case R.id.share_btn:
                // The interstitial is shown, if any, before the share flow starts.
                if (interstitial != null) {
                    interstitial.show();
                }

                share();
                break;
            case R.id.add_fab_button:
                loadPhotoFromGallery();
                break;
        }
    }
}
