/*
 * Receives track info for one AudioItem and fills the owner's info fields. The title and file name
 * come from the item, artist, album and genre come from the result, and the comment is always
 * empty.
 */
package com.draderen.exidofflinealbums;

final class Audio472461TrackInfoListener
  implements TrackInfoListener
{
  final Audio472461 owner;
  final AudioItem item;
  
  Audio472461TrackInfoListener(Audio472461 audio, AudioItem audioItem)
  {
    this.owner = audio;
    this.item = audioItem;
  }
  
  @Override
  public final void onTrackInfo(TrackInfo trackInfo)
  {
	 // Dialog 3 is removed first, and dialog 2 is shown only after every info field has been
	 // filled.
	 this.owner.removeDialog(3);
	  Audio472461.resetState(this.owner);
	  this.owner.infoTitle = this.item.title;
      // A null result counts as no tags, so the three fields become empty strings rather than
      // null.
      if (trackInfo != null)
      {
    	this.owner.infoArtist = trackInfo.artist;
    	this.owner.infoAlbum = trackInfo.album;
    	this.owner.infoGenre = trackInfo.genre;
      }
      else
      {
    	this.owner.infoArtist = "";
    	this.owner.infoAlbum = "";
    	this.owner.infoGenre = "";
      }
      this.owner.infoComment = "";
      this.owner.infoFileName = this.item.fileName;

      Audio472461.applyTrackInfo(this.owner);
      this.owner.showingTrackInfo = true;
      Audio472461.refreshList(this.owner);

      this.owner.showDialog(2);
  }
}
