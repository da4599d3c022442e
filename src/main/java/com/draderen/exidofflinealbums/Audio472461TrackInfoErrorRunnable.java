/*
 * Closes dialog 3 on the owner and shows the unable_to_get_track_info string as a long toast.
 */
package com.draderen.exidofflinealbums;

import android.widget.Toast;

final class Audio472461TrackInfoErrorRunnable
  implements Runnable
{
  final Audio472461 owner;
  
  Audio472461TrackInfoErrorRunnable(Audio472461 audio)
  {
    this.owner = audio;
  }
  
  @Override
  public final void run()
  {
	this.owner.removeDialog(3);
    Toast.makeText(this.owner, R.string.unable_to_get_track_info, Toast.LENGTH_LONG).show();
  }
}
