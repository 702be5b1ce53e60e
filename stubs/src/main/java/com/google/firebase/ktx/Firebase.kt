// Stand-in for the Firebase Kotlin extensions (ktx): the `Firebase` entry object that the
// per-product extensions (e.g. Firebase.remoteConfig) hang off.
package com.google.firebase.ktx

object Firebase
