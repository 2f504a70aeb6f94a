// Stand-in for the InMobi ad SDK (not rebuilt): a native ad, never loaded here.
package com.inmobi.ads;

public class InMobiNative {
}
