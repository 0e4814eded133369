/*
 * Robolectric test of the "decodeQr" bridge call using ZXing to make the input. It encodes a known
 * text as a 240×240 QR code, paints it into an RGB image and passes it as a PNG data URL,
 * expecting the text back. A blank image and a non-image data URL must both give an empty string.
 */
package com.renritec.app;

import static org.junit.Assert.assertEquals;

import com.google.zxing.BarcodeFormat;
import com.google.zxing.common.BitMatrix;
import com.google.zxing.qrcode.QRCodeWriter;

import java.awt.image.BufferedImage;
import java.io.ByteArrayOutputStream;
import java.util.Base64;

import javax.imageio.ImageIO;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

@RunWith(RobolectricTestRunner.class)
public class QrTest {
    /**
     * Encodes the image as PNG and prefixes "data:image/png;base64,", the form decodeQr takes.
     */
    private static String png(BufferedImage img) throws Exception {
        ByteArrayOutputStream out = new ByteArrayOutputStream();
        ImageIO.write(img, "png", out);
        return "data:image/png;base64," + Base64.getEncoder().encodeToString(out.toByteArray());
    }

    @Test
    public void decodeQrReadsAQrImageAndAnswersEmptyOtherwise() throws Exception {
        String text = "https://renritec.example/pair?code=42";
        BitMatrix m = new QRCodeWriter().encode(text, BarcodeFormat.QR_CODE, 240, 240);
        BufferedImage qr = new BufferedImage(240, 240, BufferedImage.TYPE_INT_RGB);
        BufferedImage blank = new BufferedImage(240, 240, BufferedImage.TYPE_INT_RGB);
        for (int y = 0; y < 240; y++) {
            for (int x = 0; x < 240; x++) {
                // Set modules become black and unset ones white; the blank image is white
                // everywhere.
                qr.setRGB(x, y, m.get(x, y) ? 0 : 0xffffff);
                blank.setRGB(x, y, 0xffffff);
            }
        }
        MainActivity a = Ui.launch().get();
        assertEquals(text, Ui.call(a, "RenriTecAndroid", "decodeQr", png(qr)));
        assertEquals("", Ui.call(a, "RenriTecAndroid", "decodeQr", png(blank)));
        // A well-formed data URL whose payload is text rather than an image.
        assertEquals("", Ui.call(a, "RenriTecAndroid", "decodeQr", "data:text/plain;base64,aGk="));
    }
}
