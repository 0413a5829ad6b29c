// Stand-in for AndroidX's ActivityResultCallback, which cannot be had here.
package androidx.activity.result;

public interface ActivityResultCallback<O> {

    void onActivityResult(O result);
}
