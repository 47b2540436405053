// Stand-in for the built-in printer service's SDK (device, not served): the printer service
// interface, with the calls the app makes.
package com.sunmi.peripheral.printer;

import android.os.RemoteException;

public interface SunmiPrinterService {
	int updatePrinterState() throws RemoteException;
	void printerInit(InnerResultCallback callback) throws RemoteException;
	void printText(String text, InnerResultCallback callback) throws RemoteException;
	void lineWrap(int lines, InnerResultCallback callback) throws RemoteException;
	void setPrinterStyle(int key, int value) throws RemoteException;
	void setAlignment(int alignment, InnerResultCallback callback) throws RemoteException;
	void cutPaper(InnerResultCallback callback) throws RemoteException;
	void printBarCode(String data, int symbology, int height, int width, int textPosition,
			InnerResultCallback callback) throws RemoteException;
	void printQRCode(String data, int moduleSize, int errorLevel, InnerResultCallback callback) throws RemoteException;
	void openDrawer(InnerResultCallback callback) throws RemoteException;
}
