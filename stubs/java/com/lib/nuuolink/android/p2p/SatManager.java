/*
 * Stand-in for the P2P tunnel library the app links (the tunnel to a recording server behind NAT).
 * Its licence check always refuses: no licence is shipped and no key is made, so every P2P
 * connect fails.
 */
package com.lib.nuuolink.android.p2p;

import java.io.IOException;

/** A P2P tunnel to one server. */
public class SatManager {

	/** @param licensePath path of the licence file (null when none was shipped) */
	public SatManager(String licensePath) {
	}

	/**
	 * Would open a tunnel to the server's remotePort and return the local port.
	 *
	 * @throws IOException always: the licence check refuses
	 */
	public int Connect(String p2pServerId, String user, String password, int remotePort) throws IOException {
		throw new IOException("P2P licence refused");
	}

	/** Host a connect to the tunnel goes to. */
	public String getLocalAddress() {
		return "127.0.0.1";
	}

	/** Relay quota keep-alive for the control port; nothing to do without a tunnel. */
	public void QuotaControl(int port) {
	}

	public void Close() {
	}
}
