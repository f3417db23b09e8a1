/*
 * One page of a clip stack. The view reads the clip row by its clip_id argument and shows the
 * clip's start time. A tap anywhere on the view opens the clip URL in a video player. The
 * thumbnail is loaded off the main thread on the executor given to newInstance, and set only if
 * the fragment is still added.
 */
package com.telvilix.fragments.cameras;

import android.content.Intent;
import android.database.Cursor;
import android.graphics.Bitmap;
import android.net.Uri;
import android.os.Bundle;
import android.text.format.DateUtils;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.TextView;

import androidx.annotation.NonNull;
import androidx.annotation.Nullable;
import androidx.fragment.app.Fragment;

import com.telvilix.R;
import com.telvilix.content.VideoClipsTable;
import com.telvilix.util.AsyncTask;
import com.telvilix.util.ImageUtils;

import java.util.concurrent.ThreadPoolExecutor;

/**
 * One clip of a camera tile's stack: its thumbnail and start time; a tap plays it.
 */
public class ClipDetailFragment extends Fragment {

    /**
     * Set only through newInstance and not kept in the arguments. When it is null the thumbnail is
     * not loaded and the image stays as inflated.
     */
    private ThreadPoolExecutor mTaskExecutor;

    public static Fragment newInstance(String clipId, String deviceId, int position, ThreadPoolExecutor taskExecutor) {
        Bundle args = new Bundle();
        args.putString("clip_id", clipId);
        args.putString("device_id", deviceId);
        args.putInt("position", position);
        ClipDetailFragment f = new ClipDetailFragment();
        f.setArguments(args);
        f.mTaskExecutor = taskExecutor;
        return f;
    }

    @Nullable
    @Override
    public View onCreateView(@NonNull LayoutInflater inflater, @Nullable ViewGroup container, @Nullable Bundle savedInstanceState) {
        return inflater.inflate(R.layout.fragment_clip_detail, container, false);
    }

    @Override
    public void onViewCreated(@NonNull View view, @Nullable Bundle savedInstanceState) {
        ImageView thumb = view.findViewById(R.id.thumb);
        TextView time = view.findViewById(R.id.clip_time);
        // try-with-resources closes the cursor on every path, including the early return.
        try (Cursor clip = requireContext().getContentResolver().query(VideoClipsTable.CONTENT_URI,
                new String[]{"start_time", "thumb", "url"}, "_id = ?", new String[]{requireArguments().getString("clip_id")}, null)) {
            // With a null cursor or no matching row, the view keeps its layout defaults and gets
            // no click handler.
            if (clip == null || !clip.moveToFirst()) {
                return;
            }
            // Column 0 is start_time in milliseconds, as formatDateTime expects; only the time of
            // day is shown.
            time.setText(DateUtils.formatDateTime(getContext(), clip.getLong(0), DateUtils.FORMAT_SHOW_TIME));
            String thumbUrl = clip.getString(1);
            String url = clip.getString(2);
            view.setOnClickListener(v -> startActivity(new Intent(Intent.ACTION_VIEW).setDataAndType(Uri.parse(url), "video/*")));
            if (mTaskExecutor != null) {
                new AsyncTask<Void, Void, Bitmap>(mTaskExecutor) {
                    @Override
                    protected Bitmap doInBackground(Void... voids) {
                        return ImageUtils.getImageFromUrl(thumbUrl, false, true, false);
                    }

                    @Override
                    protected void onPostExecute(Bitmap bitmap) {
                        // isAdded skips fragments that were detached while the image loaded. A
                        // null bitmap leaves the thumbnail unchanged.
                        if (bitmap != null && isAdded()) {
                            thumb.setImageBitmap(bitmap);
                        }
                    }
                }.execute(true);
            }
        }
    }
}
