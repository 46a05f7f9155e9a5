/*
 * Holds one device reading as plain mutable fields, each with a getter and setter, plus a
 * Fahrenheit getter derived on each call. The SDK fills an instance from a values payload. The
 * fetch test's assertSame shows that fetchValues returns the very instance the SDK keeps as
 * getLastValues, so calling a setter on it changes the SDK's stored reading. Payload keys need not
 * match field names: the fetch test sends key "IP" and reads it back through getIp.
 */
package com.pelvitec.sdk;

/**
 * One reading of the device, as parsed from the values topic. A field missing from the payload
 * stays 0, false or "".
 */
public class SensorValues {

    /**
     * Parsed as a whole number: in the fetch test the text "1.5" leaves time at 0 rather than
     * giving 1.
     */
    private long time;
    /**
     * Boolean fields accept a numeric payload value, so "plugged":1 reads back as true.
     */
    private boolean plugged;
    private boolean wirelessCharging;
    private boolean sunDetected;
    private boolean mini;
    /**
     * Every double field starts at 0.0, which cannot be told apart from a real reading of 0. The
     * SDK's getTemperature gives NaN instead when no reading has arrived.
     */
    private double batteryVoltage;
    private double tempC;
    private double humidity;
    private double tvoc;
    private double proximity;
    private double light;
    /**
     * Integer fields truncate decimal text: "lightRed":"12.7" reads back as 12.
     */
    private int lightRed;
    private int lightGreen;
    private int lightBlue;
    private int irLight;
    private int cubePosition;
    private double pressure;
    private double altitude;
    private double tempOutC;
    private double latitude;
    private double longitude;
    /**
     * d1 to d5 hold the digital ports; in the fetch test, payload key "D3":1 makes the SDK's
     * getDigitalPort(3) return 1.
     */
    private int d1;
    private int d2;
    private int d3;
    private int d4;
    private int d5;
    private int led;
    /**
     * In the fetch test, a payload carrying "vol":"" still gives volume 0 and raises no parse
     * error.
     */
    private int volume;
    /**
     * A JSON null, as in "camera":null, leaves the flag false.
     */
    private boolean camera;
    /**
     * String fields start as "", so a reading without them returns "" instead of null. The setters
     * do not check their argument, so passing null makes the getter return null.
     */
    private String ip = "";
    private String mac = "";
    private String city = "";
    private String region = "";
    private String country = "";
    /**
     * Free heap is kept as text, not as a number like the other measurements.
     */
    private String freeHeap = "";
    private int gyroX;
    private int gyroY;
    private int gyroZ;
    private int accelX;
    private int accelY;
    private int accelZ;
    private String ssid = "";
    private String version = "";

    public long getTime() { return time; }
    public void setTime(long time) { this.time = time; }

    public boolean isPlugged() { return plugged; }
    public void setPlugged(boolean plugged) { this.plugged = plugged; }

    public boolean isWirelessCharging() { return wirelessCharging; }
    public void setWirelessCharging(boolean wirelessCharging) { this.wirelessCharging = wirelessCharging; }

    public boolean isSunDetected() { return sunDetected; }
    public void setSunDetected(boolean sunDetected) { this.sunDetected = sunDetected; }

    public boolean isMini() { return mini; }
    public void setMini(boolean mini) { this.mini = mini; }

    public double getBatteryVoltage() { return batteryVoltage; }
    public void setBatteryVoltage(double batteryVoltage) { this.batteryVoltage = batteryVoltage; }

    /**
     * getTempF derives from this field on each call: 21.5 gives 21.5 * 9 / 5 + 32 = 70.7, the
     * value the fetch test expects from the SDK's Fahrenheit getter.
     */
    public double getTempC() { return tempC; }
    public void setTempC(double tempC) { this.tempC = tempC; }

    /** Temperatura in gradi Fahrenheit, calcolata da tempC */
    public double getTempF() { return tempC * 9 / 5 + 32; }

