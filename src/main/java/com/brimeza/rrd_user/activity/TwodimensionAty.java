/*
 * Renders the "url" extra as a QR code. ZXing encodes the text into a bit matrix, the matrix is
 * copied into a black-and-white ARGB bitmap, and the bitmap is shown in an image view. Any
 * exception during encoding or display is caught and reported with a toast.
 */
package com.brimeza.rrd_user.activity;

import android.graphics.Bitmap;
import android.graphics.Color;
import android.os.Bundle;
import android.support.v7.widget.Toolbar;
import android.util.Log;
import android.view.View;
import android.widget.ImageView;

import com.brimeza.rrd_user.R;
import com.brimeza.rrd_user.util.Constants;
import com.brimeza.rrd_user.util.ToastUtil;
import com.google.zxing.BarcodeFormat;
import com.google.zxing.WriterException;
import com.google.zxing.common.BitMatrix;
import com.google.zxing.qrcode.QRCodeWriter;

/**
 * 分享链接的二维码，链接取 extra "url"
 */
public class TwodimensionAty extends BaseActivity {

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_twodimension);
        setStatusBarColor(this);
        Toolbar toolbar = getViewById(R.id.toolbar);
        toolbar.setTitle("二维码");
        setSupportActionBar(toolbar);
        toolbar.setNavigationIcon(R.mipmap.back);
        toolbar.setNavigationOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                finish();
            }
        });
        String url = getIntent().getStringExtra("url");
        Log.i(Constants.TAG, "二维码: " + url);
        try {
            ImageView image = getViewById(R.id.twodimension_image);
            // Catching Exception rather than only WriterException also covers runtime errors from
            // encoding or from creating the bitmap.
            image.setImageBitmap(createQRCode(url, 480));
        } catch (Exception e) {
            e.printStackTrace();
            ToastUtil.show("二维码生成失败");
        }
    }

    private static Bitmap createQRCode(String text, int size) throws WriterException {
        // Width and height are read back from the matrix instead of being taken as size, and the
        // pixel buffer and bitmap both use those values.
        BitMatrix matrix = new QRCodeWriter().encode(text, BarcodeFormat.QR_CODE, size, size);
        int width = matrix.getWidth();
        int height = matrix.getHeight();
        int[] pixels = new int[width * height];
        for (int y = 0; y < height; y++) {
            for (int x = 0; x < width; x++) {
                // The buffer is row-major: pixel (x, y) is stored at y * width + x, so x = 3, y =
                // 2 in a 480-wide matrix lands at index 963.
                pixels[y * width + x] = matrix.get(x, y) ? Color.BLACK : Color.WHITE;
            }
        }
        Bitmap bitmap = Bitmap.createBitmap(width, height, Bitmap.Config.ARGB_8888);
        // The stride equals width because each buffer row holds exactly one bitmap row.
        bitmap.setPixels(pixels, 0, width, 0, 0, width, height);
        return bitmap;
    }
}
