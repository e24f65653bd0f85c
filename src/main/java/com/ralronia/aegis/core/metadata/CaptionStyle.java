/*
 * Holds caption colours as strings, padding in px for each side, and the font maximum and scale
 * factor, all fixed at construction.
 */
package com.ralronia.aegis.core.metadata;

import lombok.AllArgsConstructor;

/**
 * Caption colours, padding in px (top, right, bottom, left) and font limits.
 */
@AllArgsConstructor
public final class CaptionStyle {
    public final String color;
    public final String backgroundColor;
    public final float paddingTop;
    public final float paddingRight;
    public final float paddingBottom;
    public final float paddingLeft;
    public final float captionMaxFont;
    public final float captionScaleFactor;
}
