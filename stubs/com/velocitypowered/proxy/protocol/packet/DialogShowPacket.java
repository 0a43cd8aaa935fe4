// Stand-in for a Velocity proxy internal that BanDialog reaches by reflection (not served by Maven Central).
package com.velocitypowered.proxy.protocol.packet;

import com.velocitypowered.proxy.protocol.StateRegistry;

import java.io.IOException;
import java.io.UncheckedIOException;

import net.kyori.adventure.nbt.CompoundBinaryTag;
import net.kyori.adventure.nbt.TagStringIO;

/**
 * Shows a dialog to the client; printed as the dialog's SNBT.
 */
public final class DialogShowPacket {
    private final StateRegistry state;
    private CompoundBinaryTag nbt;

    public DialogShowPacket(StateRegistry state) {
        this.state = state;
    }

    @Override
    public String toString() {
        try {
            return "dialog (" + state + ") " + TagStringIO.get().asString(nbt);
        } catch (IOException e) {
            throw new UncheckedIOException(e);
        }
    }
}
