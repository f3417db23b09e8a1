package com.galnolor.esiotkit.p2p;

/**
 * Receives the events of an encrypted cloud video; EncMediaManager hands it to the native parser.
 */
public interface EncCloudVideoListener {
}
