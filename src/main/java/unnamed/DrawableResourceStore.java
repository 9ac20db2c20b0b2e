/*
 * Keeps one lazily made instance, created under the class lock, that loads drawables through
 * Context.getDrawable under its own lock; createTintFilter turns a color and a PorterDuff mode
 * into a color filter.
 */
package unnamed;

import android.content.Context;
import android.graphics.PorterDuff;
import android.graphics.PorterDuffColorFilter;
import android.graphics.drawable.Drawable;

/**
 * Hands out drawables by resource id and makes tint filters.
 */
public final class DrawableResourceStore {
    public static DrawableResourceStore instance;
    public TintHooks hooks;

    public static synchronized DrawableResourceStore getInstance() {
        if (instance == null) {
            instance = new DrawableResourceStore();
        }
        return instance;
    }

    public final synchronized Drawable getDrawable(Context context, int resId) {
        return context.getDrawable(resId);
    }

    public static PorterDuffColorFilter createTintFilter(int color, PorterDuff.Mode mode) {
        return new PorterDuffColorFilter(color, mode);
    }
}
