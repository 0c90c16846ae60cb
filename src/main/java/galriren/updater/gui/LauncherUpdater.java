/*
 * Keeps a local install folder holding two downloaded artifacts, an application jar and a runtime
 * archive, in step with a list of mirrors. init looks for a local metadata JSON for each artifact
 * and for a success.lock marker. If either is missing, it forces a full reinstall. Otherwise it
 * starts the launcher on the Swing thread, waits for that, checks for updates and exits.
 * checkUpdate compares the local and remote "hash" fields and collects stale artifacts in
 * toUpdate. downloadUpdate then fetches those artifacts from mirrors that are not in dontwork,
 * verifies them, unpacks the runtime, writes the new metadata, recreates success.lock and starts
 * the launcher.
 */
package galriren.updater.gui;

import java.io.File;
import java.io.FileWriter;
import java.io.IOException;
import java.nio.file.Files;
import java.nio.file.Paths;
import java.util.ArrayList;
import java.util.HashSet;
import java.util.List;
import java.util.concurrent.CountDownLatch;
import java.util.function.Consumer;

import javax.swing.SwingUtilities;

import galriren.updater.gui.locales.I18n;

import org.json.JSONObject;

public class LauncherUpdater {

    /**
     * Root folder of the install. Every path is built by plain string concatenation with a file
     * name, so it needs a trailing separator for files to land inside the folder, and it must be
     * set before init runs.
     */
    public static String launcher_folder;

    /**
     * Each constant pairs an artifact file name with two metadata objects: url_meta, taken from
     * the first mirror that answers with a "hash", and current_meta, the local record stored
     * beside the artifact as name + ".json".
     */
    private enum GameFile {
        APP("app.jar"),
        JAVA("runtime-windows-x64.zip");

        String fileName;
        JSONObject url_meta;
        JSONObject current_meta;
        GameFile(String fileName) {
            this.fileName = fileName;
        }
        /**
         * Writes the remote metadata to disk with an indent of 4 as the new local record.
         * current_meta is replaced only after the write succeeds, and a null url_meta leaves both
         * the file and the field unchanged.
         */
        public void updateCurrentMeta() {
            if (url_meta == null) return;

            try {
                try (FileWriter file = new FileWriter(launcher_folder + fileName + ".json")) {
                    file.write(url_meta.toString(4));
                    current_meta = url_meta;
                }
            } catch (IOException e) {
                e.printStackTrace();
            }
        }
        /**
         * Any failure, whether the file is missing or its JSON is unreadable, leaves current_meta
         * null, which init treats as an incomplete install.
         */
        public void getCurrentMeta() {
            try {
                String jsonContent = new String(Files.readAllBytes(Paths.get(launcher_folder + fileName + ".json")));
                current_meta = new JSONObject(jsonContent);
            } catch (Exception e) {
                current_meta = null;
            }
        }
        /**
         * Tries mirrors in filesUrls order and stops at the first whose JSON parses and contains a
         * "hash". The index of each failing mirror goes into dontwork, so downloadUpdate later
         * skips it for every artifact. For example, if mirror 0 throws and mirror 1 answers,
         * dontwork gains 0 and url_meta comes from mirror 1. If every mirror fails, url_meta ends
         * up null.
         */
        public void getUrlMeta() {
            int stage = -1;
            for (String filesUrl : filesUrls) {
                stage++;
                try {
                    url_meta = FileDownloader.getJSONObjectFromURL(filesUrl + fileName + ".json");
                    if (url_meta.get("hash") == null) {
                        System.out.println("add dont work " + stage);
                        dontwork.add(stage);
                    } else break;
                } catch (Exception e) {
                    System.out.println("add dont work " + stage);
                    dontwork.add(stage);
                    e.printStackTrace();
                    url_meta = null;
                }
            }
        }
        /**
         * A missing local record counts as outdated; otherwise only the two "hash" values decide.
         */
        public boolean checkVer() {
            if(current_meta == null) return false;
            return current_meta.get("hash").equals(url_meta.get("hash"));
        }
    }

    /**
     * Mirror base URLs. Each array index is the "stage" number stored in dontwork, so reordering
     * this array changes which mirror a stored index refers to.
     */
    public static String[] filesUrls = new String[] {
            "http://mirror1.updates.example:23000/download/launcher/",
            "http://updates.example/launcher/",
            "http://203.0.113.10/launcher/",
            "http://mirror2.example/launcher/"
    };

