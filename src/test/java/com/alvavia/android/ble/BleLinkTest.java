/*
 * Tests the BLE link end to end without a radio. Each end pairs an InputDataProcessor with an
 * OutputDataProcessor whose RxBleConnection is a dynamic proxy: every write is cut into
 * PAYLOAD_SIZE chunks and fed straight into the other end's input. The first test runs the device
 * end on its own thread, answering the BLEAuthenticator key exchange and one BleRequestsSender
 * request. The other tests check that wrongly keyed, misnumbered or altered packets end in an
 * error, and that a frame missing a chunk raises BleReconnectException while a complete resend
 * still gets through.
 */
package com.alvavia.android.ble;

import com.alvavia.android.ble.authentication.BLEAuthenticator;
import com.alvavia.android.ble.controll.data.BlePacket;
import com.alvavia.android.ble.controll.processor.InputDataProcessor;
import com.alvavia.android.ble.controll.processor.OutputDataProcessor;
import com.alvavia.android.ble.controll.request.BleRequestsSender;
import com.alvavia.android.ble.controll.request.RequestsSender;
import com.alvavia.android.ble.log.BleLog;
import com.alvavia.android.ble.util.BleUtility;
import com.alvavia.android.ble.util.DHUtil;
import com.google.gson.JsonObject;
import com.google.gson.JsonParser;
import com.polidea.rxandroidble2.RxBleConnection;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.libsodium.jni.Sodium;

import java.lang.reflect.Proxy;
import java.nio.ByteBuffer;
import java.nio.charset.StandardCharsets;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;
import java.util.concurrent.Future;
import java.util.zip.Inflater;

import io.reactivex.Single;
import io.reactivex.disposables.Disposable;
import io.reactivex.functions.Consumer;
import io.reactivex.schedulers.Schedulers;
import kotlin.Pair;
import kotlin.Unit;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.junit.Assert.fail;

/**
 * The Cloud Key link: the key exchange and the packets under its key, with the app's processors on both ends
 * (the device end is played with the same classes). Frames travel in notification-sized chunks.
 */
public class BleLinkTest {

    private static final int MTU = 64;
    /**
     * The MTU of 64 minus the 3-byte ATT header gives 61 bytes per notification. The same size
     * goes to every InputDataProcessor.
     */
    private static final int PAYLOAD_SIZE = MTU - 3;
    private static final BlePacket.MessageProtocol BINARY = BlePacket.MessageProtocol.BINARY_MESSAGE;

    /**
     * mDevice runs the device end so its blocking reads do not stall the app end; mSender is the
     * scheduler for BleRequestsSender.
     */
    private final ExecutorService mDevice = Executors.newSingleThreadExecutor();
    private final ExecutorService mSender = Executors.newSingleThreadExecutor();

    @Before
    public void setUp() {
        // the BLE layer's log goes to standard output (android.util.Log needs a device)
        BleLog.Companion.setLogger((level, tag, message) -> {
            System.out.println(tag + ": " + message);
            return Unit.INSTANCE;
        });
    }

    @After
    public void tearDown() {
        mDevice.shutdownNow();
        // shutdownNow interrupts any task still blocked when a test ends.
        mSender.shutdownNow();
    }

