/*
 * A value key for show counts. Equal channel id, placement and unit make equal keys, and null ids
 * are stored as empty strings, so equals and hashCode never see null.
 */
package com.velrilio.sdk.models;

/**
 * The key under which shows are counted for frequency capping: channel, placement and the
 * network's placement (unit).
 */
public class FreEntity {
    private final int channelId;
    private final String placementId;
    private final String unitId;

    public FreEntity(int channelId, String placementId, String unitId) {
        this.channelId = channelId;
        this.placementId = placementId != null ? placementId : "";
        this.unitId = unitId != null ? unitId : "";
    }

    @Override
    public boolean equals(Object o) {
        if (!(o instanceof FreEntity)) {
            return false;
        }
        FreEntity other = (FreEntity) o;
        return channelId == other.channelId && placementId.equals(other.placementId) && unitId.equals(other.unitId);
    }

    @Override
    public int hashCode() {
        // Uses the same three fields as equals, so equal keys hash alike.
        return (channelId * 31 + placementId.hashCode()) * 31 + unitId.hashCode();
    }

    @Override
    public String toString() {
        // Channel 16, placement p1 and unit u1 print as 16_p1_u1.
        return channelId + "_" + placementId + "_" + unitId;
    }
}
