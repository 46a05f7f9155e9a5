/*
 * Controls one device over MQTT: commands are built as JSON and published under a topic prefix
 * made from the normalized MAC, while replies on the values, ircode and photo topics are parsed
 * and handed to registered listeners. connect must run before any command; otherwise publish
 * reports an error to listeners and sends nothing. Blocking reads pair a one-shot latch with an
 * atomic last-result slot that the MQTT callback thread fills and then counts down, and each
 * single-sensor getter triggers its own fresh fetch. Listener exceptions are swallowed so one
 * failing listener does not stop delivery to the rest.
 */
package com.pelvitec.sdk;

import com.google.gson.JsonArray;
import com.google.gson.JsonObject;
import com.google.gson.JsonParser;

import java.nio.charset.StandardCharsets;
import java.util.Base64;
import java.util.List;
import java.util.UUID;
import java.util.concurrent.CopyOnWriteArrayList;
import java.util.concurrent.CountDownLatch;
import java.util.concurrent.TimeUnit;
import java.util.concurrent.atomic.AtomicReference;

import org.eclipse.paho.client.mqttv3.IMqttDeliveryToken;
import org.eclipse.paho.client.mqttv3.MqttCallbackExtended;
import org.eclipse.paho.client.mqttv3.MqttClient;
import org.eclipse.paho.client.mqttv3.MqttConnectOptions;
import org.eclipse.paho.client.mqttv3.MqttException;
import org.eclipse.paho.client.mqttv3.MqttMessage;
import org.eclipse.paho.client.mqttv3.persist.MemoryPersistence;

/**
 * Implementing AutoCloseable lets try-with-resources call close, which disconnects and releases
 * the MQTT client.
 */
public class PelviTec implements AutoCloseable {

    private final String macAddress;
    private final String brokerHost;
    private final int brokerPort;
    private final String username;
    private final String password;

    private MqttClient client;
    /**
     * A copy-on-write list lets the fire methods iterate on the MQTT callback thread while other
     * threads add or remove listeners, without locking.
     */
    private final List<PelviTecListener> listeners = new CopyOnWriteArrayList<>();
    /**
     * Holds the most recent parsed values; nothing clears it, so after a timeout fetchValues
     * returns whatever reply came before, or null if none ever did.
     */
    private final AtomicReference<SensorValues> lastValues = new AtomicReference<>();
    /**
     * Replaced by each fetchValues call and counted down by messageArrived; volatile so the
     * callback thread sees the newest latch.
     */
    private volatile CountDownLatch valuesLatch;
    /**
     * takePhotoSync resets this to null before each request, so a timeout returns null instead of
     * an older image.
     */
    private final AtomicReference<byte[]> lastPhoto = new AtomicReference<>();
    private volatile CountDownLatch photoLatch;

    private final String topicCommand;
    private final String topicApp;
    private final String topicRun;
    private final String topicValues;
    private final String topicIrCode;
    private final String topicPhoto;

    /**
     * Default wait for fetchValues, and so for every single-sensor getter, since each one issues
     * its own fetch.
     */
    private static final long DEFAULT_READ_TIMEOUT_MS = 5000;

    public PelviTec(String macAddress, String brokerHost, int brokerPort,
                   String username, String password) {
        // Normalizes the MAC for topic names, e.g. "ab:cd" becomes "ABCD"; a null MAC throws
        // NullPointerException here.
        this.macAddress = macAddress.toUpperCase().replace(":", "");
        this.brokerHost = brokerHost;
        this.brokerPort = brokerPort;
        this.username = username;
        this.password = password;

        // Every topic is the MAC prefix plus a suffix, e.g. MAC ABCD gives /ABCD/command; only
        // values, ircode and photo are subscribed, the others are only published to.
        this.topicCommand = "/" + this.macAddress + "/command";
        this.topicApp = "/" + this.macAddress + "/app";
        this.topicRun = "/" + this.macAddress + "/run";
        this.topicValues = "/" + this.macAddress + "/values";
        this.topicIrCode = "/" + this.macAddress + "/ircode";
        this.topicPhoto = "/" + this.macAddress + "/photo";
    }

