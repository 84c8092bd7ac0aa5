/*
 * Stand-in for Android-Image-Cropper (com.theartofdev.edmodo.cropper), which no registry serves:
 * the image is picked through the framework picker and handed back as a file, without a crop
 * window.
 */
package com.theartofdev.edmodo.cropper;

public class CropImageView {
    /**
     * When a crop window shows its guidelines; with no crop window, it has no effect.
     */
    public enum Guidelines { ON }
}
