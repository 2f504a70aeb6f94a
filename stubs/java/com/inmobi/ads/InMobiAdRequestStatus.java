// Stand-in for the InMobi ad SDK (not rebuilt): why an ad failed; here always that there is none.
package com.inmobi.ads;

public class InMobiAdRequestStatus {
}
