// Stand-in of the ad SDK: one of its unchecked exceptions.
package com.norvinex.adUnitJAR.exceptions;

public class AFAdAlreadyDisplayedException extends RuntimeException {
}
