/*
 * Process-wide drawable helper. ensureInstance lazily creates the single instance, binds it to the
 * shared DrawableResourceStore and installs TintHooks there. getDrawable delegates to that store,
 * and tintDrawable applies or clears a color filter from a tint spec. ensureInstance must run
 * before instance or getDrawable is used.
 */
package unnamed;

import android.content.Context;
import android.content.res.ColorStateList;
import android.graphics.PorterDuff;
import android.graphics.PorterDuffColorFilter;
import android.graphics.drawable.Drawable;
import android.util.Log;

public final class ResourceManager
{
    public static ResourceManager instance;
    public static final PorterDuff.Mode DEFAULT_MODE = PorterDuff.Mode.SRC_IN;
    public DrawableResourceStore store;

    /**
     * Synchronized on the class, so concurrent first calls create only one instance. The hooks are
     * set while holding the store's lock.
     */
    public static synchronized void ensureInstance()
    {
        if (instance == null) {
            instance = new ResourceManager();
            instance.store = DrawableResourceStore.getInstance();
            DrawableResourceStore store = instance.store;
            TintHooks hooks = new TintHooks();
            synchronized (store) {
                store.hooks = hooks;
            }
        }
    }

    public final synchronized Drawable getDrawable(Context context, int resId)
    {
        return this.store.getDrawable(context, resId);
    }

    public static void tintDrawable(Drawable drawable, TintSpec info, int[] stateSet)
    {
        // If mutate returns a different object, a filter would not reach the caller's drawable, so
        // it only logs and leaves the drawable untouched.
        if (DrawableChecks.canMutate(drawable) && drawable.mutate() != drawable) {
            Log.d("ResourceManagerInternal", "Mutated drawable is not the same instance as the input.");
            return;
        }
        // Either a tint list or a tint mode alone is enough to apply a filter. A missing mode
        // defaults to SRC_IN. A missing list leaves the filter null, which clears any existing
        // filter. The color is taken for stateSet, with 0 when no state matches.
        if (info.hasTintList || info.hasTintMode) {
            ColorStateList list = null;
            if (info.hasTintList) {
                list = info.tintList;
            }
            PorterDuff.Mode mode = DEFAULT_MODE;
            if (info.hasTintMode) {
                mode = info.tintMode;
            }
            PorterDuffColorFilter filter =  null;
            if (list != null && mode != null) {
                filter = DrawableResourceStore.createTintFilter(list.getColorForState(stateSet, 0), mode);
            }
            drawable.setColorFilter(filter);
        } else {
            drawable.clearColorFilter();
        }
    }
}
