// Stand-in for the host game server: not the real host, only what this web application calls.
package com.smartfoxserver.exceptions;

// The description, the exception and its first stack lines
public class ExceptionMessageComposer
{
	private static final int STACK_LINES = 5;
	
	private final Throwable error;
	private String description = "";
	
	public ExceptionMessageComposer(Throwable error)
	{
		this.error = error;
	}
	
	public void setDescription(String description)
	{
		this.description = description;
	}
	
	@Override
	public String toString()
	{
		StringBuilder sb = new StringBuilder(description).append(": ").append(error);
		StackTraceElement[] stack = error.getStackTrace();
		
		for (int i = 0; i < Math.min(STACK_LINES, stack.length); i++)
			sb.append("\n\tat ").append(stack[i]);
		
		return sb.toString();
	}
}
