/*
 * Stand-in for the maker's server of the app: a small working replacement written from the
 * client's calls (RegisterWorkThread, ServerUtils$ServerSyncService,
 * ServerUtils$ServerPubKeyRequestService, ServerUtils$GetSubscriptionExpiryService,
 * activities/SubscriptionCancelThread), protocol "4" as described in protocol.md.
 *
 * It registers devices (keeps their public keys, hands out server ids), answers PUBKREQ, relays
 * SYNC payloads between devices (a queue per recipient, each item removed only after the
 * recipient's ack), answers SUBEXPIRY with "not subscribed" and SUBCANCEL with false. Payloads
 * stay opaque: they are encrypted to the recipient, so no app class is needed. The store is
 * written to a file after every change and read back on start.
 *
 * Run from the project root (Java 17):
 *   java stubs/server/MomSaysServer.java [port [storeFile [privateKeyFile]]]
 * or with -Dmomsays.port=, -Dmomsays.store=, -Dmomsays.key= before the file name. Defaults: 8000,
 * <tmpdir>/momsays-server.store, stubs/server/mom_says_private.der (PKCS#8 DER, the private half of
 * src/main/assets/mom_says_public.der). It listens on 127.0.0.1 only.
 */

import java.io.*;
import java.net.*;
import java.nio.file.*;
import java.security.*;
import java.security.spec.*;
import java.util.*;
import javax.crypto.Cipher;
import javax.crypto.spec.IvParameterSpec;
import javax.crypto.spec.SecretKeySpec;

public class MomSaysServer {

    static final String VERSION = "4", STATUS = "REGISTERED";
    // With -Dmomsays.refuse=true every registration is refused (server id -1), as a closed server would.
    static final boolean REFUSE = Boolean.getBoolean("momsays.refuse");

    static PrivateKey serverKey;
    static File storeFile;

    // The store: next server id, id -> X.509 public key, id -> FIFO of items queued for that id.
    static int nextId = 1;
    static final Map<Integer, byte[]> keys = new HashMap<>();
    static final Map<Integer, List<Item>> queues = new HashMap<>();

    static class Item {
        byte[] rsaBlock, blob;
    }

    public static void main(String[] args) throws Exception {

        int port = Integer.parseInt(arg(args, 0, "momsays.port", "8000"));
        storeFile = new File(arg(args, 1, "momsays.store",
                new File(System.getProperty("java.io.tmpdir"), "momsays-server.store").getPath()));
        byte[] pkcs8 = Files.readAllBytes(Paths.get(arg(args, 2, "momsays.key", "stubs/server/mom_says_private.der")));
        serverKey = KeyFactory.getInstance("RSA").generatePrivate(new PKCS8EncodedKeySpec(pkcs8));
        load();

        ServerSocket listener = new ServerSocket(port, 50, InetAddress.getByName("127.0.0.1"));
        System.out.println("MomSaysServer listening on 127.0.0.1:" + port + ", store " + storeFile);
        while (true) {
            Socket socket = listener.accept();
            new Thread(() -> {
                try (Socket s = socket) {
                    s.setSoTimeout(60000);
                    serve(s);
                } catch (Exception e) {
                    System.out.println("connection ended: " + e);
                }
            }).start();
        }
    }

    static String arg(String[] args, int i, String property, String def) {
        return args.length > i ? args[i] : System.getProperty(property, def);
    }

