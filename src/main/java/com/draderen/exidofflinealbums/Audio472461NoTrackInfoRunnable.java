/*
 * Fills the owner's track info for an item that has no tag data: only the title and file name come
 * from the item, and the other fields are blanked.
 */
package com.draderen.exidofflinealbums;

final class Audio472461NoTrackInfoRunnable
  implements Runnable
{
  final Audio472461 owner;
  final AudioItem item;
  
  Audio472461NoTrackInfoRunnable(Audio472461 audio, AudioItem audioItem)
  {
    this.owner = audio;
    this.item = audioItem;
  }
  
  @Override
  public final void run()
  {
	this.owner.removeDialog(3);
    Audio472461.resetState(this.owner);
    Audio472461.refreshList(this.owner);
    this.owner.infoTitle = this.item.title;
  	this.owner.infoArtist = "";
  	this.owner.infoAlbum = "";
  	this.owner.infoGenre = "";
    this.owner.infoComment = "";
    this.owner.infoFileName = this.item.fileName;

    // applyTrackInfo is called only after all six info fields are assigned.
    Audio472461.applyTrackInfo(this.owner);

    this.owner.showingTrackInfo = true;
    // showingTrackInfo is set before dialog 2 opens.
    this.owner.showDialog(2);
  }
}
