/*
 * Holds an error from native code: native error number, application result code, message and line,
 * where the line is 0 through the three-argument constructor. toString prints all four.
 */
package com.welnelin.screen;

class NativeErrorInfo {
    public int nativeErrorNo;
    public int appResult;
    public String errorInfo;
    public int errorLine;

    public NativeErrorInfo(int errCode, int appErrCode, String msg) {
        this(errCode, appErrCode, msg, 0);
    }

    public NativeErrorInfo(int errCode, int appErrCode, String msg, int line) {
        this.nativeErrorNo = errCode;
        this.appResult = appErrCode;
        this.errorInfo = msg;
        this.errorLine = line;
    }

    @Override
    public String toString() {
       return "NativeErrorInfo [nAppResult=" + appResult + ", nNativeErrorNo=" + nativeErrorNo + ", strErrorInfo=" + errorInfo + ", nNativeErrorLine=" + errorLine + "]";

    }
}
