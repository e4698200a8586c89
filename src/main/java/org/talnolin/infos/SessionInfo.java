package org.talnolin.infos;

import java.net.Socket;

import lombok.Data;

/**
 * A named TCP session and its socket
 */
@Data
public class SessionInfo {
	private final String name;
	private String hostIp;
	private int hostPort;
	private Socket socket;
}


//[EOF]
