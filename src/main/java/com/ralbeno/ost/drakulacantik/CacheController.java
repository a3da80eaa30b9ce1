package com.ralbeno.ost.drakulacantik;

/**
 * Role of AudioCacheService as seen by the screens; they only keep a reference of this type.
 */
public interface CacheController {
}