    @Test
    public void theExchangedKeyCarriesARequestAndItsResponseWhole() throws Exception {
        // Both inputs start with the fixed access key, which seals the exchange packets numbered 0
        // before a shared key exists.
        final byte[] accessKey = BleAccessSettings.Companion.getPUBLIC_KEY();
        final InputDataProcessor appInput = new InputDataProcessor(accessKey, PAYLOAD_SIZE);
        final InputDataProcessor deviceInput = new InputDataProcessor(accessKey, PAYLOAD_SIZE);
        // The wiring is crossed: app output writes into device input, and device output writes
        // into app input.
        OutputDataProcessor appOutput = new OutputDataProcessor(link(deviceInput::insertNewInputData));
        final OutputDataProcessor deviceOutput = new OutputDataProcessor(link(appInput::insertNewInputData));

        // the device: answers the public key with its own, then reads one request and answers it
        Future<Object[]> device = mDevice.submit(() -> {
            // The device waits for packet 0, the app's public key, before making its own key pair.
            byte[] appPublicKey = deviceInput.getNextPacketBlocking(0).blockingGet().getPayload();
            byte[] privateKey = DHUtil.Companion.generatePrivateKey();
            byte[] publicKey = DHUtil.Companion.generatePublicKey(privateKey);
            byte[] key = deviceSharedKey(privateKey, publicKey, appPublicKey);
            deviceOutput.sendPayload(publicKey, BINARY, accessKey, 0).blockingGet();

            // The input switches to the shared key before reading packet 1, because the request is
            // sealed with it.
            deviceInput.setKey(key);
            byte[] request = deviceInput.getNextPacketBlocking(1).blockingGet().getPayload();
            // The response is two blocks: a type 1 JSON header with status and headers, then a
            // type 2 body.
            byte[] response = concat(
                    block(1, "{\"type\":\"response\",\"requestId\":0,\"status\":200,\"headers\":{\"x-auth-token\":\"t0k3n\"}}"),
                    block(2, "{\"services\":[]}"));
            deviceOutput.sendPayload(response, BINARY, key, 1).blockingGet();
            return new Object[]{key, request};
        });

        // Runs the exchange on the test thread and yields the shared key and the next packet
        // number; the test expects that number to be 1.
        Pair<byte[], Integer> exchanged = new BLEAuthenticator(appInput, appOutput).authenticateAndPrepareSharedKey().blockingGet();
        appInput.setKey(exchanged.getFirst());
        BleRequestsSender sender = new BleRequestsSender(exchanged.getSecond(), appInput, appOutput, exchanged.getFirst(), Schedulers.from(mSender));
        Disposable dispatch = sender.handleRequestsDispatch().subscribe();
        String body = "{\"username\":\"ubnt\",\"password\":\"secret\"}";
        RequestsSender.Response response = sender.send(RequestsSender.Method.POST, "/api/v1/login", BleRequestsSender.Format.JSON, body, null).blockingGet();
        dispatch.dispose();

        // get() rethrows any failure of the device task, including its assertions.
        Object[] seen = device.get();
        assertEquals(1, (int) exchanged.getSecond());
        assertArrayEquals("both ends derive one key", (byte[]) seen[0], exchanged.getFirst());

        // Block 0 of the request is a JSON header holding method and path; block 1 must be the
        // body unchanged.
        List<String> request = readBlocks((byte[]) seen[1]);
        JsonObject header = new JsonParser().parse(request.get(0)).getAsJsonObject();
        assertEquals("POST", header.get("method").getAsString());
        assertEquals("/api/v1/login", header.get("path").getAsString());
        assertEquals(body, request.get(1));

        assertEquals(200, response.getStatus());
        assertEquals("t0k3n", response.getHeaders().get("x-auth-token"));
        assertEquals("{\"services\":[]}", response.getBody());
    }

