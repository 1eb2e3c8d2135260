/*
 * Carries either a decoded image or a status text to a CameraPacketListener.
 */
package com.ralleto.liveviewer.event;

/**
 * A packet handed to a CameraPacketListener: type 1 = a decoded image (decodeBuf holds width *
 * height ARGB pixels, null before the first frame), type 0 = a status text (message, e.g.
 * "Connecting").
 *
 * Not a java.util.EventObject: the callers build it with a null source.
 */
public class PacketEvent {

	public int width;
	public int height;
	public int[] decodeBuf;

	public int type;
	public String message;

	/**
	 * source is not stored; width, height and decodeBuf are set by the sender after construction.
	 */
	public PacketEvent(Object source, int type, String message) {
		this.type = type;
		this.message = message;
	}
}
