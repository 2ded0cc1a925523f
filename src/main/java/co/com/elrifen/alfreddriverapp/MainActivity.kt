/*
 * Declares the Android entry activity, inheriting all its behavior from FlutterActivity.
 */
package co.com.elrifen.alfreddriverapp

import io.flutter.embedding.android.FlutterActivity

class MainActivity: FlutterActivity()
