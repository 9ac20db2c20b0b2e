package unnamed;

import android.graphics.drawable.Drawable;
import android.graphics.drawable.DrawableContainer;
import android.graphics.drawable.DrawableWrapper;

public final class DrawableChecks {
    /**
     * A container can be mutated only when each of its children can, a wrapper when its drawable
     * can; any other drawable can.
     */
    public static boolean canMutate(Drawable drawable) {
        if (drawable instanceof DrawableContainer) {
            Drawable.ConstantState state = drawable.getConstantState();
            if (state instanceof DrawableContainer.DrawableContainerState) {
                for (Drawable child : ((DrawableContainer.DrawableContainerState) state).getChildren()) {
                    if (child != null && !canMutate(child)) {
                        return false;
                    }
                }
            }
            return true;
        }
        if (drawable instanceof DrawableWrapper) {
            Drawable inner = ((DrawableWrapper) drawable).getDrawable();
            return inner == null || canMutate(inner);
        }
        return true;
    }
}
