package com.renritec.app;

import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.util.Base64;

import com.google.zxing.BinaryBitmap;
import com.google.zxing.DecodeHintType;
import com.google.zxing.RGBLuminanceSource;
import com.google.zxing.common.HybridBinarizer;
import com.google.zxing.qrcode.QRCodeReader;

import java.util.EnumMap;
import java.util.Map;

/**
 * Decodes a QR code from an image the page hands over as a data URL, such as
 * "data:image/png;base64,iVBOR...". Returns the code's text, or "" when the input is not an
 * image or holds no readable QR code.
 */
final class QrDecoder {
    private QrDecoder() {}

    static String decode(String imageDataUrl) {
        try {
            if (imageDataUrl == null) return "";
            int comma = imageDataUrl.indexOf(',');
            // Only the part after the comma is image data; a bare base64 string is taken whole.
            byte[] bytes = Base64.decode(imageDataUrl.substring(comma + 1), Base64.DEFAULT);
            Bitmap bmp = BitmapFactory.decodeByteArray(bytes, 0, bytes.length);
            if (bmp == null) return "";
            int w = bmp.getWidth(), h = bmp.getHeight();
            int[] px = new int[w * h];
            bmp.getPixels(px, 0, w, 0, 0, w, h);
            Map<DecodeHintType, Object> hints = new EnumMap<>(DecodeHintType.class);
            hints.put(DecodeHintType.TRY_HARDER, Boolean.TRUE);
            BinaryBitmap bin = new BinaryBitmap(new HybridBinarizer(new RGBLuminanceSource(w, h, px)));
            return new QRCodeReader().decode(bin, hints).getText();
        } catch (Exception e) {
            return "";
        }
    }
}
