/*
 * Background thread that talks to the camera over UDP. It binds a local port and sends a command
 * buffer handed in by setSending to the camera host; when nothing is waiting to be sent, it
 * listens for replies and turns each recognized one into a message for the handler given to the
 * constructor. The caller must call setRunning(true) before start(), since the loop only runs
 * while bRunning is true. After a connect-type send the loop goes back to listening. A capture
 * send, a recognized reply, a send failure or too many receive timeouts end the run, and the
 * socket is then closed.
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

public class UDPCMDListenThread extends Thread {
	public  int SOURCE_UDP_PORT = 13398;
    public  final int TARGET_UDP_PORT = 30863;
	
	public final int UDP_MODE_SEND = 0x80;
    public final int UDP_MODE_ACK = 0x81;
    public final int UDP_MODE_IMAGE = 0x40;
    public final int UDP_MODE_MESSAGE = 0x41;
    public final int UDP_MODE_RESPONE = 0x42;
    public final int MSG_TYPE_RESULT = 1;
    public final int MSG_TYPE_SHOW_IMAGE = 2;
    public final int MSG_TYPE_SHOW_MESSAGE = 3;
    public final int MSG_TYPE_ERROR_CODE = 4;
    public final int MSG_TYPE_SHOW_STATUS = 5;
    public final int MSG_TYPE_GET_DEVICEIP = 6;
    public final int MSG_TYPE_DEVICE_SET =7;
    public final int MSG_TYPE_DEVICE_KEY =18;
    public static final int ERRCODE_TYPE_7300 =10;
    public static final int ERRCODE_TYPE_7312 =12;
    
    public final int ERRCODE_OK=0;
    public final int ERRCODE_CONNECT_FAIL=1;
    public final int ERRCODE_SEND_FAIL=2;
    public final int ERRCODE_GET_FAIL = 3;
    public final int ERRCODE_GET_MESSAGE = 4;

    public static final int ERRCODE_CONFIG_OK = 1;
    public static final int ERRCODE_CONFIG_FAIL = 0;

    public static final int ERRCODE_SEND_AUDIO_OK = 7;
    public static final int ERRCODE_SOCKET_FAIL = 15;

    public static final int ERRCODE_CONFIG_TIMEOUT = 16;
    
	/**
	 * volatile because setRunning is called from a thread other than the loop that reads it.
	 */
	public volatile boolean bRunning = false;
	Handler mHandler = null;
	String strResult = null;
	DatagramSocket datagramSocket;
	DatagramPacket packet;
	public int mDeviceCount = 0;
	int i = 0;
	byte [] mSendbuffer = new byte[17];;
	int mSendLen = 17;
	int mErrorCode = 0;
	int mSendErrorCode = 0;
	boolean mbSending=false;
	boolean connect_ok = false;
	InetAddress mReceiverAddress=null ;
    byte[] sendbuffer = null;
    byte[] cmd = new byte[1];
    boolean start_end = false;
    int timeout = 0;

    UDPCMDListenThread(Handler h){
 	   mHandler = h;
     }

    public void  PostStatusMessage(int iErrorCode)
    {
 	   if(mHandler!=null)
 	   {
 		   Message msg = mHandler.obtainMessage(MSG_TYPE_SHOW_STATUS);
 		   Bundle b = new Bundle();
 		   b.putInt("Status", iErrorCode);
 		   msg.setData(b);
 		   mHandler.sendMessage(msg);
 	   }
     }
    /**
     * The buffer is copied, so the caller may reuse its array once this returns; the loop reads
     * the copy when mbSending is true.
     */
    public void setSending(boolean bSending, boolean startend, byte[] Buffer){
  	   mbSending = bSending;
  	   start_end = startend;
  	    sendbuffer = new byte[Buffer.length];
  	    for (i=0; i< sendbuffer.length; i++) {
  	        sendbuffer[i] =  Buffer[i];
        }
    }
    public void setRunning(boolean bRun){
    	bRunning = bRun;
    }
    public void setStopSend(boolean bRun){
    	mbSending = bRun;
    }

    /**
     * Requires a non-null handler; the receiver reads the code under the "ErrorCode" key.
     */
    public void PostErrorMessage(int iErrorCode)
    {
	   Message msg = mHandler.obtainMessage(MSG_TYPE_ERROR_CODE);
	   Bundle b = new Bundle();
	   b.putInt("ErrorCode", iErrorCode);
	   msg.setData(b);
	   mHandler.sendMessage(msg);    	
    }
    public void PostDataMessage(byte[] data)
    {
 	   Message msg = mHandler.obtainMessage(MSG_TYPE_DEVICE_SET);
 	   Bundle b = new Bundle();
 	   b.putByteArray("DeviceData", data);
 	   msg.setData(b);
 	   mHandler.sendMessage(msg);      	
   }
    public void PostKeyMessage(byte [] Key)
    {
 	   Message msg = mHandler.obtainMessage(MSG_TYPE_DEVICE_KEY);
 	   Bundle b = new Bundle();
 	   b.putByteArray("DeviceKey", Key);
 	   msg.setData(b);
 	   mHandler.sendMessage(msg);
   }
	
	@Override
	public void run(){
		byte[] buffer = new byte[100];

		try {
			// The camera host can be set through the camera.host system property; otherwise the
			// built-in default is used.
			mReceiverAddress = InetAddress.getByName(System.getProperty("camera.host", "192.168.123.1"));
			System.out.println("Host Ip: " + mReceiverAddress.toString());

		} catch (UnknownHostException e) {
			e.printStackTrace();
		}
		try {
			datagramSocket = new DatagramSocket(SOURCE_UDP_PORT);
			// The 500 ms receive timeout lets the loop count silent periods instead of blocking
			// forever.
			datagramSocket.setSoTimeout(500);
		} catch (SocketException e1) {
			e1.printStackTrace();
			PostErrorMessage(ERRCODE_SOCKET_FAIL);
			return;
		}
		while(bRunning)
		{
			connect_ok = false;
			if(mbSending)
			{
				packet = new DatagramPacket(sendbuffer, sendbuffer.length,
						mReceiverAddress, TARGET_UDP_PORT);

				if(!start_end)//连接
				{
					// Up to five copies go out 50 ms apart because UDP does not confirm delivery;
					// mbSending becomes false on the first send that succeeds.
					for(int i=0; i<5; i++)
					{
						if(packet!=null){
							try {
								datagramSocket.send(packet);
								mbSending = false;
							} catch (IOException e) {
								e.printStackTrace();
								mErrorCode = ERRCODE_SEND_FAIL;
							}
							try {
								sleep(50);
							} catch (InterruptedException e) {
								e.printStackTrace();
							}
						}
						// When the second byte is 100, the loop stops after the first attempt, so
						// that command goes out once.
						if ((sendbuffer[1] & 0xFF) == 100 ) //广播cmd 100
						{
							break;
						}
					}
					// No send went out: the failure is reported and the thread ends.
					if (mbSending) {
						PostErrorMessage(ERRCODE_SEND_FAIL);
						break;
					}
					// After a connect send the loop returns to the top with mbSending false, so
					// the next pass listens for the camera's reply.
					continue;
				}else if(start_end){
               //开始抓拍
					for(int i=0; i<5; i++)
					{
						if(packet!=null){
							try {
								datagramSocket.send(packet);
								mbSending = false;
							} catch (IOException e) {
								e.printStackTrace();
								mErrorCode = ERRCODE_SEND_FAIL;
							}
						}
						try {
							sleep(50);
						} catch (InterruptedException e) {
							e.printStackTrace();
						}
					}
					if (mbSending)
						PostErrorMessage(ERRCODE_SEND_FAIL);
				}
			}
			else
			{
				// The socket cuts replies longer than 100 bytes down to the buffer size.
				packet = new DatagramPacket(buffer, buffer.length);
				if(packet!=null)
				{
					try {
						datagramSocket.receive(packet);
					} catch (IOException e) {
						e.printStackTrace();
						// Each 500 ms timeout adds one; the seventh in a row, about 3.5 seconds of
						// silence, reports ERRCODE_CONFIG_TIMEOUT and ends the run.
						timeout ++;
						if( timeout > 6){
							PostErrorMessage(ERRCODE_CONFIG_TIMEOUT);
							break;
						}else
							continue;
					}

					timeout = 0;//连接成功，超时计数清0
					// buff is the whole 100-byte array that is reused for every receive, while
					// tmpbuffer holds only the bytes of this reply.
					byte buff[] = packet.getData();
					byte[] tmpbuffer = new byte[packet.getLength()];
					System.arraycopy(buff, 0, tmpbuffer, 0, packet.getLength());

					// Replies are told apart by their first byte and, for type 0x43, also their
					// second; for example 0x43 then 0x10 reports a link and 0x43 then 0x11 a
					// dropped link.
					if ((buff[0] & 0xFF) == 0x43 && (buff[1] & 0xFF) == 0xc8)
					{
						PostStatusMessage(ERRCODE_SEND_AUDIO_OK);//Thread run->PostStatusMessage->handler
					}
					else if((buff[0] & 0xFF) == 0x43 && (buff[1] & 0xFF) == 0xc9)
					{
						PostStatusMessage(ERRCODE_TYPE_7312);
					}
					else if((buff[0] & 0xFF) == 0x43 && (buff[1] & 0xFF) == 0xe0)
					{
						// The key message carries the full 100-byte array rather than just this
						// reply's length.
						PostKeyMessage(buff);
					}
					else if ((buff[0] & 0xFF) == 0x20){
						PostDataMessage(tmpbuffer);
					}
					else if((buff[0] & 0xFF) == 0x43 && (buff[1] & 0xFF) == 0x10){
						connect_ok = true;
						//linking
						PostErrorMessage(ERRCODE_CONFIG_OK);//Thread run->PostErrorMessage->handler
					}
					else if((buff[0] & 0xFF) == 0x43 && (buff[1] & 0xFF) == 0x11 )
					{
						connect_ok = false;
						//disLinking
						PostErrorMessage(ERRCODE_CONFIG_FAIL);
					}
					else
					{
						// An unrecognized reply is ignored and the thread keeps listening instead
						// of ending.
						continue;
					}
				}
					
			}
			// the loop ends after a capture send or a recognized reply
			break;
		}
		// Reached after any exit from the loop, so the local port is freed for the next thread
		// that binds it.
		if(datagramSocket!=null)
		{
			datagramSocket.close();	
		}
	}

}
