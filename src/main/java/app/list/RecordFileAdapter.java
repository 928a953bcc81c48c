/*
 * Lists recorded audio files in a ListView, each row showing the file name, last-modified time and
 * playback length, plus a checkbox in multiple-choice mode. Each item is a CheckableHolder
 * wrapping a File, and its checked flag, not the list's own state, drives the checkbox. The length
 * comes from formatDuration, which opens the file with a MediaPlayer on every bind.
 */
package app.list;

import android.content.Context;
import android.media.MediaPlayer;
import android.text.format.DateFormat;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.CheckBox;
import android.widget.ListView;
import android.widget.TextView;

import com.ellazo.R;

import app.net.CheckableHolder;

import java.io.File;
import java.io.FileInputStream;
import java.io.IOException;
import java.util.ArrayList;
import java.util.Calendar;
import java.util.List;
import java.util.TimeZone;

public class RecordFileAdapter extends BaseAdapter {

    private final Context context;
    private List<CheckableHolder<File>> files;
    private final LayoutInflater inflater;
    /**
     * Shared by all rows and reset to each file's modification time before formatting.
     */
    private Calendar calendar = Calendar.getInstance();


    public RecordFileAdapter(Context context, ArrayList<CheckableHolder<File>> files) {
        this.context = context;
        this.inflater = LayoutInflater.from(context);
        this.files = files;
    }

    @Override
    public int getCount() {
        // A null list counts as empty.
        if (files != null)
            return files.size();
        return 0;
    }

    @Override
    public Object getItem(int position) {
        return files.get(position);
    }

    @Override
    public long getItemId(int position) {
        return files.get(position).hashCode();
    }

    String formatDuration(File f)
    {
        // A GMT calendar at epoch 0 plus the duration makes "HH:mm:ss" print elapsed time: 95000
        // ms gives 00:01:35. A missing file or any exception while loading leaves it at 0, giving
        // 00:00:00.
        Calendar duration = Calendar.getInstance(TimeZone.getTimeZone("GMT+00:00"));

        duration.setTimeInMillis(0);
        MediaPlayer mediaPlayer = new MediaPlayer();
        try {
            if (f.exists()) {
                try (FileInputStream fileInputStream = new FileInputStream(f)) {
                    mediaPlayer.setDataSource(fileInputStream.getFD());
                    mediaPlayer.prepare();
                }
                int timeMillis = mediaPlayer.getDuration();
                duration.setTimeInMillis(timeMillis);
            }

        } catch (IOException e) {
            e.printStackTrace();
        } catch (Exception e) {
            e.printStackTrace();
        }
        // Runs after both catch blocks, so the player is released whether or not loading failed.
        mediaPlayer.release();

        return "" + DateFormat.format("HH:mm:ss", duration);
    }

    @Override
    public View getView(int position, View convertView, ViewGroup parent) {
        RecordHolder viewHolder;

        if (convertView == null) {
            convertView = inflater.inflate(R.layout.view_recordfile_item, null);
            viewHolder = new RecordHolder();
            viewHolder.nameText = (TextView) convertView.findViewById(R.id.recordfile_item_name);
            viewHolder.descriptionText = (TextView) convertView.findViewById(R.id.recordfile_item_description);
            viewHolder.lengthText = (TextView) convertView.findViewById(R.id.recordfile_item_len);
            viewHolder.radioBox = (CheckBox) convertView.findViewById(R.id.recordfile_item_radiobox);
            convertView.setTag(viewHolder);
        } else {
            viewHolder = (RecordHolder) convertView.getTag();
        }

        CheckableHolder<File> fileItem = files.get(position);
        File f = fileItem.getValue();

        // The parent must be a ListView, since its choice mode decides whether the checkbox is
        // shown.
        ListView list = (ListView)parent;
        boolean multiple = list.getChoiceMode() == ListView.CHOICE_MODE_MULTIPLE;
        if (multiple) {
            viewHolder.radioBox.setVisibility(View.VISIBLE);
            viewHolder.radioBox.setChecked(fileItem.isChecked());
        } else {
            viewHolder.radioBox.setVisibility(View.GONE);
        }

        viewHolder.nameText.setText(f.getName());
        calendar.setTimeInMillis(f.lastModified());
        viewHolder.descriptionText.setText(calendar.getTime().toLocaleString());
        viewHolder.lengthText.setText(formatDuration(f));

        return convertView;
    }


}
