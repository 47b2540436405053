package com.velneria.timapi;

import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.lang.reflect.Constructor;
import java.lang.reflect.InvocationTargetException;
import java.nio.file.Files;
import java.nio.file.attribute.BasicFileAttributes;
import java.util.Arrays;
import java.util.Enumeration;
import java.util.concurrent.Executors;
import java.util.concurrent.ScheduledExecutorService;
import java.util.concurrent.TimeUnit;
import java.util.logging.FileHandler;
import java.util.logging.Formatter;
import java.util.logging.Handler;
import java.util.logging.Level;
import java.util.logging.LogManager;
import java.util.logging.LogRecord;
import java.util.regex.Matcher;
import java.util.regex.Pattern;
import java.util.zip.Deflater;
import java.util.zip.ZipEntry;
import java.util.zip.ZipFile;
import java.util.zip.ZipOutputStream;

/***
 * Logging handler which generates one log file per day.
 *
 * Constructor arguments take precedence; the configuration parameters of the
 * log manager are used where an argument is null, and built-in defaults
 * otherwise.
 *
 */
public class FileRotationHandler extends Handler {

  /***
   * Prefix for log file names.
   *
   * Logging configuration: com.velneria.timapi.FileRotationHandler.prefix=XYZ
   *
   * Generates file names of the following format (example with prefix
   * "XYZ"): XYZ20170331.log
   */
  private String logFilePrefix;

  /**
   * One thread is shared by all handlers, so retention tasks run one after another in scheduling
   * order. It is a daemon thread, so it does not keep the application running.
   */
  private static ScheduledExecutorService schedulerRetain = Executors
      .newSingleThreadScheduledExecutor(runnable -> {
        Thread thread = Executors.defaultThreadFactory().newThread(runnable);
        thread.setDaemon(true);
        return thread;
      });

  /***
   * Target directory for log files.
   *
   * Logging configuration:
   * com.velneria.timapi.FileRotationHandler.directory=/var/log/six
   */
  private File logDirectory = null;

  /***
   * File handler in order to write log files.
   */
  private FileHandler logFile = null;

  /***
   * Date of log files.
   */
  private TimeDate logDate = null;

  /***
   * Default count of retained log files.
   */
  private int retainFileCount = 7;

  /***
   * Default count of file count per archive.
   */
  private int fileCountPerArchive = 30;

  /***
   * Default count of retained archives.
   */
  private int retainArchiveCount = 3;

  /***
   * Default header for new log files.
   */
  private String newFileHeader = null;

  /***
   * Flag indicating if log files header line is to be printed.
   */
  private boolean doPrintHeader = false;

  /**
   * Takes a snapshot of the handler's settings and log date, so later setter calls affect only
   * tasks scheduled afterwards.
   */
  private static class RetainLogFiles implements Runnable {
    /*
     * Lock for log file retention
     */
    private final static Object RETAIN_LOCK = new Object();

    private final File logDirectory;
    private final String logFilePrefix;

    private final TimeDate logDate;

    private final int retainFileCount;
    private final int fileCountPerArchive;
    private final int retainArchiveCount;

    public RetainLogFiles(File logDirectory, String logFilePrefix,
        TimeDate logDate, int retainFileCount, int fileCountPerArchive,
        int retainArchiveCount) {
      this.logDirectory = logDirectory;
      this.logFilePrefix = logFilePrefix;
      this.logDate = logDate;
      this.retainFileCount = retainFileCount;
      this.fileCountPerArchive = fileCountPerArchive;
      this.retainArchiveCount = retainArchiveCount;
    }

    /*
     * Runs the retention under a global lock so that only one task archives
     * log files at a time.
     */
    @Override
    public void run() {
      synchronized (RETAIN_LOCK) {
        retainLogFiles();
      }
    }

