package org.sf.pkb.resources;

import org.eclipse.swt.graphics.Image;
import org.eclipse.swt.graphics.ImageData;
import org.eclipse.swt.graphics.PaletteData;
import org.eclipse.swt.widgets.Display;

/**
 * The program's images. The art is missing, so each one is a blank, fully transparent placeholder
 * of the size its callers expect.
 */
public class Resources {
	public static final Image IMAGE_RUN = createBlankImage(16, 16);
	public static final Image IMAGE_EDIT = createBlankImage(16, 16);
	public static final Image IMAGE_ADD = createBlankImage(16, 16);
	public static final Image IMAGE_DELETE = createBlankImage(16, 16);
	public static final Image IMAGE_NAV_BACKWARD = createBlankImage(16, 16);
	public static final Image IMAGE_NAV_FORWARD = createBlankImage(16, 16);
	public static final Image IMAGE_RETURN = createBlankImage(16, 16);
	public static final Image IMAGE_SAVE = createBlankImage(16, 16);
	public static final Image IMAGE_THIN_DOWN_ARROW = createBlankImage(11, 16);
	public static final Image IMAGE_WARNING = createBlankImage(16, 16);
	public static final Image IMAGE_IMPORT_WIZ = createBlankImage(48, 48);

	private static Image createBlankImage(int width, int height) {
		ImageData data = new ImageData(width, height, 24, new PaletteData(0xFF0000, 0xFF00, 0xFF));
		data.alphaData = new byte[width * height]; // all zero: every pixel transparent
		return new Image(Display.getDefault(), data);
	}
}
