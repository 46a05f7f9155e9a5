package com.pelvitec.stub;

import com.google.gson.JsonElement;
import com.google.gson.JsonParser;

import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Path;
import java.util.Base64;

import org.eclipse.paho.client.mqttv3.IMqttDeliveryToken;
import org.eclipse.paho.client.mqttv3.MqttAsyncClient;
import org.eclipse.paho.client.mqttv3.MqttCallback;
import org.eclipse.paho.client.mqttv3.MqttMessage;
import org.eclipse.paho.client.mqttv3.persist.MemoryPersistence;

/**
 * Stand-in for the PelviTec device, which these machines lack: not the device's software, only
 * what lets the SDK run. It prints every message it gets and answers the values, IR code and
 * photo requests from the files and code it is given.
 * Argomenti: MAC host porta fileValori fileFoto codiceIR
 */
public class DeviceStub {

    public static void main(String[] args) throws Exception {
        String prefix = "/" + args[0].toUpperCase().replace(":", "");
        String values = Files.readString(Path.of(args[3]));
        String photo = Base64.getMimeEncoder().encodeToString(Files.readAllBytes(Path.of(args[4])));
        String irCode = args[5];

        MqttAsyncClient client = new MqttAsyncClient("tcp://" + args[1] + ":" + args[2],
                "pelvitec-device-stub", new MemoryPersistence());
        client.setCallback(new MqttCallback() {
            @Override
            public void messageArrived(String topic, MqttMessage message) throws Exception {
                String payload = new String(message.getPayload(), StandardCharsets.UTF_8);
                System.out.println(topic + " " + payload);
                JsonElement json;
                try {
                    json = JsonParser.parseString(payload);
                } catch (Exception e) {
                    return;
                }
                if (topic.equals(prefix + "/command") && json.isJsonObject()) {
                    JsonElement name = json.getAsJsonObject().get("name");
                    String command = name != null ? name.getAsString() : "";
                    if (command.equals("publish")) {
                        client.publish(prefix + "/values", values.getBytes(StandardCharsets.UTF_8), 0, false);
                    } else if (command.equals("ircode")) {
                        client.publish(prefix + "/ircode", irCode.getBytes(StandardCharsets.UTF_8), 0, false);
                    }
                } else if (topic.equals(prefix + "/run") && json.isJsonObject() && json.getAsJsonObject().has("do")) {
                    for (JsonElement command : json.getAsJsonObject().getAsJsonArray("do")) {
                        if (command.isJsonObject() && command.getAsJsonObject().has("camera")) {
                            client.publish(prefix + "/photo", photo.getBytes(StandardCharsets.US_ASCII), 0, false);
                        }
                    }
                }
            }

            @Override
            public void connectionLost(Throwable cause) {
                System.out.println("Connessione persa: " + cause);
            }

            @Override
            public void deliveryComplete(IMqttDeliveryToken token) { }
        });
        client.connect().waitForCompletion();
        client.subscribe(new String[] {prefix + "/run", prefix + "/app", prefix + "/command"}, new int[] {0, 0, 0})
                .waitForCompletion();
        System.out.println("Dispositivo simulato in ascolto su " + prefix);
        // Resta attivo finché non viene fermato.
        Thread.currentThread().join();
    }
}