    protected void retainLogFiles() {
      File[] files = logDirectory.listFiles((dir, name) -> {
        return name.startsWith(logFilePrefix) && name.endsWith(".log");
      });

      if (files == null || files.length == 0) {
        return;
      }

      if (files.length <= retainFileCount) {
        // Fewer files found than threshold. Do not archive.
        return;
      }
      // An IOException while reading creation times becomes a RuntimeException that ends this
      // pass. The executor keeps it in the returned future, which is discarded, so nothing is
      // printed.
      Arrays.sort(files, (File f0, File f1) -> {
        try {
          BasicFileAttributes a0 = Files.readAttributes(f0.toPath(),
              BasicFileAttributes.class);
          BasicFileAttributes a1 = Files.readAttributes(f1.toPath(),
              BasicFileAttributes.class);
          int result = a0.creationTime().compareTo(a1.creationTime());
          // Even creationTime() might have equal values if multiple files belong to the same milliseconds, so for identical
          // timestamps make sure to follow string ordering by filename
          if (result == 0) {
            return f0.getName().compareTo(f1.getName());
          }
          return result;
        } catch (IOException ex) {
          throw new RuntimeException(ex);
        }
      });

      // Files are sorted oldest first, so only the first length minus retainFileCount are handled.
      // With 10 files and a retention of 7, the three oldest are archived or, if empty, deleted.
      // Since retainFileCount is at least 1, the newest file always stays.
      for (int i = 0; i < files.length - retainFileCount; i++) {
        /*
         * First check if the log file is empty, and - if so - delete it.
         * Otherwise archive the file.
         */
        if (deleteIfEmptyLogFile(files[i])) {
          continue;
        }
        // The log file is deleted only after its archive was renamed into place. An IOException
        // ends the pass and leaves the remaining files for a later one.
        try {
          archiveLogFile(files[i]);

          // After successfull archiving of the log file,
          // delete the log file:
          if (!files[i].delete()) {
            System.err.println(
                "Could not delete log file after archiving: "
                    + files[i].getAbsolutePath());
          }
        } catch (IOException ex) {
          // archiving stopped due to error
          return;
        }
      }

    }

