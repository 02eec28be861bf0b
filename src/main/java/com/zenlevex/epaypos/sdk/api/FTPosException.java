/*
 * Checked exception that keeps an int error code and its message text in public fields.
 */
package com.zenlevex.epaypos.sdk.api;

public class FTPosException extends Exception{

    public int errorCode = 0;
    public String info = "";

    public FTPosException(int _error_code, String _info) {
        super(_info);
        errorCode = _error_code;
        info = _info;
    }
}
