/*
 * Extracts a zip archive into a folder and reports whole-number percentages to a callback.
 * unzipFile reads the archive twice: first to count entries, then to write each one and compute
 * progress as entries done over the total. updateProgress forwards only changed values, tracked in
 * lastProgressReported.
 */
package galriren.updater.gui;

import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.IOException;
import java.nio.file.Files;
import java.util.function.Consumer;
import java.util.zip.ZipEntry;
import java.util.zip.ZipInputStream;

public class ZipFileUnpacker {

	private Consumer<Integer> progressCallback;
	/**
	 * Starts at -1 so the first value is sent, even when it is 0.
	 */
	private int lastProgressReported = -1;

	public ZipFileUnpacker(Consumer<Integer> progressCallback) {
		this.progressCallback = progressCallback;
	}

	private int countEntries(String zipFilePath) throws IOException {
		int entryCount = 0;
		try (ZipInputStream zis = new ZipInputStream(new FileInputStream(zipFilePath))) {
			ZipEntry entry;
			while ((entry = zis.getNextEntry()) != null) {
				entryCount++;
				zis.closeEntry();
			}
		}
		return entryCount;
	}

	public void unzipFile(String zipFilePath, String destDir) throws IOException {
		// An empty archive gives 0 here, but the loop body then never runs, so nothing divides by
		// zero.
		int totalEntries = countEntries(zipFilePath);
		int entriesProcessed = 0;
		byte[] buffer = new byte[16384]; // Буфер 16 KB

		try (ZipInputStream zis = new ZipInputStream(new FileInputStream(zipFilePath))) {
			ZipEntry zipEntry;
			while ((zipEntry = zis.getNextEntry()) != null) {
				File newFile = new File(destDir, zipEntry.getName());
				// Не даём записям архива выйти за пределы целевой папки
				if (!newFile.getCanonicalFile().toPath().startsWith(new File(destDir).getCanonicalFile().toPath())) {
					throw new IOException("Entry is outside of the target dir: " + zipEntry.getName());
				}

				if (zipEntry.isDirectory()) {
					Files.createDirectories(newFile.toPath());
				} else {
					File parentDir = newFile.getParentFile();
					if (!parentDir.exists()) {
						Files.createDirectories(parentDir.toPath());
					}
					try (FileOutputStream fos = new FileOutputStream(newFile)) {
						int len;
						while ((len = zis.read(buffer)) > 0) {
							fos.write(buffer, 0, len);
						}
					}
				}
				entriesProcessed++;

				// For example, 3 of 8 entries gives 300 / 8 = 37.5, which is truncated to 37.
				int currentProgress = (int) (((float) (entriesProcessed * 100)) / totalEntries);
				updateProgress(currentProgress);

				zis.closeEntry();
			}
		}
	}

	private void updateProgress(int newProgress) {
		newProgress = Math.min(newProgress, 100);
		// Any change of one or more passes, so percentages repeated across small entries are sent
		// only once.
		if (Math.abs(newProgress - lastProgressReported) >= 1) {
			progressCallback.accept(newProgress);
			lastProgressReported = newProgress;
		}
	}
}