    protected void archiveLogFile(File logfile) throws IOException {
      File[] zipFiles = logDirectory.listFiles((dir, name) -> {
        return name.startsWith(logFilePrefix) && name.endsWith(".zip");
      });
      if (zipFiles == null) {
        zipFiles = new File[] {};
      }

      for (File file : zipFiles) {
        // Zero-length archives are removed because ZipFile cannot open an empty file.
        if (file.length() == 0) {
          System.out.println("Delete empty File: " + file.getName());
          file.delete();
        }
      }

      // With archiving disabled this returns normally, so the caller still deletes the log file.
      // Old logs beyond the retention count are then dropped without an archive.
      if (fileCountPerArchive == 0 || retainArchiveCount == 0) {
        // Archiving disabled: remove existing archives
        for (File file : zipFiles) {
          file.delete();
        }
        return;
      }

      // Newest archive first
      Arrays.sort(zipFiles, (File f0, File f1) -> {
        try {
          BasicFileAttributes a0 = Files.readAttributes(f0.toPath(),
              BasicFileAttributes.class);
          BasicFileAttributes a1 = Files.readAttributes(f1.toPath(),
              BasicFileAttributes.class);
          int result = a1.creationTime()
              .compareTo(a0.creationTime());
          if (result == 0) {
            return f1.getName().compareTo(f0.getName());
          }
          return result;
        } catch (IOException ex) {
          throw new RuntimeException(ex);
        }
      });

      /*
       * Archive into temporary zip file.
       */
      File tmp = new File(logDirectory, "_timapi__log.zip.temporary");
      // A leftover from an earlier failed pass is discarded.
      if (tmp.exists()) {
        tmp.delete();
      }
      FileOutputStream fos = null;
      ZipOutputStream zos = null;
      try {
        fos = new FileOutputStream(tmp);
        zos = new ZipOutputStream(fos);
        zos.setLevel(Deflater.BEST_COMPRESSION);

        byte[] buffer = new byte[16384];
        int c;

        boolean extendArchive = false;
        File extendZipFile = null;

        if (0 < zipFiles.length) {
          final File firstZipFile = zipFiles[0];

          /*
           * If there are already LOG files packed into the archive file choose
           * the same archive file and file name to add or fill up new LOG files
           */
          ZipFile chk = null;
          try {
            chk = new ZipFile(firstZipFile);
            // A newest archive holding fewer entries than fileCountPerArchive is rewritten with
            // one more entry. With 30 per archive, one holding 29 becomes full, and the next log
            // file starts a new archive.
            if (chk.size() < fileCountPerArchive) {
              extendArchive = true;
            } else {
              extendArchive = false;
            }
            if (extendArchive) {
              extendZipFile = firstZipFile;

              // Copy all existing entries into subsequent archive:
              Enumeration<? extends ZipEntry> entries = chk.entries();
              // A zip cannot be appended in place, so every existing entry is copied into the
              // temporary file, with its name and time, before the new log is added.
              while (entries.hasMoreElements()) {

                ZipEntry entry = entries.nextElement();
                ZipEntry newEntry = new ZipEntry(entry.getName());
                newEntry.setTime(entry.getTime());
                zos.putNextEntry(newEntry);

                try (InputStream is = chk.getInputStream(entry)) {
                  while ((c = is.read(buffer, 0, buffer.length)) != -1) {
                    zos.write(buffer, 0, c);
                  }
                }
                zos.closeEntry();
              }
            }
          } catch (IOException ex) {
            System.err.println(Arrays.toString(ex.getStackTrace()));
            System.err.println(ex.getLocalizedMessage());
            throw ex;
          } finally {
            if (chk != null) {
              chk.close();
            }
          }
        }

        BasicFileAttributes attrs = Files.readAttributes(
            logfile.toPath(), BasicFileAttributes.class);
        ZipEntry e = new ZipEntry(logfile.getName());

        e.setCreationTime(attrs.creationTime());
        e.setLastModifiedTime(attrs.lastModifiedTime());
        e.setLastAccessTime(attrs.lastAccessTime());

        zos.putNextEntry(e);
        try (FileInputStream in = new FileInputStream(logfile)) {
          while ((c = in.read(buffer, 0, buffer.length)) != -1) {
            zos.write(buffer, 0, c);
          }
        }
        zos.closeEntry();

        // finish writes the zip central directory. Both streams are closed and nulled before the
        // rename, so the finally block does not close them again.
        zos.finish();
        zos.close();
        zos = null;

        fos.flush();
        fos.close();
        fos = null;

        // If no append archive was found,
        // delete the archives beyond the retention count:
        if (!extendArchive || extendZipFile == null) {
          extendZipFile = null;
          c = retainArchiveCount;
          c -= 1; // do not delete archive(s) that we go to create
        } else { // extendZipFile = first zipfile
          // The extended archive is deleted so that the temporary file can be renamed onto its
          // path. Indices from retainArchiveCount on are then removed, so the total stays at
          // retainArchiveCount.
          zipFiles[0].delete();
          c = retainArchiveCount;
        }
        for (; c < zipFiles.length; c++) {
          if (zipFiles[c].delete()) {
            // Deleted archives are nulled so that the name search below counts only archives still
            // on disk.
            zipFiles[c] = null;
          }
        }

        /*
         * Find suitable name for archived (zip) log file.
         */
        String name = generateNewZipFilename(zipFiles, logFilePrefix,
            logDate.format("yyyyMMdd"));

        // Rename temporary zip file to final archive:
        if (!tmp.renameTo(extendZipFile == null ? new File(logDirectory, name)
            : extendZipFile)) {
          throw new IOException("Failed renaming log file");
        }
      }
      catch (IOException ex) {
        System.out.println(Arrays.toString(ex.getStackTrace()));
        System.out.println(ex.getLocalizedMessage());
        throw ex;
      }
      // Clean up whatever is still open after a failure.
      finally {
        if (zos != null) {
          zos.finish();
          zos.close();
        }
        if (fos != null) {
          fos.flush();
          fos.close();
        }
        // The temporary file is still present only when the rename did not happen, so the partial
        // archive is dropped.
        if (tmp.exists()) {
          tmp.delete();
        }
      }
    }
    
    private static String generateNewZipFilename(File[] zipFiles, String logFilePrefix, String logDate) {
      int count = findHighestPostfixNumber(zipFiles, logFilePrefix, logDate) + 1;
      return logFilePrefix + logDate + "_" + count + ".zip";
    }

    private static int findHighestPostfixNumber(File[] files, String logFilePrefix, String logDate) {
      // The prefix is quoted because it may contain regex characters.
      Pattern p = Pattern.compile(Pattern.quote(logFilePrefix) + logDate + "_(\\d+)\\.zip");
      int highest = 0;
      for (File f : files) {
        if (f == null) {
          continue;
        }
        Matcher m = p.matcher(f.getName());
        if (m.matches()) {
          try {
            int i = Integer.parseInt(m.group(1));
            if (i > highest) {
              highest = i;
            }
          } catch (NumberFormatException e) {
          }
        }
      }
      return highest;
    }

