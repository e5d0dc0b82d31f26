package com.bbpos.crypto2;

/**
 * A command or reply on the Bluetooth link; DeviceProtocol gives its frame.
 */
public final class Command {
    public final byte command;
    public final byte subCommand;
    public final byte[] data;

    public Command(byte command, byte subCommand, byte[] data) {
        this.command = command;
        this.subCommand = subCommand;
        // Null becomes an empty array, so data is never null.
        this.data = data == null ? new byte[0] : data;
    }

    /**
     * Package-only shortcut that sends subCommand 0.
     */
    Command(byte command, byte[] data) {
        this(command, (byte) 0, data);
    }
}
