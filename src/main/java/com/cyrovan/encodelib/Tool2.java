package com.cyrovan.encodelib;

/** 广播tag 编解码工具类
 *
 */
public class Tool2 {
    static {
        // Loads the native library once, when the class is first used; if it cannot be found, that
        // first use fails.
        System.loadLibrary("encode");
    }

    /**
     * 广播加密
     *      head    逻辑地址入参
     *      data    要加密的数据
     *      bIsRelay
     *                  false - 直连
     *                  true  - 转发
     *      bIsIos
     *                  false - AOS
     *                  true  - IOS
     *      enFltype   格式参数 (FormatType)
     */
    public static native BleFastEncodeBean encode(byte[] head,byte[] data, boolean bIsRelay, boolean bIsIos,boolean bIsDataEncrypted, int enFltype);

    /**
     * 广播解密
     */
    public static native BleFastDecodeBean decode(byte[] data);

    /**
     * Sets a code kept by the native side, so call it before encode or decode.
     */
    public static native void setBleCode(byte[] bleCode);

    public static native void setPairBleCode(byte[] pairBleCode);
}
