/*
 * Base for serializable requests that open an Activity. toIntent stores the request object itself
 * in a Bundle under KEY and targets the Activity class that encloses the request's subclass. The
 * static from() methods read the object back from an Intent or a fragment's arguments and call its
 * unmarshall hook. Subclasses override the Bundle versions of marshall and unmarshall to carry
 * extra fields.
 */
package com.duanqu.qupai.engine.session;

import android.app.Activity;
import android.app.Fragment;
import android.content.Context;
import android.content.Intent;
import android.os.Bundle;

import java.io.Serializable;

public class PageRequest implements Serializable {
    /**
     * Every subclass stores its request under this same key, the SessionPageRequest class name.
     */
    public static final String KEY = SessionPageRequest.class.getName();

    public static <T extends SessionPageRequest> T from(Activity activity) {
        Intent intent = activity.getIntent();
        return from(intent);
    }

    public static <T extends SessionPageRequest> T from(Fragment fragment) {
        Bundle bundle = fragment.getArguments();
        return from(bundle);
    }

    public static <T extends SessionPageRequest> T from(Bundle bundle) {
        // The key must be present, because unmarshall is called on the result directly.
        T request = (T)bundle.getSerializable(KEY);
        request.unmarshall(bundle);
        return request;
    }

    public static <T extends SessionPageRequest> T from(Intent intent) {
        T request = (T)intent.getSerializableExtra(KEY);
        request.unmarshall(intent);
        return request;
    }

    protected void marshall(Bundle bundle) {
        bundle.putSerializable(KEY, this);
    }

    protected void unmarshall(Bundle bundle) {

    }

    /**
     * Wraps the Bundle form in the intent's extras, so subclasses only need to override the Bundle
     * methods.
     */
    protected void marshall(Intent intent) {
        Bundle bundle = new Bundle();
        marshall(bundle);
        intent.putExtras(bundle);
    }

    protected void unmarshall(Intent intent) {
        Bundle bundle = intent.getExtras();
        unmarshall(bundle);
    }

    public final Intent toIntent(Context context) {
        Intent intent = new Intent(context, getActivityClass());
        marshall(intent);
        return intent;
    }

    public void startForResult(Activity activity, int request_code) {
        Intent intent = toIntent(activity);
        activity.startActivityForResult(intent, request_code);
    }

    public void startWithFlags(Activity activity, int flags) {
        Intent intent = toIntent(activity);
        intent.addFlags(flags);
        activity.startActivity(intent);
    }

    public void startForResult(Fragment fragment, int request_code) {
        Intent intent = toIntent(fragment.getActivity());
        fragment.startActivityForResult(intent, request_code);
    }

    protected final Class<? extends Activity> getActivityClass() {
        // The target screen is the class enclosing the request's subclass. A request nested in an
        // Activity opens that Activity; otherwise the result is null.
        Class<?> next = getClass().getEnclosingClass();
        if(Activity.class.isAssignableFrom(next)) {
            return (Class<? extends Activity>)next;
        }
        return null;
    }

}
