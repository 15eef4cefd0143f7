/*
 * Editor action carrying one PurgeableBitmap as its raster data.
 */
package com.telnevia.polygon.brush;

public class RasterAction extends EditorAction
{
  PurgeableBitmap bitmap;
}
