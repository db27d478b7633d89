/*
 * Accepts multipart HTTP POST uploads from clients that hold a live server session. It stores each
 * file part under data/uploads with a random temporary name and dispatches a FILE_UPLOAD server
 * event listing the files and the custom form parameters. doPost resolves the session from the
 * hash token and client address and finds the logged-in user. Then, holding the session's lock, it
 * enforces the zone, cooldown and per-user quota rules using an UploadState kept as a session
 * system property. Refusals are counted in that state; past the configured limit the user is
 * kicked and flagged, so later uploads are dropped. Failures are only logged.
 */
package sfs3.ws.tomcat.upload;

import com.smartfoxserver.SmartFoxServer;
import com.smartfoxserver.bitswarm.sessions.ISession;
import com.smartfoxserver.config.ServerSettings;
import com.smartfoxserver.core.ISFSEventParam;
import com.smartfoxserver.core.SFSEvent;
import com.smartfoxserver.core.SFSEventParam;
import com.smartfoxserver.core.SFSEventType;
import com.smartfoxserver.entities.User;
import com.smartfoxserver.entities.Zone;
import com.smartfoxserver.util.MD5;
import com.smartfoxserver.util.UploadedFile;
import com.smartfoxserver.util.UsersUtil;

import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.util.ArrayList;
import java.util.Enumeration;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.Random;

import javax.servlet.ServletException;
import javax.servlet.annotation.MultipartConfig;
import javax.servlet.annotation.WebServlet;
import javax.servlet.http.HttpServlet;
import javax.servlet.http.HttpServletRequest;
import javax.servlet.http.HttpServletResponse;
import javax.servlet.http.Part;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

import sfs3.ws.tomcat.shared.Headers;

/**
 * Mapped to /SFSFileUpload; the container buffers parts above 2097152 bytes (2 MiB) to disk, and
 * caps both a single file and the whole request at 115343360 bytes (110 MiB).
 */
@WebServlet("/SFSFileUpload")
@MultipartConfig(fileSizeThreshold=2097152,maxFileSize=115343360,maxRequestSize=115343360)
public class HttpUploadManager extends HttpServlet {

	

	private static final long serialVersionUID = 7814653075385893063L;
	
	private static final String TEMP_FILE_EXT 					= ".upload.dat";
	/**
	 * Form parameters whose names begin with this prefix are forwarded, prefix included, to event
	 * handlers as custom params.
	 */
	private static final String HTTP_SPECIAL_PARAM_PREFIX 		= "__";
	/**
	 * Request parameter carrying the session hash that validateSession looks up.
	 */
	private static final String PARAM_HASH_ID 					= "sessHashId";
	
	// Error code messages
	private static final String ERROR_INVALID_SESSION 			= "Upload Refused from: %s Missing valid session token";
	private static final String ERROR_INVALID_USER 				= "Upload Refused from: %s. Session is not logged in: %s";
	private static final String ERROR_INVALID_ZONE 				= "Upload Refused from: %s. Zone is not upload-enabled: %s";
	private static final String ERROR_COOLDOWN_NOT_EXPIRED 		= "Upload refused from: %s. Request sent before cooldown is complete (%s sec)";
	private static final String ERROR_MAX_ALLOWD_UPLOADS 		= "Upload refused from %s.  Max allowed uploads (%s) has already been reached";
	
	private final SmartFoxServer server;
	private final Random rnd;
	private final Logger log;
	
	private final boolean isXFFActive;
	private final boolean isCFActive;
	private final int uploadCooldownSec;
	private final int maxUploadsPerUser;
	private final int maxRefusedUploads;
	
	
	/**
	 * Upload limits and proxy-header options are read once here, so later changes to the server
	 * settings are not seen by this instance.
	 */
	public HttpUploadManager() {
		server = SmartFoxServer.getInstance();
		rnd = new Random();
		log = LoggerFactory.getLogger(getClass());
		
		ServerSettings settings = server.getConfigurator().getServerSettings();
		isXFFActive = settings.webServer.isXForwardedForActive;
		isCFActive = settings.webServer.isCFHeaderActive;
		uploadCooldownSec = settings.webServer.uploadCooldownSec;
		maxUploadsPerUser = settings.webServer.maxUploadsPerUser;
		maxRefusedUploads = settings.webServer.maxRefusedUploads;
	}
	
	
	
