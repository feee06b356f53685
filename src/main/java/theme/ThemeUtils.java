/*
 * Builds the context a Material view should inflate with. The base is the view's
 * materialThemeOverlay style, with the view's own theme attribute laid on top. wrapWithStyle reads
 * the overlay id through readStyleAttr, and wraps the context only when that id is set and not
 * already in place. It then applies the id from readThemeStyle over the wrapper so the view's
 * explicit theme takes priority.
 */
package theme;

import android.content.Context;
import android.content.res.TypedArray;
import android.util.AttributeSet;

import androidx.appcompat.view.ContextThemeWrapper;

import com.google.android.material.R;

public abstract class ThemeUtils {

  private static final int[] THEME_ATTRS = new int[]{android.R.attr.theme, R.attr.theme};
  private static final int[] STYLE_ATTRS = new int[]{R.attr.materialThemeOverlay};

  private static int readThemeStyle(Context context, AttributeSet attrs) {
    TypedArray array = context.obtainStyledAttributes(attrs, THEME_ATTRS);
    int theme = array.getResourceId(0, 0);
    int libraryTheme = array.getResourceId(1, 0);
    array.recycle();
    // android:theme wins when set. When it is 0, the library theme attribute is used, so an unset
    // android:theme with app:theme X gives X.
    return theme == 0 ? libraryTheme : theme;
  }

  private static int readStyleAttr(Context context, AttributeSet attrs, int defStyleAttr, int defStyleRes) {
    TypedArray array = context.obtainStyledAttributes(attrs, STYLE_ATTRS, defStyleAttr, defStyleRes);
    int style = array.getResourceId(0, 0);
    array.recycle();
    return style;
  }

  public static Context wrapWithStyle(Context context, AttributeSet attrs, int defStyleAttr, int defStyleRes) {
    int styleId = readStyleAttr(context, attrs, defStyleAttr, defStyleRes);
    boolean alreadyWrapped = (context instanceof ContextThemeWrapper)
        && ((ContextThemeWrapper) context).getThemeResId() == styleId;
    // The same context is returned when there is no overlay, or when it is already wrapped with
    // this overlay. This stops repeated calls from stacking identical wrappers.
    if (styleId == 0 || alreadyWrapped) {
      return context;
    }
    Context res = new ContextThemeWrapper(context, styleId);
    int themeId = readThemeStyle(context, attrs);
    if (themeId != 0) {
      // Applying with force set to true lets the view's own theme override values from the
      // overlay.
      res.getTheme().applyStyle(themeId, true);
    }
    return res;
  }
}
