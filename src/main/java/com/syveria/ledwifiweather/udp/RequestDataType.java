package com.syveria.ledwifiweather.udp;

/**
 * What DataProvider.getData asks the network for: the known devices that answer (with their
 * readings polled separately), or devices that have just joined and have no name yet.
 */
public enum RequestDataType {
    TYPE_TEMP,
    TYPE_NEW_DEVICE
}
