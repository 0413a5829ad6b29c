// Stand-in for AndroidX's AppCompatActivity, which cannot be had here: only the members that
// MainActivity calls, handed on to the framework's Activity.
package androidx.appcompat.app;

import android.app.Activity;
import android.content.Intent;
import androidx.activity.OnBackPressedDispatcher;
import androidx.activity.result.ActivityResultCallback;
import androidx.activity.result.ActivityResultLauncher;
import androidx.activity.result.contract.ActivityResultContract;
import java.util.ArrayList;
import java.util.List;
import java.util.function.BiConsumer;

public class AppCompatActivity extends Activity {

    private final OnBackPressedDispatcher onBackPressedDispatcher =
            new OnBackPressedDispatcher(() -> AppCompatActivity.super.onBackPressed());

    /** Result handlers by request code: the index in this list. */
    private final List<BiConsumer<Integer, Intent>> resultHandlers = new ArrayList<>();

    public OnBackPressedDispatcher getOnBackPressedDispatcher() {
        return onBackPressedDispatcher;
    }

    @Override
    public void onBackPressed() {
        onBackPressedDispatcher.onBackPressed();
    }

    public <I, O> ActivityResultLauncher<I> registerForActivityResult(
            ActivityResultContract<I, O> contract, ActivityResultCallback<O> callback) {
        // Request codes here count up from 0 in registration order, unlike AndroidX, whose
        // registry picks random codes. Registering after the activity has started is also not
        // refused here, whereas AndroidX throws.
        int requestCode = resultHandlers.size();
        resultHandlers.add((resultCode, data) ->
                callback.onActivityResult(contract.parseResult(resultCode, data)));
        return new ActivityResultLauncher<I>() {
            @Override
            public void launch(I input) {
                startActivityForResult(contract.createIntent(AppCompatActivity.this, input), requestCode);
            }
        };
    }

    @Override
    protected void onActivityResult(int requestCode, int resultCode, Intent data) {
        if (requestCode >= 0 && requestCode < resultHandlers.size()) {
            resultHandlers.get(requestCode).accept(resultCode, data);
        } else {
            super.onActivityResult(requestCode, resultCode, data);
        }
    }
}
