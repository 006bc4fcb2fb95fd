package com.telbetix.iotspi.kepman;

/**
 * A tag value read from the Kepware IoT gateway
 */
public class KepVar {
    private final String iNome;
    private final String iValore;
    private final long iTimestamp;

    public KepVar(String aNome, String aValore, long aTimestamp) {
        iNome = aNome;
        iValore = aValore;
        iTimestamp = aTimestamp;
    }

    /** @return the tag */
    public String getNome() {
        return iNome;
    }

    /** @return the value as text */
    public String getValore() {
        return iValore;
    }

    /** @return the time stamp of the value (ms) */
    public long getTimestamp() {
        return iTimestamp;
    }
}
