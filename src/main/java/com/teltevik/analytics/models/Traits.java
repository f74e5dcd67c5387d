/*
 * An EasyJSONObject with nothing of its own, holding an identify payload's traits.
 */
package com.teltevik.analytics.models;

public class Traits extends EasyJSONObject {
}
