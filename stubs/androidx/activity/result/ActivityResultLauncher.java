// Stand-in for AndroidX's ActivityResultLauncher, which cannot be had here.
package androidx.activity.result;

public abstract class ActivityResultLauncher<I> {

    public abstract void launch(I input);
}
