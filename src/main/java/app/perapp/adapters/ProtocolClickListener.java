/*
 * Click handler for a mode row that reports the row's fixed Protocol to whatever listener the
 * owning view holder has at click time.
 */
package app.perapp.adapters;

import android.view.View;

import app.model.Protocol;

public final class ProtocolClickListener implements View.OnClickListener {
   public final Protocol protocol;
   public final ModeAdapter.ModeViewHolder owner;

   public ProtocolClickListener(ModeAdapter.ModeViewHolder owner, Protocol protocol) {
      this.owner = owner;
      this.protocol = protocol;
   }

   @Override
   public final void onClick(View view) {
      ModeAdapter.ModeClickListener listener = this.owner.getListener();
      // No listener set means the click is ignored.
      if (listener != null) {
         listener.onModeSelected(this.protocol);
      }

   }
}
