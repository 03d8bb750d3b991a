/*
 * Runs the merge and save off the UI thread as an AsyncTask. onPreExecute shows a progress dialog.
 * doInBackground draws each bubble bitmap in list order over the base image and writes the result
 * as a JPEG. onPostExecute reports the path, or an empty string on failure, to the listener and
 * dismisses the dialog. It must be created and executed on the UI thread, because the dialog and
 * the callbacks touch views.
 */
package com.melberio.sozoom;

import android.app.ProgressDialog;
import android.content.Context;
import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.net.Uri;
import android.os.AsyncTask;
import android.os.Environment;
import android.util.Log;
import android.widget.Toast;

import java.io.File;
import java.io.FileNotFoundException;
import java.io.FileOutputStream;
import java.io.IOException;
import java.util.ArrayList;

public class Save extends AsyncTask<String, Void, String> {

    /**
     * Called on the UI thread with the saved file's path, or with "" when saving failed.
     */
    public interface OnSaveSuccessListener{
        void onSaveSuccess(String path);
    }

    private OnSaveSuccessListener mListener;
    private Context mContext;

    private String imageResultPath;
    private ArrayList<Bitmap> mBubbleList;
    private Bitmap mOriginalImage;
    private ProgressDialog ringProgressDialog;

    // Setter
    public void setSaveSuccessListener(OnSaveSuccessListener eventListener) {
        mListener = eventListener;
    }

    /**
     * The list order is the drawing order, so later bitmaps end up on top.
     */
    public Save(Context context, ArrayList<Bitmap> bubbleList, Bitmap originalImage){
        mContext = context;
        mBubbleList = bubbleList;
        mOriginalImage = originalImage;
    }

    @Override
    protected void onPreExecute() {
        super.onPreExecute();

        ringProgressDialog = ProgressDialog.show(mContext, null, "Saving...", true);
        ringProgressDialog.setCancelable(true);

    }

    @Override
    protected String doInBackground(String... param) {

        // Each merge returns a new bitmap, so the caller's original is never drawn into; only this
        // field is replaced.
        for (int i = 0; i < mBubbleList.size(); ++i) {
            mOriginalImage = mergeBitmap(mOriginalImage, mBubbleList.get(i));
        }
        saveImageToGallery(mOriginalImage);

        // The returned text is only logged; success is judged by imageResultPath.
        return "Saving...";
    }

    @Override
    protected void onPostExecute(String result) {

        Log.d("oakTag", result);

        // imageResultPath is set only after a successful write, so null here covers every failure
        // inside saveImageToGallery.
        if (imageResultPath != null) {
            if (mListener != null) {
                mListener.onSaveSuccess(imageResultPath);
            }
        } else {
            Toast.makeText(mContext, "something went wrong please try again", Toast.LENGTH_SHORT).show();
            if (mListener != null) {
                mListener.onSaveSuccess("");
            }
        }
        ringProgressDialog.dismiss();

    }

    /**
     * Writes to a Sozoom folder in external storage, creating it if needed. Any I/O failure is
     * printed and leaves imageResultPath null.
     */
    public void saveImageToGallery(Bitmap bitmap) {
        try {

            File root = Environment.getExternalStorageDirectory();
            File file = new File(root.getAbsolutePath() + "/Sozoom");

            file.mkdirs();

            // Names use the current time in milliseconds, so successive saves get distinct files.
            String filename = String.format("sozoom_%d.jpg", System.currentTimeMillis());
            File outFile = new File(file, filename);

            FileOutputStream outStream = new FileOutputStream(outFile);

            // JPEG at quality 80; the stream is closed before the result is checked, so a failed
            // compress still releases the file.
            boolean written = bitmap.compress(Bitmap.CompressFormat.JPEG, 80, outStream);
            outStream.close();
            if (!written) {
                throw new IOException("JPEG compression failed");
            }
            imageResultPath = outFile.getAbsolutePath();
            // Tell the media scanner about the new file so that it is
            // immediately available to the user.
            Intent mediaScanIntent = new Intent(Intent.ACTION_MEDIA_SCANNER_SCAN_FILE);
            mediaScanIntent.setData(Uri.fromFile(outFile));
            mContext.sendBroadcast(mediaScanIntent);

        } catch (FileNotFoundException e) {
            // This runs on the background thread, so onPostExecute tells the user instead.
            e.printStackTrace();
        } catch (IOException e) {
            e.printStackTrace();
        }

    }

    /**
     * Returns a new bitmap with bm1's size and config: bm1 first, then bm2 stretched to exactly
     * cover it. Example: a 1000x750 overlay on a 4000x3000 base is scaled by 4 each way.
     */
    private Bitmap mergeBitmap(Bitmap bm1, Bitmap bm2){
        Bitmap bmOverlay = Bitmap.createBitmap(bm1.getWidth(), bm1.getHeight(), bm1.getConfig());
        Bitmap bitmap = Bitmap.createScaledBitmap(bm2, bm1.getWidth(), bm1.getHeight(), false);
        Canvas canvas = new Canvas(bmOverlay);
        canvas.drawBitmap(bm1, 0, 0, null);

        canvas.drawBitmap(bitmap, 0, 0, null);

        return bmOverlay;
    }

}
