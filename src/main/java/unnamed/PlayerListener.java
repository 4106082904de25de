/*
 * Routes MediaPlayer callbacks to an AudioPlayer and ignores any that come from a player other
 * than the owner's current mediaPlayer. On completion it sets PlaybackCompleted and reports
 * endOfMedia with -1. On an error it moves to Error, flushes pending seeks and reports a message
 * for the error code. A finished seek signals the seek handler.
 */
package unnamed;

import android.media.MediaPlayer;

class PlayerListener implements MediaPlayer.OnCompletionListener, MediaPlayer.OnErrorListener, MediaPlayer.OnSeekCompleteListener {
   final AudioPlayer owner;

   PlayerListener(AudioPlayer owner) {
      this.owner = owner;
   }

   @Override
   public void onCompletion(MediaPlayer player) {
      if(player == this.owner.mediaPlayer) {
         this.owner.setState(PlayerState.PlaybackCompleted);
         this.owner.host.notifyListeners("endOfMedia", Long.valueOf(-1L));
      }

   }

   @Override
   public boolean onError(MediaPlayer player, int what, int extra) {
      boolean handled;
      if(player == this.owner.mediaPlayer) {
         this.owner.assignState(PlayerState.Error);
         this.owner.flushSeek();
         // Returning true marks the error as handled, so MediaPlayer does not also call
         // onCompletion.
         handled = true;
         String message = this.owner.errorMessage(what);
         this.owner.host.notifyListeners("error", message);
      } else {
         handled = false;
      }

      return handled;
   }

   @Override
   public void onSeekComplete(MediaPlayer player) {
      if(player == this.owner.mediaPlayer) {
         this.owner.seekHandler.signal();
      }

   }
}
