// Stand-in of the ad SDK: information a host attaches to a mediated ad, handed to the adapters.
package com.norvinex.adUnitJAR.mediation;

public class AFMedInfo {
}
