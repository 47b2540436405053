/*
 * Holds a signature image as its format, pixel width and height, and raw bytes, all fixed when the
 * object is built. It decodes nothing.
 */
package com.velneria.timapi;

import com.velneria.timapi.constants.ImageFileFormat;

public class SignatureInformation {

  private final ImageFileFormat imageFileFormat;
  
  private final int imageWidth;
  
  private final int imageHeight;
  
  /**
   * Stored and returned as the same array reference, with no copy.
   */
  private final byte[] imageData;

  public SignatureInformation(ImageFileFormat imageFileFormat, int imageWidth, int imageHeight, byte[] imageData) {
    this.imageFileFormat = imageFileFormat;
    this.imageWidth = imageWidth;
    this.imageHeight = imageHeight;
    this.imageData = imageData;
  }
  
  public ImageFileFormat getImageFileFormat() {
    return imageFileFormat;
  }
  
  public int getImageWidth() {
    return imageWidth;
  }
  
  public int getImageHeight() {
    return imageHeight;
  }
  
  public byte[] getImageData() {
    return imageData;
  }

  /**
   * Prints the byte count instead of the bytes, showing 0 when imageData is null; for example a
   * 512-byte array shows as "imageData=512 Bytes".
   */
  @Override
  public String toString() {
    StringBuilder sb = new StringBuilder();
    sb.append(getClass().getCanonicalName());
    sb.append("(");
    sb.append("imageData=").append(imageData != null ? imageData.length : 0).append(" Bytes");
    sb.append(" ");
    sb.append("imageFileFormat=").append(imageFileFormat);
    sb.append(" ");
    sb.append("imageWidth=").append(imageWidth);
    sb.append(" ");
    sb.append("imageHeight=").append(imageHeight);
    sb.append(")");
    return sb.toString();
  }

}
