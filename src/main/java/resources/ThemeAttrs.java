package resources;

import com.ralrivan.tnpolicecug.R;

/**
 * Attribute ids of the merged resources: the theme attribute that AppCompat views read, and
 * Material's theme overlay attribute.
 */
public abstract class ThemeAttrs {
  public static final int theme = R.attr.theme;
  public static final int themeOverlay = R.attr.materialThemeOverlay;
}
