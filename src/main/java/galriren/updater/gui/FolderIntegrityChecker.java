package galriren.updater.gui;

import java.io.ByteArrayInputStream;
import java.io.File;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Path;
import java.security.DigestOutputStream;
import java.security.MessageDigest;
import java.security.NoSuchAlgorithmException;
import java.util.ArrayList;
import java.util.HexFormat;
import java.util.List;
import java.util.function.Consumer;
import java.util.stream.Collectors;
import java.util.stream.Stream;

/**
 * SHA-256 checks of downloaded files and of the unpacked runtime, reporting progress as whole
 * percent of files checked. These are the rules by which a mirror's metadata gives "hash" and
 * "folderHash".
 */
public class FolderIntegrityChecker {

	private Consumer<Integer> progressCallback;
	private int lastProgressReported = -1;

	public FolderIntegrityChecker(Consumer<Integer> progressCallback) {
		this.progressCallback = progressCallback;
	}

	private void fileChecked(int checked, int total) {
		int currentProgress = checked * 100 / total;
		if (currentProgress != lastProgressReported) {
			progressCallback.accept(lastProgressReported = currentProgress);
		}
	}

	/**
	 * Lowercase hex of the SHA-256 of everything the stream holds.
	 */
	private static String sha256(InputStream in) throws IOException {
		try (in) {
			MessageDigest digest = MessageDigest.getInstance("SHA-256");
			in.transferTo(new DigestOutputStream(OutputStream.nullOutputStream(), digest));
			return HexFormat.of().formatHex(digest.digest());
		} catch (NoSuchAlgorithmException e) {
			throw new IOException(e);
		}
	}

	/**
	 * Returns the given File objects whose hash is not the one at the same index.
	 */
	public List<File> checkFiles(List<File> files, List<String> hashes) throws IOException {
		List<File> corrupted = new ArrayList<>();
		for (int i = 0; i < files.size(); i++) {
			if (!sha256(Files.newInputStream(files.get(i).toPath())).equals(hashes.get(i))) {
				corrupted.add(files.get(i));
			}
			fileChecked(i + 1, files.size());
		}
		return corrupted;
	}

	/**
	 * The hash of the lines "<sha256 of the file>  <path under folder, '/'-separated>\n" of every
	 * regular file under folder, in ascending order of that path.
	 */
	public String getFolderHash(File folder) throws IOException {
		Path root = folder.toPath();
		List<String> paths;
		try (Stream<Path> walk = Files.walk(root)) {
			paths = walk.filter(Files::isRegularFile)
					.map(path -> root.relativize(path).toString().replace(File.separatorChar, '/'))
					.sorted().collect(Collectors.toList());
		}
		StringBuilder lines = new StringBuilder();
		for (int i = 0; i < paths.size(); i++) {
			lines.append(sha256(Files.newInputStream(root.resolve(paths.get(i))))).append("  ").append(paths.get(i)).append('\n');
			fileChecked(i + 1, paths.size());
		}
		return sha256(new ByteArrayInputStream(lines.toString().getBytes(StandardCharsets.UTF_8)));
	}
}
