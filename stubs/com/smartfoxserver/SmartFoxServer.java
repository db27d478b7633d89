// Stand-in for the host game server: not the real host, only what this web application calls.
package com.smartfoxserver;

import com.smartfoxserver.api.APIManager;
import com.smartfoxserver.bitswarm.core.BitSwarmEngine;
import com.smartfoxserver.bitswarm.sessions.ISessionManager;
import com.smartfoxserver.config.ServerSettings;
import com.smartfoxserver.core.SFSEventManager;
import com.smartfoxserver.entities.managers.IUserManager;
import com.smartfoxserver.entities.managers.UserManager;
import com.smartfoxserver.http.WebServer;

import java.util.concurrent.Executors;
import java.util.concurrent.ScheduledExecutorService;

/**
 * The host's root server: its main reads the settings, starts the engine and then the web server
 * that deploys this project's classes.
 */
public class SmartFoxServer
{
	private static final SmartFoxServer instance = new SmartFoxServer();
	
	private final Configurator configurator = new Configurator();
	private final ScheduledExecutorService taskScheduler = Executors.newScheduledThreadPool(2);
	private final IUserManager userManager = new UserManager();
	private final SFSEventManager eventManager = new SFSEventManager();
	private final APIManager apiManager = new APIManager();
	private final WebServer httpServer = new WebServer();
	
	public static void main(String[] args) throws Exception
	{
		instance.configurator.serverSettings = ServerSettings.fromSystemProperties();
		BitSwarmEngine.getInstance(); // brings up the engine
		instance.httpServer.start(instance.configurator.serverSettings);
	}
	
	public static SmartFoxServer getInstance()
	{
		return instance;
	}
	
	public Configurator getConfigurator()
	{
		return configurator;
	}
	
	public WebServer getHttpServer()
	{
		return httpServer;
	}
	
	public ScheduledExecutorService getTaskScheduler()
	{
		return taskScheduler;
	}
	
	public IUserManager getUserManager()
	{
		return userManager;
	}
	
	public ISessionManager getSessionManager()
	{
		return BitSwarmEngine.getInstance().getSessionManager();
	}
	
	public SFSEventManager getEventManager()
	{
		return eventManager;
	}
	
	public APIManager getAPIManager()
	{
		return apiManager;
	}
	
	public static class Configurator
	{
		private volatile ServerSettings serverSettings = new ServerSettings();
		
		public ServerSettings getServerSettings()
		{
			return serverSettings;
		}
	}
}