    public PelviTec(String macAddress, String brokerHost, int brokerPort) {
        // Null credentials make connect skip setting a user name and password.
        this(macAddress, brokerHost, brokerPort, null, null);
    }

    /**
     * Duplicates are allowed: a listener added twice receives each event twice, and removeListener
     * drops only the first copy.
     */
    public void addListener(PelviTecListener listener) {
        listeners.add(listener);
    }

    public void removeListener(PelviTecListener listener) {
        listeners.remove(listener);
    }

    /**
     * Builds a new client, registers the callback, then blocks in connect; subscriptions are made
     * in connectComplete, not here, so they are restored after every reconnect.
     */
    public void connect() throws MqttException {
        String brokerUrl = "tcp://" + brokerHost + ":" + brokerPort;
        // The first eight characters of a random UUID are hex digits, giving ids such as
        // pelvitec-java-1f3a9c0e, which makes a clash with another instance on the broker
        // unlikely.
        String clientId = "pelvitec-java-" + UUID.randomUUID().toString().substring(0, 8);
        // The client of an earlier connect is disconnected and closed before it is replaced.
        close();
        // MemoryPersistence keeps in-flight message state in memory only, so nothing is written to
        // disk.
        client = new MqttClient(brokerUrl, clientId, new MemoryPersistence());

        MqttConnectOptions opts = new MqttConnectOptions();
        // With a clean session the broker keeps no subscriptions across connections, which is why
        // connectComplete subscribes again each time.
        opts.setCleanSession(true);
        opts.setConnectionTimeout(10);
        // After an automatic reconnect, connectComplete runs again with reconnect set to true and
        // restores the subscriptions.
        opts.setAutomaticReconnect(true);
        if (username != null && !username.isEmpty()) {
            opts.setUserName(username);
            // A user name with a null password sends an empty password rather than failing.
            opts.setPassword(password != null ? password.toCharArray() : new char[0]);
        }

        // These callbacks run on the client's own thread; the blocking fetch methods wait on
        // latches that only this thread counts down, so a callback that blocked would stall them
        // until timeout.
        client.setCallback(new MqttCallbackExtended() {
            @Override
            public void connectComplete(boolean reconnect, String serverURI) {
                try {
                    // QoS 0 subscriptions: a lost values or photo message is not redelivered, so a
                    // waiting fetch simply times out.
                    client.subscribe(topicValues, 0);
                    client.subscribe(topicIrCode, 0);
                    client.subscribe(topicPhoto, 0);
                } catch (MqttException e) {
                    // A failed subscribe is reported, but fireConnected still runs, so listeners
                    // can see onConnected without ever receiving replies.
                    fireError("Errore sottoscrizione topic", e);
                }
                fireConnected();
            }

            @Override
            public void connectionLost(Throwable cause) {
                fireDisconnected(cause);
            }

            @Override
            public void messageArrived(String topic, MqttMessage message) {
                String payload = new String(message.getPayload(), StandardCharsets.UTF_8);
                // Every message, including ones on other topics, reaches onMessageReceived before
                // the topic-specific handling below.
                fireMessageReceived(topic, payload);

                if (topic.equals(topicValues)) {
                    try {
                        SensorValues values = parseValues(payload);
                        // The slot is set before the latch is released, so a woken fetchValues
                        // reads this value and not the previous one.
                        lastValues.set(values);
                        // The volatile field is read once, so a concurrent fetchValues replacing
                        // the latch cannot make the null check and countDown act on different
                        // objects.
                        CountDownLatch latch = valuesLatch;
                        if (latch != null) latch.countDown();
                        fireValuesReceived(values);
                    } catch (Exception e) {
                        // A malformed payload leaves lastValues and the latch untouched, so a
                        // waiting fetch times out and returns the older values.
                        fireError("Errore parsing valori sensori", e);
                    }
                } else if (topic.equals(topicIrCode)) {
                    fireIrCodeReceived(payload);
                } else if (topic.equals(topicPhoto)) {
                    try {
                        // The MIME decoder skips line breaks and other characters outside the
                        // base64 alphabet, so wrapped payloads decode; bad padding still throws
                        // and is reported below.
                        byte[] jpegData = Base64.getMimeDecoder().decode(payload);
                        lastPhoto.set(jpegData);
                        CountDownLatch latch = photoLatch;
                        if (latch != null) latch.countDown();
                        firePhotoReceived(jpegData);
                    } catch (Exception e) {
                        fireError("Errore decodifica foto base64", e);
                    }
                }
            }

            @Override
            public void deliveryComplete(IMqttDeliveryToken token) { }
        });

        // Blocks until connected or until the 10-second connection timeout set above expires; a
        // failure throws MqttException to the caller.
        client.connect(opts);
    }

