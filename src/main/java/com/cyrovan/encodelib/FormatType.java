/*
 * Format codes whose values 0, 1 and 2 are passed as Tool2.encode's int enFltype.
 */
package com.cyrovan.encodelib;

public enum FormatType {
    FL_EN_FROMAT_TYPE_1(0),
    FL_EN_FROMAT_TYPE_2(1),
    FL_EN_FROMAT_TYPE_3(2);
    public int value;
    FormatType(int value){
        this.value = value;
    }
}
