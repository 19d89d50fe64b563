/*
 * Drives the plugin end to end through StandInServer, with the test class itself acting as the
 * command sender that records the last reply and the thread that sent it. A local HttpServer
 * serves a fixed three-byte jar. run swaps the URL placeholder for that server's address,
 * dispatches the line and waits for the final reply. Each test then checks the German reply text
 * and what ended up in plugins, and clean deletes the target file afterwards.
 */
package ch.snow.downloader;

import static org.junit.Assert.*;

import java.io.File;
import java.net.InetSocketAddress;
import java.nio.file.Files;

import org.bukkit.command.CommandSender;
import org.junit.*;

import com.sun.net.httpserver.HttpServer;

import server.StandInServer;

public class PluginDownloaderTest implements CommandSender {

	static final byte[] JAR = { 1, 2, 3 };
	static HttpServer web;
	static StandInServer server;

	String permission = "downloader.download";
	Thread sender;
	volatile String message;
	/**
	 * nanoTime gives each test instance its own jar name, so a file left behind by one test cannot
	 * trip another.
	 */
	final String name = "test" + System.nanoTime();
	final File file = new File("plugins", name + ".jar");

	@BeforeClass
	public static void start() throws Exception {
		server = new StandInServer();
		// Port 0 lets the system pick a free port, which run reads back through getAddress.
		web = HttpServer.create(new InetSocketAddress("127.0.0.1", 0), 0);
		// Only paths under /plugin/ answer with the jar; any other path gets HttpServer's 404,
		// which reportsFailedDownload relies on.
		web.createContext("/plugin/", exchange -> {
			exchange.sendResponseHeaders(200, JAR.length);
			exchange.getResponseBody().write(JAR);
			exchange.close();
		});
		web.start();
	}

	@After
	public void clean() {
		file.delete();
	}

	public void sendMessage(String text) {
		// The thread is kept so a test can check that the reply came from the download thread, not
		// the one that dispatched the command.
		sender = Thread.currentThread();
		message = text;
	}

	public boolean hasPermission(String asked) {
		return asked.equals(permission);
	}

	String run(String line) {
		server.dispatch(this, line.replace("URL", "http://127.0.0.1:" + web.getAddress().getPort()));
		// A reply ending in "..." counts as progress, so the loop spins until the final message
		// arrives. dispatch must send at least one message first, or message is still null here.
		while (message.endsWith("..."))
			Thread.yield();
		return message;
	}

	@Test
	public void downloadsIntoPlugins() throws Exception {
		assertTrue(run("dlpl URL/plugin/" + name).contains(name + ".jar §awurde erfolgreich"));
		assertNotSame(Thread.currentThread(), sender);
		assertArrayEquals(JAR, Files.readAllBytes(file.toPath()));
		file.delete();
		// Even with ../. in front of the name, the jar is expected at plugins/<name>.jar.
		assertTrue(run("downloadplugin URL/plugin/x ../." + name).contains("erfolgreich"));
		assertArrayEquals(JAR, Files.readAllBytes(file.toPath()));
	}

	@Test
	public void refusesExistingFile() throws Exception {
		Files.write(file.toPath(), new byte[1]);
		assertTrue(run("dlpl URL/plugin/" + name).contains("existiert bereits"));
		assertEquals(1, file.length());
	}

	@Test
	public void reportsFailedDownload() {
		assertTrue(run("dlpl URL/" + name).contains("fehler"));
		assertFalse(file.exists());
	}

	@Test
	public void refusesNameLeavingPlugins() throws Exception {
		File outside = File.createTempFile("outside", ".jar");
		outside.deleteOnExit();
		// plugins/<name>.jar becomes a symlink to a temp file outside plugins, and that file must
		// stay empty.
		Files.createSymbolicLink(file.toPath(), outside.toPath());
		assertTrue(run("dlpl URL/plugin/" + name).contains("fehler"));
		assertEquals(0, outside.length());
	}

	@Test
	public void refusesSenderWithoutPermission() {
		// An empty permission makes hasPermission refuse every node.
		permission = "";
		assertEquals("§cDazu hast du keine Rechte!", run("dlpl URL/plugin/" + name));
		assertFalse(file.exists());
	}

	@Test
	public void answersWrongArgumentCountWithUsage() {
		assertTrue(run("dlpl").contains("Benutze"));
		assertTrue(run("dlpl a b c").contains("Benutze"));
	}
}
