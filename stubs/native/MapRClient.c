/*
 * Stand-in for the native client library libMapRClient.so, which cannot be had here.
 * MapRFileSystem loads libMapRClient when its class loads; this build's MapRClient is Java and
 * calls no native code, so the library is empty.
 */
