/*
 * Checks PvPCoreClient.normalizeChatConfig. Each case builds a PvPCoreConfig with chosen chat
 * fields, calls the private static method through reflection, and asserts the fields it rewrites:
 * the schema, the channel, the disabled flag and the public scope.
 */
package com.talrarel.pvpcore;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertTrue;

import com.talrarel.pvpcore.config.PvPCoreConfig;

import java.lang.reflect.Method;

import org.junit.jupiter.api.Test;

/** The chat settings normalizing that runs on every config load. */
class ConfigNormalizationTest {
    /**
     * The reflective lookup binds the test to the exact method name and its single PvPCoreConfig
     * parameter, so a rename fails here with NoSuchMethodException. invoke with a null target
     * works only because the method is static.
     */
    private static PvPCoreConfig normalize(int schema, String channel, boolean disabled, boolean tts, String scope) throws Exception {
        PvPCoreConfig config = new PvPCoreConfig();
        config.chatSettingsSchema = schema;
        config.chatChannel = channel;
        config.chatDisabled = disabled;
        config.ttsChatEnabled = tts;
        config.publicChatScope = scope;
        Method method = PvPCoreClient.class.getDeclaredMethod("normalizeChatConfig", PvPCoreConfig.class);
        method.setAccessible(true);
        method.invoke(null, config);
        return config;
    }

    @Test
    void oldSchemaIsMigratedOnce() throws Exception {
        // Schema 0 with a blank channel and disabled set: normalizing raises the schema to 1,
        // clears the flag, and fills in PUBLIC and ALL.
        PvPCoreConfig migrated = normalize(0, "", true, true, null);
        assertEquals(1, migrated.chatSettingsSchema);
        assertFalse(migrated.chatDisabled);
        assertEquals("PUBLIC", migrated.chatChannel);
        assertEquals("ALL", migrated.publicChatScope);
        // Schema 1 keeps the disabled flag when the channel is blank.
        assertTrue(normalize(1, " ", true, true, "ALL").chatDisabled);
    }

    @Test
    void legacyDisabledAndUnknownChannelsBecomePublic() throws Exception {
        // At schema 1 the literal channel "disabled" becomes PUBLIC with the flag cleared, unlike
        // the blank channel in the test above.
        PvPCoreConfig legacy = normalize(1, "disabled", true, true, "ALL");
        assertEquals("PUBLIC", legacy.chatChannel);
        assertFalse(legacy.chatDisabled);
        assertEquals("PUBLIC", normalize(1, "shout", false, true, "ALL").chatChannel);
        // CLAN-TTS survives only while the tts argument is true. With tts false, the same input
        // falls back to CLAN on the next line.
        assertEquals("CLAN-TTS", normalize(1, "clan-tts", false, true, "ALL").chatChannel);
        assertEquals("CLAN", normalize(1, "clan-tts", false, false, "ALL").chatChannel);
        assertEquals("ALL", normalize(1, "all", false, false, "ALL").chatChannel);
    }

    @Test
    void publicScopeIsAllOrClan() throws Exception {
        assertEquals("CLAN", normalize(1, "PUBLIC", false, true, "clan").publicChatScope);
        // Any scope other than clan, here "friends", ends up as ALL.
        assertEquals("ALL", normalize(1, "PUBLIC", false, true, "friends").publicChatScope);
    }
}
