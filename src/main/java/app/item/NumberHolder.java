package app.item;

import android.widget.CheckBox;
import android.widget.TextView;

import com.ellazo.view.RoundedImageView;

/**
 * The views of a contact row with a number.
 */
public class NumberHolder {
    public CheckBox checkBox;
    public TextView displayNameView;
    public TextView numberView;
    public TextView avatarTextView;
    public RoundedImageView avatarImage;
    public TextView presenceView;
}
