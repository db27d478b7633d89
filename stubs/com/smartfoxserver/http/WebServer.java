// Stand-in for the host game server: not the real host, only what this web application calls.
package com.smartfoxserver.http;

import com.smartfoxserver.config.ServerSettings;

import java.io.File;
import java.nio.file.Files;

import org.apache.catalina.Context;
import org.apache.catalina.WebResourceRoot;
import org.apache.catalina.connector.Connector;
import org.apache.catalina.loader.WebappLoader;
import org.apache.catalina.servlets.DefaultServlet;
import org.apache.catalina.startup.Tomcat;
import org.apache.catalina.webresources.DirResourceSet;
import org.apache.catalina.webresources.StandardRoot;
import org.apache.tomcat.util.net.SSLHostConfig;
import org.apache.tomcat.util.net.SSLHostConfigCertificate;

/**
 * The host's embedded Tomcat. It deploys the classes beside this one as the web application at
 * context "/", found by their own annotations. The web application loads its classes parent-first,
 * so it sees the very singletons that main started.
 */
public class WebServer
{
	private Context context;
	
	public void start(ServerSettings settings) throws Exception
	{
		File baseDir = Files.createTempDirectory("sfs-tomcat").toFile();
		Tomcat tomcat = new Tomcat();
		tomcat.setBaseDir(baseDir.getAbsolutePath());
		tomcat.setPort(settings.httpPort);
		tomcat.getConnector();
		
		if (settings.keystoreFile != null)
		{
			Connector https = new Connector();
			https.setPort(settings.httpsPort);
			https.setSecure(true);
			https.setScheme("https");
			https.setProperty("SSLEnabled", "true");
			
			SSLHostConfig sslConfig = new SSLHostConfig();
			SSLHostConfigCertificate cert = new SSLHostConfigCertificate(sslConfig, SSLHostConfigCertificate.Type.UNDEFINED);
			cert.setCertificateKeystoreFile(new File(settings.keystoreFile).getAbsolutePath());
			cert.setCertificateKeystorePassword(settings.keystorePassword);
			sslConfig.addCertificate(cert);
			https.addSslHostConfig(sslConfig);
			tomcat.getService().addConnector(https);
		}
		
		File docBase = new File(baseDir, "ROOT");
		docBase.mkdirs();
		tomcat.setAddDefaultWebXmlToWebapp(false);
		context = tomcat.addWebapp("", docBase.getAbsolutePath());
		context.setParentClassLoader(WebServer.class.getClassLoader());
		
		// Filters, the WebSocket upgrade's among them, only run on a path that a servlet maps
		Tomcat.addServlet(context, "default", new DefaultServlet());
		context.addServletMappingDecoded("/", "default");
		
		WebappLoader loader = new WebappLoader();
		loader.setDelegate(true);
		context.setLoader(loader);
		
		// The compiled classes are mounted as WEB-INF/classes, where Tomcat scans the annotations
		File classes = new File(WebServer.class.getProtectionDomain().getCodeSource().getLocation().toURI());
		WebResourceRoot resources = new StandardRoot(context);
		resources.addPreResources(new DirResourceSet(resources, "/WEB-INF/classes", classes.getAbsolutePath(), "/"));
		context.setResources(resources);
		
		tomcat.start();
	}
	
	public void setAttribute(String name, Object value)
	{
		context.getServletContext().setAttribute(name, value);
	}
}
