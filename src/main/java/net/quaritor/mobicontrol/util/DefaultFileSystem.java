package net.quaritor.mobicontrol.util;

import com.google.inject.Inject;

import java.io.BufferedInputStream;
import java.io.BufferedOutputStream;
import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.FilenameFilter;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.util.Arrays;

import net.quaritor.FolderInfo;
import net.quaritor.comm.FileInfo;
import net.quaritor.mobicontrol.logging.Logger;

/**
 * Wrapper around files.
 */
@edu.umd.cs.findbugs.annotations.SuppressWarnings("RV_RETURN_VALUE_IGNORED_BAD_PRACTICE")
public class DefaultFileSystem implements FileSystem {
    private static final String TEMP_FILE_PREFIX = "mobi";

    // Modes are written as decimal numbers whose digits are passed to chmod as-is
    public static final int MODE_READ_WRITE = 666;
    public static final int MODE_EVERYONE_FULL_ACCESS_777 = 777;
    public static final int MODE_660 = 660;
    public static final int MODE_771 = 771;
    private static final int MODE_755 = 755;

    private final Logger logger;

    @Inject
    public DefaultFileSystem(final Logger logger) {
        this.logger = logger;
    }

    /**
     * Read the file contents, converting to binary
     *
     * @param fileName - the file name to read
     * @return a byte array with the file contents
     */
    @Override
    public byte[] readFile(final String fileName) throws IOException {
        final ByteArrayOutputStream baos = new ByteArrayOutputStream();
        // If the file cannot be opened, this throws before the try, so there is nothing to close.
        final BufferedInputStream reader = new BufferedInputStream(new FileInputStream(fileName));

        try {
            for (; ; ) {
                int b = reader.read();
                if (b < 0) {
                    break;
                }
                baos.write(b);
            }
        } finally {
            reader.close();
            baos.close();
        }

        return baos.toByteArray();
    }

    @Override
    public FileOps getFileOps(final String path) {
        return new FileOps(new File(path));
    }

    @Override
    public File[] listFiles(final String path, final FilenameFilter filter) {
        final File dir = new File(path);
        return dir.listFiles(filter);
    }

    @Override
    public void grantReadAccess(String path) throws IOException {

        // chmod runs with no shell, so the path is passed as it is. The path gets mode 755.
        grantPermissions(new File(path), MODE_755);
    }

    @Override
    public void copyFile(final String sourceFileName, final String destFileName) throws IOException {
        InputStream input = null;
        OutputStream output = null;

        try {
            input = new BufferedInputStream(new FileInputStream(sourceFileName));
            output = new BufferedOutputStream(new FileOutputStream(destFileName));

            IOUtils.copyStream(input, output);
        } finally {
            // Both streams are closed even if the copy fails. Close errors are swallowed.
            IOUtils.closeQuietly(input);
            IOUtils.closeQuietly(output);
        }
    }

    @Override
    public void copyFolder(File sourceLocation, File targetLocation) throws IOException {
        if (sourceLocation.isDirectory()) {
            if (!targetLocation.exists()) {
                // mkdir creates only the last path level, so the parent of targetLocation must
                // already exist. Its result is ignored.
                targetLocation.mkdir();
            }

            final String[] children = sourceLocation.list();
            for (final String aChildren : children) {
                copyFolder(new File(sourceLocation, aChildren), new File(targetLocation, aChildren));
            }

        } else {
            // Existing destination files are overwritten by copyFile.
            copyFile(sourceLocation.getPath(), targetLocation.getPath());
        }
    }

    @Override
    public void deleteFolder(File directory) {

        if (directory.exists()) {
            final File[] files = directory.listFiles();
            // Children are removed first, because File.delete only removes a directory once it is
            // empty. A plain file or an unreadable directory lists no children. Delete results are
            // ignored.
            if (files != null) {
                for (final File f : files) {
                    if (f.isDirectory()) { //recursive delete
                        deleteFolder(f);
                    } else {
                        f.delete();
                    }
                }
            }
            directory.delete();
        }
    }

    @Override
    public String determineFileEncoding(final String fileName) throws IOException {
        return FileUtils.determineFileEncoding(fileName);
    }

    /**
     * this gets Info about all files under directory and its sub directories
     *
     * @param strDir    directory to start from
     * @param recursive if true goes recursively
     * @return FolderInfo for the strDir
     * @throws IOException
     */
    @Override
    public FolderInfo getFolderInfo(String strDir, boolean recursive) throws IOException {
        FolderInfo list = new FolderInfo(strDir);

        File directory = new File(strDir);

        if (directory.exists() && directory.isDirectory()) {
            final String[] files = directory.list();
            if (files != null) {
                for (final String strFile : files) {

                    // The name is appended with no separator, so strDir must already end with one.
                    // Subfolders are passed on with a trailing separator to keep this true when
                    // recursing.
                    String fullFileName = strDir + strFile;

                    if (FileUtils.isDirectory(fullFileName)) {
                        list.add(recursive ? getFolderInfo(strDir + FileUtils.addTrailingPathSeparator(strFile), recursive) :
                                new FolderInfo(strDir + FileUtils.addTrailingPathSeparator(strFile)));
                    } else {
                        list.add(FileInfo.getFileInfo(fullFileName));
                    }
                }
            }
        }
        return list;
    }


    /**
     * Synchronized, so only one child process runs at a time through this instance. stderr is
     * merged into stdout and drained to end of stream, so the child cannot stall on a full pipe.
     * An IOException is logged and not rethrown, so callers never see a failure.
     */
    public synchronized void executeShellCommand(final String[] params) {
        Process process = null;
        try {
            final ProcessBuilder processBuilder = new ProcessBuilder(Arrays.asList(params)).redirectErrorStream(true);
            process = processBuilder.start();
            InputStream is = process.getInputStream();
            // drain the output until the process finishes
            while (is.read() != -1) {
            }
        } catch (IOException e) {
            logger.error("Exception", e);
        } finally {
            if (process != null) {
                // The process is destroyed whether or not it ran to completion.
                process.destroy();
            }
        }
    }

    @Override
    public void grantPermissions(final File file, final int mode) {
        // The decimal mode is zero-padded to three digits and its digits are handed to chmod, e.g.
        // 660 gives "660" and 44 gives "044".
        final String[] params = {"chmod", String.format("%03d", mode), file.getPath()};
        executeShellCommand(params);
    }

    @Override
    public void grantOwnership(final File file, final String owner) {
        final String[] params = {"chown", owner, file.getPath()};
        executeShellCommand(params);
    }

    /**
     * Grants permissions to the given folder and each of its parents, stopping at the folder
     * whose path equals {@code packageName}.
     *
     * @param file        - folder to start from
     * @param packageName - path of the folder at which to stop (not included)
     */
    @Override
    public void grantFolderAccessPermissions(final File file, final String packageName) {
        File currentFolder = file;

        // The loop stops when the path string equals packageName exactly, so a trailing separator
        // on either side prevents a match. It also stops past the root, where getParentFile
        // returns null. Each folder visited gets mode 771.
        while (null != currentFolder && !packageName.equals(currentFolder.getPath())) {
            grantPermissions(currentFolder, MODE_771);
            currentFolder = currentFolder.getParentFile();
        }
    }

    @Override
    public File createTempFile(final String tmpFolder) throws IOException {
        // A null suffix makes File.createTempFile use ".tmp". The prefix must be at least three
        // characters.
        return File.createTempFile(TEMP_FILE_PREFIX, null, new File(tmpFolder));
    }
}
