package com.dordavo.octane;

/**
 * Status of the tag population of a direction report. The direction engine sets none, so
 * reports print it as NULL.
 */
public enum DirectionTagPopulationStatus {
}
