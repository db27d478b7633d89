/*
 * Per-session upload counters shared by successive upload requests of one user. Atomic fields and
 * a volatile flag let the values be read outside the session lock. A fresh instance has
 * lastUploadTime 0, so the first cooldown check passes. toString prints both counts and the last
 * upload time.
 */
package sfs3.ws.tomcat.upload;

import java.text.SimpleDateFormat;
import java.util.Date;
import java.util.concurrent.atomic.AtomicInteger;
import java.util.concurrent.atomic.AtomicLong;

// ===================================================================
// File-Upload internal state class
// ===================================================================
public class UploadState {
	public AtomicLong lastUploadTime;
	public AtomicInteger totRefusedUploads;
	public AtomicInteger totUploads;
	/**
	 * Once true it is never reset here, so the session's uploads stay blocked.
	 */
	public volatile boolean isSpammer;
	
	public UploadState() {
		lastUploadTime = new AtomicLong();
		totRefusedUploads = new AtomicInteger();
		totUploads = new AtomicInteger();
		isSpammer = false;
	}
	
	@Override
	public String toString() {
		SimpleDateFormat formatter = new SimpleDateFormat("yyyy-MM-dd HH:mm:ss");
		String lastUpTimeStr = formatter.format(new Date(lastUploadTime.get()));
		
		return String.format("[ TotUploads: %s, TotRefused: %s, Last Up Time: %s]", 
				totUploads.get(), totRefusedUploads.get(), lastUpTimeStr);
	}
}
