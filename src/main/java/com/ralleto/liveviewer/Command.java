/*
 * An object handed to RemoteServer.IOCommand, built from an integer command code.
 */
package com.ralleto.liveviewer;

/**
 * A command for the server's command channel (301 = digital I/O), see RemoteServer.IOCommand.
 */
public class Command {

	public Command(int code) {
	}
}
