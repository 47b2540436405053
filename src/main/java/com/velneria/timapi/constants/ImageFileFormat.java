package com.velneria.timapi.constants;

/**
 * File format of image bytes.
 */
public enum ImageFileFormat {
	BMP,
	PNG,
	JPEG
}
