package galriren.updater.gui;

import java.awt.BorderLayout;
import java.awt.Color;
import java.awt.Dimension;
import java.awt.Font;
import java.awt.GridBagLayout;
import java.awt.Toolkit;
import java.io.File;
import java.io.OutputStream;
import java.io.PrintStream;
import java.net.URISyntaxException;
import java.nio.file.Files;
import java.nio.file.Path;
import java.nio.file.Paths;
import java.nio.file.attribute.BasicFileAttributes;
import java.util.ArrayList;
import java.util.List;
import java.util.Locale;
import java.util.concurrent.Executors;
import java.util.concurrent.ScheduledExecutorService;
import java.util.concurrent.TimeUnit;

import javax.swing.JFrame;
import javax.swing.JLabel;
import javax.swing.JPanel;
import javax.swing.JProgressBar;
import javax.swing.SwingConstants;
import javax.swing.SwingUtilities;
import javax.swing.UIManager;
import javax.swing.border.EmptyBorder;
import javax.swing.border.LineBorder;

import galriren.updater.gui.locales.I18n;
import galriren.updater.gui.locales.LocalizationManager;

/**
 * Window and entry point of the updater. State is static, so one instance runs per process, and
 * main sets every field before runLauncher uses them.
 */
public class UpdaterGui {

	private static JFrame frame;
	private static JProgressBar progressBar;
	private static JLabel titleLabel;
	private static SimpleLogger logger;

	/**
	 * Builds the window without showing it. It only becomes visible through showMessage.
	 */
	public static void initialize() {
		// Create JFrame instance
		frame = new JFrame("Launcher Updater");

		// Set JFrame size
		frame.setSize(400, 200);

		// Set default close operation
		frame.setDefaultCloseOperation(JFrame.EXIT_ON_CLOSE);

		// Center JFrame on the screen
		frame.setLocationRelativeTo(null);

		// Set JFrame to be non-resizable
		frame.setResizable(false);

		// Set window icon
		frame.setIconImage(Toolkit.getDefaultToolkit().getImage("icon.png"));

		// Create and add a label with centered text
		titleLabel = new JLabel("Title", SwingConstants.CENTER);
		titleLabel.setForeground(Color.WHITE); // Set text color
		titleLabel.setFont(new Font("Arial", Font.BOLD, 20)); // Set font style and size

		// Create a panel to hold the title label and set background color
		JPanel titlePanel = new JPanel(new BorderLayout());
		titlePanel.add(titleLabel, BorderLayout.CENTER);
		titlePanel.setBackground(Color.DARK_GRAY); // Background color
		titlePanel.setBorder(new EmptyBorder(40, 0, 0, 0)); // Add margin to the top

		frame.add(titlePanel, BorderLayout.NORTH);

		// Create JProgressBar instance
		progressBar = new JProgressBar();
		progressBar.setMinimum(0); // Set minimum value
		progressBar.setMaximum(100); // Set maximum value

		// Set preferred size
		progressBar.setPreferredSize(new Dimension(300, 20));

		// Set progress bar colors
		progressBar.setForeground(Color.WHITE); // Set the foreground color (progress fill color)
		progressBar.setBackground(Color.GRAY); // Set the background color of the progress bar

		progressBar.setBorderPainted(false);
		progressBar.setBorder(new LineBorder(Color.RED, 2));

		// Set an appealing font
		UIManager.put("ProgressBar.font", new Font("Arial", Font.BOLD, 14));
		UIManager.put("ProgressBar.foreground", new Color(50, 150, 250)); // Custom foreground color
		UIManager.put("ProgressBar.background", Color.DARK_GRAY); // Custom background color

// Additional customization (e.g., for selected state)
		UIManager.put("ProgressBar.selectionBackground", Color.DARK_GRAY);
		UIManager.put("ProgressBar.selectionForeground", Color.WHITE);

		// Create a panel to hold the progress bar
		JPanel progressBarPanel = new JPanel();
		progressBarPanel.setLayout(new GridBagLayout());
		progressBarPanel.add(progressBar);
		progressBarPanel.setBackground(Color.DARK_GRAY); // Background color for contrast

// Add the panel to the frame
		frame.add(progressBarPanel, BorderLayout.CENTER);

	}

