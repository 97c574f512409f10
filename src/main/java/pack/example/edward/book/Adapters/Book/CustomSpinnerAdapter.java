/*
 * Supplies the rows of a Spinner from a list of strings, building a new TextView on every call
 * instead of reusing the view passed in. getView draws the closed spinner with a down arrow on the
 * right, and getDropDownView draws each row of the open list. Both pick the text colour from
 * themeNight and use a serif face: bold by default, or normal weight at size 15 when isSetingsView
 * is true, which replaces the size given to the constructor.
 */
package pack.example.edward.book.Adapters.Book;

import android.content.Context;
import android.graphics.Typeface;
import android.support.v4.content.ContextCompat;
import android.view.Gravity;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.SpinnerAdapter;
import android.widget.TextView;

import com.example.edward.book.R;

import java.util.ArrayList;

import pack.example.edward.book.Models.Utility;

@SuppressWarnings("WeakerAccess")
public class CustomSpinnerAdapter extends BaseAdapter implements SpinnerAdapter {

    /**
     * Backing list; each position is an index into it, and getItemId returns that position
     * unchanged.
     */
    private ArrayList<String> items;

    /**
     * Text size in scaled pixels, as TextView.setTextSize takes it; the default of 15 is always
     * replaced by the constructor argument.
     */
    private int fondSize = 15;
    private final Context activity;

    boolean isSetingsView;
    boolean themeNight;

    public CustomSpinnerAdapter(Context context, ArrayList<String> items, int fondSize, boolean isSetingsView, boolean themeNight) {
        this.items = items;
        this.fondSize = fondSize;
        activity = context;
        this.isSetingsView = isSetingsView;
        this.themeNight = themeNight;
    }

    public int getCount() {
        return items.size();
    }

    public Object getItem(int i) {
        return items.get(i);
    }

    public long getItemId(int i) {
        return i;
    }

    public View getDropDownView(int i, View view, ViewGroup viewgroup) {
        TextView txt = new TextView(activity);
        txt.setPadding(16, 8, 16, 24);
        txt.setTextSize(fondSize);
        txt.setGravity(Gravity.CENTER_HORIZONTAL | Gravity.CENTER_VERTICAL);
        // The row whose index is one less than the size of Utility's tonality list gets no text.
        // With four tonality entries, row 3 is blank whatever items holds at that index.
        if (i != Utility.INSTANCE.allTonality().size() - 1) {
            txt.setText(items.get(i));
        }
        if (themeNight) {
            txt.setTextColor(ContextCompat.getColor(activity, R.color.textNightTheme));
        } else {
            txt.setTextColor(ContextCompat.getColor(activity, R.color.textDayTheme));
        }
        // Bold serif is the default; the settings variant below swaps it for normal weight and
        // forces size 15.
        Typeface typeface = Typeface.create("serif", Typeface.BOLD);
        if (isSetingsView) {
            typeface = Typeface.create("serif", Typeface.NORMAL);
            txt.setTextSize(15);
        }
        txt.setTypeface(typeface);
        return txt;
    }

    public View getView(int i, View view, ViewGroup viewgroup) {
        TextView txt = new TextView(activity);
        txt.setPadding(16, 16, 16, 16);
        txt.setTextSize(fondSize);
        txt.setGravity(Gravity.CENTER_HORIZONTAL | Gravity.CENTER_VERTICAL);
        txt.setCompoundDrawablesWithIntrinsicBounds(0, 0, R.drawable.down_arrow, 0);
        // Positions past the end of items show a fixed fallback text instead of throwing
        // IndexOutOfBoundsException.
        if (i < items.size()) {
            txt.setText(items.get(i));
        } else {
            txt.setText("Eroare");
        }
        if (themeNight) {
            txt.setTextColor(ContextCompat.getColor(activity, R.color.textNightTheme));
        } else {
            txt.setTextColor(ContextCompat.getColor(activity, R.color.textDayTheme));
        }
        Typeface typeface = Typeface.create("serif", Typeface.BOLD);
        if (isSetingsView) {
            typeface = Typeface.create("serif", Typeface.NORMAL);
            txt.setTextSize(15);
        }
        txt.setTypeface(typeface);
        return txt;
    }
}
