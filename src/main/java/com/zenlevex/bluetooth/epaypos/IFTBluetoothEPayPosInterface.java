package com.zenlevex.bluetooth.epaypos;

import com.zenlevex.bluetooth.sdk.api.FTBluetoothDevice;
import com.zenlevex.bluetooth.sdk.api.IFTBtScanCallback;

public interface IFTBluetoothEPayPosInterface {

    /**
     * Values for the devType arguments of StartScan, Connect and ConnectDirectly. Any other value
     * returns FT_BTkey_PARA_ERR.
     */
    public final static int FT_COMMTYPE_BT3 = 1;
    public final static int FT_COMMTYPE_BT4 = 2;

    /**
     * 获取蓝牙库版本
     **/
    public String btKeyGetLibVersion();

    /**
     * 蓝牙初始化
     **/
    public void btCommLib_Initialize();

    /**
     * 库逆初始化
     **/
    public void btCommLib_Finalize();

    /**
     * 检测蓝牙环境
     *
     * @return success or error.
     */
    public FTBtKeyErrCode btCommLib_CheckBtEnv(boolean bOpen);

    /**
     * 开始搜索蓝牙设备
     *
     * @param callback : 返回搜索的设备列表信息
     * @return success or error.
     */
    public FTBtKeyErrCode btCommLib_StartScan(int devType, int timeout, IFTBtScanCallback callback);

    /**
     * 停止搜索蓝牙设备
     */
    public void btCommLib_StopScan();

    /**
     * 连接蓝牙设备
     *
     * @return success or error.
     */
    public FTBtKeyErrCode btCommLib_Connect(int devType, FTBluetoothDevice device, IFTConnectEventCallback callback);

    /**
     * 蓝牙设备是否已连接
     *
     * @return true or false.
     */
    public boolean btKeyIsConnected();

    /**
     * 断开蓝牙设备连接
     */
    public void btCommLib_Disconnect();


    /**
     * 按设备名搜索并连接蓝牙设备
     *
     * @return success or error.
     */
    public FTBtKeyErrCode btCommLib_ConnectDirectly(int devType, String name, int timeoutSec, IFTConnectEventCallback callback);
}
