/*
 * Runs the updater's jobs against the UpdateServer from stubs/, started once for the whole class
 * in a child JVM whose standard output and errors go to requestLog, so tests count requests by
 * matching its "METHOD /name status" lines. Before each test, publishRelease gives a fresh home
 * and resets LauncherUpdater's static fields, since they outlive a single test. Each test then
 * republishes app.jar and the runtime zip. Failures that keep the updater running are read back
 * from its window through shownMessage.
 */
package galriren.updater.gui;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertThrows;
import static org.junit.jupiter.api.Assertions.assertTrue;

import java.awt.Frame;
import java.io.IOException;
import java.io.InputStream;
import java.io.UncheckedIOException;
import java.net.InetAddress;
import java.net.ServerSocket;
import java.net.Socket;
import java.net.URL;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Path;
import java.nio.file.Paths;
import java.util.ArrayList;
import java.util.List;
import java.util.concurrent.TimeUnit;
import java.util.spi.ToolProvider;

import javax.swing.JFrame;
import javax.swing.JLabel;
import javax.swing.JPanel;
import javax.swing.SwingUtilities;

import org.json.JSONObject;
import org.junit.jupiter.api.AfterAll;
import org.junit.jupiter.api.BeforeAll;
import org.junit.jupiter.api.BeforeEach;
import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.io.TempDir;

import galriren.updater.gui.locales.I18n;
import galriren.updater.gui.locales.LocalizationManager;

/**
 * The updater's jobs against the stand-in mirror, stubs/UpdateServer.java on 127.0.0.1. Installs
 * and updates run here through LauncherUpdater, as the updater thread runs them; the starts that
 * end their process run UpdaterGui.main in a JVM of their own, in the folder updater/ beside
 * launcher/.
 */
class UpdaterTest {

	private static final String RUNTIME = "runtime-windows-x64.zip";
	/**
	 * The java binary of the JVM running the tests; it starts both the server, as a single source
	 * file, and the child updaters.
	 */
	private static final String JAVA = System.getProperty("java.home") + "/bin/java";

	/**
	 * Static, so one mirror folder is shared by every test and publishRelease overwrites what
	 * earlier tests left there.
	 */
	@TempDir
	static Path mirrorFolder;
	/**
	 * Holds the "Serving ..." line that the server prints once it is listening, then one line per
	 * request.
	 */
	static Path requestLog;
	static Process server;
	static String mirror;

	@TempDir
	Path home;
	Path launcher;

	@BeforeAll
	static void startMirrorAndWindow() throws Exception {
		int port = freePort();
		mirror = "http://127.0.0.1:" + port + "/";
		requestLog = Files.createTempFile("requests", ".log");
		server = new ProcessBuilder(JAVA, "stubs/UpdateServer.java", String.valueOf(port), mirrorFolder.toString())
				.redirectErrorStream(true).redirectOutput(requestLog.toFile()).start();
		// Polls up to 100 times at 100 ms, about ten seconds; if the line never shows up, the loop
		// just ends and the first request fails instead.
		for (int i = 0; i < 100 && !Files.readString(requestLog).contains("Serving"); i++) {
			Thread.sleep(100);
		}
		UpdaterGui.initialize();
		// Set to English so assertions can compare the window text with strings such as "Files
		// corrupted".
		I18n.manager = new LocalizationManager("en_us");
	}

	@AfterAll
	static void stopMirror() {
		server.destroy();
	}

	@BeforeEach
	void publishRelease() throws Exception {
		launcher = home.resolve("launcher");
		Files.createDirectories(home.resolve("updater"));
		LauncherUpdater.launcher_folder = launcher + "/";
		LauncherUpdater.filesUrls = new String[] { mirror };
		// The list is static, so it is cleared so that nothing an earlier test left in it changes
		// this one.
		LauncherUpdater.dontwork.clear();
		// Without this file the server computes the metadata from app.jar, which undoes the
		// override in downloadWithWrongHashIsRefused.
		Files.deleteIfExists(mirrorFolder.resolve("app.jar.json"));
		Files.writeString(mirrorFolder.resolve("app.jar"), "launcher 1\n");
		// Rebuilds the zip from stubs/runtime, because runtimeUpdateRemovesFilesTheNewRuntimeLacks
		// publishes different contents.
		publishRuntime(Paths.get("stubs/runtime"));
	}

