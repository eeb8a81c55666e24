// Stand-in for authlib's GameProfile: only what PvPCore and the stand-in game call.
package com.mojang.authlib;

import java.util.UUID;

/**
 * A player's account identity: id and name.
 */
public record GameProfile(UUID id, String name) {
}