    @Test
    public void aDamagedWronglyKeyedOrMisnumberedPacketIsRefused() throws Exception {
        // Freshly generated private keys serve here only as random key material; no exchange takes
        // place.
        byte[] key = DHUtil.Companion.generatePrivateKey();
        byte[] otherKey = DHUtil.Companion.generatePrivateKey();
        byte[] message = "{\"cat\":\"sys\"}".getBytes(StandardCharsets.UTF_8);

        InputDataProcessor input = new InputDataProcessor(key, PAYLOAD_SIZE);
        new OutputDataProcessor(link(input::insertNewInputData)).sendPayload(message, BINARY, key, 7).blockingGet();
        assertArrayEquals(message, input.getNextPacketBlocking(7).blockingGet().getPayload());

        // Sealed with otherKey, while the input expects key.
        new OutputDataProcessor(link(input::insertNewInputData)).sendPayload(message, BINARY, otherKey, 8).blockingGet();
        assertRefused(input.getNextPacketBlocking(8));

        // Sent as packet 9 but awaited as packet 10.
        new OutputDataProcessor(link(input::insertNewInputData)).sendPayload(message, BINARY, key, 9).blockingGet();
        assertRefused(input.getNextPacketBlocking(10));

        List<byte[]> chunks = new ArrayList<>();
        // The chunks are collected instead of delivered, so that the low bit of byte 5 of the
        // first chunk can be flipped before they are inserted.
        new OutputDataProcessor(link(chunks::add)).sendPayload(message, BINARY, key, 11).blockingGet();
        chunks.get(0)[5] ^= 0x01;
        for (byte[] chunk : chunks) {
            input.insertNewInputData(chunk);
        }
        assertRefused(input.getNextPacketBlocking(11));
    }

    @Test
    public void aFrameMissingAChunkDropsTheLink() throws Exception {
        byte[] key = DHUtil.Companion.generatePrivateKey();
        // 3 × 61 = 183 bytes fills at least three chunks, so leaving out chunk 1 leaves a hole in
        // the middle of the frame.
        byte[] message = new byte[3 * PAYLOAD_SIZE];
        Arrays.fill(message, (byte) 'x');
        List<byte[]> chunks = new ArrayList<>();
        new OutputDataProcessor(link(chunks::add)).sendPayload(message, BINARY, key, 1).blockingGet();
        assertTrue(chunks.size() > 2);

        InputDataProcessor input = new InputDataProcessor(key, PAYLOAD_SIZE);
        try {
            for (int i = 0; i < chunks.size(); i++) {
                if (i != 1) {
                    input.insertNewInputData(chunks.get(i));
                }
            }
            // fail throws an AssertionError, which the catch of Exception does not take, so a
            // silently accepted frame still fails the test.
            fail("a frame missing a chunk was composed");
        } catch (Exception expected) {
            // the connection is dropped and made again
            assertTrue(expected instanceof BleUtility.Companion.BleReconnectException);
        }

        // The same processor must accept a complete resend after the drop.
        for (byte[] chunk : chunks) {
            input.insertNewInputData(chunk);
        }
        assertArrayEquals(message, input.getNextPacketBlocking(1).blockingGet().getPayload());
    }

    private static void assertRefused(Single<BlePacket> packet) {
        // test() subscribes and then checks that no packet came and that the error is a
        // RuntimeException or a subclass of it.
        packet.test().assertNoValues().assertError(RuntimeException.class);
    }

    /** A connection whose writes reach the other end as notifications of PAYLOAD_SIZE bytes */
    private static RxBleConnection link(final Consumer<byte[]> otherEnd) {
        // One-element arrays give the lambdas mutable state: bytes stored by setBytes are later
        // read by build.
        final byte[][] longWrite = new byte[1][];
        final Object[] builder = new Object[1];
        builder[0] = Proxy.newProxyInstance(BleLinkTest.class.getClassLoader(),
                new Class[]{RxBleConnection.LongWriteOperationBuilder.class}, (proxy, method, args) -> {
                    switch (method.getName()) {
                        case "setBytes":
                            longWrite[0] = (byte[]) args[0];
                            return proxy;
                        case "setCharacteristicUuid":
                            return proxy;
                        case "build":
                            // Delivery is deferred until the returned observable is subscribed.
                            return Single.fromCallable(() -> notify(otherEnd, longWrite[0])).toObservable();
                        default:
                            throw new UnsupportedOperationException(method.getName());
                    }
                });
        return (RxBleConnection) Proxy.newProxyInstance(BleLinkTest.class.getClassLoader(),
                new Class[]{RxBleConnection.class}, (proxy, method, args) -> {
                    switch (method.getName()) {
                        case "getMtu":
                            return MTU;
                        case "writeCharacteristic":
                            // args[0] is the characteristic UUID and args[1] the bytes to write.
                            return Single.fromCallable(() -> notify(otherEnd, (byte[]) args[1]));
                        case "createNewLongWriteBuilder":
                            return builder[0];
                        default:
                            throw new UnsupportedOperationException(method.getName());
                    }
                });
    }

