package com.syterix.mymediaplayer.rtsp;

/**
 * What the server announced for a session, or what happened to the connection. Goes to the
 * announce handler of RTSPSocket as msg.obj.
 */
public class rtspAnnounce {
	public enum AnnounceType {
		End_of_Stream_Reached, Beginning_of_Stream_Reached, Scale_Changed, client_session_timeout, socket_error, socket_connect_error
	}

	public long session;
	public AnnounceType type;
	/** Position in seconds, below 0 when not given. */
	public double npt = -1;
	public float scale = 0;

	rtspAnnounce(long session, AnnounceType type) {
		this.session = session;
		this.type = type;
	}

	/** The notice codes of the x-notice header the server sends with an ANNOUNCE. */
	static AnnounceType typeOfNotice(int code) {
		switch (code) {
			case 2101:
				return AnnounceType.End_of_Stream_Reached;
			case 2104:
				return AnnounceType.Beginning_of_Stream_Reached;
			case 2103:
				return AnnounceType.Scale_Changed;
			case 5402:
				return AnnounceType.client_session_timeout;
			default:
				return null;
		}
	}
}
