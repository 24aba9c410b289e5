/*
 * Receives UDP datagrams on a fixed local port, passes each one to a PacketUtilities instance and
 * posts what it returns on the EventBus. A one-byte result goes out under "MSG_TYPE_ERROR_INDEX"
 * and a longer one under "MSG_TYPE_JEPG_BUFFER". Callers set the type and the running flag before
 * start(), because run() reads both when it begins. setRunning(false) from another thread ends the
 * loop. If receive timeouts keep coming for more than ten seconds, ERRCODE_GET_FAIL is posted
 * under "MSG_TYPE_ERROR_CODE".
 */
package com.quatetec.wifi;

import android.os.Environment;
import android.os.Handler;
import android.util.Log;

import java.io.IOException;
import java.net.DatagramPacket;
import java.net.DatagramSocket;
import java.net.InetAddress;
import java.net.SocketException;
import java.net.UnknownHostException;

import com.android.swudp.UDPGetImage;

import org.simple.eventbus.EventBus;

public class UDPListenThread extends Thread{
	
	/**
	 * Connect() binds to this port, so a second listener started while the first still holds the
	 * port fails to connect.
	 */
	public int SOURCE_UDP_PORT = 30865;
	public final  int TARGET_UDP_PORT = 30864;
	public final int UDP_MODE_SEND = 0x80;
	public final int UDP_MODE_ACK = 0x81;
	public final int UDP_MODE_IMAGE = 0x40;
	public final int UDP_MODE_MESSAGE = 0x41;
	public final int UDP_MODE_RESPONE = 0x42;

	public static long FPS_MAX_INTERVAL = 1000*1000*1000;
		
	public final int MSG_TYPE_RESULT = 1;
	public final int MSG_TYPE_SHOW_IMAGE = 2;
	public final int MSG_TYPE_SHOW_MESSAGE = 3;
	public final int MSG_TYPE_ERROR_CODE = 4;
	public final int MSG_TYPE_SHOW_STATUS = 5;
	public final int MSG_TYPE_GET_DEVICEIP = 6;
	public final int MSG_TYPE_JEPG_BUFFER = 7;
	public final int MSG_TYPE_WIFI_DISCONNECT = 8;
	
	public final int ERRCODE_OK = 0;	
	public final int ERRCODE_CONNECT_INIT = 1;
	public final int ERRCODE_CONNECT_SUCCESS = 2;
	public final int ERRCODE_CONNECT_FAIL = 3;
	public final int ERRCODE_GET_IMAGE_FAIL = 4;
	public final int ERRCODE_GET_FAIL = 6; 
	public final int MSG_TYPE_ERROR_INDEX = 9;

	/**
	 * Volatile so that a setRunning(false) from another thread reaches the loop in run(), which
	 * sees it within one 500 ms receive timeout.
	 */
	public volatile boolean bRunning = false;

	InetAddress mReceiverAddress;
    DatagramSocket datagramSocket;
    DatagramPacket packet,send_packet;

	private String binPath = Environment.getExternalStorageDirectory() + "/Download/" ;
    Handler mServiceHandler = null;
    
	String DeviceIP;
	String strResult = null;
    public int mDeviceCount = 0;
	
	int i = 0;

	private byte[] mPayloadData = new byte[524288];
	private byte[] mSendbuffer = new byte[17];
	int mSendLen = 17;
	int mErrorCode = 0;
	int mSendErrorCode = 0;
	boolean mbSending = false;
	
	long start;
	long now;
	long start_eTime;
	long now_eTime;
	long gap_eTime;
			
	int ImageCount = 0;
	int packetSize;
	int packetIndex = 0;
	int tmp_packetIndex = 0;
	boolean fail_tag = false;
	boolean type  = false;
	

	int mPayloadOffset = 0;
	int mJpegHdeaderLength = 589; 
	int mLastWidth = 0;
	int mLastHeight = 0;
	int mLastQP = 0;
	int mTimeout = 0;
	boolean bmServiceFindDevice = false;
	int packet_index=0;
	int tmpQ = 0;
	int length = 0;
	boolean image_filter = false;
	UDPGetImage getImage = new UDPGetImage();

	UDPListenThread(){
	}
	
	public void PostErrorMessage(int iErrorCode){
		EventBus.getDefault().post(Integer.valueOf(iErrorCode),"MSG_TYPE_ERROR_CODE");			
	}
	
	public void PostErrorMessage(byte[] index){
		EventBus.getDefault().post(index,"MSG_TYPE_ERROR_INDEX");		
	}	
	
	public void PostJEPGBuffer(byte[] jepgbuffer){			
		EventBus.getDefault().post(jepgbuffer,"MSG_TYPE_JEPG_BUFFER");		
	}
    
