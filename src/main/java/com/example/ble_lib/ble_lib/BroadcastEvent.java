/*
 * Package-private list of five broadcast event kinds, with no fields beyond their names and
 * ordinals.
 */
package com.example.ble_lib.ble_lib;

enum BroadcastEvent {
    PAIR,
    SENDADDRESS,
    LIGHTCONTROLS,
    EDITROOM,
    CREATEFINISH;
}
