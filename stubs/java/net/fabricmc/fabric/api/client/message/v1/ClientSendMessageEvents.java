// Stand-in for Fabric API's ClientSendMessageEvents: only what PvPCore and the stand-in client call.
package net.fabricmc.fabric.api.client.message.v1;

import net.fabricmc.fabric.api.event.Event;

public final class ClientSendMessageEvents {
    /**
     * Asked before a typed chat message goes to the server; the first listener answering false
     * stops it and the rest are not asked.
     */
    public static final Event<AllowChat> ALLOW_CHAT = new Event<>(listeners -> message -> {
        for (AllowChat listener : listeners) {
            if (!listener.allowSendChatMessage(message)) {
                return false;
            }
        }
        return true;
    });

    private ClientSendMessageEvents() {
    }

    public interface AllowChat {
        boolean allowSendChatMessage(String message);
    }
}