    public void disconnect() {
        // Only a live client is disconnected; the object is kept, so afterwards publish sees
        // isConnected false and reports an error instead of throwing.
        if (client != null && client.isConnected()) {
            try {
                client.disconnect();
            } catch (MqttException e) {
                fireError("Errore disconnessione", e);
            }
        }
    }

    public boolean isConnected() {
        return client != null && client.isConnected();
    }

    @Override
    public void close() {
        disconnect();
        if (client != null) {
            try {
                client.close();
            } catch (MqttException ignored) { }
        }
    }

    // --- LED ---

    /** @param id 0=tutti, altri valori=piastrella specifica */
    public void setLed(int id, LedColor color, int duration) {
        JsonObject led = new JsonObject();
        led.addProperty("id", id);
        // The colour travels as its enum index, e.g. RED sends 12.
        led.addProperty("color", color.getIndex());
        led.addProperty("duration", duration);
        publishRun("led", led);
    }

    /** @param id 0=tutti, altri valori=piastrella specifica */
    public void setLed(int id, LedColor color, int duration, int brightness) {
        JsonObject led = new JsonObject();
        led.addProperty("id", id);
        led.addProperty("color", color.getIndex());
        led.addProperty("duration", duration);
        // Only this overload adds brightness; the other omits the key entirely.
        led.addProperty("brightness", brightness);
        publishRun("led", led);
    }

    public void ledOff(int id) {
        // Turning off is colour OFF with duration 0; allLedsOff passes id 0, which the parameter
        // doc maps to all tiles.
        setLed(id, LedColor.OFF, 0);
    }

    public void allLedsOff() {
        ledOff(0);
    }

    // --- Buzzer ---

    public void buzzer(int frequency, int volume, int duration) {
        JsonObject buzzer = new JsonObject();
        buzzer.addProperty("frequency", frequency);
        buzzer.addProperty("volume", volume);
        buzzer.addProperty("duration", duration);
        // play 1 starts the tone; buzzerOff sends only play 0, with no frequency, volume or
        // duration.
        buzzer.addProperty("play", 1);
        publishRun("buzzer", buzzer);
    }

    public void buzzerOff() {
        JsonObject buzzer = new JsonObject();
        buzzer.addProperty("play", 0);
        publishRun("buzzer", buzzer);
    }

    // --- Vibrazione ---

    /** @param durationMs durata in ms
     *  @param pauseMs pausa in ms
     *  @param repetitions numero ripetizioni */
    public void vibrate(int durationMs, int pauseMs, int repetitions) {
        JsonObject vibration = new JsonObject();
        JsonArray timing = new JsonArray();
        // timing is a two-element array of on and off times, e.g. vibrate(200, 100, 3) sends
        // {"timing":[200,100],"play":3}.
        timing.add(durationMs);
        timing.add(pauseMs);
        vibration.add("timing", timing);
        // The repetition count goes in the same play key that vibrateOff sets to 0.
        vibration.addProperty("play", repetitions);
        publishRun("vibration", vibration);
    }

