/*
 * Runs the SDK from the command line with the MAC, host and port in args. It registers a listener
 * that prints each asynchronous event, connects, sends an LED and a speech command, waits for one
 * reading, requests an IR code and waits for a photo. Try-with-resources closes the client however
 * main ends.
 */
package com.pelvitec.sdk;

/**
 * Esempio d'uso: MAC, host e porta del broker, ad esempio "AABBCCDDEEFF localhost 1883".
 */
public class Example {

    public static void main(String[] args) throws Exception {
        try (PelviTec pelvitec = new PelviTec(args[0], args[1], Integer.parseInt(args[2]))) {
            pelvitec.addListener(new PelviTecListener() {
                @Override
                public void onConnected() { System.out.println("Connesso"); }

                @Override
                public void onValuesReceived(SensorValues values) {
                    System.out.println("Valori: temperatura " + values.getTempC() + ", umidità " + values.getHumidity());
                }

                @Override
                public void onIrCodeReceived(String irCode) { System.out.println("Codice IR: " + irCode); }

                @Override
                public void onPhotoReceived(byte[] jpegData) { System.out.println("Foto: " + jpegData.length + " byte"); }

                @Override
                public void onError(String message, Throwable cause) { System.out.println("Errore: " + message); }
            });
            // The listener is added before connecting, so the onConnected callback that connect
            // triggers has somewhere to go.
            pelvitec.connect();

            pelvitec.setLed(0, LedColor.GREEN, 3);
            pelvitec.say("Ciao", Voice.IT_PAOLA_MEDIUM);

            SensorValues values = pelvitec.fetchValues();
            // fetchValues gives null when no reading comes back in time, so this check is needed.
            if (values != null) {
                System.out.println("Temperatura: " + values.getTempC());
                System.out.println("Umidità: " + values.getHumidity());
                System.out.println("IP: " + values.getIp());
            } else {
                System.out.println("Nessun valore ricevuto");
            }

            // This only sends the request, and the code itself arrives later through
            // onIrCodeReceived.
            pelvitec.readIrCode();

            byte[] photo = pelvitec.takePhotoSync();
            System.out.println(photo != null ? "Foto scattata: " + photo.length + " byte" : "Nessuna foto ricevuta");
        }
    }
}
