/*
 * Declares no methods; GoogleAdvertisingIdProvider implements it as a type tag.
 */
package com.igaworks.adbrix.internal.device;

public interface AdvertisingIdProvider {
}