    public void vibrate(int durationMs) {
        // One vibration with no pause.
        vibrate(durationMs, 0, 1);
    }

    public void vibrateOff() {
        JsonObject vibration = new JsonObject();
        vibration.addProperty("play", 0);
        publishRun("vibration", vibration);
    }

    // --- Speech / TTS ---

    public void say(String text) {
        JsonObject speech = new JsonObject();
        speech.addProperty("text", text);
        publishRun("speech", speech);
    }

    public void say(String text, String voice) {
        JsonObject speech = new JsonObject();
        speech.addProperty("text", text);
        speech.addProperty("voice", voice);
        publishRun("speech", speech);
    }

    public void say(String text, Voice voice) {
        // Sends the enum's piper name, e.g. IT_PAOLA_MEDIUM sends "it_IT-paola-medium".
        say(text, voice.getPiperName());
    }

    /** Riproduci un file audio da URL */
    public void playAudio(String url) {
        JsonObject speech = new JsonObject();
        // Reuses the speech command with a url key in place of text.
        speech.addProperty("url", url);
        publishRun("speech", speech);
    }

    // --- Radio ---

    /** Avvia una stazione radio da URL */
    public void radioPlay(String url) {
        JsonObject radio = new JsonObject();
        radio.addProperty("url", url);
        radio.addProperty("play", 1);
        publishRun("radio", radio);
    }

    /** @param channel canale predefinito */
    public void radioPlay(int channel) {
        JsonObject radio = new JsonObject();
        radio.addProperty("channel", channel);
        radio.addProperty("play", 1);
        publishRun("radio", radio);
    }

    public void radioStop() {
        JsonObject radio = new JsonObject();
        radio.addProperty("play", 0);
        publishRun("radio", radio);
    }

    // --- Volume ---

    public void setVolume(int volume) {
        JsonObject vol = new JsonObject();
        vol.addProperty("volume", volume);
        publishRun("volume", vol);
    }

    public void volumeUp() {
        JsonObject vol = new JsonObject();
        // Volume steps are sent as the strings "+" or "-" in the same key that setVolume fills
        // with a number.
        vol.addProperty("volume", "+");
        publishRun("volume", vol);
    }

    public void volumeDown() {
        JsonObject vol = new JsonObject();
        vol.addProperty("volume", "-");
        publishRun("volume", vol);
    }

    // --- IR ---

    public void irSend(int address, int command) {
        JsonObject ir = new JsonObject();
        ir.addProperty("address", address);
        ir.addProperty("command", command);
        publishRun("ir", ir);
    }

    // --- Porte ---

    public void setPort(String port, int value) {
        JsonObject io = new JsonObject();
        // The port name itself becomes the JSON key, e.g. setPort("D1", 1) sends {"D1":1}.
        io.addProperty(port, value);
        publishRun("port", io);
    }

    // --- Webhook ---

    public void webhook(String url, boolean sendValues) {
        JsonObject wh = new JsonObject();
        wh.addProperty("url", url);
        // sendValues goes out as a JSON boolean, unlike the 0/1 integers used for the play flags.
        wh.addProperty("values", sendValues);
        publishRun("webhook", wh);
    }

    // --- Valori sensori ---

    public void readValues() {
        // Only asks the device to publish; the reply arrives later on the values topic and is
        // handled in messageArrived.
        publishCommand("publish");
    }

    public void readIrCode() {
        publishCommand("ircode");
    }

    // --- Bottoni virtuali ---

    public void pressVirtualButton(String buttonName) {
        // The button name is sent as the command name, the same path readValues uses with
        // "publish".
        publishCommand(buttonName);
    }

    // --- fetchValues e getter singoli ---

    public SensorValues fetchValues() {
        return fetchValues(DEFAULT_READ_TIMEOUT_MS);
    }

