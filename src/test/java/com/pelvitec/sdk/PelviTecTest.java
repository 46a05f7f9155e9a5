/*
 * Checks the SDK end to end over an embedded Moquette broker on a free local port. Before each
 * test, a Paho client acting as the device subscribes to run, app and command, logs every message
 * into received, and answers values, IR code and photo requests when asked. The SDK's listener
 * logs each callback into events. Tests read both queues in arrival order and fail after five
 * seconds of silence. tearDown stops the broker, so a test that stops it must start it again.
 */
package com.pelvitec.sdk;

import io.moquette.broker.Server;
import io.moquette.broker.config.MemoryConfig;

import java.io.ByteArrayOutputStream;
import java.io.PrintStream;
import java.net.ServerSocket;
import java.nio.charset.StandardCharsets;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Base64;
import java.util.List;
import java.util.Properties;
import java.util.concurrent.BlockingQueue;
import java.util.concurrent.CountDownLatch;
import java.util.concurrent.LinkedBlockingQueue;
import java.util.concurrent.TimeUnit;

import org.eclipse.paho.client.mqttv3.IMqttDeliveryToken;
import org.eclipse.paho.client.mqttv3.MqttCallback;
import org.eclipse.paho.client.mqttv3.MqttAsyncClient;
import org.eclipse.paho.client.mqttv3.MqttException;
import org.eclipse.paho.client.mqttv3.MqttMessage;
import org.eclipse.paho.client.mqttv3.persist.MemoryPersistence;
import org.junit.After;
import org.junit.Before;
import org.junit.Test;

import static org.junit.Assert.*;

/**
 * Runs the SDK against a real broker (Moquette, embedded). A plain Paho client plays the device:
 * it records what arrives on /MAC/run, /MAC/app and /MAC/command and answers the requests.
 */
public class PelviTecTest {

    /**
     * Every topic the SDK uses must sit under this prefix. The MAC is passed both as
     * "aa:bb:cc:dd:ee:ff" and as "aabbccddeeff", so both forms must reach the same uppercase,
     * colon-free prefix.
     */
    private static final String PREFIX = "/AABBCCDDEEFF";

    private Server broker;
    private int port;
    private MqttAsyncClient device;
    private final BlockingQueue<String> received = new LinkedBlockingQueue<>();
    /**
     * This is written by the test thread and read on the Paho callback thread, hence volatile.
     * Null makes the device ignore values requests, so a fetch times out.
     */
    private volatile String valuesReply;
    private volatile String photoReply;
    private PelviTec sdk;
    private final BlockingQueue<String> events = new LinkedBlockingQueue<>();
    /**
     * Flattens each callback to a short string so tests can compare events and their order;
     * onError appends the cause's toString, or "null" when there is none.
     */
    private final PelviTecListener recorder = new PelviTecListener() {
        @Override public void onConnected() { events.add("connected"); }
        @Override public void onDisconnected(Throwable cause) { events.add("disconnected"); }
        @Override public void onValuesReceived(SensorValues values) { events.add("values " + values.getTempC()); }
        @Override public void onIrCodeReceived(String irCode) { events.add("ircode " + irCode); }
        @Override public void onPhotoReceived(byte[] jpegData) { events.add("photo " + jpegData.length); }
        @Override public void onMessageReceived(String topic, String payload) { events.add("message " + topic); }
        @Override public void onError(String message, Throwable cause) { events.add("error " + message + " " + cause); }
    };

    @Before
    public void setUp() throws Exception {
        // Binding port 0 makes the system pick a free port, and the socket is closed at once so
        // the broker can bind that port.
        try (ServerSocket s = new ServerSocket(0)) {
            port = s.getLocalPort();
        }
        broker = startBroker(true);
        device = new MqttAsyncClient("tcp://127.0.0.1:" + port, "device", new MemoryPersistence());
        device.setCallback(new MqttCallback() {
            @Override public void connectionLost(Throwable cause) { }
            @Override public void deliveryComplete(IMqttDeliveryToken token) { }
            @Override
            public void messageArrived(String topic, MqttMessage message) throws MqttException {
                String payload = new String(message.getPayload(), StandardCharsets.UTF_8);
                received.add(topic + " " + payload);
                // Payloads are compared as exact strings, so the SDK must send this request with
                // no added whitespace to get a reply.
                if (payload.equals("{\"name\":\"publish\"}") && valuesReply != null) {
                    device.publish(PREFIX + "/values", valuesReply.getBytes(StandardCharsets.UTF_8), 0, false);
                } else if (payload.equals("{\"name\":\"ircode\"}")) {
                    device.publish(PREFIX + "/ircode", "20DF10EF".getBytes(StandardCharsets.UTF_8), 0, false);
                } else if (payload.contains("\"camera\"") && photoReply != null) {
                    device.publish(PREFIX + "/photo", photoReply.getBytes(StandardCharsets.UTF_8), 0, false);
                }
            }
        });
        // Both waits finish before the SDK exists, so no SDK message is published before the
        // device is subscribed. The broker drops QoS 0 messages that have no subscriber.
        device.connect().waitForCompletion();
        device.subscribe(new String[] {PREFIX + "/run", PREFIX + "/app", PREFIX + "/command"}, new int[] {0, 0, 0})
                .waitForCompletion();
        sdk = new PelviTec("aa:bb:cc:dd:ee:ff", "127.0.0.1", port);
        sdk.addListener(recorder);
    }

