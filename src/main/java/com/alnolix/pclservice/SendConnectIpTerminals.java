/*
 * Background thread that sends a UDP connect request for one terminal to DISCOVER_SEND_PORT every
 * half second, as long as no PCL connection is flagged and a network is up. The request body comes
 * from the native encodeConnectRequestC, built from this device's IPv4 address, the name, the
 * terminal MAC bytes and the SSL flag. The target is probed on each pass. If it doesn't answer
 * isReachable, a terminal with the same MAC from pclUtilities supplies a new address. If it keeps
 * answering without a connection, the Wi-Fi broadcast address is used instead. setPclIsConnected
 * pauses sending, and cancel ends the loop.
 */
package com.alnolix.pclservice;

import android.content.Context;
import android.net.DhcpInfo;
import android.net.wifi.WifiManager;
import android.util.Log;

import com.alnolix.pclutilities.PclLog;
import com.alnolix.pclutilities.PclUtilities;

import java.net.DatagramPacket;
import java.net.DatagramSocket;
import java.net.InetAddress;
import java.net.NetworkInterface;
import java.net.UnknownHostException;
import java.util.Collections;
import java.util.List;

class SendConnectIpTerminals extends Thread
{
    static final String TAG = "PCLSERVICELIB_2.23.00";
    private static final int DISCOVER_SEND_PORT = 65004;
    /**
     * tries is post-incremented before the comparison, so the broadcast happens on the seventh
     * reachable pass in a row. Passes with tries 0 to 5 fail the test, the pass with tries 6
     * succeeds, and tries then goes back to 0.
     */
    static final int TRIES_ON_REACHABLE_BEFORE_BROADCAST = 5;
    Context context;
    InetAddress connectRequestAdress;
    String name;
    String macAddress;
    boolean isSSL=false;
    private PclUtilities pclUtilities;
    private boolean exitTask = false;
    private boolean pclIsConnected = false;
    
    public SendConnectIpTerminals(Context context, PclUtilities pclUtilities, String name, String ip,String mac, boolean isSSL )
    {
        this.context = context;
        this.pclUtilities = pclUtilities;
        this.name = name;
        this.connectRequestAdress = getInetAddress(context, ip);
        this.macAddress=mac;
        this.isSSL=isSSL;
    }

    public void cancel()
    {
    	exitTask = true;
    	this.interrupt();
    }

	public void setPclIsConnected(boolean connected)
	{
		pclIsConnected = connected;
	}

    public void run()
    {
		// Reset whenever the address is unreachable or sending is paused, so only reachable passes
		// in a row count.
		int tries = 0;
        DatagramSocket s = null;

        while(!exitTask)
        {
            try
            {
                if (!pclIsConnected && NetworkUtils.isConnected(context))
                {
                    s = new DatagramSocket();

                    long startTime = System.currentTimeMillis();
                    // Blocks for up to 500 ms, which the log below measures.
                    if (!connectRequestAdress.isReachable(500))
                    {
                        PclLog.i(TAG, connectRequestAdress.getHostAddress() + " unreachable");
                        // look for a known terminal with the same mac address
                        for (PclUtilities.IpTerminal ipTerminal : pclUtilities.getIPTerminals())
						{
							if (macAddress.equals(ipTerminal.getMac()))
							{
								PclLog.d(TAG, "same mac address found: " + ipTerminal);
                                try
								{
									connectRequestAdress = InetAddress.getByName(ipTerminal.getIp());
									ipTerminal.activate();
									// Stops at the first terminal with a matching MAC whose IP
									// resolves. A match that fails to resolve is skipped, and the
									// search goes on.
									break;
								}
								catch (UnknownHostException e)
								{
									PclLog.w(TAG, e);
								}
							}
						}
                        tries = 0;
                    }
                    else if (tries++ > TRIES_ON_REACHABLE_BEFORE_BROADCAST)
                    {
                        PclLog.i(TAG, "reachable address does not connect. Trying broadcast");
                        // last chance, try broadcast
                        connectRequestAdress = getInetAddress(context, null);
                        s.setBroadcast(true);
						tries = 0;
                    }

                    Log.w(TAG, "isreachable " + (System.currentTimeMillis() - startTime));

                    int lengthBuffer[]= new int[1];
                    byte[] buffer = new byte[200];

                    long ipAddress=getIPAddress();
                    byte[] macs=macStringToByteArray(macAddress);

                    // buffer is 200 bytes. run takes the encoded length from lengthBuffer[0] and
                    // uses it to size the datagram below.
                    boolean isConnComplete=encodeConnectRequestC((int) ipAddress, name.getBytes(), name.getBytes().length, macs, macs.length, isSSL?1:0,buffer, lengthBuffer);

                    PclLog.d(TAG, "encodeConnectRequest:name=%s mac=%s to %s", name,macAddress, connectRequestAdress.getHostAddress());
                    if (!isConnComplete)
                    {
                        // Caught by the generic handler below, so this pass sends nothing and the
                        // loop retries after the sleep.
                        throw new Exception("Unable to encode TLV_Tree");
                    }
                    DatagramPacket datagramPacket = new DatagramPacket(buffer, lengthBuffer[0], connectRequestAdress, DISCOVER_SEND_PORT);

                    s.send(datagramPacket);
                }
                else
                {
                    tries = 0;
                }
            }
            catch (InterruptedException e)
		    {
		    	this.interrupt();
		    	Log.e(TAG, Log.getStackTraceString(e));
		    }
            catch(Exception e)
            {
                Log.e(TAG, Log.getStackTraceString(e));
            }
            finally
            {
                // A new socket is made on each pass and closed here. The 500 ms sleep paces the
                // loop, and the interrupt from cancel cuts it short.
                if (s != null) s.close();
                s = null;
                try {Thread.sleep(500);} catch (InterruptedException e)
                {
                	this.interrupt();
                	Log.w(TAG, Log.getStackTraceString(e));
                }
            }
        }
    }

