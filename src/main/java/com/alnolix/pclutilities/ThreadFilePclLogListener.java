package com.alnolix.pclutilities;

import android.util.Log;

import java.io.File;
import java.io.FileWriter;
import java.io.IOException;
import java.util.concurrent.atomic.AtomicReference;

/**
 * Log listener in a separate thread.<br>
 * Writes all log traces into 2 files.
 */
class ThreadFilePclLogListener extends FilePclLogListener {
    /** Tag for log */
    private static final String TAG = "PCLFileLog";

    /** The file name where the PCL Utilities log is written */
    private static final String PCL_UTIL_FILE_NAME = "PclUtilitiesLog.txt";

    /** The second file name where the PCL Utilities log is written */
    private static final String PCL_UTIL_FILE_NAME_0 = "PclUtilitiesLog0.txt";

    /** The object to write logs in files */
    private LogFileThread mThread = null;

    /** Folder path */
    private AtomicReference<String> mPath = new AtomicReference<>(null);

    /**
     * Set the path where the log will be written<br>
     * Folder must exists, files are automatically created if necessary
     * @param path Folder path
     * @return current instance for chaining operations
     */
    @Override
    ThreadFilePclLogListener setPath(String path) {
        // run() reads this path only once, when a writer thread starts, so a new path takes effect
        // only for a thread started afterwards.
        mPath.set(path);
        return this;
    }


    /**
     * {@inheritDoc}
     */
    @Override
    public void onLogEvent(PclLog.Log eventLog) throws InterruptedException {
        // Events are dropped, not buffered, while the listener is removed or no folder path has
        // been set.
        if (!mRemoved.get() && mPath.get() != null) {
            // The writer thread starts on the first event. It starts again whenever the previous
            // one has ended, for example after an IOException while opening the files.
            if (mThread == null || !mThread.isAlive()) {
                Log.v(TAG, "start LogFileThread");
                mThread = new LogFileThread();
                mThread.start();
                // This short pause gives the new thread time to open its writers. The write
                // methods skip a trace while their writer is still null.
                Thread.sleep(10);
            }
            // Traces whose tag contains "PCLUTIL" go to the utilities file. Every other tag goes
            // to the service file.
            if (eventLog.getTag().contains("PCLUTIL")) {
                mThread.writePclUtilitiesFile(eventLog.toString());
            } else {
                mThread.writePclServiceFile(eventLog.toString());
            }
        }
    }

    /**
     * {@inheritDoc}
     */
    @Override
    void remove() {
        // The interrupt wakes the thread from its one-second sleep, so its finally block flushes
        // and closes both files.
        super.remove();
        if (mThread != null) {
            mThread.interrupt();
            mThread = null;
        }
    }

    /**
     * Thread to write logs in files
     */
    class LogFileThread extends Thread {
        /**
         * FileWriter for "PCL service" log
         */
        private FileWriter mPclServiceFileWriter = null;
        /**
         * FileWriter for "PCL Utilities" log
         */
        private FileWriter mPclUtilitiesFileWriter = null;
        /**
         * Lock for "PCL service" file actions
         */
        private final Object mPclServiceLock = new Object();
        /**
         * Lock for "PCL Utilities" file actions
         */
        private final Object mPclUtilitiesLock = new Object();

