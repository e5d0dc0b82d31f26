/*
 * Empty type; SignalDecoder reads only the length of an array of it.
 */
package com.bbpos.cswiper;

final class Placeholder {}
