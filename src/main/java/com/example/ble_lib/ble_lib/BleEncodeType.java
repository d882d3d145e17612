/*
 * Package-private codes 0, 1 and 2, matching FormatType's values and read through the final value
 * field.
 */
package com.example.ble_lib.ble_lib;

enum BleEncodeType {
    TYPE1(0),
    TYPE2(1),
    TYPE3(2);
    final int value;
    BleEncodeType(int value){
        this.value = value;
    }
}