    public SensorValues fetchValues(long timeoutMs) {
        // The latch is created before the request is sent, so a fast reply cannot arrive before
        // there is a latch to count down.
        valuesLatch = new CountDownLatch(1);
        readValues();
        try {
            if (valuesLatch.await(timeoutMs, TimeUnit.MILLISECONDS)) {
                return lastValues.get();
            }
        } catch (InterruptedException e) {
            // Restores the interrupt flag so callers can still detect the interruption.
            Thread.currentThread().interrupt();
        }
        // On timeout or interrupt the last stored values are returned, which may come from an
        // earlier reply or be null if none ever arrived.
        return lastValues.get();
    }

    public SensorValues getLastValues() {
        return lastValues.get();
    }

    // --- Temperatura, umidità, pressione, luce ---

    public double getTemperature() {
        // Each getter does its own fetchValues round trip and falls back to NaN only when no
        // values have ever arrived; after a timeout it returns the last stored reading.
        SensorValues v = fetchValues();
        return v != null ? v.getTempC() : Double.NaN;
    }

    public double getTemperatureF() {
        SensorValues v = fetchValues();
        return v != null ? v.getTempF() : Double.NaN;
    }

    public double getTemperatureOut() {
        SensorValues v = fetchValues();
        return v != null ? v.getTempOutC() : Double.NaN;
    }

    public double getHumidity() {
        SensorValues v = fetchValues();
        return v != null ? v.getHumidity() : Double.NaN;
    }

    public double getPressure() {
        SensorValues v = fetchValues();
        return v != null ? v.getPressure() : Double.NaN;
    }

    public double getAltitude() {
        SensorValues v = fetchValues();
        return v != null ? v.getAltitude() : Double.NaN;
    }

    public double getLight() {
        SensorValues v = fetchValues();
        return v != null ? v.getLight() : Double.NaN;
    }

    public int getLightRed() {
        SensorValues v = fetchValues();
        // Integer getters fall back to 0 rather than NaN, which looks the same as a real reading
        // of zero.
        return v != null ? v.getLightRed() : 0;
    }

    public int getLightGreen() {
        SensorValues v = fetchValues();
        return v != null ? v.getLightGreen() : 0;
    }

    public int getLightBlue() {
        SensorValues v = fetchValues();
        return v != null ? v.getLightBlue() : 0;
    }

    public int getIrLight() {
        SensorValues v = fetchValues();
        return v != null ? v.getIrLight() : 0;
    }

    public double getProximity() {
        SensorValues v = fetchValues();
        return v != null ? v.getProximity() : Double.NaN;
    }

    public double getTvoc() {
        SensorValues v = fetchValues();
        return v != null ? v.getTvoc() : Double.NaN;
    }

    // --- Piastrelle e batteria ---

    public int getCubePosition() {
        SensorValues v = fetchValues();
        return v != null ? v.getCubePosition() : 0;
    }

    public double getBatteryVoltage() {
        SensorValues v = fetchValues();
        return v != null ? v.getBatteryVoltage() : Double.NaN;
    }

    public boolean isPlugged() {
        SensorValues v = fetchValues();
        // Without any values this reports false.
        return v != null && v.isPlugged();
    }

    // --- Giroscopio e accelerometro ---

    public int getGyroX() {
        SensorValues v = fetchValues();
        return v != null ? v.getGyroX() : 0;
    }

    public int getGyroY() {
        SensorValues v = fetchValues();
        return v != null ? v.getGyroY() : 0;
    }

    public int getGyroZ() {
        SensorValues v = fetchValues();
        return v != null ? v.getGyroZ() : 0;
    }

    public int getAccelX() {
        SensorValues v = fetchValues();
        return v != null ? v.getAccelX() : 0;
    }

    public int getAccelY() {
        SensorValues v = fetchValues();
        return v != null ? v.getAccelY() : 0;
    }

