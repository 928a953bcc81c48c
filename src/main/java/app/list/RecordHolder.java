package app.list;

import android.widget.CheckBox;
import android.widget.TextView;

/**
 * The views of one RecordFileAdapter row: file name, date, length and the select-mode check box.
 */
public class RecordHolder {
    public TextView nameText;
    public TextView descriptionText;
    public TextView lengthText;
    public CheckBox radioBox;
}
