package co.com.elrifen.alfreddriverapp

import io.flutter.embedding.android.d_2

/**
 * Declares no members of its own; all behaviour comes from the superclass.
 */
class MainActivity: d_2()