	/**
	 * Swing components are changed on the event thread, so any thread may call this. The fraction
	 * is cut off, not rounded: 99.9 shows as 99.
	 */
	public static void setProgress(final String title, final double percent) {
		SwingUtilities.invokeLater(() -> {
			titleLabel.setText(title);
			progressBar.setValue((int) percent);
		});
	}

	/**
	 * This is the only place the frame is made visible.
	 */
	public static void showMessage(final String message) {
		SwingUtilities.invokeLater(() -> {
				frame.setVisible(true);
				titleLabel.setText(message);
		});
	}

	/**
	 * With closelauncher, the old launcher is signalled first. Then the new one starts on this
	 * thread and the updater exits. Otherwise the start runs on a new thread and the updater keeps
	 * running. Failures are only printed.
	 */
	public static void runLauncher(boolean closelauncher) {
		try {
			if (closelauncher) {
				// Если closelauncher == true, закрываем старый процесс лаунчера
				closeOldProcess();
			}

			List<String> command = new ArrayList<>();
			// The updater directory is wrapped in literal quote characters inside one argument.
			String execpArg = "--execp=\"" + updaterDirectory + "\"";
			command.add(jdkpath);
			command.add("--module-path");
			command.add(new File(javafxpath, "lib").getAbsolutePath());
			command.add("--add-modules");
			command.add("javafx.controls,javafx.fxml,javafx.web");
			command.add("-jar");
			command.add(apppath);
			command.add(execpArg);
			command.add(rungame);


			// Получение рабочей папки .jar файла
			File jarDir = new File(apppath).getParentFile();

			// Создание ProcessBuilder
			ProcessBuilder processBuilder = new ProcessBuilder(command);
			// The launcher runs with the folder of app.jar as its working directory.
			processBuilder.directory(jarDir); // Устанавливаем рабочую папку

			// Проверяем операционную систему
			if (System.getProperty("os.name").startsWith("Windows")) {
				// On Windows, stderr is merged into the child's stdout.
				processBuilder.redirectErrorStream(true); // Объединяем поток ошибок с выводом
			}

			// Если closelauncher == true, запускаем процесс и завершаем апдейтер
			if (closelauncher) {
				process = processBuilder.start();
				System.exit(0);
			} else {
				// Запускаем процесс асинхронно
				// The launcher's output goes to the updater's console: nothing here reads a pipe, and
				// a full one would block the launcher while the updater runs.
				processBuilder.inheritIO();
				Thread thr = new Thread() {
					@Override
					public void run() {
						try {
							process = processBuilder.start();
						} catch (Exception e) {
							e.printStackTrace();
						}
					}

				};
				thr.start();
			}
		} catch (Exception e) {
			e.printStackTrace();
		}
	}
	/**
	 * Relative to the working directory, so each working directory has its own lock.
	 */
	private static File lockFile = new File("app.lock");
	private static String rungame = "";
	public static Process process;
	private static LauncherUpdater updater;
	private static String apppath;
	private static String jdkpath;
	private static String javafxpath;
	private static String updaterDirectory;