    @After
    public void tearDown() throws Exception {
        sdk.close();
        // A test that stopped the broker leaves this client disconnected, since it never
        // reconnects, and disconnecting it then would throw.
        if (device.isConnected()) device.disconnect().waitForCompletion();
        device.close();
        broker.stopServer();
    }

    /**
     * Reuses the port field, so a restarted broker is reachable at the address the clients were
     * built with; anonymous false makes it refuse clients that send no username.
     */
    private Server startBroker(boolean anonymous) throws Exception {
        Properties props = new Properties();
        props.setProperty("host", "127.0.0.1");
        props.setProperty("port", String.valueOf(port));
        props.setProperty("allow_anonymous", String.valueOf(anonymous));
        props.setProperty("persistence_enabled", "false");
        Server server = new Server();
        server.startServer(new MemoryConfig(props));
        return server;
    }

    private void connectSdk() throws Exception {
        sdk.connect();
        assertEquals("connected", events.poll(5, TimeUnit.SECONDS));
    }

    private String next() throws InterruptedException {
        String message = received.poll(5, TimeUnit.SECONDS);
        assertNotNull("nothing reached the device", message);
        return message;
    }

    private String nextEvent() throws InterruptedException {
        String event = events.poll(5, TimeUnit.SECONDS);
        assertNotNull("no event reached the listener", event);
        return event;
    }

    /**
     * Drops events until one equals expected. Each step waits up to five seconds, so the loop
     * fails only when events stop coming without a match.
     */
    private void awaitEvent(String expected) throws InterruptedException {
        while (!nextEvent().equals(expected)) { }
    }

    /**
     * Output is captured by swapping System.out, and finally restores it even if main throws. The
     * last check needs the false comparison printed before the true one.
     */
    @Test
    public void debugPayloadPrintsBothComparisons() {
        PrintStream out = System.out;
        ByteArrayOutputStream buffer = new ByteArrayOutputStream();
        System.setOut(new PrintStream(buffer, true));
        try {
            DebugPayload.main(new String[0]);
        } finally {
            System.setOut(out);
        }
        String printed = buffer.toString();
        assertTrue(printed.contains("Topic: [/A0B1C2D3E4F5/run]"));
        assertTrue(printed.contains("Payload: [{\"do\":[{\"led\":{\"id\":0,\"color\":12,\"duration\":3}}]}]"));
        assertTrue(printed.contains("HEX: 7b 22 64 6f"));
        assertTrue(printed.indexOf("Uguali: false") < printed.indexOf("Uguali: true"));
    }

    /**
     * For each inbound topic, the raw onMessageReceived event must come before the parsed one.
     * "AAAA" is four Base64 characters decoding to 3 bytes, hence "photo 3", and tempC 1 prints as
     * 1.0 because it is a double.
     */
    @Test
    public void connectsSubscribesAndReportsALostConnection() throws Exception {
        connectSdk();
        assertTrue(sdk.isConnected());
        device.publish(PREFIX + "/values", "{\"tempC\":1}".getBytes(StandardCharsets.UTF_8), 0, false);
        device.publish(PREFIX + "/ircode", "X".getBytes(StandardCharsets.UTF_8), 0, false);
        device.publish(PREFIX + "/photo", "AAAA".getBytes(StandardCharsets.UTF_8), 0, false);
        List<String> seen = new ArrayList<>();
        for (int i = 0; i < 6; i++) seen.add(nextEvent());
        assertEquals(Arrays.asList("message " + PREFIX + "/values", "values 1.0", "message " + PREFIX + "/ircode",
                "ircode X", "message " + PREFIX + "/photo", "photo 3"), seen);

        broker.stopServer();
        assertEquals("disconnected", nextEvent());
        assertFalse(sdk.isConnected());
        broker = startBroker(true);
    }