    private boolean deleteIfEmptyLogFile(File logfile) {
      if (logfile.length() == 0) {
        if (!logfile.delete()) {
          System.err.println(
              "Could not delete empty log file: "
                  + logfile.getAbsolutePath());
        }
        // This returns true even when deletion fails, so an empty file is never archived.
        return true;
      }
      return false;
    }
  }

  /**
   * Creates new instance of custom file handler. Constructor arguments take
   * precedence; where an argument is null the logging configuration is used.
   *
   * @param logDirectory
   *          directory on file system where logs should be stored. If overriden
   *          by com.velneria.timapi.FileRotationHandler.directory there must be no need
   *          for this argument to be not-null.
   * @param logPrefix
   *          prefix of log file names. If overriden by
   *          com.velneria.timapi.FileRotationHandler.prefix there must be no need for
   *          this argument to be not-null.
   * @param logFormat
   *          not used; the formatter is taken from the logging configuration.
   *
   * @throws IOException
   *           in order to indicate the target directory can not be created on
   *           the file system.
   * @throws ClassNotFoundException
   *           in order to indicate an error when instantiating a formatter
   *           class that has been set as new log printing format.
   */
  public FileRotationHandler(String logDirectory,
      String logPrefix, Formatter logFormat)
      throws IOException, ClassNotFoundException {

    /*
     * Get log manager for retrieving configuration parameters.
     */
    LogManager m = LogManager.getLogManager();

    /*
     * Set the log level limit.
     */
    String property = m
        .getProperty("com.velneria.timapi.FileRotationHandler.level");
    // Without a configured level everything is passed. An unknown level name makes Level.parse
    // throw IllegalArgumentException.
    if (property == null) {
      setLevel(Level.ALL);
    }
    else {
      setLevel(Level.parse(property));
    }

    /*
     * Set the file name prefix.
     */
    if (logPrefix == null) {
      logPrefix = m
          .getProperty("com.velneria.timapi.FileRotationHandler.prefix");

    }
    this.logFilePrefix = (logPrefix == null ? "TimApi-" : logPrefix);

    /*
     * Set the retention file count.
     */
    property = m.getProperty(
        "com.velneria.timapi.FileRotationHandler.retainFileCount");
    if (property == null) {
      retainFileCount = 7;
    }
    else {
      // A non-numeric value throws NumberFormatException. Values below 1 become 1, matching the
      // setter's rule.
      retainFileCount = Integer.parseInt(property);
      retainFileCount = Math.max(retainFileCount, 1);
    }

    /*
     * Set new log printing format.
     */
    property = m
        .getProperty("com.velneria.timapi.FileRotationHandler.formatter");
    if (property == null) {
      setFormatter(new SimpleLineLogFormatter());
    }
    else {
      try {
        // The formatter class needs an accessible no-argument constructor. Every reflective
        // failure is reported as ClassNotFoundException.
        Class<?> clazz = Class.forName(property);
        Constructor<?> constructor = clazz.getDeclaredConstructor();
        Formatter formatter = (Formatter) constructor.newInstance();
        setFormatter(formatter);
      }
      catch (ClassNotFoundException | IllegalAccessException
          | IllegalArgumentException | InstantiationException
          | NoSuchMethodException | SecurityException
          | InvocationTargetException e) {
        System.err.println(Arrays.toString(e.getStackTrace()));
        throw new ClassNotFoundException(
            "Can not instantiate class " + property);
      }
    }

    /*
     * Set the target directory.
     */
    if (logDirectory == null) {
      logDirectory = m
          .getProperty("com.velneria.timapi.FileRotationHandler.directory");
    }
    // Falls back to the working directory of the process.
    if (logDirectory == null) {
      logDirectory = System.getProperty("user.dir");
    }
    this.logDirectory = new File(logDirectory);
    if (!this.logDirectory.isDirectory()) {
      if (!this.logDirectory.mkdirs()) {
        throw new IOException(
            "Can not create directory '" + logDirectory + "'");
      }
    }
  }

  public FileRotationHandler()
      throws IOException, ClassNotFoundException {
    this(null, null, null);
  }

  public synchronized int getRetainFileCount() {
    return retainFileCount;
  }

  /**
   * At least one file must remain, so the newest log file is never archived.
   */
  public synchronized void setRetainFileCount(int count) {
    if (count < 1) {
      throw new IllegalArgumentException("count is less than 1");
    }
    retainFileCount = count;
  }

