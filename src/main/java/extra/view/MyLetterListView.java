package extra.view;

import android.content.Context;
import android.util.AttributeSet;

/**
 * The city list's side index: "#" first (the list header: location and hot cities), then A-Z.
 */
public class MyLetterListView extends LetterListView {
    private static final String[] CITY_LETTERS = {"#", "A", "B", "C", "D", "E", "F", "G", "H", "I", "J", "K", "L",
            "M", "N", "O", "P", "Q", "R", "S", "T", "U", "V", "W", "X", "Y", "Z"};

    public MyLetterListView(Context context) {
        this(context, null);
    }

    public MyLetterListView(Context context, AttributeSet attrs) {
        this(context, attrs, 0);
    }

    public MyLetterListView(Context context, AttributeSet attrs, int defStyleAttr) {
        super(context, attrs, defStyleAttr);
        letters = CITY_LETTERS;
    }
}
