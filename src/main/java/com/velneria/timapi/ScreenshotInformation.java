package com.velneria.timapi;

import com.velneria.timapi.constants.ImageFileFormat;

import java.awt.Image;
import java.awt.image.BufferedImage;
import java.io.ByteArrayInputStream;
import java.io.IOException;
import java.io.InputStream;

import javax.imageio.ImageIO;

/**
 * Holds a screenshot as raw bytes, plus an Image decoded from those bytes once, at construction.
 */
public class ScreenshotInformation {

  private final ImageFileFormat imageFileFormat;

  private final int imageWidth;

  private final int imageHeight;

  private final byte[] imageData;

  private final Image image;

  /**
   * Decoding runs here, so a read failure surfaces as IOException from the constructor. Width and
   * height are stored as given and are not taken from the decoded image.
   */
  public ScreenshotInformation(ImageFileFormat imageFileFormat, int imageWidth, int imageHeight, byte[] imageData)
      throws IOException
  {
    this.imageFileFormat = imageFileFormat;
    this.imageWidth = imageWidth;
    this.imageHeight = imageHeight;
    this.imageData = imageData;
    // Must come after imageData is assigned, since decoding reads that field.
    image = createImageFromData();
  }

  /**
   * The format of the image data returned by {@link #getImageData()}.
   * 
   * @return The image file format
   */
  public ImageFileFormat getImageFileFormat() {
    return imageFileFormat;
  }

  /**
   * The width (in pixels) of the image returned by {@link #getImage()}.
   * 
   * @return The image width
   */
  public int getImageWidth() {
    return imageWidth;
  }

  /**
   * The height (in pixels) of the image returned by {@link #getImage()}.
   * 
   * @return The image height
   */
  public int getImageHeight() {
    return imageHeight;
  }

  /**
   * The image data of the image. The content depends on the file format as returned by
   * {@link #getImageFileFormat()}, e.g. <code>BMP</code> will return the raw bytes of a bitmap.
   * 
   * @return The bytes of the image.
   */
  public byte[] getImageData() {
    return imageData;
  }

  /**
   * The {@link Image} that was created from {@link #getImageData()}. This should work for all
   * imaging formats, including <code>BMP</code> as long as Java can find a codec for the image
   * data.
   * 
   * @return An {@link Image} object
   */
  public Image getImage() {
    return image;
  }

  /**
   * @see java.lang.Object#toString()
   */
  @Override
  public String toString() {
    StringBuilder sb = new StringBuilder();
    sb.append(getClass().getCanonicalName());
    sb.append("(");
    sb.append("imageFileFormat=").append(imageFileFormat);
    sb.append(" ");
    sb.append("imageWidth=").append(imageWidth);
    sb.append(" ");
    sb.append("imageHeight=").append(imageHeight);
    sb.append(" ");
    sb.append("imageData=").append(imageData != null ? imageData.length : 0).append(" Bytes");
    sb.append(")");
    return sb.toString();
  }
  
  private Image createImageFromData() throws IOException {
    InputStream is = new ByteArrayInputStream(this.imageData);
    BufferedImage bufferedImage = null;
    try {
      // ImageIO.read returns null rather than throwing when no installed reader recognises the
      // bytes, so getImage can return null.
      bufferedImage = ImageIO.read(is);
    } catch (IOException e) {
      is.close();
      throw e;
    }
    if (bufferedImage == null) {
      // no image reader found
      is.close();
    }
    return bufferedImage;
  }

}