    public double getHumidity() { return humidity; }
    public void setHumidity(double humidity) { this.humidity = humidity; }

    public double getTvoc() { return tvoc; }
    public void setTvoc(double tvoc) { this.tvoc = tvoc; }

    public double getProximity() { return proximity; }
    public void setProximity(double proximity) { this.proximity = proximity; }

    public double getLight() { return light; }
    public void setLight(double light) { this.light = light; }

    public int getLightRed() { return lightRed; }
    public void setLightRed(int lightRed) { this.lightRed = lightRed; }

    public int getLightGreen() { return lightGreen; }
    public void setLightGreen(int lightGreen) { this.lightGreen = lightGreen; }

    public int getLightBlue() { return lightBlue; }
    public void setLightBlue(int lightBlue) { this.lightBlue = lightBlue; }

    public int getIrLight() { return irLight; }
    public void setIrLight(int irLight) { this.irLight = irLight; }

    public int getCubePosition() { return cubePosition; }
    public void setCubePosition(int cubePosition) { this.cubePosition = cubePosition; }

    public double getPressure() { return pressure; }
    public void setPressure(double pressure) { this.pressure = pressure; }

    public double getAltitude() { return altitude; }
    public void setAltitude(double altitude) { this.altitude = altitude; }

    public double getTempOutC() { return tempOutC; }
    public void setTempOutC(double tempOutC) { this.tempOutC = tempOutC; }

    public double getLatitude() { return latitude; }
    public void setLatitude(double latitude) { this.latitude = latitude; }

    public double getLongitude() { return longitude; }
    public void setLongitude(double longitude) { this.longitude = longitude; }

    public int getD1() { return d1; }
    public void setD1(int d1) { this.d1 = d1; }

    public int getD2() { return d2; }
    public void setD2(int d2) { this.d2 = d2; }

    public int getD3() { return d3; }
    public void setD3(int d3) { this.d3 = d3; }

    public int getD4() { return d4; }
    public void setD4(int d4) { this.d4 = d4; }

    public int getD5() { return d5; }
    public void setD5(int d5) { this.d5 = d5; }

    public int getLed() { return led; }
    public void setLed(int led) { this.led = led; }

    public int getVolume() { return volume; }
    public void setVolume(int volume) { this.volume = volume; }

    public boolean isCamera() { return camera; }
    public void setCamera(boolean camera) { this.camera = camera; }

    public String getIp() { return ip; }
    public void setIp(String ip) { this.ip = ip; }

    public String getMac() { return mac; }
    public void setMac(String mac) { this.mac = mac; }

    public String getCity() { return city; }
    public void setCity(String city) { this.city = city; }

    public String getRegion() { return region; }
    public void setRegion(String region) { this.region = region; }

    public String getCountry() { return country; }
    public void setCountry(String country) { this.country = country; }

    public String getFreeHeap() { return freeHeap; }
    public void setFreeHeap(String freeHeap) { this.freeHeap = freeHeap; }

    public int getGyroX() { return gyroX; }
    public void setGyroX(int gyroX) { this.gyroX = gyroX; }

    public int getGyroY() { return gyroY; }
    public void setGyroY(int gyroY) { this.gyroY = gyroY; }

    public int getGyroZ() { return gyroZ; }
    public void setGyroZ(int gyroZ) { this.gyroZ = gyroZ; }

    public int getAccelX() { return accelX; }
    public void setAccelX(int accelX) { this.accelX = accelX; }

    public int getAccelY() { return accelY; }
    public void setAccelY(int accelY) { this.accelY = accelY; }

    public int getAccelZ() { return accelZ; }
    public void setAccelZ(int accelZ) { this.accelZ = accelZ; }

    public String getSsid() { return ssid; }
    public void setSsid(String ssid) { this.ssid = ssid; }

    public String getVersion() { return version; }
    public void setVersion(String version) { this.version = version; }
}
