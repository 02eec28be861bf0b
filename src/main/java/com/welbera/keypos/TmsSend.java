/*
 * Sends the first directory entry whose name contains ".hex" to a BlueKeypos as a series of
 * UpdateFirmware commands. The constructor picks the file, update has packFirmwire read and split
 * it, with packSendBuf shaping each packet, then sends the packets in order. No exception reaches
 * the caller: the outcome is left in errCode (0x00 or 0x01) and errMsg.
 */
package com.welbera.keypos;

import android.util.Log;

import com.welbera.bluetooth.exception.CommException;
import com.welbera.keypos.exception.ContinueException;
import com.welbera.keypos.exception.MyCommandException;

import java.io.BufferedInputStream;
import java.io.File;
import java.io.FileInputStream;
import java.io.FileNotFoundException;
import java.io.IOException;
import java.io.InputStream;
import java.util.ArrayList;
import java.util.List;

public class TmsSend {

	public int errCode = 0;
	public String errMsg = "";
	
	/**
	 * Bytes per data packet; only the final data packet may be shorter.
	 */
	private final int PACKAGE_LENGTH = 1000; // ONE_PACKAGE_LENGTH

	public TmsSend(BlueKeypos blueKeypos, String path) {
		List<String> listDir = searchFile(path);
		
		if (listDir.isEmpty()) {
			errCode = 0x01;
			errMsg = "no file found";
			return;
		}
		
		// count ends as the index of the first name containing ".hex" anywhere, or as
		// listDir.size() when none does, in which case update gets a null path and reports a pack
		// failure.
		int count = 0;
		for (int i = 0; i < listDir.size(); i++) {
			if (listDir.get(i).indexOf(".hex") != -1) {
				count = i;
				break;
			}
			
			if (i+1 >= listDir.size()) {
				count = i+1;
			}
		}
		
		update(blueKeypos, count < listDir.size() ? path+"/"+listDir.get(count) : null);
	}
	
	/**
	 * Returns bare entry names, not paths; the list is empty when listFiles returns null, as it
	 * does for a path that is not a directory or cannot be read.
	 */
	private List<String> searchFile(String dir) {
		List<String> listDir = new ArrayList<String>();		
		File file = new File(dir+"/");
		
		File[] arrFile = file.listFiles();
		if (arrFile != null) {
			for (File item : arrFile) {
				listDir.add(item.getName());
			}
			return listDir;
		} else {
			return listDir;
		}
	}
	