    public int getAccelZ() {
        SensorValues v = fetchValues();
        return v != null ? v.getAccelZ() : 0;
    }

    // --- Porte digitali ---

    /** @param port 1-5 porta digitale */
    public int getDigitalPort(int port) {
        SensorValues v = fetchValues();
        if (v == null) return 0;
        // Port numbers outside 1 to 5 return 0, the same as a reading of 0.
        switch (port) {
            case 1: return v.getD1();
            case 2: return v.getD2();
            case 3: return v.getD3();
            case 4: return v.getD4();
            case 5: return v.getD5();
            default: return 0;
        }
    }

    // --- GPS, rete, dispositivo ---

    public double getLatitude() {
        SensorValues v = fetchValues();
        return v != null ? v.getLatitude() : Double.NaN;
    }

    public double getLongitude() {
        SensorValues v = fetchValues();
        return v != null ? v.getLongitude() : Double.NaN;
    }

    public String getIp() {
        SensorValues v = fetchValues();
        // Falls back to an empty string when no values have arrived.
        return v != null ? v.getIp() : "";
    }

    // --- Camera / Foto ---

    /** Scatta una foto (asincrono, il risultato arriva via listener su /photo) */
    public void takePhoto(int resolution) {
        takePhoto(resolution, 0);
    }

    /** Scatta una foto con brightness (asincrono, il risultato arriva via listener su /photo)
     *  @param brightness -2..+2 compensazione esposizione */
    public void takePhoto(int resolution, int brightness) {
        JsonObject camera = new JsonObject();
        camera.addProperty("take", 0);
        camera.addProperty("to", 0);
        camera.addProperty("resolution", resolution);
        // Brightness 0 is left out of the message; other values are clamped, e.g. 5 becomes 2 and
        // -7 becomes -2.
        if (brightness != 0) {
            camera.addProperty("brightness", Math.max(-2, Math.min(2, brightness)));
        }
        publishRun("camera", camera);
    }

    /** Scatta una foto con risoluzione 2 (asincrono) */
    public void takePhoto() {
        takePhoto(2, 0);
    }

    /** Scatta una foto e attendi il risultato (max timeoutMs) */
    public byte[] takePhotoSync(int resolution, long timeoutMs) {
        return takePhotoSync(resolution, 0, timeoutMs);
    }

    /** Scatta una foto con brightness e attendi il risultato (max timeoutMs)
     *  @param brightness -2..+2 compensazione esposizione */
    public byte[] takePhotoSync(int resolution, int brightness, long timeoutMs) {
        // The latch and the cleared slot are set up before the request, so the reply cannot be
        // missed and a timeout yields null rather than an earlier photo.
        photoLatch = new CountDownLatch(1);
        lastPhoto.set(null);
        takePhoto(resolution, brightness);
        try {
            // The await result is ignored; only a non-null return shows that a photo arrived in
            // time.
            photoLatch.await(timeoutMs, TimeUnit.MILLISECONDS);
        } catch (InterruptedException e) {
            Thread.currentThread().interrupt();
        }
        return lastPhoto.get();
    }

    /** Scatta una foto con risoluzione 2 e attendi il risultato (max 15s) */
    public byte[] takePhotoSync() {
        // Waits up to 15 s, three times the 5 s default used for sensor reads.
        return takePhotoSync(2, 0, 15000);
    }

    // --- Sistema ---

    public void restart() {
        JsonObject system = new JsonObject();
        system.addProperty("command", "restart");
        publishRun("system", system);
    }

    // --- Programmi ---

    public void runProgram(String programJson) {
        // Raw program JSON goes to the run topic unchanged, whereas publishRun wraps a single
        // step; installProgram sends to the app topic instead.
        publish(topicRun, programJson);
    }

    public void installProgram(String programJson) {
        publish(topicApp, programJson);
    }

    // --- Helpers ---

    public String getMacAddress() {
        // Returns the normalized form: upper case, without colons.
        return macAddress;
    }

