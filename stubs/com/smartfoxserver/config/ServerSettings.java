// Stand-in for the host game server: not the real host, only what this web application calls.
package com.smartfoxserver.config;

import java.lang.reflect.Field;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

/**
 * The host's settings. Every field is read from the Java system property of the same name when one
 * is given (lists comma-separated), else it keeps the default below.
 */
public class ServerSettings
{
	public int httpPort = 8080;
	public int httpsPort = 8443;
	public String keystoreFile = null;
	public String keystorePassword = "changeit";
	public boolean isZoneUploadEnabled = true;
	public int userReconnectionSeconds = 0;
	public List<String> bannedAddresses = new ArrayList<>();
	public int maxIncomingRequestSize = 4096;
	public int sessionPacketQueueMaxSize = 160;
	
	public WebServerSettings webServer = new WebServerSettings();
	
	public static class WebServerSettings
	{
		public boolean isXForwardedForActive = false;
		public boolean isCFHeaderActive = false;
		public List<String> customHttpHeaders = new ArrayList<>();
		public int uploadCooldownSec = 5;
		public int maxUploadsPerUser = 10;
		public int maxRefusedUploads = 3;
		public boolean isWSActive = true;
		public List<String> allowedWebsocketOrigins = new ArrayList<>();
	}
	
	public static ServerSettings fromSystemProperties() throws IllegalAccessException
	{
		ServerSettings settings = new ServerSettings();
		readFields(settings);
		readFields(settings.webServer);
		
		return settings;
	}
	
	private static void readFields(Object target) throws IllegalAccessException
	{
		for (Field field : target.getClass().getFields())
		{
			String value = System.getProperty(field.getName());
			
			if (value == null)
				continue;
			
			if (field.getType() == boolean.class)
				field.setBoolean(target, Boolean.parseBoolean(value.trim()));
			else if (field.getType() == int.class)
				field.setInt(target, Integer.parseInt(value.trim()));
			else if (field.getType() == List.class)
				field.set(target, new ArrayList<>(Arrays.asList(value.trim().isEmpty() ? new String[0] : value.trim().split("\\s*,\\s*"))));
			else if (field.getType() == String.class)
				field.set(target, value);
		}
	}
	
	public int getMaxIncomingRequestSize()
	{
		return maxIncomingRequestSize;
	}
	
	public int getSessionTcpPacketQueueMaxSize()
	{
		return sessionPacketQueueMaxSize;
	}
}
