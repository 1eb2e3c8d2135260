/*
 * Holds a camera or server id as two public longs that can be written with Java serialization.
 * Callers fill the fields directly after the no-argument constructor.
 */
package com.ralleto.liveviewer.ds;

import java.io.Serializable;

/**
 * Serializable mirror of the SDK's NpIDExt (a camera or recording server id), kept inside the
 * saved My View entries. 0/0 means no id.
 */
public class NpIDExtSerializable implements Serializable {

	private static final long serialVersionUID = 1L;

	public long centralID;
	public long localID;

	public NpIDExtSerializable() {
	}
}
