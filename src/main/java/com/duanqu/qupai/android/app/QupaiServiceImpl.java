/*
 * Launches the video recording screen from an Activity or a Fragment, using the EditorCreateInfo
 * given through the nested Builder. Each overload builds an intent for VideoActivity that carries
 * the output file URI as its data and the create info as extras. It then lets
 * SessionClientActivityModule.apply attach the session client factory and session settings, and
 * starts it for a result. setEditorCreateInfo must be called before build, because both overloads
 * dereference the stored info.
 */
package com.duanqu.qupai.android.app;

import android.app.Activity;
import android.app.Fragment;
import android.content.Intent;

import com.duanqu.qupai.VideoActivity;
import com.duanqu.qupai.engine.session.SessionClientActivityModule;
import com.duanqu.qupai.recorder.EditorCreateInfo;

import java.io.Serializable;
import java.util.concurrent.TimeUnit;

public class QupaiServiceImpl implements Serializable{
    /**
     * The reference is final but the object is not; the Fragment overload changes its fields.
     */
    private final EditorCreateInfo _CreateInfo;

    public EditorCreateInfo getCreateInfo() {
        return _CreateInfo;
    }

    public static final class Builder {
        EditorCreateInfo _CreateInfo;

        public Builder setEditorCreateInfo(EditorCreateInfo info) {
            _CreateInfo = info;
            return this;
        }

        public QupaiServiceImpl build() {
            QupaiServiceImpl result = new QupaiServiceImpl(this);
            return result;
        }

    }

    public QupaiServiceImpl(Builder builder) {
        _CreateInfo = builder._CreateInfo;
    }

    public void showRecordPage(Activity activity, int requestCode) {

        final Intent intent = new Intent(activity, VideoActivity.class);

        // The output file URI becomes the intent data; the rest of the create info travels as
        // extras.
        intent.setData(_CreateInfo.getFileUri());
        _CreateInfo.putExtra(intent);

        // The intent returned by apply, not the one built above, is the one launched.
        Intent i = SessionClientActivityModule.apply(intent,
                EditorCreateInfo.SessionClientFactoryImpl.class, _CreateInfo.get_SessionCreateInfo());

        // The result comes back to the activity's onActivityResult with this requestCode.
        activity.startActivityForResult(i, requestCode);
    }
    
    public void showRecordPage(Fragment fragment, int requestCode){
    	// Unlike the Activity overload, this one overwrites the shared create info: 8 s converted
    	// to nanoseconds gives 8,000,000,000, no next intent, and a 240x427 thumbnail. The overwrite
    	// stays in place for any later call on the same instance.
    	_CreateInfo.setDurationNano(TimeUnit.SECONDS.toNanos(8));
    	_CreateInfo.setNextIntent(null);
    	_CreateInfo.setOutputThumbnailSize(240,427);
    	final Intent intent =new Intent(fragment.getActivity(), VideoActivity.class);
    	intent.setData(_CreateInfo.getFileUri());
    	_CreateInfo.putExtra(intent);
    	Intent i = SessionClientActivityModule.apply(intent,
                EditorCreateInfo.SessionClientFactoryImpl.class, _CreateInfo.get_SessionCreateInfo());
    	fragment.startActivityForResult(i, requestCode);
    }
}
