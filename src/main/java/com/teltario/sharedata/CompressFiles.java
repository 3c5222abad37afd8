/*
 * Packs every file under a source folder into one zip archive on disk. ZipFiles checks that the
 * source exists and creates the archive's parent directory with initializeFileFolder. It then
 * opens the streams into the mZipWriter and mFileWriter fields and walks the tree with
 * addFolderToZip and addFileToZip, which call each other for subdirectories. Entry names start
 * with the source folder's own name, and empty subdirectories add no entry. The writer fields are
 * replaced on each call, and the result is the archive File, or null on failure.
 */
package com.teltario.sharedata;

import android.util.Log;

import java.io.File;
import java.io.FileInputStream;
import java.io.FileNotFoundException;
import java.io.FileOutputStream;
import java.util.zip.ZipEntry;
import java.util.zip.ZipOutputStream;

public class CompressFiles {
    private static final String TAG = CompressFiles.class.getSimpleName();

    public final static String DEFAULT_ZIP_FILE_NAME = "default.zip";

    private ZipOutputStream mZipWriter = null;
    private FileOutputStream mFileWriter = null;

    /**
     * Initialize
     */
    private void initialCompressProcess(String folderPath, String zipFileFullName)
            throws FileNotFoundException {
        // Creates or truncates the target file; a failure to open is printed and rethrown to
        // ZipFiles, whose catch logs it and returns null.
        try {
            // File Write Stream
            mFileWriter = new FileOutputStream(zipFileFullName);
            mZipWriter = new ZipOutputStream(mFileWriter);
        } catch (Exception e) {
            e.printStackTrace();
            throw e;
        }
    }

    /**
     * Execute the zip-compression action.
     */
    public File ZipFiles(String folderPath, String zipFileFullName) throws FileNotFoundException {


        File zipFile = null;

        File fileFolder = new File(folderPath);
        // A missing source folder is reported by throwing, while failures further on return null
        // instead.
        if (!fileFolder.exists()) {
            Log.w(TAG, "Source folder of log files doesn't exist. Stop compressing log files.");
            throw new FileNotFoundException();
        }

        boolean isSucces = false;
        if (!initializeFileFolder(zipFileFullName)) {
            Log.w(TAG, "Fail to initialize the folder of zip file. Stop compressing log files.");
            return null;
        }
        try {
            initialCompressProcess(folderPath, zipFileFullName);

            // An empty prefix makes entry names begin with the source folder's name, e.g.
            // /data/logs/a.txt becomes logs/a.txt.
            addFolderToZip("", folderPath, mZipWriter);
            mZipWriter.flush();

            // Success means the archive exists on disk after writing; isSucces stays false if any
            // step above threw.
            zipFile = new File(zipFileFullName);

            if(zipFile!=null&&!zipFile.exists()){
                isSucces = false;
            }else
                isSucces = true;

        } catch (Exception e) {
            Log.e(TAG, "CompressFiles zip exception: " + e);
        } finally {
            try {
                // Closing the zip writer also finishes the archive and closes the underlying file
                // stream.
                mZipWriter.close();
            } catch (Exception ex) {
                Log.e(TAG, "CompressFiles close writer exception: " + ex);
            }

            if(!isSucces){
                zipFile = null;
            }
        }

        return zipFile;

    }

    /**
     * Create files and directories
     */
    public static boolean initializeFileFolder(String filePath) {
        // Takes everything before the last '/' as the parent directory, e.g. /sdcard/out/logs.zip
        // gives /sdcard/out; a name without '/' checks ".", and an empty path returns false.
        if (filePath.isEmpty()) return false;

        String tempFileNamePath = filePath;
        String temp = ".";

        int start = tempFileNamePath.lastIndexOf('/');
        if (start >= 0)
            temp = tempFileNamePath.substring(0, start);

        File createFile = new File(temp);
        if (!createFile.exists())
            createFile.mkdirs();

        // Checks existence again, so a failed mkdirs yields false.
        return createFile.exists();
    }


    /**
     * This method is used to deal with file
     */
    private void addFileToZip(String path, String srcFile, ZipOutputStream zip)
            throws Exception {
        File folder = new File(srcFile);
        // Subdirectories go back into addFolderToZip with the same prefix, so each nesting level
        // adds one name to entry paths.
        if (folder.isDirectory()) {
            addFolderToZip(path, srcFile, zip);
        } else {
            // Copies in 1024-byte chunks; read returns -1 at end of file, which ends the loop.
            byte[] buf = new byte[1024];
            int len;
            FileInputStream in = new FileInputStream(srcFile);
            try {
                // Entry name is the prefix plus the file name, e.g. prefix logs/sub and b.txt give
                // logs/sub/b.txt; putNextEntry closes any previous entry first.
                zip.putNextEntry(new ZipEntry(path + "/" + folder.getName()));
                while ((len = in.read(buf)) > 0) {
                    zip.write(buf, 0, len);
                }
            } finally {
                in.close();
            }
        }
    }

    /**
     * This method is used to deal with folder
     */
    private void addFolderToZip(String path, String srcFolder,
                                ZipOutputStream zip) throws Exception {
        File f = new File(srcFolder);

        // At the top level the prefix becomes the folder's own name; deeper down, the folder name
        // is appended, so /data/logs/sub yields logs/sub.
        for (String fileName : f.list()) {
            if (path.equals("")) {
                addFileToZip(f.getName(), srcFolder + "/" + fileName, zip);
            } else {
                addFileToZip(path + "/" + f.getName(), srcFolder + "/"
                        + fileName, zip);
            }
        }
    }

}
