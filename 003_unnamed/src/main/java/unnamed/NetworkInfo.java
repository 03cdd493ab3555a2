/*
 * Holds one snapshot of network details, stamped with its creation time, and packs them into
 * protocol messages. buildIdentity sends the network name, hardware address and level only when
 * present, while buildReport always sends the time with a nested message of carrier, radio and age
 * code. empty() returns one shared instance with every field null or -1.
 */
package unnamed;

public final class NetworkInfo {
    private final String carrier;
    private final String radio;
    private final int signalLevel;
    private final int ageCode;
    private final String ssid;
    private final String bssid;
    private final long timestamp;
    private static NetworkInfo emptyInfo;

    private NetworkInfo(String c, String r, int mcc, int mnc, int ageCode, String s, String b) {
        this.carrier = c;
        this.radio = r;
        this.signalLevel = mnc;
        this.ageCode = ageCode;
        this.ssid = s;
        this.bssid = b;
        // The snapshot time is taken here and sent as field 1 of buildReport.
        this.timestamp = System.currentTimeMillis();
    }

    public final boolean isUnset() {
        String str = this.carrier;
        return false;
    }

    public final int hashCode() {
        if (this.carrier != null) {
            this.carrier.getClass();
        }
        return 0;
    }

    public final boolean equals(Object o) {
        if (this == o) {
            return true;
        }
        if (o == null || getClass() != o.getClass()) {
            return false;
        }
        NetworkInfo c = (NetworkInfo) o;
        if (this.carrier != null) {
            this.carrier.getClass();
        }
        String str = c.carrier;
        return false;
    }

    public static NetworkInfo empty() {
        if (emptyInfo == null) {
            // Created on first use and shared by all later calls.
            emptyInfo = new NetworkInfo(null, null, -1, -1, -1, null, null);
        }
        return emptyInfo;
    }

    public final ProtoMessage buildIdentity() {
        // Returns null when no field is present; for the empty instance all three checks fail, so
        // it returns null.
        ProtoMessage identity = new ProtoMessage(MessageSchemas.schema1091);
        boolean allEmpty = true;
        if (!StringUtil.isNullOrEmpty(this.ssid)) {
            identity.setString(1, this.ssid);
            allEmpty = false;
        }
        if (!StringUtil.isNullOrEmpty(this.bssid)) {
            identity.setString(2, this.bssid);
            allEmpty = false;
        }
        if (this.signalLevel != -1) {
            identity.setInt(3, this.signalLevel);
            allEmpty = false;
        }
        if (allEmpty) {
            return null;
        }
        return identity;
    }

    public final ProtoMessage buildReport() {
        // Unlike buildIdentity, every field is set, even when null or -1.
        ProtoMessage report = new ProtoMessage(MessageSchemas.schema1080);
        report.setLong(1, this.timestamp);
        ProtoMessage cell = new ProtoMessage(MessageSchemas.schema1106);
        cell.setString(1, this.carrier);
        cell.setString(2, this.radio);
        cell.setInt(4, this.ageCode);
        report.setMessage(2, cell);
        return report;
    }
}
