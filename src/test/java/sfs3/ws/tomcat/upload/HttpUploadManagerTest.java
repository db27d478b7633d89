package sfs3.ws.tomcat.upload;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertTrue;

import com.smartfoxserver.SmartFoxServer;
import com.smartfoxserver.bitswarm.sessions.ISession;
import com.smartfoxserver.entities.User;

import java.io.File;
import java.net.URI;
import java.net.http.HttpRequest;
import java.nio.file.Files;
import java.util.ArrayList;
import java.util.Collections;
import java.util.List;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;
import java.util.concurrent.Future;

import org.junit.jupiter.api.BeforeAll;
import org.junit.jupiter.api.Test;

import sfs3.ws.tomcat.TestHost;
import sfs3.ws.tomcat.bluebox.BBConnectionManager;

class HttpUploadManagerTest
{
	/**
	 * Relative to the working directory, where the server saves uploads.
	 */
	private static final File UPLOADS = new File("data/uploads");
	private static final String BOUNDARY = "----TestBoundary";
	
	@BeforeAll
	static void start() throws Exception
	{
		TestHost.start();
	}
	
	// Uploads two files and a "__" field; answers the contents of the files saved by it
	private static List<String> upload(String token, String... headers) throws Exception
	{
		// Saved files are compared before and after, so earlier uploads are ignored.
		List<File> before = savedFiles();
		StringBuilder body = new StringBuilder();
		
		if (token != null)
			body.append(part("name=\"sessHashId\"", token));
		
		// Beside the two files, the "__" field is expected to produce no saved file.
		body.append(part("name=\"__note\"", "hi"))
			.append(part("name=\"file1\"; filename=\"a.txt\"", "alpha"))
			.append(part("name=\"file2\"; filename=\"b.txt\"", "beta"))
			.append("--").append(BOUNDARY).append("--\r\n");
		
		TestHost.send(HttpRequest.newBuilder(URI.create(TestHost.url("/SFSFileUpload")))
			.header("Content-Type", "multipart/form-data; boundary=" + BOUNDARY)
			.POST(HttpRequest.BodyPublishers.ofString(body.toString())), headers);
		
		List<String> contents = new ArrayList<>();
		
		for (File file : savedFiles())
		{
			if (!before.contains(file))
				contents.add(Files.readString(file.toPath()));
		}
		
		// Sorted so the order of saving does not matter.
		contents.sort(null);
		return contents;
	}
	
	private static String part(String disposition, String content)
	{
		return "--" + BOUNDARY + "\r\nContent-Disposition: form-data; " + disposition + "\r\n\r\n" + content + "\r\n";
	}
	
	private static List<File> savedFiles()
	{
		// listFiles answers null when the directory does not exist yet.
		File[] files = UPLOADS.listFiles((dir, name) -> name.endsWith(".upload.dat"));
		return files == null ? List.of() : List.of(files);
	}
	
	private static UploadState state(String token)
	{
		return (UploadState) TestHost.sessionByToken(token).getSystemProperty("UploadState");
	}
	
	@Test
	void loggedInGuestUploadsTwoFiles() throws Exception
	{
		String token = TestHost.ws().login();
		
		assertEquals(List.of("alpha", "beta"), upload(token));
		// One request counts as one upload even though it carries two files.
		assertEquals(1, state(token).totUploads.get());
	}
	
	@Test
	void requestsThatFailValidationSaveNothing() throws Exception
	{
		String token = TestHost.ws().login();
		
		assertEquals(List.of(), upload(null));
		assertEquals(List.of(), upload("unknown"));
		// The forwarded address differs from the session's, so the upload is refused.
		assertEquals(List.of(), upload(token, "X-Forwarded-For", "10.2.3.4"));
		
		// A session with no user
		String bbId = TestHost.bb("null", "connect", null).substring("connect|".length());
		// A BlueBox session has no user, so the upload is refused.
		assertEquals(List.of(), upload(BBConnectionManager.getInstance().getClient(bbId).getSession().getHashId()));
		
		TestHost.settings().isZoneUploadEnabled = false;
		
		try
		{
			assertEquals(List.of(), upload(token));
			// A disabled zone upload counts as a refusal.
			assertEquals(1, state(token).totRefusedUploads.get());
		}
		finally
		{
			TestHost.settings().isZoneUploadEnabled = true;
		}
	}
	
	@Test
	void cooldownAndMaxUploadsAreCountedUntilTheUserIsKicked() throws Exception
	{
		String token = TestHost.ws().login();
		
		assertEquals(2, upload(token).size());
		// Within the 2 s cooldown set in TestHost.
		assertEquals(List.of(), upload(token));
		assertEquals(1, state(token).totRefusedUploads.get());
		
		// 2100 ms clears the 2 s cooldown.
		Thread.sleep(2100);
		assertEquals(2, upload(token).size());
		Thread.sleep(2100);
		// Past cooldown, but this would be a third upload with maxUploadsPerUser at 2.
		assertEquals(List.of(), upload(token));
		assertEquals(2, state(token).totRefusedUploads.get());
		
		// Past maxRefusedUploads (2): kicked, later uploads dropped without a word
		assertEquals(List.of(), upload(token));
		// The third refusal marks the user.
		assertTrue(state(token).isSpammer);
		assertEquals(List.of(), upload(token));
		// Uploads after the kick no longer add to the count.
		assertEquals(3, state(token).totRefusedUploads.get());
		assertTrue(TestHost.await(() -> TestHost.sessionByToken(token) == null, 4));
	}
	
	@Test
	void concurrentUploadsOfOneUserAreCheckedOneAfterAnother() throws Exception
	{
		String token = TestHost.ws().login();
		int before = savedFiles().size();
		ExecutorService pool = Executors.newFixedThreadPool(3);
		
		try
		{
			// Three uploads at once: only one passes, since the cooldown refuses the others.
			for (Future<?> upload : pool.invokeAll(Collections.nCopies(3, () -> upload(token))))
				upload.get();
		}
		finally
		{
			pool.shutdown();
		}
		
		// Two files from the single accepted request.
		assertEquals(before + 2, savedFiles().size());
		assertEquals(1, state(token).totUploads.get());
	}
	
	@Test
	void adminIsExemptFromCooldownAndMaxUploads() throws Exception
	{
		String token = TestHost.ws().login();
		ISession session = TestHost.sessionByToken(token);
		// Adding the user as admin puts the session outside the limits.
		SmartFoxServer.getInstance().getUserManager().addUser(new User("Admin", session, true));
		
		for (int i = 0; i < 3; i++)
			assertEquals(2, upload(token).size());
		
		// Admin uploads never count as refusals.
		assertEquals(0, state(token).totRefusedUploads.get());
	}
}