    private void publishCommand(String name) {
        JsonObject cmd = new JsonObject();
        cmd.addProperty("name", name);
        // Builds {"name":name} for the command topic, e.g. readValues sends {"name":"publish"}.
        publish(topicCommand, cmd.toString());
    }

    /**
     * Wraps one step as a one-item program, e.g. publishRun("volume", {"volume":"+"}) sends
     * {"do":[{"volume":{"volume":"+"}}]}.
     */
    private void publishRun(String commandName, JsonObject params) {
        JsonArray doArray = new JsonArray();
        JsonObject cmdWrapper = new JsonObject();
        cmdWrapper.add(commandName, params);
        doArray.add(cmdWrapper);

        JsonObject program = new JsonObject();
        program.add("do", doArray);

        publish(topicRun, program.toString());
    }

    private void publish(String topic, String payload) {
        if (client == null || !client.isConnected()) {
            // Not being connected is reported through onError with a null cause, and the message
            // is dropped instead of thrown.
            fireError("Non connesso al broker MQTT", null);
            return;
        }
        try {
            // QoS 0 and not retained: a device that is offline at that moment never receives the
            // command.
            client.publish(topic, payload.getBytes(StandardCharsets.UTF_8), 0, false);
        } catch (MqttException e) {
            fireError("Errore pubblicazione su " + topic, e);
        }
    }

    private SensorValues parseValues(String json) {
        SensorValues v = new SensorValues();
        // Missing, null, blank or unparsable fields become 0, false or an empty string, so only
        // invalid JSON or a non-object payload makes this throw.
        JsonObject obj = JsonParser.parseString(json).getAsJsonObject();

        v.setTime(parseLong(obj, "time"));
        // Flags arrive as numbers; any non-zero value, e.g. 1 or 2, counts as true.
        v.setPlugged(parseInt(obj, "plugged") != 0);
        v.setWirelessCharging(parseInt(obj, "wirelessCharging") != 0);
        v.setSunDetected(parseInt(obj, "sunDetected") != 0);
        v.setMini(parseInt(obj, "mini") != 0);
        v.setBatteryVoltage(parseDouble(obj, "batteryVoltage"));
        v.setTempC(parseDouble(obj, "tempC"));
        v.setHumidity(parseDouble(obj, "humidity"));
        v.setTvoc(parseDouble(obj, "tvoc"));
        v.setProximity(parseDouble(obj, "proximity"));
        v.setLight(parseDouble(obj, "light"));
        v.setLightRed(parseInt(obj, "lightRed"));
        v.setLightGreen(parseInt(obj, "lightGreen"));
        v.setLightBlue(parseInt(obj, "lightBlue"));
        // The JSON keys differ in case from the setters, e.g. IRlight, D1, LED and IP; a misspelt
        // key silently yields the default.
        v.setIrLight(parseInt(obj, "IRlight"));
        v.setCubePosition(parseInt(obj, "cubePosition"));
        v.setPressure(parseDouble(obj, "pressure"));
        v.setAltitude(parseDouble(obj, "altitude"));
        v.setTempOutC(parseDouble(obj, "tempOutC"));
        v.setLatitude(parseDouble(obj, "latitude"));
        v.setLongitude(parseDouble(obj, "longitude"));
        v.setD1(parseInt(obj, "D1"));
        v.setD2(parseInt(obj, "D2"));
        v.setD3(parseInt(obj, "D3"));
        v.setD4(parseInt(obj, "D4"));
        v.setD5(parseInt(obj, "D5"));
        v.setLed(parseInt(obj, "LED"));
        v.setVolume(parseInt(obj, "vol"));
        v.setCamera(parseInt(obj, "camera") != 0);
        v.setIp(parseString(obj, "IP"));
        v.setMac(parseString(obj, "MAC"));
        v.setCity(parseString(obj, "city"));
        v.setRegion(parseString(obj, "region"));
        v.setCountry(parseString(obj, "country"));
        // heap is stored as text, not as a number.
        v.setFreeHeap(parseString(obj, "heap"));
        v.setGyroX(parseInt(obj, "gyroX"));
        v.setGyroY(parseInt(obj, "gyroY"));
        v.setGyroZ(parseInt(obj, "gyroZ"));
        v.setAccelX(parseInt(obj, "accelX"));
        v.setAccelY(parseInt(obj, "accelY"));
        v.setAccelZ(parseInt(obj, "accelZ"));
        v.setSsid(parseString(obj, "SSID"));
        v.setVersion(parseString(obj, "version"));

        return v;
    }

