/* Stand-in for strongSwan's libandroidbridge: an empty shared library, so that
 * System.loadLibrary("androidbridge") finds one. The IKEv2 daemon it would hold is not built. */
int androidbridge_stand_in;
