/*
 * _VideoList holds every file passed in and is not changed after onCreate. _ShownList is the
 * subset the FileAdapter reads, rebuilt in place by showDir on each folder click and starting with
 * every file. The page only reads its intent extras and writes a result, so the caller builds both
 * lists.
 */
package com.duanqu.qupai.trim;

import android.app.Activity;
import android.content.Intent;
import android.os.Bundle;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AbsListView;
import android.widget.AdapterView;
import android.widget.ArrayAdapter;
import android.widget.BaseAdapter;
import android.widget.GridView;
import android.widget.ImageView;
import android.widget.ListView;

import com.duanqu.qupai.engine.session.PageRequest;
import com.duanqu.qupai.engine.session.SessionPageRequest;
import com.duanqu.qupai.engine.session.VideoSessionClient;
import com.duanqu.qupai.recorder.R;
import com.duanqu.qupai.utils.FontUtil;
import com.nostra13.universalimageloader.core.ImageLoader;

import java.util.ArrayList;

/**
 * The whole gallery list by folder: the files come in the "video_list" extra and the folders in
 * "dir_list" (VideoInfoBean, VideoDirBean). A folder picked in R.id.dir_list narrows the files in
 * R.id.file_grid; the file picked there goes back as the KEY_FILE extra of a RESULT_OK intent.
 */
public class VideoFileActivity extends Activity {

    /**
     * Extra key under which the chosen VideoInfoBean is returned; callers read the result back
     * with this constant.
     */
    public static final String KEY_FILE = "video_info";

    /**
     * Launch request for this page; it adds nothing to the session page request it copies.
     */
    public static final class Request extends SessionPageRequest {

        public Request(SessionPageRequest original) {
            super(original);
        }
    }

    private ArrayList<VideoInfoBean> _VideoList;
    /**
     * Final and cleared in place, so the adapter always reads the same list object.
     */
    private final ArrayList<VideoInfoBean> _ShownList = new ArrayList<VideoInfoBean>();
    private final FileAdapter _FileAdapter = new FileAdapter();

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        // The session client and the Dagger-built name resolver are set up before super.onCreate,
        // so the UI settings' theme is applied before any view is created.
        final Request request = PageRequest.from(this);
        final VideoSessionClient client = request.getVideoSessionClient(this);
        final GalleryNameResolver resolver = DaggerGalleryComponent.builder()
                .galleryModule(new GalleryModule(this))
                .videoSessionClient(client)
                .build()
                .getGalleryNameResolver();
        client.getUISettings().applyTheme(this);

        super.onCreate(savedInstanceState);

        FontUtil.applyFontByContentView(this, R.layout.activity_qupai_video_file);

        // Both extras must be present and hold ArrayLists of these bean types; the casts are
        // unchecked.
        _VideoList = (ArrayList<VideoInfoBean>) getIntent().getSerializableExtra("video_list");
        final ArrayList<VideoDirBean> dir_list = (ArrayList<VideoDirBean>) getIntent().getSerializableExtra("dir_list");

        final ArrayList<String> titles = new ArrayList<String>();
        // One title per folder in list order. For example, /sdcard/DCIM with no mapped resource
        // and a count of 12 becomes "DCIM (12)".
        for (VideoDirBean dir : dir_list) {
            titles.add(resolver.getName(dir.getDirPath()) + " (" + dir.getCount() + ")");
        }
        final ListView dir_view = (ListView) findViewById(R.id.dir_list);
        dir_view.setAdapter(new ArrayAdapter<String>(this, android.R.layout.simple_list_item_1, titles));
        dir_view.setOnItemClickListener(new AdapterView.OnItemClickListener() {
            @Override
            public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
                // Title positions match dir_list positions, because the titles were built from
                // dir_list in order.
                showDir(dir_list.get(position).getDirPath());
            }
        });

        final GridView file_view = (GridView) findViewById(R.id.file_grid);
        file_view.setAdapter(_FileAdapter);
        file_view.setOnItemClickListener(new AdapterView.OnItemClickListener() {
            @Override
            public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
                Intent data = new Intent();
                // position indexes _ShownList, which is what the grid currently shows; the bean
                // goes back as a Serializable extra.
                data.putExtra(KEY_FILE, _ShownList.get(position));
                setResult(RESULT_OK, data);
                finish();
            }
        });

        // all folders until one is picked
        showDir(null);
    }

    /**
     * Rebuilds _ShownList from _VideoList, then tells the grid to redraw. A null path keeps every
     * file; otherwise only files whose parent path equals dir_path exactly are kept, in their
     * original order.
     */
    private void showDir(String dir_path) {
        _ShownList.clear();
        for (VideoInfoBean bean : _VideoList) {
            // An exact string match against File.getParent, so a dir_path written with a trailing
            // slash matches nothing.
            if (dir_path == null || dir_path.equals(bean.getDirPath())) {
                _ShownList.add(bean);
            }
        }
        _FileAdapter.notifyDataSetChanged();
    }

    private class FileAdapter extends BaseAdapter {

        @Override
        public int getCount() {
            return _ShownList.size();
        }

        @Override
        public VideoInfoBean getItem(int position) {
            return _ShownList.get(position);
        }

        @Override
        public long getItemId(int position) {
            // Ids are positions, so they change whenever showDir filters again.
            return position;
        }

        /**
         * Square pictures a column wide; the image loader makes them for photos and videos alike.
         */
        @Override
        public View getView(int position, View convertView, ViewGroup parent) {
            // Every cell this adapter creates is an ImageView, so a recycled convertView can be
            // cast directly.
            ImageView view = (ImageView) convertView;
            if (view == null) {
                view = new ImageView(VideoFileActivity.this);
                view.setScaleType(ImageView.ScaleType.CENTER_CROP);
                // Height equals the column width, which makes each cell square. The size is read
                // only when a cell is created, so reused cells keep their first height.
                int size = ((GridView) parent).getColumnWidth();
                view.setLayoutParams(new AbsListView.LayoutParams(AbsListView.LayoutParams.MATCH_PARENT, size));
            }
            ImageLoader.getInstance().displayImage("file://" + getItem(position).getFilePath(), view);
            return view;
        }
    }
}
