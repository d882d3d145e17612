/*
 * Defines an Android activity whose behavior comes entirely from FlutterActivity, since its body
 * adds nothing.
 */
package com.example.easysmart01

import io.flutter.embedding.android.FlutterActivity

class MainActivity: FlutterActivity() {
}