        /**
         * {@inheritDoc}
         */
        @Override
        public void run() {
            // Both files are opened in append mode, so earlier content survives a thread restart.
            // After that, the loop flushes and checks file sizes once per second.
            try {
                // Create FileWriter
                String path = mPath.get();
                File pclUtilFile = new File(path, PCL_UTIL_FILE_NAME);
                if(!pclUtilFile.exists()) {
                    pclUtilFile.createNewFile();
                }
                mPclUtilitiesFileWriter = new FileWriter(pclUtilFile, true);
                File pclSrvFile = new File(path, "PclServiceLog.txt");
                if(!pclSrvFile.exists()) {
                    pclSrvFile.createNewFile();
                }
                mPclServiceFileWriter = new FileWriter(pclSrvFile, true);

                // The loop ends when the listener is removed, or through InterruptedException when
                // remove() interrupts the thread.
                while (!mRemoved.get()) {
                    sleep(1000);
                    // Manage "PCL service" file
                    synchronized (mPclServiceLock) {
                        // Flush first so that length() also counts text still buffered in the
                        // writer.
                        mPclServiceFileWriter.flush();
                        long fileSize = pclSrvFile.length();
                        // Rotation happens above 1024 * 1024 = 1,048,576 bytes. The full file
                        // replaces any earlier "0" file, so each log keeps about two such files.
                        if (fileSize > 1024 * 1024) {
                            mPclServiceFileWriter.close();
                            pclSrvFile = changeLogFile(pclSrvFile, "PclServiceLog.txt", "PclServiceLog0.txt");
                            // This writer is opened without append. If the rename failed,
                            // changeLogFile returns the same file, and it is reopened empty.
                            mPclServiceFileWriter = new FileWriter(pclSrvFile);
                        }
                    }
                    // Manage "PCL Utilities" file
                    synchronized (mPclUtilitiesLock) {
                        mPclUtilitiesFileWriter.flush();
                        long fileSize = pclUtilFile.length();
                        if (fileSize > 1024 * 1024) {
                            mPclUtilitiesFileWriter.close();
                            pclUtilFile = changeLogFile(pclUtilFile, PCL_UTIL_FILE_NAME, PCL_UTIL_FILE_NAME_0);
                            mPclUtilitiesFileWriter = new FileWriter(pclUtilFile);
                        }
                    }
                }
            } catch (InterruptedException | IOException e) {
                // Either exception ends this thread. onLogEvent starts a new one on the next
                // event.
                Log.i(TAG, Log.getStackTraceString(e).replace("Exception", " - Internal:"));
            } finally {

                // Each writer is closed and set to null under its own lock, so a concurrent write
                // call sees null and skips.
                synchronized (mPclServiceLock) {
                    if (mPclServiceFileWriter != null) {
                        try {
                            mPclServiceFileWriter.flush();
                            mPclServiceFileWriter.close();
                        } catch (IOException exception) {
                            Log.w(TAG, Log.getStackTraceString(exception));
                        } finally {
                            mPclServiceFileWriter = null;
                        }
                    }
                }
                synchronized (mPclUtilitiesLock) {
                    if (mPclUtilitiesFileWriter != null) {
                        try {
                            mPclUtilitiesFileWriter.flush();
                            mPclUtilitiesFileWriter.close();
                        } catch (IOException exception) {
                            Log.w(TAG, Log.getStackTraceString(exception));
                        } finally {
                            mPclUtilitiesFileWriter = null;
                        }
                    }
                }
            }
        }

        /**
         * Write log traces in "PCL Utilities" file
         * @param traces Traces
         */
        void writePclUtilitiesFile(final String traces) {
            // Text is buffered here and reaches the disk at the next one-second flush or on close.
            // Each trace ends with CRLF.
            synchronized (mPclUtilitiesLock) {
                if (mPclUtilitiesFileWriter != null) {
                    try {
                        mPclUtilitiesFileWriter.write(traces);
                        mPclUtilitiesFileWriter.write("\r\n");
                    } catch (IOException e) {
                        Log.w(TAG, Log.getStackTraceString(e));
                    }
                }
            }
        }

        /**
         * Write log traces in "PCL service" file
         * @param traces Traces
         */
        void writePclServiceFile(final String traces) {
            synchronized (mPclServiceLock) {
                if (mPclServiceFileWriter != null) {
                    try {
                        mPclServiceFileWriter.write(traces);
                        mPclServiceFileWriter.write("\r\n");
                    } catch (IOException e) {
                        Log.w(TAG, Log.getStackTraceString(e));
                    }
                }
            }
        }

        /**
         * Rename file for not going over 1 MO
         * @param file the current file
         * @param fileName the filename
         * @param oldFileName the old filename
         * @return File new file
         */
        File changeLogFile(File file, String fileName, String oldFileName) {
            // The current file is returned unchanged if the rename fails or an IOException occurs.
            File newFile = file;//we don't change the file if error during renaming
            try {
                // construction of the new file path
                File oldFile = new File(file.getParent(), oldFileName);
                // delete the old file (0) if the file exists
                oldFile.delete();

                // renaming the current file
                if (file.renameTo(oldFile)) {
                    // construction of the new file with its correct path
                    newFile = new File(file.getParent(), fileName);
                    // The renamed file now holds the old content, so this creates a fresh empty
                    // file under the original name.
                    newFile.createNewFile();
                }
            } catch (IOException e) {
                Log.w(TAG, Log.getStackTraceString(e));
            }
            return newFile;
        }
    }
}