	private static int freePort() throws Exception {
		try (ServerSocket socket = new ServerSocket(0)) {
			return socket.getLocalPort();
		}
	}

	/** As the README makes the stand-in's runtime zip. */
	private static void publishRuntime(Path runtime) {
		// Without --no-manifest the jar tool would add META-INF/MANIFEST.MF, which would then
		// count in the server's folderHash. Because of "-C runtime .", entry paths such as
		// java/bin/java.exe are relative to the runtime folder.
		ToolProvider.findFirst("jar").orElseThrow().run(System.out, System.err, "--create", "--no-manifest",
				"--file", mirrorFolder.resolve(RUNTIME).toString(), "-C", runtime.toString(), ".");
	}

	/**
	 * Fetched without FileDownloader, so recorded metadata is compared against what the server
	 * gives, not against the updater's own reading.
	 */
	private static JSONObject served(String url) throws Exception {
		try (InputStream in = new URL(url).openStream()) {
			return new JSONObject(new String(in.readAllBytes(), StandardCharsets.UTF_8));
		}
	}

	/**
	 * Counts only exact matches, for example "GET /app.jar 200"; a 404 for the same path is
	 * counted separately.
	 */
	private static long requests(String request) throws Exception {
		return Files.readAllLines(requestLog).stream().filter(request::equals).count();
	}

	/** The text the updater's window shows, once the event queue has drawn what was asked of it. */
	private static String shownMessage() throws Exception {
		// An empty task: once it has run, every event queued before it has been processed.
		SwingUtilities.invokeAndWait(() -> {
		});
		// Takes the first frame to be the updater window, its first component the title panel and
		// that panel's first component the message label.
		JPanel titlePanel = (JPanel) ((JFrame) Frame.getFrames()[0]).getContentPane().getComponent(0);
		return ((JLabel) titlePanel.getComponent(0)).getText();
	}

	private Process startUpdater(String mirrors) throws Exception {
		// The child runs UpdaterGui.main with "play" in home/updater, beside launcher/, with
		// mirrors given as a system property and output appended to console.txt.
		return new ProcessBuilder(JAVA, "-Dupdater.mirrors=" + mirrors, "-cp", System.getProperty("java.class.path"),
				UpdaterGui.class.getName(), "play").directory(home.resolve("updater").toFile())
				.redirectErrorStream(true).redirectOutput(ProcessBuilder.Redirect.appendTo(home.resolve("console.txt").toFile()))
				.start();
	}

	@Test
	void firstInstallDownloadsChecksUnpacksAndRecords() throws Exception {
		new LauncherUpdater().init();

		assertEquals("launcher 1\n", Files.readString(launcher.resolve("app.jar")));
		assertTrue(Files.isRegularFile(launcher.resolve("runtime/java/bin/java.exe")));
		assertFalse(Files.exists(launcher.resolve(RUNTIME)));
		for (String file : new String[] { "app.jar", RUNTIME }) {
			JSONObject recorded = new JSONObject(Files.readString(launcher.resolve(file + ".json")));
			assertTrue(served(mirror + file + ".json").similar(recorded), file);
		}
		assertTrue(Files.exists(launcher.resolve("success.lock")));
	}

	@Test
	void updateDownloadsOnlyTheChangedFile() throws Exception {
		new LauncherUpdater().init();
		// Counted before the update, so the asserts check a difference of exactly one app.jar
		// download and no runtime download.
		long appDownloads = requests("GET /app.jar 200");
		long runtimeDownloads = requests("GET /" + RUNTIME + " 200");
		Files.writeString(mirrorFolder.resolve("app.jar"), "launcher 2\n");

		new LauncherUpdater().checkUpdate(true, false);

		assertEquals("launcher 2\n", Files.readString(launcher.resolve("app.jar")));
		assertEquals(appDownloads + 1, requests("GET /app.jar 200"));
		assertEquals(runtimeDownloads, requests("GET /" + RUNTIME + " 200"));
		assertTrue(Files.exists(launcher.resolve("success.lock")));
	}