    boolean lostmeta = false;
    boolean lostsucceslock = false;
    /**
     * success.lock exists only after a downloadUpdate has finished, so its absence means the last
     * update was interrupted or never ran. A missing metadata record is checked first and takes
     * priority over a missing marker.
     */
    public void init() {
        File gamefolder = new File(launcher_folder);
        if (!gamefolder.exists()){
            gamefolder.mkdirs();
        }
        File[] listOfFiles = gamefolder.listFiles();
        lostsucceslock = true;

        for (File file : listOfFiles) {
            if (file.isFile() && file.getName().equals("success.lock")) lostsucceslock = false;
        }

        System.out.println(lostsucceslock + " fff");

        for (GameFile value : GameFile.values()) {
            value.getCurrentMeta();
            if (value.current_meta == null) lostmeta = true;
        }
        if (lostmeta) {
            UpdaterGui.showMessage(I18n.translate("updater.foundupdate"));
            System.out.println("Need install");
            checkUpdate(true, true);
        } else if (lostsucceslock) {
            UpdaterGui.showMessage(I18n.translate("updater.foundupdate"));
            System.out.println("Need reinstall");
            checkUpdate(true, true);
        } else {
            // The latch makes this thread wait until runLauncher(false) has returned on the event
            // thread. After that, checkUpdate(true, false) downloads only if a hash differs, and
            // the process exits either way.
            CountDownLatch latch = new CountDownLatch(1);
            SwingUtilities.invokeLater(() -> {
                System.out.println("Run l");
                UpdaterGui.runLauncher(false);
                latch.countDown();
            });
            try {
                latch.await();
            } catch (InterruptedException e) {
                e.printStackTrace();
            }

            checkUpdate(true, false);
            System.exit(0);
        }
    }

    /**
     * Shared between checkUpdate, which fills it, and downloadUpdate, which downloads, verifies
     * and then clears whatever it holds.
     */
    List<GameFile> toUpdate = new ArrayList<>();
    /**
     * When true, checkUpdate skips fetching metadata, so toUpdate stays empty. It is reset to
     * false on every call.
     */
    boolean updatesuccess = false;

    /**
     * With download false, the method only compares hashes. With reinstall true, it closes the old
     * process, makes sure the folder exists, and calls downloadUpdate even when nothing differs.
     * In that case toUpdate is empty, so no file is downloaded, but success.lock is recreated and
     * the launcher is started.
     */
    public void checkUpdate(boolean download, boolean reinstall) {
        System.out.println("Check update 1");
        if (reinstall) {
            UpdaterGui.closeOldProcess();
            File gamefolder = new File(launcher_folder);
            gamefolder.mkdirs();
        }
        System.out.println("Check update 2");
        toUpdate = new ArrayList<>();
        if (!updatesuccess) {
            System.out.println("Check update 3");
            // If any artifact has no metadata from any mirror, nothing is compared: a message
            // shows for 5 s and the method returns, leaving toUpdate empty.
            if (getAllUrlMeta()) {
                System.out.println("Check update 4");
                for (GameFile value : GameFile.values()) {
                    if (!value.checkVer()) toUpdate.add(value);
                }
            } else {
                System.out.println("Lost json");
                UpdaterGui.showMessage(I18n.translate("updater.cantcheckupdate"));
                try {
                    Thread.sleep(5000);
                } catch (InterruptedException e) {
                    e.printStackTrace();
                }
                return;
            }
        }

        System.out.println("Check update 5");

        updatesuccess = false;
        if (toUpdate.size() > 0) {
            if (download) {
                System.out.println("Check update 6");
                downloadUpdate();
            }
        } else if (reinstall) {
            System.out.println("NO UPDATE");
            downloadUpdate();
        }
    }

