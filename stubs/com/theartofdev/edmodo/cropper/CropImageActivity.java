// Replacement of the Android Image Cropper's screen: crops the centre of the picture to the asked ratio at once.
package com.theartofdev.edmodo.cropper;

import android.app.Activity;
import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.net.Uri;
import android.os.Bundle;

import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;

public class CropImageActivity extends Activity {

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        Intent result = new Intent();
        try {
            result.setData(crop(getIntent()));
            setResult(RESULT_OK, result);
        } catch (Exception e) {
            setResult(CropImage.CROP_IMAGE_ACTIVITY_RESULT_ERROR_CODE, result.putExtra(CropImage.EXTRA_ERROR, e));
        }
        finish();
    }

    /** Writes the cropped picture as a JPEG in the cache folder and gives its uri. */
    private Uri crop(Intent request) throws IOException {
        Uri source = request.getData();
        // Without a source uri the library's CropImageActivity opens an image picker, but this
        // stub ends at once with an error result.
        if (source == null) throw new IOException("No picture to crop");
        InputStream in = getContentResolver().openInputStream(source);
        if (in == null) throw new IOException("Cannot read " + source);
        Bitmap picture;
        try {
            picture = BitmapFactory.decodeStream(in);
        } finally {
            in.close();
        }
        if (picture == null) throw new IOException("Not a picture: " + source);
        int width = picture.getWidth(), height = picture.getHeight();
        int ratioX = request.getIntExtra(CropImage.EXTRA_RATIO_X, 0), ratioY = request.getIntExtra(CropImage.EXTRA_RATIO_Y, 0);
        if (ratioX > 0 && ratioY > 0) {
            if ((long) width * ratioY > (long) height * ratioX) width = Math.max(1, height * ratioX / ratioY);
            else height = Math.max(1, width * ratioY / ratioX);
        }
        Bitmap cropped = Bitmap.createBitmap(picture, (picture.getWidth() - width) / 2, (picture.getHeight() - height) / 2, width, height);
        File file = new File(getCacheDir(), "cropped_" + System.currentTimeMillis() + ".jpg");
        OutputStream out = new FileOutputStream(file);
        try {
            if (!cropped.compress(Bitmap.CompressFormat.JPEG, 90, out)) throw new IOException("Cannot write " + file);
        } finally {
            out.close();
        }
        return Uri.fromFile(file);
    }
}
