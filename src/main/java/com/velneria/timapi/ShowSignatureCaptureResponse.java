package com.velneria.timapi;

import com.velneria.timapi.constants.ImageFileFormat;
import com.velneria.timapi.constants.Reason;

import java.awt.Image;
import java.awt.image.BufferedImage;
import java.io.ByteArrayInputStream;
import java.io.IOException;
import java.io.InputStream;

import javax.imageio.ImageIO;

/**
 * Signature capture result: a reason, the image bytes, and an Image decoded from those bytes once
 * in the constructor.
 */
public class ShowSignatureCaptureResponse {
  
  private final Reason reason;
  
  private final ImageFileFormat imageFileFormat;

  private final int imageWidth;

  private final int imageHeight;

  private final byte[] imageData;

  private final Image image;

  /**
   * Throws IOException when ImageIO fails while reading the bytes. Width and height are stored as
   * given and are not checked against the decoded image.
   */
  public ShowSignatureCaptureResponse(Reason reason, ImageFileFormat imageFileFormat, int imageWidth, int imageHeight, byte[] imageData)
      throws IOException
  {
    super();
    this.reason = reason;
    this.imageFileFormat = imageFileFormat;
    this.imageWidth = imageWidth;
    this.imageHeight = imageHeight;
    this.imageData = imageData;
    // Must follow the imageData assignment, because decoding reads that field.
    this.image = createImageFromData();
  }
  
  public Reason getReason() {
    return this.reason;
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
    sb.append("reason=").append(reason);
    sb.append(" ");
    sb.append("imageFileFormat=").append(imageFileFormat);
    sb.append(" ");
    sb.append("imageWidth=").append(imageWidth);
    sb.append(" ");
    sb.append("imageHeight=").append(imageHeight);
    sb.append(" ");
    // Only the byte count is printed, not the content. A null array prints as 0.
    sb.append("imageData=").append(imageData != null ? imageData.length : 0).append(" Bytes");
    sb.append(")");
    return sb.toString();
  }
  
  private Image createImageFromData() throws IOException {
    InputStream is = new ByteArrayInputStream(this.imageData);
    BufferedImage bufferedImage = null;
    try {
      // Returns null instead of throwing when no registered reader handles the format, so getImage
      // can return null.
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
