// Stand-in of the ad SDK: one of its unchecked exceptions.
package com.norvinex.adUnitJAR.exceptions;

public class AFNoInternetException extends RuntimeException {
}