	@Override
	protected void doPost(HttpServletRequest req, HttpServletResponse resp) {
		
		try {
			String clientToken =  	req.getParameter(PARAM_HASH_ID);
			// With the X-Forwarded-For or CF header options on, the address may come from a proxy
			// header instead of the socket, and validateSession compares it with the session's
			// address.
			String senderIp = 		Headers.detectHTTPClientAddress(req, isXFFActive, isCFActive);

			// Check the user's session
			ISession session =		validateSession(clientToken, senderIp);
			
			User user = 			server.getUserManager().getUserBySession(session);
			
			if (user == null) {
				// A valid session that has not logged in has no User; it is refused here without
				// touching any upload counters.
				throw new ServletException(String.format(ERROR_INVALID_USER, senderIp, session));
			}
			else synchronized (session) {
				
				// One upload at a time per session, so that the upload rules see the state left by the last one
				// Fetch (or create) the upload state kept in the session
				UploadState state = 	(UploadState)user.getSession().getSystemProperty("UploadState");
				
				
				// The state is created on the first upload and lives with the session, so counts
				// and the cooldown carry over between requests.
				if (state == null) {
					state = new UploadState();
					session.setSystemProperty("UploadState", state);
				}
				
				// If the user was identified as a spammer we simply discard uploads
				if (state.isSpammer) {
					// Spammers get no log entry and no event; the request just ends.
					return;
				}
				
				Zone zone = 			user.getZone();
				
				if (!zone.isUploadEnabled()) {
					
					// A request to a zone without uploads still counts as a refusal, so repeated
					// tries can lead to a kick.
					state.totRefusedUploads.incrementAndGet();
					checkTotalRefusedUploads(user, state);
					
					throw new ServletException(String.format(ERROR_INVALID_ZONE, user, zone));
				}
				else {
					
					// Checks if the user complies with upload rules
					checkCurrentState(user, state);
					
					// Create the upload folder
					File targetDir =		checkUploadFolder();
					
					List<UploadedFile> uppedFiles = new ArrayList<>();
					
					// getParts parses the multipart body; a body over the size limits makes it
					// throw, which lands in the generic catch below.
					for (Part part : req.getParts()) {
						
						String fileName = getFileName(part);
						
						// Plain form fields carry no filename in their content-disposition header.
						if (fileName == null) {
							// ignore this "part" since it's not a file
							continue;
						}
						
						// Create a temporary file name
						String tempName = 		MD5.getInstance().getHash(rnd.nextInt() + "_" + System.nanoTime()) + TEMP_FILE_EXT;
						// The stored name comes only from the MD5 hash, so the client-supplied
						// name is kept just in UploadedFile.
						String destFile = 		targetDir.toString() + File.separator + tempName;
						
						writeFile(destFile, part);
						
						// Store file data
						uppedFiles.add(new UploadedFile(fileName, destFile));
					}
					
					// Log the files uploaded for debugging purpouses
					if (log.isDebugEnabled()) {
						StringBuilder sb = new StringBuilder();
						sb.append("User :").append(user).append(" uploaded ").append(uppedFiles.size()).append(" file(s): ");

						for (UploadedFile uf : uppedFiles) {
							sb.append(uf.getOriginalName()).append(", ");
						}
						
						// Cuts the trailing comma and space; with zero files it drops the ": "
						// after the header text instead.
						log.debug(sb.substring(0, sb.length() - 2));
					}
					
					// Set the last upload time
					state.lastUploadTime.set(System.currentTimeMillis());
					
					// Process custom params
					Map<String, String> customParams = new HashMap<>();
					Enumeration<String> paramNames = req.getParameterNames();
					
					while (paramNames.hasMoreElements()) {
						String paramName = paramNames.nextElement();
						
						if (paramName.startsWith(HTTP_SPECIAL_PARAM_PREFIX)) {
							customParams.put(paramName, req.getParameter(paramName));
						}
					}
					
					// Increase upload count
					state.totUploads.incrementAndGet();
					
					// Send event
					Map<ISFSEventParam, Object> evtParams = new HashMap<>();
					evtParams.put(SFSEventParam.ZONE, zone);
					evtParams.put(SFSEventParam.USER, user);
					evtParams.put(SFSEventParam.UPLOAD_FILE_LIST, uppedFiles);
					evtParams.put(SFSEventParam.UPLOAD_HTTP_PARAMS, customParams);

					// Sent only after every part is written and both counters are updated.
					server.getEventManager().dispatchEvent(new SFSEvent(SFSEventType.FILE_UPLOAD, evtParams));
				}
			}
			
		}
		catch (ServletException ex) {
			// Refusals are thrown as ServletException so only their message is logged, without a
			// stack trace.
			log.warn(ex.getMessage());
		}
		catch (Exception ex) {
			log.warn("Unexpected error during upload", ex);
		}
		
		
	}
	

