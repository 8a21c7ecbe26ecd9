/*
 * Receives server status for an audio item, closes dialog 3, fills the radio screen's track-info
 * fields and opens dialog 2. Without a status, or with the shared empty status, only the item
 * title is shown and the stream text is left blank. Otherwise the song title is added after a
 * blank line, and a multi-line block of listener counts and bitrate is built.
 */
package com.mivorio.dev274283.app269762;

final class StatusDialogListener implements StatusCallback
{
	final Radio32514 radio;
	final AudioItem item;
	
	StatusDialogListener(Radio32514 radio, AudioItem item)
	{
		this.radio = radio;
		this.item = item;
	}
	
	@Override
	public final void onStreamInfo(ServerStatus serverStatus)
	{
		radio.removeDialog(3);
		
		Radio32514.clearTrackInfoItem(radio);
		
		// Compares by reference with the object returned by ServerStatus.empty().
		if(serverStatus == null || serverStatus == ServerStatus.empty())
		{
			radio.trackInfoTitle = item.getTitle();
			radio.trackInfoShoutcast = "";
		}
		else
		{
			StringBuilder buf;
			final String LINE_SEPARATOR = System.getProperty("line.separator");
			if(serverStatus.getSongTitle().length() > 0)
				radio.trackInfoTitle = item.getTitle() + LINE_SEPARATOR + LINE_SEPARATOR + serverStatus.getSongTitle();
			else
				radio.trackInfoTitle = item.getTitle();
			
			buf = new StringBuilder();
			
			// Any nonzero stream status counts as online.
			buf.append(serverStatus.getStreamStatus() != 0 ? "Status: online" : "Status: offline").append(LINE_SEPARATOR);
			buf.append("Current Listeners: ").append(serverStatus.getCurrentListeners()).
			append(" (").append(serverStatus.getUniqueListeners()).append(" unique)").append(LINE_SEPARATOR);
			buf.append("Peak Listeners: ").append(serverStatus.getPeakListeners()).append(LINE_SEPARATOR);
			buf.append("Max Listeners: ").append(serverStatus.getMaxListeners()).append(LINE_SEPARATOR);
			buf.append("Bitrate: ").append(serverStatus.getBitrate());
			radio.trackInfoShoutcast = buf.toString();
		}

		radio.trackInfoArtist = "";
		radio.trackInfoAlbum = "";
		radio.trackInfoYear = "";
		radio.trackInfoDescription = item.getDescription();
		Radio32514.clearTrackInfoScrollY(radio);
		
		radio.showingTrackInfo = true;
		Radio32514.clearPendingTask(radio);
		radio.showDialog(2);
	}
	
}
