/*
 * Stand-in for the scanner of com.yzq.zxinglibrary, which no registry here serves; the camera is
 * a device, so its frame is a binary grayscale PGM file (P5), camera.pgm in getFilesDir(). The
 * frame is decoded with com.google.zxing:core: RESULT_OK with the text in the extra
 * "codedContent", or RESULT_CANCELED when there is no frame or no code in it.
 */
package com.yzq.zxinglibrary.android;

import android.app.Activity;
import android.content.Intent;
import android.os.Bundle;

import com.google.zxing.BinaryBitmap;
import com.google.zxing.MultiFormatReader;
import com.google.zxing.PlanarYUVLuminanceSource;
import com.google.zxing.ReaderException;
import com.google.zxing.common.HybridBinarizer;

import java.io.File;
import java.io.IOException;
import java.nio.file.Files;
import java.util.Arrays;

public class CaptureActivity extends Activity {

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        try {
            byte[] pgm = Files.readAllBytes(new File(getFilesDir(), "camera.pgm").toPath());
            // Header: P5, width, height, maxval, each after white space, '#' comments allowed;
            // one white space byte, then one byte a pixel.
            int[] header = new int[3];
            int pos = 2;
            for (int i = 0; i < 3; i++) {
                while (Character.isWhitespace(pgm[pos]) || pgm[pos] == '#') {
                    if (pgm[pos] == '#') {
                        while (pgm[pos] != '\n') pos++;
                    }
                    pos++;
                }
                while (Character.isDigit(pgm[pos])) header[i] = header[i] * 10 + pgm[pos++] - '0';
            }
            byte[] pixels = Arrays.copyOfRange(pgm, pos + 1, pos + 1 + header[0] * header[1]);
            PlanarYUVLuminanceSource frame = new PlanarYUVLuminanceSource(pixels, header[0], header[1],
                    0, 0, header[0], header[1], false);
            String text = new MultiFormatReader().decode(new BinaryBitmap(new HybridBinarizer(frame))).getText();
            setResult(RESULT_OK, new Intent().putExtra("codedContent", text));
        } catch (IOException | ReaderException | RuntimeException e) {
            setResult(RESULT_CANCELED);
        }
        finish();
    }
}
