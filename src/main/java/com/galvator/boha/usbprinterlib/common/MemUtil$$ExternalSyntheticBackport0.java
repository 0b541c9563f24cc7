/*
 * Declares an empty final class in this package, with no fields or methods.
 */
package com.galvator.boha.usbprinterlib.common;

public final class MemUtil$$ExternalSyntheticBackport0 {
}