    public void setRunning(boolean bRun){
    	bRunning = bRun;
    }
    /**
     * This only takes effect if called before start(), since run() hands the value to
     * PacketUtilities once.
     */
    public void setType(boolean ic_type){
		type = ic_type;
	}	

	
	boolean eflag = false;
	int test = 0;
	int e_time = 3;
	/**
	 * Resolves the peer host from the "camera.host" system property, or a built-in default when it
	 * is absent. It also prepares one reusable 1460-byte receive packet and binds the socket with
	 * a 500 ms read timeout. Returns false if the name can't be resolved or the port can't be
	 * bound. The receive call cuts longer datagrams to 1460 bytes.
	 */
	public boolean Connect(){
		byte[] lmessage = new byte[1460];
		boolean bConnectOK = false;
		
	    try {
	        mReceiverAddress = InetAddress.getByName(System.getProperty("camera.host", "192.168.123.1"));
	    } catch (UnknownHostException e) {
	        e.printStackTrace();
	        return bConnectOK;
	    }
	    
		try {
			packet = new DatagramPacket(lmessage, lmessage.length);
			datagramSocket = new DatagramSocket(SOURCE_UDP_PORT);
			// Each 500 ms of silence makes receive() throw a SocketTimeoutException, which is an
			// IOException, so bRunning is rechecked and the silence timing below advances.
			datagramSocket.setSoTimeout(500);
	        bConnectOK = true;	
	    } catch (SocketException e) {
	    	e.printStackTrace();
	    }
		return bConnectOK;
	}
	
	@Override
	public void run() {
		
		eflag = false;
		
		// A new instance on each start, configured with the current type.
		PacketUtilities uti = new PacketUtilities();
		uti.setType(type);
		
		mPayloadOffset = 0;
		ImageCount = 0;		
		
    	if(Connect() == true){		
    	
    		while(bRunning)
			{
				try {

					datagramSocket.receive(packet);	
					length = packet.getLength();
					byte[] jepg = null;
					if(length>0)
					{
						eflag = false;
						mTimeout = 0;
						jepg = uti.setPacket(packet.getData(), length);
						
						if (jepg!=null && jepg.length == 1)
						{
							PostErrorMessage(jepg);
							continue;
						}
						else if (jepg != null) 
						{
							// ImageCount is reset only at the top of run(), so MSG_TYPE_SHOW_IMAGE
							// (2) is posted on the error-code tag once per run, with the first
							// frame.
							ImageCount++;
							if(ImageCount ==1)
								PostErrorMessage(MSG_TYPE_SHOW_IMAGE);
									
							PostJEPGBuffer(jepg);
							// Keeps the frame's last byte as a signed Java byte, so 0xFF becomes
							// -1.
							tmpQ = jepg[jepg.length - 1];
									
						}
					}
					else
					{						
						if (eflag == false) {
							eflag = true;
							start_eTime = System.currentTimeMillis();
							Log.d("sharon", "length start_eTime = " + start_eTime);
						} else {
							now_eTime = System.currentTimeMillis();
							gap_eTime = now_eTime - start_eTime;
							Log.d("sharon", "length gap_eTime = " + gap_eTime);
							if (gap_eTime > 10000) {
								Log.d("sharon", "length gap_eTime > 10000");
								eflag = false;
								PostErrorMessage(ERRCODE_GET_FAIL);
							}
						}
					}
							
				} catch (IOException e) {					
					e.printStackTrace();
					Log.e("sharon1", "IOException e = " +e.toString() );
					// The first failure stamps the window start and later ones measure from it.
					// Under steady silence, failures land near 0, 500, ..., 10500 ms. The one at
					// 10500 ms exceeds 10000, posts ERRCODE_GET_FAIL (6) and clears eflag, so the
					// error repeats about every ten seconds while the silence lasts. A received
					// datagram clears eflag as well.
					if (eflag == false) {
						eflag = true;
						start_eTime = System.currentTimeMillis();
						Log.d("sharon", "start_eTime = " + start_eTime);
					} else {
						now_eTime = System.currentTimeMillis();
						gap_eTime = now_eTime - start_eTime;
						Log.d("sharon", "gap_eTime = " + gap_eTime);
						if (gap_eTime > 10000) {
							Log.d("sharon", "gap_eTime > 10000");
							eflag = false;
							PostErrorMessage(ERRCODE_GET_FAIL);
						}
					}
				}
				catch(Exception e)
				{
					// Other exceptions, such as ones thrown from PacketUtilities, are logged and
					// the loop goes on to the next datagram.
					Log.e("sharon1", "Exception e = " +e.toString() );
				}	
				
			}

			// destroy service
			mPayloadData = null;
			mSendbuffer = null;
			getImage = null;
			System.gc();
			
			// Closing releases the fixed port so that a later run can bind it again.
			datagramSocket.close();
						
		}
		else{
			// Resolution or binding failed, so the flag is cleared and the thread ends without
			// receiving.
			bRunning = false;
    	}
    	
	}
	
	
}
