package org.sf.pkb.util;

public class FontUtil
{
    /**
     * Conversion type of convert: a size in points to a CSS size in pixels.
     */
    public static final int PT_TO_PX = 1;

    /**
     * For example convert("10", PT_TO_PX) gives "13px" (96 pixels to 72 points).
     */
    public String convert(String size, int type)
    {
        float value = Float.parseFloat(size.trim());
        if (type == PT_TO_PX)
        {
            return Math.round(value * 96f / 72f) + "px";
        }
        return size.trim();
    }
}
