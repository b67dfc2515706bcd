/*
 * Marks one of a ContentViewHolder's text views as selected, picked by index: 0 and 4 select the
 * title, 1 to 3 select the matching meta text, and any other index selects metaText3.
 */
package app.ui;

public final class SelectedStateRunnable implements Runnable {
    public final int index;
    public final ContentViewHolder host;

    public SelectedStateRunnable(ContentViewHolder host, int index) {
        this.index = index;
        this.host = host;
    }

    @Override
    public void run() {
        switch (index) {
            case 0: host.titleText.setSelected(true); break;
            case 1: host.metaText1.setSelected(true); break;
            case 2: host.metaText2.setSelected(true); break;
            case 3: host.metaText3.setSelected(true); break;
            case 4: host.titleText.setSelected(true); break;
            default: host.metaText3.setSelected(true); break;
        }
    }
}