    // utility method
    private void writeFile(String filePath, Part part) throws IOException {
        // Copies the part in 1024-byte chunks; the finally block closes both streams even when the
        // copy fails, and the IOException then propagates to doPost.
        OutputStream out = null;
        InputStream filecontent = null;
		
        try {
            out = new FileOutputStream(filePath);
            filecontent = part.getInputStream();

            int read = 0;
            final byte[] bytes = new byte[1024];

            while ((read = filecontent.read(bytes)) != -1) {
                out.write(bytes, 0, read);
            }
        } 
        finally {
            if (out != null) {
                out.close();
            }
            if (filecontent != null) {
                filecontent.close();
            }
        }
    }
	
	
    // Fetch the upload directory or create it if it does not exist yet
    private File checkUploadFolder() {
		// Relative path, resolved against the process working directory; mkdirs also creates
		// missing parent folders.
		File uploadDir = new File("data/uploads/");
		
		if (!uploadDir.isDirectory()) 
			uploadDir.mkdirs();
		
		return uploadDir;
	}
    
	// Check if the session/hash-key is valid
	private ISession validateSession(String token, String address) throws ServletException {
		
		if (token != null) {
			ISession session = server.getSessionManager().getSessionByHash(token);
			
			// Check if a session exists and the IP is the same as the original request
			if (session != null) {
				String socketAddress = session.getAddress();
				
				boolean bothIPv4 = socketAddress.indexOf('.') > 0 && address.indexOf('.') > 0;
				boolean bothIPv6 = socketAddress.indexOf(':') > -1 && address.indexOf(':') > -1;
				
				// Addresses are only compared when both belong to the same IP family
				if (bothIPv4 || bothIPv6) {
					if (socketAddress.equals(address)) {
						return session;
					}
				}
				else {
					return session;
				}
			}
		}

		throw new ServletException(String.format(ERROR_INVALID_SESSION, address));
	}


    private String getFileName(final Part part) {
        final String contentDisp = part.getHeader("content-disposition");
        
        String[] tokens = contentDisp.split(";");
        
        for (String token : tokens) {
            if (token.trim().startsWith("filename")) {
                // For ' filename="a.png"' the start skips the '=' and opening quote and length-1
                // drops the closing quote, giving a.png.
                return token.substring(token.indexOf("=") + 2, token.length()-1);
            }
        }
        
        return null;
    }
    
    
	private void checkCurrentState(User user, UploadState state) throws ServletException {
    	// check passes automatically if the user is admin
    	if (user.isAdmin()) {
    		return;
    	}
    	else {
			long now = System.currentTimeMillis();
			
			// With a 5 s cooldown the limit is 5000 ms, so an upload 4000 ms after the last one is
			// refused; lastUploadTime starts at 0, so the first upload always passes.
			if (now - state.lastUploadTime.get() <= (uploadCooldownSec * 1000)) {
				
				// spam attempt
				state.totRefusedUploads.incrementAndGet();
				checkTotalRefusedUploads(user, state);
				
				throw new ServletException(String.format(ERROR_COOLDOWN_NOT_EXPIRED, user, uploadCooldownSec));
			}
			else if (state.totUploads.get() >= maxUploadsPerUser) {
				
				// Checked only after the cooldown has passed; with maxUploadsPerUser 3, the fourth
				// upload in the session is refused because totUploads is already 3.
				state.totRefusedUploads.incrementAndGet();
				checkTotalRefusedUploads(user, state);
				
				throw new ServletException(String.format(ERROR_MAX_ALLOWD_UPLOADS, user, maxUploadsPerUser));
			}
    	}
	}
    
    
    /**
     * The comparison is strictly greater, so with maxRefusedUploads 3 the fourth refusal triggers
     * the kick and sets the flag that makes doPost drop later requests.
     */
    private void checkTotalRefusedUploads(User user, UploadState state) {
    	// If the refused uploads exceeds the system settings, the user will get kicked out
    	if (state.totRefusedUploads.get() > maxRefusedUploads)
    	{
    		state.isSpammer = true;
			server.getAPIManager().getSFSApi().kickUser(user, UsersUtil.getServerAdmin(), "Too many failed upload attempts (" + maxRefusedUploads + ")", 2);
    	}
    }
}
