/*
 * Runnable that applies one string to one TextView, with the mode choosing how. Both constructors
 * set the same three fields and differ only in argument order. Mode 0 and the default set the text
 * as given. Modes 2 to 5 hide the view for null or empty text and otherwise show it. Mode 1 shows
 * a shortened comma list.
 */
package app.ui;

import android.view.View;
import android.widget.TextView;

public final class TextBinder implements Runnable {
    public final int mode;
    public final String text;
    public final TextView view;

    public TextBinder(TextView textView, String str, int mode) {
        this.mode = mode;
        this.view = textView;
        this.text = str;
    }

    public TextBinder(String str, TextView textView, int mode) {
        this.mode = mode;
        this.text = str;
        this.view = textView;
    }

    @Override
    public final void run() {
        String str = this.text;
        TextView textView = this.view;
        switch (this.mode) {
            case 0:
                // Null goes straight to setText, which TextView shows as empty.
                textView.setText(str);
                break;
            case 1:
                if (str != null && !str.isEmpty()) {
                    // Show at most the first three comma-separated entries
                    String[] parts = str.split(",");
                    StringBuilder sb = new StringBuilder();
                    for (int i = 0; i < Math.min(3, parts.length); i++) {
                        if (i > 0) sb.append(", ");
                        sb.append(parts[i].trim());
                    }
                    textView.setText(sb.toString());
                    // Visibility is set in both branches because a view hidden by an earlier empty
                    // value must be shown again.
                    textView.setVisibility(View.VISIBLE);
                } else {
                    textView.setVisibility(View.GONE);
                }
                break;
            case 2:
                if (str == null || str.isEmpty()) {
                    textView.setVisibility(View.GONE);
                } else {
                    textView.setText(str);
                    textView.setVisibility(View.VISIBLE);
                }
                break;
            case 3:
                if (str == null || str.isEmpty()) {
                    textView.setVisibility(View.GONE);
                } else {
                    textView.setText(str);
                    textView.setVisibility(View.VISIBLE);
                }
                break;
            case 4:
                if (str == null || str.isEmpty()) {
                    textView.setVisibility(View.GONE);
                } else {
                    textView.setText(str);
                    textView.setVisibility(View.VISIBLE);
                }
                break;
            case 5:
                if (str == null || str.isEmpty()) {
                    textView.setVisibility(View.GONE);
                } else {
                    textView.setText(str);
                    textView.setVisibility(View.VISIBLE);
                }
                break;
            default:
                textView.setText(str);
                break;
        }
    }
}