    /**
     * Restarts the broker with anonymous access off. Connecting with an empty username and a
     * password must throw MqttException and leave the client unconnected. Username "user" with a
     * null password must connect.
     */
    @Test
    public void credentialsAreSentOnlyWithANonEmptyUsername() throws Exception {
        sdk.close();
        broker.stopServer();
        broker = startBroker(false);
        PelviTec anonymous = new PelviTec("aabbccddeeff", "127.0.0.1", port, "", "secret");
        try {
            anonymous.connect();
            fail("the broker accepted a client without credentials");
        } catch (MqttException expected) {
            assertFalse(anonymous.isConnected());
        } finally {
            anonymous.close();
        }
        // Reassigned to the field so tearDown closes this instance, and the recorder is registered
        // again on it.
        sdk = new PelviTec("aabbccddeeff", "127.0.0.1", port, "user", null);
        sdk.addListener(recorder);
        connectSdk();
        sdk.disconnect();
        assertFalse(sdk.isConnected());
    }

    /**
     * Each call must put exactly one command, wrapped as {"do":[...]}, on the run topic in call
     * order. For example, RED is 12 and BLUE 9, allLedsOff sends LED 0 with color and duration 0,
     * vibrate(500) becomes timing [500,0] played once, and brightness 5 and -7 arrive as 2 and -2.
     */
    @Test
    public void commandsReachTheRunTopic() throws Exception {
        connectSdk();
        sdk.setLed(0, LedColor.RED, 3);
        sdk.setLed(2, LedColor.BLUE, 5, 80);
        sdk.allLedsOff();
        sdk.buzzer(440, 50, 2);
        sdk.buzzerOff();
        sdk.vibrate(200, 100, 3);
        sdk.vibrate(500);
        sdk.vibrateOff();
        sdk.say("ciao");
        sdk.say("ciao", "en_US-amy-medium");
        sdk.say("ciao", Voice.IT_PAOLA_MEDIUM);
        sdk.playAudio("http://example.invalid/a.mp3");
        sdk.radioPlay("http://example.invalid/radio");
        sdk.radioPlay(4);
        sdk.radioStop();
        sdk.setVolume(7);
        sdk.volumeUp();
        sdk.volumeDown();
        sdk.irSend(4, 8);
        sdk.setPort("D1", 1);
        sdk.webhook("http://example.invalid/hook", true);
        sdk.takePhoto();
        sdk.takePhoto(1, 5);
        sdk.takePhoto(1, -7);
        sdk.restart();
        String[] expected = {
            "{\"led\":{\"id\":0,\"color\":12,\"duration\":3}}",
            "{\"led\":{\"id\":2,\"color\":9,\"duration\":5,\"brightness\":80}}",
            "{\"led\":{\"id\":0,\"color\":0,\"duration\":0}}",
            "{\"buzzer\":{\"frequency\":440,\"volume\":50,\"duration\":2,\"play\":1}}",
            "{\"buzzer\":{\"play\":0}}",
            "{\"vibration\":{\"timing\":[200,100],\"play\":3}}",
            "{\"vibration\":{\"timing\":[500,0],\"play\":1}}",
            "{\"vibration\":{\"play\":0}}",
            "{\"speech\":{\"text\":\"ciao\"}}",
            "{\"speech\":{\"text\":\"ciao\",\"voice\":\"en_US-amy-medium\"}}",
            "{\"speech\":{\"text\":\"ciao\",\"voice\":\"it_IT-paola-medium\"}}",
            "{\"speech\":{\"url\":\"http://example.invalid/a.mp3\"}}",
            "{\"radio\":{\"url\":\"http://example.invalid/radio\",\"play\":1}}",
            "{\"radio\":{\"channel\":4,\"play\":1}}",
            "{\"radio\":{\"play\":0}}",
            "{\"volume\":{\"volume\":7}}",
            "{\"volume\":{\"volume\":\"+\"}}",
            "{\"volume\":{\"volume\":\"-\"}}",
            "{\"ir\":{\"address\":4,\"command\":8}}",
            "{\"port\":{\"D1\":1}}",
            "{\"webhook\":{\"url\":\"http://example.invalid/hook\",\"values\":true}}",
            "{\"camera\":{\"take\":0,\"to\":0,\"resolution\":2}}",
            "{\"camera\":{\"take\":0,\"to\":0,\"resolution\":1,\"brightness\":2}}",
            "{\"camera\":{\"take\":0,\"to\":0,\"resolution\":1,\"brightness\":-2}}",
            "{\"system\":{\"command\":\"restart\"}}",
        };
        for (String command : expected) {
            assertEquals(PREFIX + "/run {\"do\":[" + command + "]}", next());
        }
    }

    /**
     * Requests go to the command topic, runProgram's JSON to run and installProgram's to app, all
     * unchanged. valuesReply is null here, so only the IR request gets an answer, which is awaited
     * at the end.
     */
    @Test
    public void requestsReachTheCommandTopicAndProgramsGoVerbatim() throws Exception {
        connectSdk();
        sdk.readValues();
        sdk.readIrCode();
        sdk.pressVirtualButton("button1");
        sdk.runProgram("{\"do\":[{\"led\":{\"id\":1}}]}");
        sdk.installProgram("{\"when\":\"x\"}");
        assertEquals(PREFIX + "/command {\"name\":\"publish\"}", next());
        assertEquals(PREFIX + "/command {\"name\":\"ircode\"}", next());
        assertEquals(PREFIX + "/command {\"name\":\"button1\"}", next());
        assertEquals(PREFIX + "/run {\"do\":[{\"led\":{\"id\":1}}]}", next());
        assertEquals(PREFIX + "/app {\"when\":\"x\"}", next());
        awaitEvent("ircode 20DF10EF");
    }