    private static double parseDouble(JsonObject obj, String key) {
        try {
            // Reading through getAsString accepts values sent either as JSON numbers or as numeric
            // strings, e.g. 21.5 and "21.5" both give 21.5.
            if (!obj.has(key) || obj.get(key).isJsonNull()) return 0.0;
            String val = obj.get(key).getAsString().trim();
            return val.isEmpty() ? 0.0 : Double.parseDouble(val);
        } catch (Exception e) {
            return 0.0;
        }
    }

    private static int parseInt(JsonObject obj, String key) {
        try {
            if (!obj.has(key) || obj.get(key).isJsonNull()) return 0;
            String val = obj.get(key).getAsString().trim();
            // Parsed as a double and then truncated, so "3.9" gives 3 and "-3.9" gives -3; values
            // beyond the int range saturate at Integer.MAX_VALUE or MIN_VALUE.
            return val.isEmpty() ? 0 : (int) Double.parseDouble(val);
        } catch (Exception e) {
            return 0;
        }
    }

    private static long parseLong(JsonObject obj, String key) {
        try {
            if (!obj.has(key) || obj.get(key).isJsonNull()) return 0;
            String val = obj.get(key).getAsString().trim();
            // Unlike parseInt this uses Long.parseLong, so a time with a decimal part such as
            // "12.5" throws and becomes 0.
            return val.isEmpty() ? 0 : Long.parseLong(val);
        } catch (Exception e) {
            return 0;
        }
    }

    private static String parseString(JsonObject obj, String key) {
        try {
            if (!obj.has(key) || obj.get(key).isJsonNull()) return "";
            // Numbers and booleans come back as their text; a JSON object throws and falls back to
            // an empty string.
            return obj.get(key).getAsString();
        } catch (Exception e) {
            return "";
        }
    }

    private void fireConnected() {
        // Each listener runs inside its own try, so an exception from one is discarded and the
        // others still get the event; callbacks run on the calling thread, usually the MQTT
        // callback thread.
        for (PelviTecListener l : listeners) {
            try { l.onConnected(); } catch (Exception ignored) { }
        }
    }

    private void fireDisconnected(Throwable cause) {
        for (PelviTecListener l : listeners) {
            try { l.onDisconnected(cause); } catch (Exception ignored) { }
        }
    }

    private void fireValuesReceived(SensorValues values) {
        for (PelviTecListener l : listeners) {
            try { l.onValuesReceived(values); } catch (Exception ignored) { }
        }
    }

    private void fireIrCodeReceived(String irCode) {
        for (PelviTecListener l : listeners) {
            try { l.onIrCodeReceived(irCode); } catch (Exception ignored) { }
        }
    }

    private void firePhotoReceived(byte[] jpegData) {
        for (PelviTecListener l : listeners) {
            try { l.onPhotoReceived(jpegData); } catch (Exception ignored) { }
        }
    }

    private void fireMessageReceived(String topic, String payload) {
        for (PelviTecListener l : listeners) {
            try { l.onMessageReceived(topic, payload); } catch (Exception ignored) { }
        }
    }

    private void fireError(String message, Throwable cause) {
        // cause can be null, as when publish finds no connection.
        for (PelviTecListener l : listeners) {
            try { l.onError(message, cause); } catch (Exception ignored) { }
        }
    }
}
