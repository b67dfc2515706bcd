/*
 * Runnable posted for one position of a ChannelNavigatorAdapter. Type 0 focuses the item's
 * ChannelViewHolder. Every other type notifies the item changed with the payload
 * "SELECTION_CHANGED", so the adapter's payload-aware bind receives it.
 */
package app.ui;

import androidx.recyclerview.widget.RecyclerView;

public final class SelectionNotifier implements Runnable {
   public final int type;
   public final ChannelNavigatorAdapter adapter;
   public final int position;

   public SelectionNotifier(ChannelNavigatorAdapter adapter, int position, int type) {
      this.type = type;
      this.adapter = adapter;
      this.position = position;
   }

   @Override
   public final void run() {
      switch(this.type) {
      case 0:
         ChannelNavigatorAdapter navigatorAdapter = this.adapter;
         // This is null when the position has no laid-out holder; the instanceof test then fails
         // and nothing is focused.
         RecyclerView.ViewHolder holder = navigatorAdapter.recyclerView.findViewHolderForAdapterPosition(this.position);
         if (holder instanceof ChannelViewHolder) {
            navigatorAdapter.focusItem((ChannelViewHolder)holder);
         }
         break;
      case 1:
         this.adapter.notifyItemChanged(this.position, "SELECTION_CHANGED");
         break;
      case 2:
         this.adapter.notifyItemChanged(this.position, "SELECTION_CHANGED");
         break;
      case 3:
         this.adapter.notifyItemChanged(this.position, "SELECTION_CHANGED");
         break;
      default:
         this.adapter.notifyItemChanged(this.position, "SELECTION_CHANGED");
         break;
      }

   }
}
