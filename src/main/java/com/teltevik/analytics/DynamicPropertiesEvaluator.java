package com.teltevik.analytics;

/**
 * Supplies the properties stamped on every payload at the time it is reported (session id, config).
 */
public interface DynamicPropertiesEvaluator {

	com.teltevik.analytics.models.Context getGlobalDynamicProperties();
}
