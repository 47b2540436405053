/*
 * Records logcat into files: the first log event that arrives while a path is set starts a logcat
 * process writing to that path, and remove stops that process.
 */
package com.alnolix.pclutilities;

/**
 * Tool to record the device logcat in log files.
 *
 */
class LogcatPclLogListener extends FilePclLogListener {

    private Process mLogcatProcess = null;

    @Override
    public void onLogEvent(final PclLog.Log log) {

        // Only one process is started; later events do nothing because logcat captures the output
        // itself. The listed tags are recorded at every level, all other tags only at error level.
        if ((mLogcatProcess == null) && (mPath.get() != null)) {
            try {
                // Android logcat options -f logFile -n maxFilesNumber -r filesMaxSize
                // followed by the filterspecs of the recorded tags
                mLogcatProcess = 
              		  Runtime.getRuntime().exec
              		  ("logcat"
              			+" -f "+mPath.get()
              			+" -n 2"
              			+" -r 1048576"
              			+" PCLUTIL_2.23.00:V"
              			+" PCLUTIL_2.23.00:V"
              			+" PCLNET_2.23.00:V"
              			+" PCLSERVICE-C_2.23.00:V"
              			+" Cp21xxSerialDriver:V FtdiSerialDriver:V ProlificSerialDriver:V SerialInputOutputManager:V SerialPort:V CdcAcmSerialDriver:V"
              			+" PCL_FILE_SHARING:V PCLUTIL_2.23.00_BitmapConvertor:V PCLTESTAPP:V PCL_FILE_SHARING_SAMPLE:V PCL_AUTO_TEST_APP:V SPICE:V"
              			+" *:E");
            } catch (Exception e) {
                // Any start failure is rethrown as a SecurityException carrying only the message.
                throw new SecurityException(e.getMessage());
            }
        }
    }

    @Override
    void remove() {
        super.remove();

        if (mLogcatProcess != null) {
            // Destroying the process and clearing the field lets a later event start a new one.
            mLogcatProcess.destroy();
            mLogcatProcess = null;
        }
    }
}
