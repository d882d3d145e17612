/*
 * Holds the result of a broadcast decode: a success flag, the head and data byte arrays, three
 * single-byte flags and an int format code. Tool2.decode is declared to return this type. Every
 * field is public and also has a plain getter and setter, and none of them check values.
 */
package com.cyrovan.encodelib;

import java.util.Arrays;

public class BleFastDecodeBean {
    public int successFlag;
    public byte[] head;
    public byte[] data;
    public byte bIsRelay;
    public byte bIsIos;
    public byte bIsDataEncrypted;
    public int enFltype;

    public int getSuccessFlag() {
        return successFlag;
    }

    public byte[] getHead() {
        return head;
    }

    public byte[] getData() {
        return data;
    }

    public byte getbIsRelay() {
        return bIsRelay;
    }

    public byte getbIsIos() {
        return bIsIos;
    }

    public byte getbIsDataEncrypted() {
        return bIsDataEncrypted;
    }

    public int getEnFltype() {
        return enFltype;
    }

    public void setSuccessFlag(int successFlag) {
        this.successFlag = successFlag;
    }

    /**
     * setHead and setData keep the array reference passed in, so later writes to the caller's
     * array show through this bean.
     */
    public void setHead(byte[] head) {
        this.head = head;
    }

    public void setData(byte[] data) {
        this.data = data;
    }

    public void setbIsRelay(byte bIsRelay) {
        this.bIsRelay = bIsRelay;
    }

    public void setbIsIos(byte bIsIos) {
        this.bIsIos = bIsIos;
    }

    public void setbIsDataEncrypted(byte bIsDataEncrypted) {
        this.bIsDataEncrypted = bIsDataEncrypted;
    }

    public void setEnFltype(int enFltype) {
        this.enFltype = enFltype;
    }

    @Override
    public String toString() {
        // Arrays.toString prints a null array as "null", so this works before head or data is set.
        return "BleFastLinkBean{" +
                "successFlag=" + successFlag +
                ", head=" + Arrays.toString(head) +
                ", data=" + Arrays.toString(data) +
                ", bIsRelay=" + bIsRelay +
                ", bIsIos=" + bIsIos +
                ", bIsDataEncrypted=" + bIsDataEncrypted +
                ", enFltype=" + enFltype +
                '}';
    }
}
