/*
 * Sends one fixed datagram to the device host and port again and again, sleeping ms milliseconds
 * between sends, until setRunning(false) is called. The payload is copied at construction, so
 * later changes to the caller's array don't affect what is sent. When the loop ends, the thread
 * reports ERRCODE_CMD_SEND_FINISH through the Handler and closes its socket.
 */
package com.quatetec.wifi;

import android.os.Bundle;
import android.os.Handler;
import android.os.Message;

import java.io.IOException;
import java.net.DatagramPacket;
import java.net.DatagramSocket;
import java.net.InetAddress;
import java.net.SocketException;
import java.net.UnknownHostException;

/**
 * @brief UDPSendThread ... send udp package
 * @details
 *
 */

public class UDPSendThread extends Thread{
    public final int SOURCE_UDP_PORT = 13398;	
	public final int TARGET_UDP_PORT = 30864;
	
	public final int UDP_MODE_SEND = 0x80;
	public final int UDP_MODE_ACK = 0x81;
	public final int UDP_MODE_IMAGE = 0x40;
	public final int UDP_MODE_MESSAGE = 0x41;
	
	public final int MSG_TYPE_RESULT = 1;
	public final int MSG_TYPE_SHOW_IMAGE = 2;
	public final int MSG_TYPE_SHOW_MESSAGE = 3;
	public final int MSG_TYPE_ERROR_CODE = 4;
	public final int MSG_TYPE_SHOW_STATUS = 5;
	
	public final static int ERRCODE_OK = 0;	
	public final static int ERRCODE_CONNECT_FAIL = 1;
	public final static int ERRCODE_SEND_FAIL = 2;
	public final static int ERRCODE_GET_FAIL = 3;
	public final static int ERRCODE_CONFIG_FAIL = 0;
	public final static int ERRCODE_CONFIG_OK =  1 ;
	public final static int ERRCODE_CMD_SEND_FINISH = 0x10;	
	public volatile boolean bRunning = false;
	boolean connect_ok = false;

	Handler msetHandler = null;
    
	String strResult = null;
	InetAddress mSenderAddress = null;
	InetAddress mReceiverAddress = null;
	String mstrHostName = null; 
	DatagramSocket datagramSocket;

	
	byte[] buffer = null;
	DatagramPacket packet;
	boolean mbBroadcast = false;
	
	int i = 0;
	int mSendLen = 0;
	int mErrorCode = ERRCODE_OK;
	int ms;
	
	/**
	 * sendTime is the pause between sends in milliseconds. It is passed to sleep(), which throws
	 * for a negative value.
	 */
	UDPSendThread(Handler h, byte[] SendBuffer, int sendTime)
	{
		msetHandler = h;
		buffer = new byte[SendBuffer.length];
		System.arraycopy(SendBuffer, 0, buffer, 0, buffer.length);		
		ms = sendTime;	
	}
	
	/**
	 * @param bRun Set the thread is running or not
	 * @see #run()
	 */
    public void setRunning(boolean bRun){
    	bRunning = bRun;
    }
    
   	/**
   	 * Does nothing without a Handler. Otherwise the code travels in a MSG_TYPE_SHOW_STATUS (5)
   	 * message, in its Bundle under "Status".
   	 */
   	public void PostStatusMessage(int iErrorCode){
		if(msetHandler != null){
       		Message msg = msetHandler.obtainMessage(MSG_TYPE_SHOW_STATUS);
       		Bundle b = new Bundle();
       		b.putInt("Status", iErrorCode);
       		msg.setData(b);
       		msetHandler.sendMessage(msg);
		}    	
    }
    
    @Override
    public void run(){
    	try {
	            mReceiverAddress = InetAddress.getByName("192.168.123.1");
	            System.out.println("Host Ip: " + mReceiverAddress.toString());
		} catch (UnknownHostException e) {
	            e.printStackTrace();
	            mErrorCode = ERRCODE_CONNECT_FAIL;
		}	 
	    try {
		    // No port is given, so the system picks an ephemeral local port.
		    datagramSocket = new DatagramSocket();
			datagramSocket.setSoTimeout(500);
		 } catch (SocketException e) {
		     e.printStackTrace();
		     return;
		 }
	    
	    while(bRunning){
			connect_ok = false;	
	   		packet = new DatagramPacket(buffer, buffer.length , mReceiverAddress, TARGET_UDP_PORT);
	   		if (packet != null) {
	   			try {
	   				datagramSocket.send(packet);
	   			} catch (IOException e) {
	   				e.printStackTrace();
	   				// A failed send is only recorded and the loop keeps resending. For example,
	   				// with ms = 1000 and a stop requested 3.5 s after start, about four sends
	   				// happen.
	   				mErrorCode = ERRCODE_SEND_FAIL;
	   			}	
	   		}
	   		try {
				sleep(ms);
			} catch (InterruptedException e) {
				e.printStackTrace();
			}
	    }
	    if(datagramSocket != null){
	   		// This is reached only after the socket was created, so every run that gets past
	   		// socket creation reports completion.
	   		PostStatusMessage(ERRCODE_CMD_SEND_FINISH);
		    datagramSocket.close();	
	    }
    }

}