	/**
	 * Exit codes: 1 means another instance is running, 2000 means the lock could not be read, 1000
	 * means it could not be created.
	 */
	public static void main(String[] args) throws InterruptedException {
		if (lockFile.exists()) {
			try {
				BasicFileAttributes attributes = Files.readAttributes(lockFile.toPath(),
						BasicFileAttributes.class);
				long lastModifiedTime = attributes.lastModifiedTime().toMillis();
				long currentTime = System.currentTimeMillis();
				long timeDifference = currentTime - lastModifiedTime;

				// A live instance refreshes the lock every 5 seconds, so its age stays under 10
				// seconds. An older lock is taken as stale and reused.
				if (timeDifference < 10000) {
					System.out.println("APPLICATION now running!");
					System.exit(1);
					return;
				}
			} catch (Exception e) {
				e.printStackTrace();
				Thread.sleep(1000);
				System.exit(2000);
				return;

			}
		}

		try {
			// Returns false when a stale lock already exists. The scheduler below then takes it
			// over.
			lockFile.createNewFile();
		} catch (Exception e) {
			e.printStackTrace();
			Thread.sleep(1000);
			System.exit(1000);
		}

		// The refresh repeats until the JVM exits. The lock file is never deleted here.
		ScheduledExecutorService scheduler = Executors.newScheduledThreadPool(1);

		// Запустите поток, который будет обновлять время модификации файла блокировки
		scheduler.scheduleAtFixedRate(() -> {
			try {
				// Обновите время модификации файла блокировки
				lockFile.setLastModified(System.currentTimeMillis());
			} catch (Exception ex) {
				ex.printStackTrace();
			}
		}, 0, 5, TimeUnit.SECONDS);

		if (args.length > 0) {
			// Only the first argument is used, kept as one quoted token.
			rungame = "\"--launch " + args[0] + "\"";
		}

		// Until logger is assigned, lines printed through these streams reach only the wrapped one.
		System.setErr(new LoggingPrintStream("STDERR", System.err));
		System.setOut(new LoggingPrintStream("STDOUT", System.out));

		logger = new SimpleLogger("app.log");

		// Comma-separated mirror prefixes, each ending in "/", replace the built-in mirrors.
		if (System.getProperty("updater.mirrors") != null) {
			LauncherUpdater.filesUrls = System.getProperty("updater.mirrors").split(",");
		}

		updater = new LauncherUpdater();

		Thread thr = new Thread() {

			@Override
			public void run() {
				updater.init();
			}
		};

		try {

			String path = UpdaterGui.class.getProtectionDomain().getCodeSource().getLocation().toURI().getPath();
			// On Windows, turns a URI path such as "/C:/Games/updater/u.jar" into
			// "C:/Games/updater/u.jar". The parent is then "C:/Games/updater".
			if (OperatingSystem.CURRENT_OS == OperatingSystem.WINDOWS && path.startsWith("/")) {
				path = path.substring(1); // Удаление ведущего слеша для корректного пути файла
			}
			updaterDirectory = new File(path).getParent();
    	            System.out.println("Updater Path " + updaterDirectory);

		} catch (URISyntaxException e) {
			e.printStackTrace();
		}

		// Get the current working directory
		File currentDirectory = new File(System.getProperty("user.dir"));

		// Resolve the parent directory and the target directory
		Path launcherfolder = Paths.get(currentDirectory.getParent() + "/launcher");
		// The launcher folder is a sibling of the working directory: user.dir C:/Games/updater
		// gives C:/Games/launcher/. closeOldProcess relies on this being set.
		LauncherUpdater.launcher_folder = launcherfolder.toString() + "/";
		apppath = launcherfolder.toString() + "/app.jar";
		jdkpath = launcherfolder.toString() + "/runtime/java/bin/java.exe";
		javafxpath = launcherfolder.toString() + "/runtime/javafx";

		Locale locale = Locale.getDefault();
		String language = locale.getLanguage(); // e.g., "en" for English, "fr" for French
		String country = locale.getCountry(); // e.g., "US" for United States, "FR" for France
		System.out.println("Language: " + language + ", Country: " + country);
		// en and US give "en_us". A locale with no country gives "en_".
		String localeTag = language.toLowerCase() + "_" + country.toLowerCase();
		I18n.manager = new LocalizationManager(localeTag);
		initialize();

		// Started only after paths, localization and the window exist.
		thr.setName("UpdaterThr");
		thr.start();
		setProgress("Loading", 0.0);

	}

	/**
	 * Does nothing unless the launcher folder holds app.lock. exit.lock is present for about three
	 * seconds and is then removed, whether or not the old process ended.
	 */
	public static void closeOldProcess() {
        File appLockFile = new File(LauncherUpdater.launcher_folder, "app.lock");
        if (appLockFile.exists()) {
			try {
				new File(LauncherUpdater.launcher_folder, "exit.lock").createNewFile();
				Thread.sleep(3000);
				new File(LauncherUpdater.launcher_folder, "exit.lock").delete();

			} catch (Exception e) {
				e.printStackTrace();
			}
		}
	}

	/**
	 * Only println(String) and println(Object) reach the log file. print, printf and other
	 * overloads go straight to the wrapped stream.
	 */
	public static class LoggingPrintStream extends PrintStream {
		protected final String domain;

		public LoggingPrintStream(String domainIn, OutputStream out) {
			super(out);

			this.domain = domainIn;
		}

		@Override
		public void println(String value) {
			this.logString(value);
			super.println(value);
		}

		@Override
		public void println(Object value) {
			String string = String.valueOf(value);
			this.logString(string);
			super.println(string);
		}

		protected void logString(String string) {
			if (logger != null) {
				logger.info(string);
			}
		}
	}
}
