/*
 * Turns editor commands into URIs and back. The static builders write the scheme, the action name
 * as the host, and query parameters. run checks the scheme, reads the parameters and calls the
 * matching Executor method. executeAction runs an action at once while resumed and queues it
 * otherwise; onResume drains the queue and onPause stops it. An unknown scheme or action name is
 * logged and dropped, but a malformed number or page name makes parsing throw.
 */
package com.duanqu.qupai.editor;

import android.net.Uri;
import android.util.Log;

import com.duanqu.qupai.asset.AssetID;
import com.duanqu.qupai.project.UIEditorPage;

import java.util.ArrayList;

import javax.annotation.Nonnull;

/**
 * Editor actions written as URIs, e.g. "qupai-action://use-asset?type=7&id=3&confirm=false", so
 * they can travel in fragment arguments and result intents. Actions given while the editor is not
 * resumed wait until onResume and then run in the order they came.
 */
public class EditorAction {

    /**
     * What the editor does for each action.
     */
    public interface Executor {
        void doScrollTo(AssetID asset_id);

        void doUseAsset(int asset_type, int asset_id, boolean confirm);

        void doDownload(int asset_type, int asset_id);

        void doScrollToGroup(int asset_type, int asset_group);

        void doSwitchPage(@Nonnull UIEditorPage page);

        void doStartDubbing(boolean confirm);
    }

    private static final String TAG = "EditorAction";

    /**
     * Every action URI must use this scheme; run rejects any other.
     */
    private static final String SCHEME = "qupai-action";

    /**
     * Action names travel in the URI's host part.
     */
    private static final String ACTION_USE_ASSET = "use-asset";
    private static final String ACTION_SCROLL_TO = "scroll-to";
    private static final String ACTION_SCROLL_TO_GROUP = "scroll-to-group";
    private static final String ACTION_DOWNLOAD = "download";
    private static final String ACTION_SWITCH_PAGE = "switch-page";
    private static final String ACTION_START_DUBBING = "start-dubbing";

    private static final String QUERY_TYPE = "type";
    private static final String QUERY_ID = "id";
    private static final String QUERY_GROUP = "group";
    private static final String QUERY_PAGE = "page";
    private static final String QUERY_CONFIRM = "confirm";

    // asset types, as the editor's executors switch on them
    private static final int ASSET_TYPE_MV = 7;
    private static final int ASSET_TYPE_DIY_OVERLAY = 8;

    private final Executor _Executor;

    /**
     * Actions received while not resumed, oldest first.
     */
    private final ArrayList<Uri> _PendingList = new ArrayList<Uri>();

    private boolean _Resumed;

    public EditorAction(Executor executor) {
        _Executor = executor;
    }

    public void executeAction(String... action_list) {
        // Each string is parsed on its own; one with the wrong scheme is only logged when it runs.
        for (String action : action_list) {
            executeAction(Uri.parse(action));
        }
    }

    public void executeAction(Uri action) {
        // While paused the URI is kept as is, so its errors show only once it runs.
        if (_Resumed) {
            run(action);
        } else {
            _PendingList.add(action);
        }
    }

    public void onResume() {
        _Resumed = true;

        // An action may pause the editor (e.g. by opening another page); the rest then waits for
        // the next onResume.
        while (_Resumed && !_PendingList.isEmpty()) {
            // Each action is taken off the queue before it runs, so an action that pauses the
            // editor isn't run a second time on the next resume.
            run(_PendingList.remove(0));
        }
    }

    public void onPause() {
        // Actions that arrive from now on are queued.
        _Resumed = false;
    }

    private void run(Uri action) {
        if (!SCHEME.equals(action.getScheme())) {
            Log.e(TAG, "not an editor action: " + action);
            return;
        }

        final String name = action.getHost();
        if (ACTION_USE_ASSET.equals(name)) {
            // A missing confirm reads as false.
            _Executor.doUseAsset(getInt(action, QUERY_TYPE), getInt(action, QUERY_ID),
                    action.getBooleanQueryParameter(QUERY_CONFIRM, false));
        } else if (ACTION_SCROLL_TO.equals(name)) {
            _Executor.doScrollTo(new AssetID(getInt(action, QUERY_TYPE), getInt(action, QUERY_ID)));
        } else if (ACTION_SCROLL_TO_GROUP.equals(name)) {
            _Executor.doScrollToGroup(getInt(action, QUERY_TYPE), getInt(action, QUERY_GROUP));
        } else if (ACTION_DOWNLOAD.equals(name)) {
            _Executor.doDownload(getInt(action, QUERY_TYPE), getInt(action, QUERY_ID));
        } else if (ACTION_SWITCH_PAGE.equals(name)) {
            // A missing or unknown page name makes valueOf throw, so switch-page needs a valid
            // UIEditorPage constant name.
            _Executor.doSwitchPage(UIEditorPage.valueOf(action.getQueryParameter(QUERY_PAGE)));
        } else if (ACTION_START_DUBBING.equals(name)) {
            _Executor.doStartDubbing(action.getBooleanQueryParameter(QUERY_CONFIRM, false));
        } else {
            Log.e(TAG, "unknown editor action: " + action);
        }
    }

    /**
     * A missing value reads as -1, which the executors ignore.
     */
    private static int getInt(Uri action, String key) {
        final String value = action.getQueryParameter(key);
        // A value that isn't a number throws NumberFormatException.
        return value == null ? -1 : Integer.parseInt(value);
    }

    private static Uri.Builder newAction(String name) {
        // The name goes in as the authority, which is where getHost reads it back in run.
        return new Uri.Builder().scheme(SCHEME).authority(name);
    }

    public static Uri useAsset(AssetID asset_id, boolean confirm) {
        // run reads type, id and confirm back from these parameters.
        return newAction(ACTION_USE_ASSET)
                .appendQueryParameter(QUERY_TYPE, Integer.toString(asset_id.type))
                .appendQueryParameter(QUERY_ID, Integer.toString(asset_id.id))
                .appendQueryParameter(QUERY_CONFIRM, Boolean.toString(confirm))
                .build();
    }

    public static String useMVString(int mv_id) {
        // Uses the MV type with confirm=false, as a string that fits fragment arguments.
        return useAsset(new AssetID(ASSET_TYPE_MV, mv_id), false).toString();
    }

    public static String scrollToMVString(int mv_id) {
        // The same parameters as useMVString, but for scroll-to, which doScrollTo receives as an
        // AssetID.
        return newAction(ACTION_SCROLL_TO)
                .appendQueryParameter(QUERY_TYPE, Integer.toString(ASSET_TYPE_MV))
                .appendQueryParameter(QUERY_ID, Integer.toString(mv_id))
                .build().toString();
    }

    public static String scrollToDIYOverlayGroupString(int group_id) {
        // Only type and group are written; the missing id would read as -1.
        return newAction(ACTION_SCROLL_TO_GROUP)
                .appendQueryParameter(QUERY_TYPE, Integer.toString(ASSET_TYPE_DIY_OVERLAY))
                .appendQueryParameter(QUERY_GROUP, Integer.toString(group_id))
                .build().toString();
    }

    public static String switchPageString(@Nonnull UIEditorPage page) {
        // Written as the enum constant's name, so valueOf in run can read it back.
        return newAction(ACTION_SWITCH_PAGE)
                .appendQueryParameter(QUERY_PAGE, page.name())
                .build().toString();
    }

    public static Uri startDubbing(boolean confirm) {
        return newAction(ACTION_START_DUBBING)
                .appendQueryParameter(QUERY_CONFIRM, Boolean.toString(confirm))
                .build();
    }
}
