package com.brirevex;

/**
 * A view of a form that shows an image, such as a graph the server drew.
 */
public interface ImageDisplay {

	public void setImage(byte[] imageData, Integer width, Integer height);
}