    /** One connection: the common preamble, then one command. */
    static void serve(Socket s) throws Exception {

        // The header goes out at once: the client builds its input stream only after its output.
        ObjectOutputStream out = new ObjectOutputStream(s.getOutputStream());
        out.flush();
        ObjectInputStream in = new ObjectInputStream(s.getInputStream());

        Cipher rsa = Cipher.getInstance("RSA/ECB/OAEPWithSHA-1AndMGF1Padding");
        rsa.init(Cipher.DECRYPT_MODE, serverKey);
        Conn c = new Conn(in, out, rsa.doFinal((byte[]) in.readObject()));
        c.send("ack");
        Object version = c.read();
        c.send(VERSION);
        if (!VERSION.equals(version))
            return;
        Object command = c.read();
        System.out.println("command " + command);
        if (command.equals("REGISTER")) {
            c.send("ack");
            register(c);
        } else if (command.equals("PUBKREQ")) {
            c.send("ack");
            byte[] key = keyOf((Integer) c.read());
            if (key != null)        // an unknown id is answered by closing
                c.sendRaw(key);
        } else if (command.equals("SYNC")) {
            c.send("ack");
            sync(c);
        } else if (command.equals("SUBEXPIRY")) {
            c.send("ack");
            c.read();               // sku
            c.send("ack");
            c.read();               // purchase token
            c.send(1L);             // a past, non-zero expiry: not subscribed
            c.read();               // ack
            c.send(Boolean.FALSE);  // not auto-renewing
        } else if (command.equals("SUBCANCEL")) {
            c.send("ack");
            c.read();               // sku
            c.send("ack");
            c.read();               // purchase token
            c.send(Boolean.FALSE);  // nothing to cancel
        }
    }

    static void register(Conn c) throws Exception {

        byte[] publicKey = c.readRaw();
        PublicKey key = KeyFactory.getInstance("RSA").generatePublic(new X509EncodedKeySpec(publicKey));
        c.send("ack");
        c.read();                   // the constant purchase token "CheckRegistration"
        c.send(STATUS);
        c.read();                   // ack
        Integer id = REFUSE ? -1 : newId();
        c.send(id);
        if (id < 0)
            return;
        byte[] signature = c.readRaw();
        c.send("ack");
        byte[] testData = c.readRaw();
        // The id gets its key only when the device proves it holds the private half.
        if ("Test Data".equals(deserialize(testData)) && verify(key, testData, signature)) {
            synchronized (MomSaysServer.class) {
                keys.put(id, publicKey);
                save();
            }
            System.out.println("registered id " + id);
            c.send("ack");
        } else {
            c.send("nak");
        }
    }

    static void sync(Conn c) throws Exception {

        Integer me = (Integer) c.read();
        byte[] publicKey = keyOf(me);
        if (publicKey == null) {
            c.send("unknown id");   // the client drops its server data and registers again
            return;
        }
        c.send("ack ");             // no new sync interval
        byte[] signature = c.readRaw();
        c.send("ack " + STATUS);
        byte[] session = c.readRaw();
        PublicKey key = KeyFactory.getInstance("RSA").generatePublic(new X509EncodedKeySpec(publicKey));
        if (!verify(key, session, signature))
            return;                 // closing here tells the client its signature was refused
        c.use(session);
        c.send("ack");
        c.read();                   // purchase token
        c.send("ack");
        int uploads = (Integer) c.read();
        c.send("ack");
        for (int i = 0; i < uploads; i++) {
            Integer destination = (Integer) c.read();
            c.send("ack");
            Item item = new Item();
            item.rsaBlock = c.readRaw();
            c.send("ack");
            item.blob = (byte[]) c.in.readObject();   // already encrypted to the recipient, not session-wrapped
            synchronized (MomSaysServer.class) {
                if (keys.containsKey(destination)) {  // items for unknown ids are dropped
                    queues.computeIfAbsent(destination, k -> new ArrayList<>()).add(item);
                    save();
                }
            }
            c.send("ack");
        }
        c.read();                   // end of uploads

        List<Item> items;
        synchronized (MomSaysServer.class) {
            items = new ArrayList<>(queues.getOrDefault(me, new ArrayList<>()));
        }
        c.send(items.size());
        c.read();                   // ack
        for (Item item : items) {
            c.sendRaw(item.rsaBlock);
            c.read();               // ack
            c.sendRaw(item.blob);
            c.read();               // ack: the recipient has applied it, only now is it removed
            synchronized (MomSaysServer.class) {
                queues.get(me).remove(item);
                save();
            }
        }
        System.out.println("sync id " + me + ": " + uploads + " up, " + items.size() + " down");
    }

    static synchronized Integer newId() throws IOException {
        Integer id = nextId++;      // ids are never reused, even when a registration fails
        save();
        return id;
    }

    static synchronized byte[] keyOf(Integer id) {
        return keys.get(id);
    }

