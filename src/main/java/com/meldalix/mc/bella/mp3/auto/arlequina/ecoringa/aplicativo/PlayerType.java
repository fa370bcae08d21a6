package com.meldalix.mc.bella.mp3.auto.arlequina.ecoringa.aplicativo;

/**
 * How podcast episodes are played; streaming from their URL is the one way there is.
 */
public enum PlayerType {
    STREAM
}
