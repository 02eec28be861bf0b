/*
 * Defines a raw APDU command: the caller fills CLA, INS, P1, P2, Le and the data through the
 * setters. onReceive, which overrides the SDK Command method, checks each reply. It rejects a
 * reply whose length does not match Le, reports a 61xx status as more data pending, and otherwise
 * returns a copy of the whole reply.
 */
package ru.elsatra.PMCore.Devices.Readers.Welbera.generic_SDK;

import com.welbera.api.util.Util;
import com.welbera.keypos.Command;
import com.welbera.keypos.exception.ContinueException;
import com.welbera.keypos.exception.InvalidFrameException;
import com.welbera.keypos.exception.MyCommandException;

import ru.elsatra.PMCore.Logger;

public class CustomAPDU extends Command
{
    /**
     * Every header field starts at zero with no data, so a command whose Le is never set skips the
     * reply length check.
     */
    public CustomAPDU()
    {
        cla = (byte) 0x00;
        ins = (byte) 0x00;
        p1 = 0x00;
        p2 = 0x00;
        le = 0;
        sendData = null;
    }

    public void setCla(byte cla)
    {
        this.cla = cla;
    }

    public void setIns(byte ins)
    {
        this.ins = ins;
    }

    public void setP1(byte p1)
    {
        this.p1 = p1;
    }

    public void setP2(byte p2)
    {
        this.p2 = p2;
    }

    public void setLe(int le)
    {
        this.le = le;
    }

    public void setData(byte[] data)
    {
        this.sendData = data;
    }

    @Override
    public byte[] onReceive(byte[] receivePack) throws MyCommandException, ContinueException
    {
        byte[] retValue;

        Logger.Companion.i("onReceive frame ", Util.BytesToString(receivePack));
        //校验失败。
        if (!validateFrame(receivePack))
        {
            throw new InvalidFrameException();
        }

        //需要多次调用，一般是卡片操作。注：如果是Apdu方式，低字与高字搞反了，此处特殊处理
        if (receivePack[receivePack.length - 2] == 0x61)
        {
            retValue = new byte[receivePack.length];
            System.arraycopy(receivePack, 0, retValue, 0, retValue.length);
            // Under ISO 7816, status 61 XX means XX more bytes are available, so the copy and that
            // count travel in the exception.
            throw new ContinueException(retValue, receivePack[receivePack.length - 1]);
        }

        retValue = new byte[receivePack.length];
        System.arraycopy(receivePack, 0, retValue, 0, retValue.length);

        return retValue;
    }

    /**
     * 校验数据帧是否有效
     *
     * @return true，有效。false，无效
     */
    private boolean validateFrame(byte[] receivedPack)
    {
        boolean validateResult = true;

        // Le of 0 or less means no expected length, so any reply passes.
        if (le <= 0)
            return validateResult;

        // Otherwise the reply must be Le data bytes plus the two status bytes: Le 4 passes only a
        // 6-byte reply.
        if (receivedPack.length != (le + 2))
        {
            validateResult = false;
        }

        return validateResult;
    }
}