	/**
	 * Stops at the first failed packet and records the exception type and error code. Only the
	 * first packet goes through execute, the rest through executeWithoutWake, all with the
	 * argument 10. A zero-length file yields no packets, so nothing is sent and success is still
	 * reported.
	 */
	private void update(BlueKeypos blueKeypos, String path) {
		List<byte[]> packageList = packFirmwire(path);
		if (packageList == null) {
			errCode = 0x01;
			errMsg = "pack firmware data fail";
			return;
		}
		
		for (int i = 0; i <  packageList.size(); i++) {
			if (i == packageList.size()-1) {
				try {
					Thread.sleep(500);
				} catch (InterruptedException e) {
					e.printStackTrace();
				}
			}
			
			UpdateFirmware updateFirmware = null;
			if (i == 0) {
				updateFirmware = new UpdateFirmware(UpdateFirmware.PackageState.FirstPackage, packageList.get(i));
			} else if (i == packageList.size()-1) {
				updateFirmware = new UpdateFirmware(UpdateFirmware.PackageState.LastPackage, packageList.get(i));
			} else {
				updateFirmware = new UpdateFirmware(UpdateFirmware.PackageState.OtherPackage, packageList.get(i));
			}
			
			try {
				if (i == 0) {
					blueKeypos.execute(updateFirmware, 10);
				} else {
					blueKeypos.executeWithoutWake(updateFirmware, 10);
				}
			} catch (CommException e) {
				Log.e("TmsSend", "TmsSend onFail: " + e.getErrorCode());
				errCode = 0x01;
				errMsg = "TmsSend onFail(CommException): " + e.getErrorCode();
				return;
			} catch (ContinueException e) {
				Log.e("TmsSend", "TmsSend onFail: data");
				errCode = 0x01;
				errMsg = "TmsSend onFail(ContinueException)";
				return;
			} catch (MyCommandException e) {
				Log.e("TmsSend", "TmsSend onFail: " + e.getErrorCode());
				errCode = 0x01;
				errMsg = "TmsSend onFail(MyCommandException): " + e.getErrorCode();
				return;
			}
		}
		
		errCode = 0x00;
		errMsg = "update success";
		return;
	}
	
	
	/**
	 * @param srcBuf
	 * @param packageIndex
	 * @param copyLenth
	 * @param last
	 * @return
	 */
	private byte[] packSendBuf(byte[] srcBuf, int packageIndex, int copyLenth, boolean last){
		// With packageIndex -1 the result is the 4-byte total length of srcBuf plus copyLenth zero
		// bytes (callers pass 0); otherwise it is copyLenth bytes from packageIndex *
		// PACKAGE_LENGTH, e.g. index 2 and length 500 copy bytes 2000 to 2499.
		byte[] temp = new byte[copyLenth];
		if(packageIndex != -1){
			System.arraycopy(srcBuf, packageIndex * PACKAGE_LENGTH, temp, 0, 
					copyLenth);
		}
		byte[] sendBuf = null;
		int index = 0;
		if(packageIndex == -1){//首包数据，加入升级数据主长度信息
			sendBuf = new byte[copyLenth + 4];
			int sourceLen = srcBuf.length;
			// Big-endian, e.g. a 2500-byte source gives 00 00 09 C4.
			sendBuf[index++] = (byte) ((sourceLen >> 24) & 0xFF);
			sendBuf[index++] = (byte) ((sourceLen >> 16) & 0xFF);;
			sendBuf[index++] = (byte) ((sourceLen >> 8) & 0xFF);;
			sendBuf[index++] = (byte) ((sourceLen >> 0) & 0xFF);;
		} else{
			sendBuf = new byte[copyLenth];
		}
		System.arraycopy(temp, 0, sendBuf, index, copyLenth);
		return sendBuf;
	}
	
	/**
	 * @param filePath
	 * 读取固件文件并按PACKAGE_LENGTH分包：首包为数据总长度，末尾追加一个空包
	 * @return
	 * 分包列表，失败时返回null
	 */
	private List<byte[]> packFirmwire(String filePath) {
		if (filePath == null)
			return null;
		
		List<byte[]> packageList = new ArrayList<byte[]>();
		boolean end = false;
		
		try {
			byte[] optDataSource = getBytesFromFile(filePath);
			
			// Ceiling division: 2500 bytes give 3 data packets of 1000, 1000 and 500, so the list
			// holds the length packet, those three and a trailing zero-length packet, five
			// entries.
			int packageCount = (optDataSource.length + PACKAGE_LENGTH - 1) / PACKAGE_LENGTH;
			int copyLenth = PACKAGE_LENGTH;
			for(int i = 0; i < packageCount; i++){
				if(i == packageCount - 1){
					copyLenth = optDataSource.length - i * PACKAGE_LENGTH;
					end = true;
				}
				if(i == 0){
					packageList.add(packSendBuf(optDataSource, -1, 0, end));
				}
				packageList.add(packSendBuf(optDataSource, i, copyLenth, end));
				if(end){
					packageList.add(packSendBuf(optDataSource, i, 0, end));
				}
			}

			return packageList;
			
		} catch (Exception e) {
			e.printStackTrace();
			return null;
		}
	}

	/**
	 * Reads the whole file into a buffer sized by available(); on FileNotFoundException or
	 * IOException it sets errCode and errMsg and returns null.
	 */
	private byte[] getBytesFromFile(String filePath) {
		byte[] buffer = null;
		File file = new File(filePath);
		try {
			InputStream is = new BufferedInputStream(new FileInputStream(file));
			buffer = new byte[is.available()];
			is.read(buffer);
			is.close();
		}

		catch (FileNotFoundException e) {
			errCode = 0x01;
			errMsg = filePath+" not found";
			e.printStackTrace();
		} catch (IOException e) {
			errCode = 0x01;
			errMsg = filePath+" IOException";
			e.printStackTrace();
		}
		return buffer;
	}
}
