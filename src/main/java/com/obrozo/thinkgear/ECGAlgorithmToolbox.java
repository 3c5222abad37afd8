package com.obrozo.thinkgear;

/**
 * The outer type of the ECG indexes, whose bodies stand in the ECGAlgorithmToolbox$X files; each
 * is made with the toolbox it belongs to.
 */
public class ECGAlgorithmToolbox {
}
