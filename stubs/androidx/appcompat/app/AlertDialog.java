// Stand-in for AndroidX's AlertDialog, which cannot be had here: its Builder builds and shows the
// framework's AlertDialog.
package androidx.appcompat.app;

import android.content.Context;

public class AlertDialog {

    public static class Builder extends android.app.AlertDialog.Builder {
        public Builder(Context context) {
            super(context);
        }
    }
}