    /**
     * The reply holds numbers as text, 1 for a boolean, an empty string and a null, and the
     * asserts fix how each is read, e.g. "21.5" gives 21.5 °C and so 70.7 °F.
     */
    @Test
    public void fetchValuesParsesTheDeviceReply() throws Exception {
        connectSdk();
        valuesReply = "{\"tempC\":\"21.5\",\"humidity\":40,\"plugged\":1,\"lightRed\":\"12.7\",\"D3\":1,"
                + "\"IP\":\"192.0.2.7\",\"time\":\"1.5\",\"vol\":\"\",\"camera\":null}";
        SensorValues values = sdk.fetchValues(5000);
        assertNotNull(values);
        assertEquals(21.5, values.getTempC(), 0);
        assertEquals(40, values.getHumidity(), 0);
        assertTrue(values.isPlugged());
        assertEquals(12, values.getLightRed());
        assertEquals("192.0.2.7", values.getIp());
        assertEquals(0, values.getTime());
        assertEquals(0, values.getVolume());
        assertFalse(values.isCamera());
        assertEquals(0, values.getPressure(), 0);
        assertFalse(values.isMini());
        assertEquals("", values.getSsid());
        assertSame(values, sdk.getLastValues());
        assertEquals(70.7, sdk.getTemperatureF(), 1e-9);
        assertEquals(1, sdk.getDigitalPort(3));
        assertEquals(0, sdk.getDigitalPort(6));
        assertEquals("192.0.2.7", sdk.getIp());

        // With the reply now -3, getTemperature must return -3 rather than the earlier 21.5, so it
        // asks the device again; the matching listener event is then awaited.
        valuesReply = "{\"tempC\":-3}";
        assertEquals(-3, sdk.getTemperature(), 0);
        awaitEvent("values -3.0");
    }

    /**
     * Encodes bytes 0 to 99 as MIME Base64 with 20-character lines and CRLF breaks. 100 bytes give
     * 136 characters, so seven lines, and the SDK must skip the breaks to recover the bytes.
     */
    @Test
    public void photosAreDecodedAndTimeOutToNull() throws Exception {
        connectSdk();
        byte[] jpeg = new byte[100];
        for (int i = 0; i < jpeg.length; i++) jpeg[i] = (byte) i;
        photoReply = Base64.getMimeEncoder(20, "\r\n".getBytes(StandardCharsets.US_ASCII)).encodeToString(jpeg);
        assertArrayEquals(jpeg, sdk.takePhotoSync(2, 1, 5000));
        awaitEvent("photo 100");

        photoReply = null;
        assertNull(sdk.takePhotoSync(2, 300));
    }

    /**
     * A JSON array where an object is expected, and text that is not Base64, each give the raw
     * message event and then onError with a java.lang exception; the failed parse leaves
     * getLastValues null. Publishing while disconnected reports through onError with a null cause
     * instead of throwing, and a removed listener hears nothing.
     */
    @Test
    public void badPayloadsAndPublishingOfflineReachOnError() throws Exception {
        connectSdk();
        device.publish(PREFIX + "/values", "[1,2]".getBytes(StandardCharsets.UTF_8), 0, false);
        device.publish(PREFIX + "/photo", "@@not base64@@".getBytes(StandardCharsets.UTF_8), 0, false);
        assertEquals("message " + PREFIX + "/values", nextEvent());
        assertTrue(nextEvent().startsWith("error Errore parsing valori sensori java.lang."));
        assertEquals("message " + PREFIX + "/photo", nextEvent());
        assertTrue(nextEvent().startsWith("error Errore decodifica foto base64 java.lang."));
        assertNull(sdk.getLastValues());

        sdk.disconnect();
        sdk.setLed(0, LedColor.WHITE, 1);
        assertEquals("error Non connesso al broker MQTT null", nextEvent());
        sdk.removeListener(recorder);
        sdk.buzzerOff();
        assertNull(events.poll(200, TimeUnit.MILLISECONDS));
    }

    /**
     * With no reply, fetchValues(200) gives null and getTemperature gives NaN rather than 0.
     */
    @Test
    public void gettersGiveNaNWhenNoReadingEverCame() throws Exception {
        connectSdk();
        assertNull(sdk.fetchValues(200));
        assertTrue(Double.isNaN(sdk.getTemperature()));
    }
}