	@Test
	void runtimeUpdateRemovesFilesTheNewRuntimeLacks() throws Exception {
		Path oldRuntime = home.resolve("old-runtime");
		Files.createDirectories(oldRuntime.resolve("java/lib"));
		Files.writeString(oldRuntime.resolve("java/lib/stale.txt"), "old\n");
		// Installs a runtime holding only stale.txt, then publishes the normal one, so the update
		// must replace the folder's contents and not merely add to them.
		publishRuntime(oldRuntime);
		new LauncherUpdater().init();
		assertTrue(Files.exists(launcher.resolve("runtime/java/lib/stale.txt")));
		publishRuntime(Paths.get("stubs/runtime"));

		new LauncherUpdater().checkUpdate(true, false);

		// shownMessage serves as the failure message, so a failed update shows the window's text.
		assertTrue(Files.exists(launcher.resolve("success.lock")), shownMessage());
		assertFalse(Files.exists(launcher.resolve("runtime/java/lib/stale.txt")));
		assertTrue(Files.isRegularFile(launcher.resolve("runtime/java/bin/java.exe")));
	}

	@Test
	void mirrorsThatFailAreSkippedOrLeftForTheNext() throws Exception {
		// none/ has nothing, so its metadata fails; meta/ has the metadata but not the files.
		Files.createDirectories(mirrorFolder.resolve("meta"));
		for (String file : new String[] { "app.jar", RUNTIME }) {
			Files.writeString(mirrorFolder.resolve("meta/" + file + ".json"), served(mirror + file + ".json").toString());
		}
		// Order matters: none/ is tried first, then meta/, then the root, which has everything.
		LauncherUpdater.filesUrls = new String[] { mirror + "none/", mirror + "meta/", mirror };

		new LauncherUpdater().init();

		assertTrue(Files.exists(launcher.resolve("success.lock")), shownMessage());
		// No download is asked of none/ because its metadata already failed, while meta/ gets
		// exactly one failed download before the root is used.
		assertEquals(0, requests("GET /none/app.jar 404"));
		assertEquals(1, requests("GET /meta/app.jar 404"));
	}

	@Test
	void downloadWithWrongHashIsRefused() throws Exception {
		// A .json in the mirror folder is served as it is, so this hash reaches the updater in
		// place of the one computed from app.jar.
		Files.writeString(mirrorFolder.resolve("app.jar.json"), "{\"hash\": \"" + "0".repeat(64) + "\"}");

		new LauncherUpdater().init();

		assertEquals("Files corrupted", shownMessage());
		assertFalse(Files.exists(launcher.resolve("success.lock")));
	}

	@Test
	void noMirrorAnsweringInstallsNothing() throws Exception {
		// A port just found free, with no listener, so every connection is refused.
		LauncherUpdater.filesUrls = new String[] { "http://127.0.0.1:" + freePort() + "/" };

		new LauncherUpdater().init();

		assertEquals("Failed to check for updates", shownMessage());
		assertFalse(Files.exists(launcher.resolve("app.jar")));
	}

	@Test
	void launcherWithoutSuccessLockIsInstalledAgain() throws Exception {
		new LauncherUpdater().init();
		Files.delete(launcher.resolve("success.lock"));

		// Taken for up to date, init would start the launcher and end this JVM.
		new LauncherUpdater().init();

		assertTrue(Files.exists(launcher.resolve("success.lock")));
	}

