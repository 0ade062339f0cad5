package com.hc.event;

/**
 * EventBus event asking capital views to reload their figures; it carries no data.
 */
public class RefreshEvent {
}
