/*
 * A checked exception carrying nothing beyond its type.
 */
package com.igaworks.adbrix.throwables;

public final class NetworkErrorException extends Exception {
}