    /**
     * Each colon-separated group is parsed as base 16, so "ff" becomes the byte -1. Fewer than six
     * groups leave trailing zero bytes, and more than six throw ArrayIndexOutOfBoundsException.
     */
    private static byte[] macStringToByteArray(String localMac) {
        String[] macStrings = localMac.toLowerCase().split(":");
        byte[] macBytes = new byte[6];
        for (int i = 0; i < macStrings.length; i++)
            macBytes[i] = (byte) Integer.parseInt(macStrings[i], 16);

        return macBytes;
    }

	/**
	 * Returns the first site-local address without a colon, that is IPv4, in interface enumeration
	 * order, converted by ipToLong. Returns 0 when none is found or enumeration fails.
	 */
	public long getIPAddress()
	{
		String ip="";
		try
		{
			List<NetworkInterface> interfaces = Collections.list(NetworkInterface.getNetworkInterfaces());
			for (NetworkInterface intf : interfaces)
			{
				List<InetAddress> addrs = Collections.list(intf.getInetAddresses());
				for (InetAddress addr : addrs)
				{
					if (addr.isSiteLocalAddress())
					{
						ip = addr.getHostAddress();
						int colonIndex = ip.indexOf(':');

						if (colonIndex < 0)
						{
							return ipToLong(ip);
						}
					}
				}
			}
		}
		catch (Exception ex)
		{
			Log.d(this.getClass().getName(), "Error:" + ex);
		}
		return 0;
	}

	public long ipToLong(String ip)
	{
		String[] ipAddressInArray = ip.split("\\.");


		long result = 0;
		for (int i = 0; i < ipAddressInArray.length; i++)
		{
			double powered = Integer.parseInt(ipAddressInArray[i]) * Math.pow(256, i);
			result = (long) (result + powered);
		}
		return result;
	}
    
	private InetAddress getInetAddress(Context context, String connectRequestAdress)
	{
		InetAddress IpAdress = null;

		// A null ip, or one that fails to resolve, falls back to the broadcast address below.
		if (connectRequestAdress != null)
		{
			try
			{
				return InetAddress.getByName(connectRequestAdress);
			}
			catch (UnknownHostException e)
			{
				PclLog.w(TAG, e);
			}
		}

		// fall back to the broadcast address of the wifi network
		WifiManager wim = (WifiManager) context.getSystemService(Context.WIFI_SERVICE);
		DhcpInfo dhcp = wim.getDhcpInfo();

		int broadcast;

		broadcast = (dhcp.ipAddress & dhcp.netmask) | ~dhcp.netmask;

		byte[] quads = new byte[4];
		for (int k = 0; k < 4; k++)
		{
			// Reads the low byte first, so the quads come out in dotted order, matching the layout
			// ipToLong produces.
			quads[k] = (byte) ((broadcast >> k * 8) & 0xFF);

		}
		try
		{
			IpAdress = InetAddress.getByAddress(quads);
		}
		catch (UnknownHostException e)
		{
			Log.i(this.getClass().getName(), "Error" + e);
		}

		return IpAdress;
	}

	private native boolean encodeConnectRequestC(int ip, byte[] name, int nameLen, byte[] mac, int macLen, int isSsl, byte[] buffer, int[] lenghtBuffer);
}
