/*
 * Declares no methods; it is an empty interface.
 */
package com.valdador.cintarasul;

public interface CacheEventListener {
}
