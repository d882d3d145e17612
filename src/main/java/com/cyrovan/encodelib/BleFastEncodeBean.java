/*
 * Holds the result of Tool2.encode, which is a success flag and the encoded bytes. setEncode keeps
 * the array reference passed in, and toString prints a null array as "null".
 */
package com.cyrovan.encodelib;

import java.util.Arrays;

public class BleFastEncodeBean {
    public int successFlag;
    public byte[] encode;

    public int getSuccessFlag() {
        return successFlag;
    }

    public byte[] getEncode() {
        return encode;
    }

    public void setSuccessFlag(int successFlag) {
        this.successFlag = successFlag;
    }

    public void setEncode(byte[] encode) {
        this.encode = encode;
    }

    @Override
    public String toString() {
        return "BleFastEncodeBean{" +
                "successFlag=" + successFlag +
                ", encode=" + Arrays.toString(encode) +
                '}';
    }
}
