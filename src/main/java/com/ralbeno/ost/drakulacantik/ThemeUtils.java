/*
 * Derives toolbar colours from themes: resolveThemeAttr finds the toolbar theme's style id,
 * getThemeColor reads its colorPrimary, and getForegroundColor and getSecondaryColor pick text
 * colours for that background. Nothing is cached; each call reads the theme again.
 */
package com.ralbeno.ost.drakulacantik;

import android.content.Context;
import android.content.res.TypedArray;
import android.graphics.Color;
import android.support.v4.graphics.ColorUtils;
import android.support.v7.view.ContextThemeWrapper;
import android.util.TypedValue;

/**
 * Colours taken from the app theme and from the toolbar theme it names (attr toolbar_theme).
 */
public final class ThemeUtils {
	/** Alpha of secondary text over its background, as in the Material text colours. */
	private static final float SECONDARY_ALPHA = 0.7f;

	private ThemeUtils() {
	}

	/**
	 * The resource id that attr holds in the context's theme, e.g. the style named by
	 * R.attr.toolbar_theme; 0 when the theme does not set attr.
	 */
	public static int resolveThemeAttr(Context context, int attr) {
		TypedValue value = new TypedValue();
		if (!context.getTheme().resolveAttribute(attr, value, true)) {
			return 0;
		}
		// resourceId is 0 when attr holds a literal value rather than a resource reference.
		return value.resourceId;
	}

	/**
	 * The background colour of the toolbar theme: colorPrimary with theme laid over the context's
	 * theme.
	 */
	public static int getThemeColor(Context context, int theme) {
		return resolveColorAttr(new ContextThemeWrapper(context, theme), R.attr.colorPrimary);
	}

	/**
	 * Opaque white on a dark baseColor, opaque black on a light one.
	 */
	public static int getForegroundColor(int baseColor) {
		// Alpha is forced to full so only RGB counts; e.g. grey 0x808080 has a luminance of about
		// 0.22 and gets white.
		if (ColorUtils.calculateLuminance(baseColor | 0xFF000000) < 0.5) {
			return Color.WHITE;
		}
		return Color.BLACK;
	}

	/**
	 * normalColor toned down towards baseColor, the way secondary text looks on that background.
	 */
	public static int getSecondaryColor(int baseColor, int normalColor) {
		// Mixes 30% base with 70% normal per channel, truncating, so white text on black gives
		// 0xFFB2B2B2.
		return ColorUtils.blendARGB(baseColor, normalColor, SECONDARY_ALPHA);
	}

	/**
	 * The colour that attr holds in the context's theme (a colour state list gives its default
	 * colour); 0 when the theme does not set attr.
	 */
	public static int resolveColorAttr(Context context, int attr) {
		TypedArray values = context.obtainStyledAttributes(new int[] { attr });
		int color = values.getColor(0, 0);
		// The TypedArray is recycled as soon as the colour is read and is not touched afterwards.
		values.recycle();
		return color;
	}
}
