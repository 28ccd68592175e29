/* Stand-in for the libiconv.so that ZBar's Android build ships: an empty library, so that
   System.loadLibrary("iconv") succeeds here; the ZBar stand-in (Java, on ZXing) needs no iconv. */
int esupplies_iconv_stand_in;
