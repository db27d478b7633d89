// Stand-in for the host game server: not the real host, only what this web application calls.
package com.smartfoxserver.util;

public class UploadedFile
{
	private final String originalName;
	private final String filePath;
	
	public UploadedFile(String originalName, String filePath)
	{
		this.originalName = originalName;
		this.filePath = filePath;
	}
	
	public String getOriginalName()
	{
		return originalName;
	}
	
	@Override
	public String toString()
	{
		return originalName + " -> " + filePath;
	}
}