    /**
     * The running process is stopped and success.lock is deleted before any file changes. If the
     * update breaks off part way, the next init then finds the marker missing and reinstalls.
     */
    public void downloadUpdate() {
        System.out.println("Start download update 1");
        if (UpdaterGui.process != null) {
            try {
                UpdaterGui.process.destroy();
            } catch (Exception e) {
                e.printStackTrace();
            }
        }
        UpdaterGui.closeOldProcess();
        new File(launcher_folder, "success.lock").delete();
        System.out.println("Start download update 2");
        try {
            System.out.println("Start download update 3");
            UpdaterGui.showMessage(I18n.translate("updater.foundupdate"));
            System.out.println("Start download update 4");
            File destDir = new File(launcher_folder);
            if (!destDir.exists()) {
                destDir.mkdirs();
            }
            Thread.sleep(3000);
            System.out.println("Start download update 5");
            for (GameFile update : toUpdate) {
                String title;
                if (update == GameFile.JAVA) {
                    title = I18n.translate("updater.down") + "Java";
                } else {
                    title = I18n.translate("updater.down") + "Launcher";
                }

                Consumer<Integer> progressCallback = progress -> UpdaterGui.setProgress(title, progress);

                FileDownloader downloader = new FileDownloader(progressCallback);

                int trying = 0;
                int stage = -1;
                boolean dontskipall = false;
                // trying counts skipped mirrors too, so the give-up check compares against the
                // full array length. For example, with four mirrors and none skipped, a failure at
                // index 3 makes trying 4, and the method stops.
                for (String filesUrl : filesUrls) {
                    trying++;
                    stage++;
                    // mirrors whose metadata could not be fetched are skipped
                    if (dontwork.contains(stage)) {
                        System.out.println("Skip download stage " + stage);
                        continue;
                    }
                    dontskipall = true;
                    try {
                        System.out.println("Download file from " + filesUrl + update.fileName);
                        downloader.downloadFile(filesUrl + update.fileName, launcher_folder + update.fileName);
                        System.out.println("Download end");
                        break;
                    } catch (Exception e) {
                        e.printStackTrace();
                        if (trying >= filesUrls.length) {
                            UpdaterGui.showMessage(I18n.translate("updater.cantinstall"));
                            Thread.sleep(5000);
                            return;
                        }
                    }
                }
                // If every mirror index was in dontwork, no download was attempted for this
                // artifact.
                if (!dontskipall) {
                    UpdaterGui.showMessage(I18n.translate("updater.cantinstall"));
                    Thread.sleep(5000);
                    return;
                }
                Thread.sleep(1000);
            }
            // All downloaded files are verified against their remote hashes before the existing
            // runtime folder is touched.
            List<GameFile> corruptedfiles = checkIntegrity(toUpdate);
            if (corruptedfiles.size() > 0) {
                UpdaterGui.showMessage(I18n.translate("updater.corrupted"));
                Thread.sleep(5000);
                return;
            }
            // Replaces the runtime: the old folder is removed, the archive is unpacked, and the
            // folder hash is compared with "folderHash". On any failure, the local JAVA record is
            // deleted so the next init sees missing metadata and reinstalls.
            if (toUpdate.contains(GameFile.JAVA)) {
                File assetJson = new File(launcher_folder + GameFile.JAVA.fileName + ".json");
                UpdaterGui.setProgress(I18n.translate("updater.deleting"), 0.0);
                boolean deleted = deleteFolderNative(launcher_folder + "runtime");
                if (!deleted) {
                    assetJson.delete();
                    UpdaterGui.showMessage(I18n.translate("updater.cantinstall"));
                    Thread.sleep(5000);
                    return;
                }
                Thread.sleep(1000);
                try {
                    Consumer<Integer> progressCallback = progress -> UpdaterGui.setProgress(I18n.translate("updater.unzip"), progress);
                    ZipFileUnpacker unpacker = new ZipFileUnpacker(progressCallback);
                    System.out.println("Start unzip");
                    unpacker.unzipFile(launcher_folder + GameFile.JAVA.fileName, launcher_folder + "runtime");
                } catch (Exception e) {
                    assetJson.delete();
                    e.printStackTrace();
                    UpdaterGui.showMessage(I18n.translate("updater.cantinstall"));
                    Thread.sleep(5000);
                    return;
                }
                Thread.sleep(1000);
                try {
                    Consumer<Integer> progressCallback = progress -> UpdaterGui.setProgress(I18n.translate("updater.int"), progress);
                    FolderIntegrityChecker checker = new FolderIntegrityChecker(progressCallback);
                    System.out.println("Check assets");
                    String assetshash = checker.getFolderHash(new File(launcher_folder + "runtime"));
                    if (!assetshash.equals(GameFile.JAVA.url_meta.get("folderHash"))) {
                        assetJson.delete();
                        UpdaterGui.showMessage(I18n.translate("updater.corrupted"));
                        Thread.sleep(5000);
                        return;
                    }
                } catch (Exception e) {
                    assetJson.delete();
                    e.printStackTrace();
                    UpdaterGui.showMessage(I18n.translate("updater.corrupted"));
                    Thread.sleep(5000);
                    return;
                }
                Thread.sleep(1000);

                System.out.println("del zip");
                // The archive is removed only after the unpacked folder has matched its expected
                // hash.
                new File(launcher_folder + GameFile.JAVA.fileName).delete();
                System.out.println("deleted zip");
            }
            UpdaterGui.showMessage(I18n.translate(""));
            Thread.sleep(1000);
            // Local records are written only after every check has passed. Recreating success.lock
            // afterwards makes both conditions that init checks hold again.
            for (GameFile update : toUpdate) {
                update.updateCurrentMeta();
            }
            toUpdate.clear();
            new File(launcher_folder, "success.lock").createNewFile();
            CountDownLatch latch = new CountDownLatch(1);
            SwingUtilities.invokeLater(() -> {
                UpdaterGui.runLauncher(true);
                latch.countDown();
            });
            try {
                latch.await();
            } catch (InterruptedException e) {
                e.printStackTrace();
            }
        } catch (Exception e) {
            e.printStackTrace();
            UpdaterGui.showMessage(I18n.translate("updater.cantinstall"));
            try {
                Thread.sleep(5000);
            } catch (InterruptedException e1) {
                e1.printStackTrace();
            }
        }
    }

