// Stand-in for a Velocity proxy internal that BanDialog reaches by reflection (not served by Maven Central).
package com.velocitypowered.proxy.protocol.packet;

import io.netty.buffer.ByteBuf;

/**
 * A client's custom click in a dialog: a VarInt length, the UTF-8 id, then the payload.
 */
public final class ServerboundCustomClickActionPacket {
    private final ByteBuf content;

    public ServerboundCustomClickActionPacket(ByteBuf content) {
        this.content = content;
    }

    public ByteBuf content() {
        return content;
    }
}