  public synchronized int getFileCountPerArchive() {
    return fileCountPerArchive;
  }

  /**
   * Zero disables archiving, as does a zero retainArchiveCount. These two values can be set only
   * through their setters, not from the logging configuration.
   */
  public synchronized void setFileCountPerArchive(int count) {
    if (count < 0) {
      throw new IllegalArgumentException();
    }
    fileCountPerArchive = count;
  }

  public synchronized int getRetainArchiveCount() {
    return retainArchiveCount;
  }

  public synchronized void setRetainArchiveCount(int count) {
    if (count < 0) {
      throw new IllegalArgumentException();
    }
    retainArchiveCount = count;
  }

  public synchronized String getNewFileHeader() {
    return newFileHeader;
  }

  public synchronized void setNewFileHeader(String header) {
    newFileHeader = header;
  }

  @Override
  public synchronized void close() {
    closeLogFile();
  }

  @Override
  public synchronized void flush() {
    if (logFile != null) {
      logFile.flush();
    }
  }

  @Override
  public synchronized void publish(LogRecord logRecord) {
    /*
     * Check the target log date. If the log date has changed, then don't write
     * to the existing log file. Create a new log file instead and write to it.
     */

    if (logDate != null) {
      TimeDate date = new TimeDate();
      if (date.getYear() != logDate.getYear()
          || date.getMonth() != logDate.getMonth()
          || date.getDay() != logDate.getDay()) {
        closeLogFile();

        logDate = date;
        doPrintHeader = true;
      }
    }
    else {
      logDate = new TimeDate();
    }

    // Because closeLogFile runs after every record, logFile is null here on each call. The file is
    // reopened in append mode and a retention pass is scheduled for every record.
    if (logFile == null) {
      try {
        openLogFile();
      }
      catch (SecurityException | IOException e) {
        // If opening fails, the record is dropped and no retention pass is scheduled.
        e.printStackTrace();
        /*
         * Still try to properly clean up produced yet possibly unfinished
         * resources.
         */
        closeLogFile();
        return;
      }
      // This is scheduled after opening, so today's file already exists and is counted among the
      // retained files.
      retainLogFiles();
    }

    logFile.publish(logRecord);

    /*
     * Close the file after each record so that nothing is lost if the
     * application exits without closing the handler.
     */
    closeLogFile();
  }

  protected void openLogFile()
      throws IOException {
    // Releases any earlier FileHandler before a new one is created.
    closeLogFile();

    String name = this.logFilePrefix
        + this.logDate.format("yyyyMMdd") + ".log";
    /*
     * Set log file.
     */
    File logFile = new File(this.logDirectory, name);
    // Appending lets repeated opens on the same day continue one file. FileHandler's ".lck" file
    // does not end in ".log" and is not picked up by retention.
    this.logFile = new FileHandler(logFile.getAbsolutePath(), true);

    /*
     * Copy this handler's settings to the file handler.
     */
    this.logFile.setEncoding(FileRotationHandler.this.getEncoding());
    this.logFile.setErrorManager(FileRotationHandler.this.getErrorManager());
    this.logFile.setFilter(FileRotationHandler.this.getFilter());
    this.logFile.setFormatter(FileRotationHandler.this.getFormatter());
    this.logFile.setLevel(FileRotationHandler.this.getLevel());

    /*
     * In order to make good logs print a default header line at the beginning
     * of the actual log record in the log file.
     */
    if (this.doPrintHeader) {
      this.doPrintHeader = false;
      this.logFile.publish(
          new LogRecord(Level.INFO, FileRotationHandler.this.newFileHeader));
    }
  }

  /**
   * Does nothing when no file is open, so it may be called repeatedly.
   */
  protected void closeLogFile() {
    if (this.logFile == null) {
      return;
    }
    this.logFile.flush();
    this.logFile.close();
    this.logFile = null;
  }

  protected void retainLogFiles() {
    // A new task captures the current settings and log date:
    schedulerRetain.schedule(
        new RetainLogFiles(
            this.logDirectory,
            this.logFilePrefix,
            this.logDate,
            this.retainFileCount,
            this.fileCountPerArchive,
            this.retainArchiveCount),
            0L,
            TimeUnit.SECONDS);
  }
}
