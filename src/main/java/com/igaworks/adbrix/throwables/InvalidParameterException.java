/*
 * A checked exception with no fields or message of its own.
 */
package com.igaworks.adbrix.throwables;

public final class InvalidParameterException extends Exception {
}