	@Test
	void upToDateStartRunsTheLauncherAndEnds() throws Exception {
		new LauncherUpdater().init();
		// The child updater starts this unpacked file, so it is given execute permission first.
		assertTrue(launcher.resolve("runtime/java/bin/java.exe").toFile().setExecutable(true));

		Process updater = startUpdater(mirror);

		assertTrue(updater.waitFor(60, TimeUnit.SECONDS));
		assertEquals(0, updater.exitValue());
		// The stand-in launcher takes app.lock once it has written launched.txt and printed it.
		for (int i = 0; i < 100 && !Files.exists(launcher.resolve("app.lock")); i++) {
			Thread.sleep(100);
		}
		// Copied into an ArrayList because an element is removed below.
		List<String> lines = new ArrayList<>(Files.readAllLines(launcher.resolve("launched.txt")));
		Files.createFile(launcher.resolve("exit.lock"));
		// Its output reaches the updater's console and is not left in a pipe that nobody reads.
		assertTrue(Files.readAllLines(home.resolve("console.txt")).containsAll(lines));
		// The real path, as the launcher's lines are compared against it verbatim.
		String folder = launcher.toRealPath().toString();
		// The line at index 7 only has its prefix checked; removing it leaves eight lines to
		// compare in order.
		assertTrue(lines.remove(7).startsWith("--execp=\""));
		assertEquals(List.of(folder, "--module-path", folder + "/runtime/javafx/lib", "--add-modules",
				"javafx.controls,javafx.fxml,javafx.web", "-jar", folder + "/app.jar", "\"--launch play\""), lines);
	}

	@Test
	void secondStartInTheSameFolderEndsWithCodeOne() throws Exception {
		// Both use none/, where nothing is served, so the first updater never gets its metadata
		// and stays alive.
		Process first = startUpdater(mirror + "none/");
		try {
			// The first updater's lock in its working folder; waiting for it makes the second
			// start find the folder taken.
			for (int i = 0; i < 100 && !Files.exists(home.resolve("updater/app.lock")); i++) {
				Thread.sleep(100);
			}
			Process second = startUpdater(mirror + "none/");

			assertTrue(second.waitFor(30, TimeUnit.SECONDS));
			assertEquals(1, second.exitValue());
			assertTrue(first.isAlive());
		} finally {
			first.destroy();
		}
	}

	@Test
	void russianLocaleGivesRussianTextsAnyOtherEnglish() {
		// Only en_us is checked on the English side.
		assertEquals("Не удалось проверить обновления", new LocalizationManager("ru_ru").translate("updater.cantcheckupdate"));
		assertEquals("Failed to check for updates", new LocalizationManager("en_us").translate("updater.cantcheckupdate"));
	}

	@Test
	void progressIsReportedOncePerWholePercentUpToAHundred() throws Exception {
		// 250,000 bytes read at most 16384 at a time take at least 16 reads. The first full read
		// gives 16384 * 100 / 250000 = 6, so values are skipped, but they must strictly rise and
		// end at 100.
		Files.write(mirrorFolder.resolve("big.bin"), new byte[250_000]);
		List<Integer> downloaded = new ArrayList<>();
		new FileDownloader(downloaded::add).downloadFile(mirror + "big.bin", home.resolve("big.bin").toString());
		List<Integer> checked = new ArrayList<>();
		// Progress here is per file of the stubs folder, ending at 100 when the last file is
		// hashed.
		new FolderIntegrityChecker(checked::add).getFolderHash(Paths.get("stubs").toFile());

		for (List<Integer> progress : List.of(downloaded, checked)) {
			assertEquals(100, progress.get(progress.size() - 1));
			for (int i = 1; i < progress.size(); i++) {
				assertTrue(progress.get(i - 1) < progress.get(i), progress.toString());
			}
		}
	}

	@Test
	void downloadCutShortThrows() throws Exception {
		// Bound to loopback with a backlog of one, for the single request the test makes.
		try (ServerSocket socket = new ServerSocket(0, 1, InetAddress.getLoopbackAddress())) {
			new Thread(() -> {
				try (Socket client = socket.accept()) {
					// The request is read before the response is written, so the client's send
					// completes first.
					client.getInputStream().read(new byte[4096]);
					// Declares 1000 bytes but sends three and closes, so the download ends after 3
					// of 1000.
					client.getOutputStream().write("HTTP/1.1 200 OK\r\nContent-Length: 1000\r\n\r\ncut".getBytes(StandardCharsets.US_ASCII));
				} catch (IOException e) {
					throw new UncheckedIOException(e);
				}
			}).start();

			assertThrows(IOException.class, () -> new FileDownloader(progress -> {
			}).downloadFile("http://127.0.0.1:" + socket.getLocalPort() + "/app.jar", home.resolve("app.jar").toString()));
		}
	}
}
