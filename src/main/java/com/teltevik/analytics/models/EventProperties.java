/*
 * An EasyJSONObject with nothing of its own, holding an event's properties.
 */
package com.teltevik.analytics.models;

public class EventProperties extends EasyJSONObject {
}