    static boolean verify(PublicKey key, byte[] data, byte[] signature) throws Exception {
        Signature sig = Signature.getInstance("SHA256withRSA");
        sig.initVerify(key);
        sig.update(data);
        try {
            return sig.verify(signature);
        } catch (SignatureException e) {
            return false;
        }
    }

    /** Reads the plaintexts of requests, which hold only Strings, Integers and byte arrays. */
    static Object deserialize(byte[] bytes) throws Exception {
        try (ObjectInputStream in = new ObjectInputStream(new ByteArrayInputStream(bytes))) {
            return in.readObject();
        }
    }

    /** The streams of one connection and its current AES key and IV; every message is encrypted on its own. */
    static class Conn {
        final ObjectInputStream in;
        final ObjectOutputStream out;
        SecretKeySpec key;
        IvParameterSpec iv;

        Conn(ObjectInputStream in, ObjectOutputStream out, byte[] ivAndKey) {
            this.in = in;
            this.out = out;
            use(ivAndKey);
        }

        /** Switches to the key block IV[0..15] and key[16..31]. */
        void use(byte[] ivAndKey) {
            iv = new IvParameterSpec(ivAndKey, 0, 16);
            key = new SecretKeySpec(ivAndKey, 16, 16, "AES");
        }

        byte[] aes(int mode, byte[] data) throws Exception {
            Cipher cipher = Cipher.getInstance("AES/CBC/PKCS5Padding");
            cipher.init(mode, key, iv);
            return cipher.doFinal(data);
        }

        byte[] readRaw() throws Exception {
            return aes(Cipher.DECRYPT_MODE, (byte[]) in.readObject());
        }

        Object read() throws Exception {
            return deserialize(readRaw());
        }

        void sendRaw(byte[] data) throws Exception {
            out.writeObject(aes(Cipher.ENCRYPT_MODE, data));
            out.flush();
        }

        void send(Object o) throws Exception {
            ByteArrayOutputStream bytes = new ByteArrayOutputStream();
            try (ObjectOutputStream oos = new ObjectOutputStream(bytes)) {
                oos.writeObject(o);
            }
            sendRaw(bytes.toByteArray());
        }
    }

    static synchronized void load() throws IOException {
        if (!storeFile.exists())
            return;
        try (DataInputStream in = new DataInputStream(new BufferedInputStream(new FileInputStream(storeFile)))) {
            nextId = in.readInt();
            for (int n = in.readInt(); n > 0; n--)
                keys.put(in.readInt(), bytes(in));
            for (int n = in.readInt(); n > 0; n--) {
                List<Item> queue = new ArrayList<>();
                queues.put(in.readInt(), queue);
                for (int m = in.readInt(); m > 0; m--) {
                    Item item = new Item();
                    item.rsaBlock = bytes(in);
                    item.blob = bytes(in);
                    queue.add(item);
                }
            }
        }
        System.out.println("loaded " + keys.size() + " ids from " + storeFile);
    }

    static byte[] bytes(DataInputStream in) throws IOException {
        byte[] b = new byte[in.readInt()];
        in.readFully(b);
        return b;
    }

    static void write(DataOutputStream out, byte[] b) throws IOException {
        out.writeInt(b.length);
        out.write(b);
    }

    static synchronized void save() throws IOException {
        File tmp = new File(storeFile.getPath() + ".tmp");
        try (DataOutputStream out = new DataOutputStream(new BufferedOutputStream(new FileOutputStream(tmp)))) {
            out.writeInt(nextId);
            out.writeInt(keys.size());
            for (Map.Entry<Integer, byte[]> e : keys.entrySet()) {
                out.writeInt(e.getKey());
                write(out, e.getValue());
            }
            out.writeInt(queues.size());
            for (Map.Entry<Integer, List<Item>> e : queues.entrySet()) {
                out.writeInt(e.getKey());
                out.writeInt(e.getValue().size());
                for (Item item : e.getValue()) {
                    write(out, item.rsaBlock);
                    write(out, item.blob);
                }
            }
        }
        Files.move(tmp.toPath(), storeFile.toPath(), StandardCopyOption.REPLACE_EXISTING, StandardCopyOption.ATOMIC_MOVE);
    }
}
