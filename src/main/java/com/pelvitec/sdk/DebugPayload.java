/*
 * Builds a one-step LED program as JSON with Gson and prints its MQTT-style topic, payload,
 * lengths and UTF-8 bytes in hex. It then checks the payload against a hand-written expected
 * string using exact string equality. The same check is repeated for a publish command sent to a
 * separate command topic.
 */
package com.pelvitec.sdk;

import com.google.gson.JsonArray;
import com.google.gson.JsonObject;

import java.nio.charset.StandardCharsets;

/**
 * Test veloce per confrontare i payload SDK vs Node.js
 */
public class DebugPayload {
    
    public static void main(String[] args) {
        // The device id forms the middle segment of both topics, so "/A0B1C2D3E4F5/run" has length
        // 1 + 12 + 4 = 17.
        String macAddress = "A0B1C2D3E4F5";
        
        JsonObject led = new JsonObject();
        led.addProperty("id", 0);
        led.addProperty("color", 12);
        led.addProperty("duration", 3);
        
        // Each element of "do" is a wrapper object whose single key names the command. Gson keeps
        // insertion order, so this builds {"do":[{"led":{"id":0,"color":12,"duration":3}}]}.
        JsonArray doArray = new JsonArray();
        JsonObject cmdWrapper = new JsonObject();
        cmdWrapper.add("led", led);
        doArray.add(cmdWrapper);
        
        JsonObject program = new JsonObject();
        program.add("do", doArray);
        
        String topic = "/" + macAddress + "/run";
        String payload = program.toString();
        
        System.out.println("=== SDK Java genera ===");
        System.out.println("Topic: [" + topic + "]");
        System.out.println("Topic length: " + topic.length());
        System.out.println("Payload: [" + payload + "]");
        // This counts UTF-16 chars, which equals the byte count below only while every character
        // is ASCII, as here.
        System.out.println("Payload length: " + payload.length());
        
        // Mostra i byte esatti
        byte[] bytes = payload.getBytes(StandardCharsets.UTF_8);
        System.out.println("Payload bytes: " + bytes.length);
        
        System.out.print("HEX: ");
        for (byte b : bytes) {
            System.out.printf("%02x ", b);
        }
        System.out.println();
        
        // Confronta con il payload atteso da Node.js
        System.out.println("\n=== Confronta con Node.js ===");
        System.out.println("Node.js probabilmente invia:");
        // These keys are in alphabetical order. String equality depends on key order, so the
        // comparison below prints false even though the fields and values match.
        String nodePayload = "{\"do\":[{\"led\":{\"color\":12,\"duration\":3,\"id\":0}}]}";
        System.out.println("Payload: [" + nodePayload + "]");
        System.out.println("Payload length: " + nodePayload.length());
        
        System.out.println("\n=== Sono uguali? ===");
        System.out.println("Uguali: " + payload.equals(nodePayload));
        
        // Test comando publish
        JsonObject cmd = new JsonObject();
        cmd.addProperty("name", "publish");
        String cmdTopic = "/" + macAddress + "/command";
        String cmdPayload = cmd.toString();
        
        System.out.println("\n=== Comando publish ===");
        System.out.println("Topic: [" + cmdTopic + "]");
        System.out.println("Payload: [" + cmdPayload + "]");
        
        String nodeCmd = "{\"name\":\"publish\"}";
        System.out.println("Node: [" + nodeCmd + "]");
        // A single-key object cannot differ by key order, so both strings are {"name":"publish"}
        // and this prints true.
        System.out.println("Uguali: " + cmdPayload.equals(nodeCmd));
    }
}
