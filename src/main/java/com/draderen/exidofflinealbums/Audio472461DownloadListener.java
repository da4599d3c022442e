/*
 * Forwards download results for one AudioItem to Audio472461.handleItemResult; on error it stores
 * the message in the owner only for codes -3 and -1 and drops every other code.
 */
package com.draderen.exidofflinealbums;

final class Audio472461DownloadListener
  implements ItemDownloader.ResultListener
{
  final Audio472461 owner;
  final AudioItem item;
  
  Audio472461DownloadListener(Audio472461 audio, AudioItem audioItem)
  {
    this.owner = audio;
    this.item = audioItem;
  }
  
  @Override
  public final void onResult(ItemResult result)
  {
	 Audio472461.handleItemResult(this.owner, this.item, result);
  }
  
  @Override
  public final void onError(String errorString, int errorCode)
  {
    if ((errorCode == -3) || (errorCode == -1)) {
      this.owner.errorMessage = errorString;
    }
  }
}