    /**
     * Builds parallel lists of paths and expected hashes, where index i of each list belongs to
     * gamefiles[i]. Corrupted files are mapped back to their GameFile through indexOf. If the
     * checker throws, every file passed in is reported as corrupted.
     */
    private List<GameFile> checkIntegrity(List<GameFile> gamefiles) {
        List<GameFile> corrupted = new ArrayList<>();
        List<File> filesList = new ArrayList<>();
        List<String> hashList = new ArrayList<>();
        for (GameFile update : gamefiles) {
            filesList.add(new File(launcher_folder + update.fileName));
            hashList.add(update.url_meta.getString("hash"));
        }

        Consumer<Integer> progressCallback = progress -> UpdaterGui.setProgress(I18n.translate("updater.int"), progress);
        FolderIntegrityChecker intchecker = new FolderIntegrityChecker(progressCallback);
        try {
            List<File> corruptedfiles = intchecker.checkFiles(filesList, hashList);
            for (File file : corruptedfiles) {
                int index = filesList.indexOf(file);
                corrupted.add(gamefiles.get(index));
            }
            return corrupted;
        } catch (Exception e) {
            e.printStackTrace();
            return gamefiles;
        }
    }

    /**
     * Stops at the first artifact without remote metadata; artifacts before it have already had
     * url_meta set.
     */
    private boolean getAllUrlMeta() {
        for (GameFile value : GameFile.values()) {
            value.getUrlMeta();
            if (value.url_meta == null) return false;
        }
        return true;
    }

    /**
     * Indexes into filesUrls of mirrors that failed a metadata fetch. It is static, so every
     * instance shares it; getUrlMeta fills it and downloadUpdate reads it.
     */
    public static HashSet<Integer> dontwork = new HashSet<>();

    /**
     * Deletes through the OS shell, converting slashes to backslashes and quoting the path on
     * Windows. Success is judged only by whether the folder still exists afterwards, not by the
     * exit code. A folder that was already absent counts as deleted.
     */
    public static boolean deleteFolderNative(String folderPath) {

        File checkDir = new File(folderPath);
        if (!checkDir.exists()) return true;

        String os = System.getProperty("os.name").toLowerCase();
        ProcessBuilder processBuilder = null;
        int exitCode = 0;

        try {
            if (os.contains("win")) {
                processBuilder = new ProcessBuilder("cmd", "/c", "rmdir", "/s", "/q", "\"" + folderPath.replaceAll("/", "\\\\") + "\"");
            } else if (os.contains("nix") || os.contains("nux") || os.contains("mac")) {
                processBuilder = new ProcessBuilder("rm", "-rf", folderPath);
            } else {
                System.out.println("Sorry, unsupported operating system");
            }
            Process process = processBuilder.start();
            exitCode = process.waitFor();
        } catch (IOException | InterruptedException e) {
            e.printStackTrace();
        }

        if (checkDir.exists()) {
            System.out.println("exitCode " + exitCode);
            return false;
        }
        return true;
    }
}
