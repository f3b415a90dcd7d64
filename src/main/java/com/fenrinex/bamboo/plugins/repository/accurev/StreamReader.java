/*
 * Thread that copies one input stream into a buffer; toString returns what has been read so far,
 * and a read error just ends the thread.
 */
package com.fenrinex.bamboo.plugins.repository.accurev;

import java.io.IOException;
import java.io.InputStream;

class StreamReader extends Thread {
	private final InputStream stream;
	private final StringBuffer buffer;
	
	StreamReader(InputStream stream) {
		this.stream = stream;
		buffer = new StringBuffer();
	}
	
	public String toString() {return buffer.toString();}
	
	public void run() {
		try {
			Utils.readStringStream(stream, buffer);
		}
		catch (IOException e) {
			return;
		}
	}

}
