package com.obmefen.momsays.services;

import java.io.IOException;
import java.io.InputStream;
import java.io.InvalidClassException;
import java.io.ObjectInputStream;
import java.io.ObjectStreamClass;

/**
 * Reads what a peer on the Wi-Fi sends to the discovery and sync servers. Only the app's own
 * classes, java.lang types, ArrayList and arrays of primitives may be read from the socket.
 */
class PeerObjectInputStream extends ObjectInputStream {

    PeerObjectInputStream(InputStream in) throws IOException {
        super(in);
    }

    @Override
    protected Class<?> resolveClass(ObjectStreamClass desc) throws IOException, ClassNotFoundException {
        String name = desc.getName();
        if (!name.startsWith("com.obmefen.momsays.") && !name.startsWith("java.lang.")
                && !name.equals("java.util.ArrayList") && !(name.length() == 2 && name.charAt(0) == '[')) {
            throw new InvalidClassException(name, "unexpected class in stream");
        }
        return super.resolveClass(desc);
    }
}
