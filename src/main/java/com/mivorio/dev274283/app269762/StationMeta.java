/*
 * Holds descriptive metadata for one station; every text field starts as an empty string rather
 * than null, and the bitrate starts at 0.
 */
package com.mivorio.dev274283.app269762;

final class StationMeta
{
	final RadioStation station;
	String title;
	String url;
	String artist;
	String album;
	String genre;
	String format;
	int bitrate;
	
	StationMeta(RadioStation station)
	{
		this.station = station;
		title = "";
		url = "";
		artist = "";
		album = "";
		genre = "";
		format = "";
		bitrate = 0;
	}
}