    /**
     * Delivers synchronously on the subscribing thread; a 150-byte frame, for example, arrives as
     * chunks of 61, 61 and 28 bytes. It returns the whole frame as the write's result.
     */
    private static byte[] notify(Consumer<byte[]> otherEnd, byte[] frame) throws Exception {
        for (int i = 0; i < frame.length; i += PAYLOAD_SIZE) {
            otherEnd.accept(Arrays.copyOfRange(frame, i, Math.min(frame.length, i + PAYLOAD_SIZE)));
        }
        return frame;
    }

    /** The device's side of DHUtil.generateSharedKey: hash of the shared secret, the app's key, its own key */
    private static byte[] deviceSharedKey(byte[] privateKey, byte[] publicKey, byte[] appPublicKey) {
        byte[] shared = new byte[Sodium.crypto_scalarmult_bytes()];
        // crypto_scalarmult returns 0 on success; any other value fails the test here.
        assertEquals(0, Sodium.crypto_scalarmult(shared, privateKey, appPublicKey));
        byte[] state = new byte[Sodium.crypto_generichash_statebytes()];
        byte[] hash = new byte[Sodium.crypto_generichash_bytes()];
        // An unkeyed hash of crypto_generichash_bytes length over the shared secret, the app's key
        // and the device's key, in that order; a different order gives a different key, and the
        // key comparison fails.
        Sodium.crypto_generichash_init(state, new byte[0], 0, hash.length);
        Sodium.crypto_generichash_update(state, shared, shared.length);
        Sodium.crypto_generichash_update(state, appPublicKey, appPublicKey.length);
        Sodium.crypto_generichash_update(state, publicKey, publicKey.length);
        Sodium.crypto_generichash_final(state, hash, hash.length);
        return hash;
    }

    /** A response block as the device writes it: type, format (JSON), no compression, reserved, size, data */
    private static byte[] block(int type, String data) {
        byte[] bytes = data.getBytes(StandardCharsets.UTF_8);
        // An 8-byte header followed by the data, with the size written big-endian by ByteBuffer;
        // block(2, "{\"services\":[]}") gives 8 + 15 = 23 bytes.
        return ByteBuffer.allocate(8 + bytes.length)
                .put((byte) type).put((byte) 1).put((byte) 0).put((byte) 0).putInt(bytes.length).put(bytes).array();
    }

    /** The blocks of a request as the device reads them (inflating compressed ones) */
    private static List<String> readBlocks(byte[] payload) throws Exception {
        List<String> blocks = new ArrayList<>();
        ByteBuffer buffer = ByteBuffer.wrap(payload);
        while (buffer.hasRemaining()) {
            // The type and format bytes are skipped; a compression byte of 1 marks data that is
            // inflated with Inflater.
            buffer.get();
            buffer.get();
            byte compression = buffer.get();
            buffer.get();
            byte[] data = new byte[buffer.getInt()];
            buffer.get(data);
            if (compression == 1) {
                Inflater inflater = new Inflater();
                inflater.setInput(data);
                byte[] out = new byte[10000];
                data = Arrays.copyOf(out, inflater.inflate(out));
                inflater.end();
            }
            blocks.add(new String(data, StandardCharsets.UTF_8));
        }
        return blocks;
    }

    private static byte[] concat(byte[] a, byte[] b) {
        // Returns a new array holding a followed by b.
        byte[] result = Arrays.copyOf(a, a.length + b.length);
        System.arraycopy(b, 0, result, a.length, b.length);
        return result;
    }
}
