package galriren.updater.gui;

import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.net.HttpURLConnection;
import java.net.URL;
import java.nio.charset.StandardCharsets;
import java.util.function.Consumer;

import org.json.JSONObject;

/**
 * Downloads over HTTP and reports progress as whole percent of the bytes received out of
 * Content-Length.
 */
public class FileDownloader {

	private Consumer<Integer> progressCallback;

	public FileDownloader(Consumer<Integer> progressCallback) {
		this.progressCallback = progressCallback;
	}

	/**
	 * Any status other than 200 throws, so the caller can try the next mirror.
	 */
	private static HttpURLConnection open(String url) throws IOException {
		HttpURLConnection connection = (HttpURLConnection) new URL(url).openConnection();
		if (connection.getResponseCode() != 200) {
			throw new IOException("HTTP " + connection.getResponseCode() + " for " + url);
		}
		return connection;
	}

	public void downloadFile(String url, String savePath) throws IOException {
		HttpURLConnection connection = open(url);
		long totalBytes = connection.getContentLengthLong();
		long bytesReceived = 0;
		int lastProgressReported = -1;
		byte[] buffer = new byte[16384];

		try (InputStream in = connection.getInputStream(); FileOutputStream fos = new FileOutputStream(savePath)) {
			int len;
			while ((len = in.read(buffer)) > 0) {
				fos.write(buffer, 0, len);
				bytesReceived += len;
				int currentProgress = totalBytes > 0 ? (int) (bytesReceived * 100 / totalBytes) : 0;
				if (currentProgress != lastProgressReported) {
					progressCallback.accept(lastProgressReported = currentProgress);
				}
			}
		}
		// The connection can end early without an error; the caller then tries the next mirror.
		if (totalBytes >= 0 && bytesReceived < totalBytes) {
			throw new IOException("Connection broken after " + bytesReceived + " of " + totalBytes + " bytes");
		}
	}

	public static JSONObject getJSONObjectFromURL(String url) throws IOException {
		try (InputStream in = open(url).getInputStream()) {
			return new JSONObject(new String(in.readAllBytes(), StandardCharsets.UTF_8));
		}
	}
}
