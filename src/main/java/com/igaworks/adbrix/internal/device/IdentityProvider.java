/*
 * Declares no methods; DeviceIdProvider implements it as a type tag.
 */
package com.igaworks.adbrix.internal.device;

public interface IdentityProvider {
}
