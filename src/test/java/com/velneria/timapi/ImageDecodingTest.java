/*
 * Encodes a 3×2 image to PNG with ImageIO, then checks that ScreenshotInformation and
 * ShowSignatureCaptureResponse both decode those bytes back to the same size and pixel. Bytes that
 * are not an image give a null image instead of an exception.
 */
package com.velneria.timapi;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;

import com.velneria.timapi.constants.ImageFileFormat;
import com.velneria.timapi.constants.Reason;

import java.awt.image.BufferedImage;
import java.io.ByteArrayOutputStream;

import javax.imageio.ImageIO;

import org.junit.Test;

public class ImageDecodingTest {

	@Test
	public void decodesPngAndGivesNoImageForUnreadableBytes() throws Exception {
		BufferedImage source = new BufferedImage(3, 2, BufferedImage.TYPE_INT_RGB);
		// Only pixel (2,1) is non-zero, so reading it back checks that pixel positions survive the
		// round trip.
		source.setRGB(2, 1, 0xff0000);
		ByteArrayOutputStream png = new ByteArrayOutputStream();
		ImageIO.write(source, "png", png);

		BufferedImage screenshot = (BufferedImage) new ScreenshotInformation(ImageFileFormat.PNG, 3, 2, png.toByteArray()).getImage();
		assertEquals(3, screenshot.getWidth());
		assertEquals(2, screenshot.getHeight());
		// getRGB returns ARGB, so the mask drops the alpha byte before comparing.
		assertEquals(0xff0000, screenshot.getRGB(2, 1) & 0xffffff);
		BufferedImage signature = (BufferedImage) new ShowSignatureCaptureResponse(Reason.CAPTURED, ImageFileFormat.PNG, 3, 2, png.toByteArray()).getImage();
		assertEquals(0xff0000, signature.getRGB(2, 1) & 0xffffff);

		byte[] garbage = {1, 2, 3, 4};
		assertNull(new ScreenshotInformation(ImageFileFormat.PNG, 3, 2, garbage).getImage());
		assertNull(new ShowSignatureCaptureResponse(Reason.CAPTURED, ImageFileFormat.PNG, 3, 2, garbage).getImage());
	}
}
