/*
 * Moves a RenderRequest in and out of Intents and Bundles by Java serialization. Every method uses
 * the class name of RenderRequest as the key, so a request written by one method can be read back
 * by the matching from method. launch wraps toIntent and starts the activity for a result.
 */
package com.duanqu.qupai.ui.render;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.os.Bundle;

public class RenderRequestUtil {

    public static Intent toIntent(Context context, Class<? extends Activity> activity, RenderRequest request) {
        // CLEAR_TOP together with SINGLE_TOP reuses an instance of the target activity already on
        // the stack and clears everything above it, instead of stacking a second one.
        return new Intent(context, activity)
                .addFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP)
                .addFlags(Intent.FLAG_ACTIVITY_SINGLE_TOP)
                .addFlags(Intent.FLAG_ACTIVITY_NO_ANIMATION)
                .putExtra(RenderRequest.class.getName(), request);
    }

    public static RenderRequest fromIntent(Intent intent) {
        // Returns null when the intent has no such extra, and the cast fails if the key holds
        // another type.
        return (RenderRequest) intent.getSerializableExtra(RenderRequest.class.getName());
    }

    public static Bundle toBundle(RenderRequest request) {
        Bundle bundle = new Bundle();
        bundle.putSerializable(RenderRequest.class.getName(), request);
        return bundle;
    }

    public static RenderRequest fromBundle(Bundle bundle) {
        return (RenderRequest) bundle.getSerializable(RenderRequest.class.getName());
    }

    public static void launch(Activity caller,
                              Class<? extends Activity> activity, RenderRequest request, int request_code) {
        Intent intent = toIntent(caller, activity, request);
        // The result comes back to the caller's onActivityResult under request_code.
        caller.startActivityForResult(intent, request_code);
    }
}
